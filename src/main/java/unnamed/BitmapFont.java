package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Text in the look a .nfont file gives: its colour, line height, line spacing and the gap between words.
 * The file format is the project's own: an int colour (0xRRGGBB), then three bytes: line height,
 * line spacing, gap. The glyph art is missing, so the glyphs come from the device's small font.
 */
public final class BitmapFont {
    public int color;
    public int lineHeight;
    public int lineSpacing;
    public int gap;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static BitmapFont load(DataInputStream in) {
        BitmapFont result = new BitmapFont();
        try {
            result.color = in.readInt();
            result.lineHeight = in.readUnsignedByte();
            result.lineSpacing = in.readUnsignedByte();
            result.gap = in.readUnsignedByte();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int measureWidth(char[] text) {
        return measureWidth(text, 0, text.length);
    }

    private int measureWidth(char[] text, int start, int end) {
        return font.charsWidth(text, start, end - start);
    }

    // Lines no wider than width, broken at spaces and at '\n', as {start, end} pairs.
    public short[][] wrapText(char[] text, int width) {
        short[][] lines = new short[text.length + 1][];
        int count = 0;
        int start = 0;
        while (start <= text.length) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length && text[end] != '\n') {
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                if (measureWidth(text, start, end + 1) > width && lastSpace > start) {
                    end = lastSpace;
                    break;
                }
                ++end;
            }
            lines[count++] = new short[]{(short) start, (short) end};
            if (end >= text.length) {
                break;
            }
            start = end + 1;
        }
        short[][] result = new short[count][];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    // Draws count lines from first, left (align 0) or centred in width (align 1); y is the top.
    public void drawWrapped(Graphics g, char[] text, short[][] lines, int x, int y, int width, int align, int first, int count) {
        for (int i = first; i < lines.length && i < first + count; ++i) {
            int start = lines[i][0];
            int end = lines[i][1];
            int lineX = align == 1 ? x + ((width - measureWidth(text, start, end)) >> 1) : x;
            y += lineHeight;
            drawChars(g, text, start, end, lineX, y);
            y += lineSpacing;
        }
    }

    // Draws text in a box: align 1 centres across, 2 centres down, 3 both.
    public void drawTextBox(Graphics g, char[] text, int x, int y, int width, int height, int align) {
        short[][] lines = wrapText(text, width);
        if ((align & 2) != 0) {
            y += (height - lines.length * (lineHeight + lineSpacing)) >> 1;
        }
        drawWrapped(g, text, lines, x, y, width, align & 1, 0, lines.length);
    }

    public void drawTextBox(Graphics g, String text, int x, int y, int width, int height, int align) {
        drawTextBox(g, text.toCharArray(), x, y, width, height, align);
    }

    // Draws one line whose bottom is y; anchor 1 centres it on x.
    public void drawString(Graphics g, char[] text, int x, int y, int anchor) {
        if (anchor == 1) {
            x -= measureWidth(text) >> 1;
        }
        drawChars(g, text, 0, text.length, x, y);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text.toCharArray(), x, y, anchor);
    }

    private void drawChars(Graphics g, char[] text, int start, int end, int x, int bottom) {
        g.setColor(color);
        g.setFont(font);
        g.drawChars(text, start, end - start, x, bottom, Graphics.LEFT | Graphics.BOTTOM);
    }
}
