/*
 * Loads one font from a seven-byte in-memory file and checks three things: the fields that load
 * reads, that measured width adds up per character, and that wrapText splits text into [start,
 * end) index pairs at spaces and line breaks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Game;

public class BitmapFontTest {
    private static BitmapFont font;

    @BeforeClass
    public static void startDevice() {
        Game.start(true);
        // All three tests share this one font, so none of them may change it.
        font = BitmapFont.load(new DataInputStream(new ByteArrayInputStream(new byte[]{0, -1, -1, -1, 10, 2, 3})));
    }

    @Test
    public void readsItsLookFromTheFile() {
        assertEquals(0xFFFFFF, font.color);
        assertEquals(10, font.lineHeight);
        assertEquals(2, font.lineSpacing);
        assertEquals(3, font.gap);
    }

    @Test
    public void measuresTheWholeText() {
        int one = font.measureWidth("w".toCharArray());
        assertTrue(one > 0);
        assertEquals(3 * one, font.measureWidth("www".toCharArray()));
    }

    @Test
    public void wrapsAtSpacesAndAtLineBreaks() {
        char[] text = "aa bb cc\ndd".toCharArray();
        int width = font.measureWidth("aa bb".toCharArray());
        // The width fits "aa bb" exactly, so "cc" must start a new line; the space at index 5 and
        // the newline at index 8 fall between the pairs.
        short[][] lines = font.wrapText(text, width);
        assertEquals(3, lines.length);
        assertArrayEquals(new short[]{0, 5}, lines[0]);
        assertArrayEquals(new short[]{6, 8}, lines[1]);
        assertArrayEquals(new short[]{9, 11}, lines[2]);
        // At a width of 1000 only the newline breaks the text, which gives two lines.
        assertEquals(1, font.wrapText(text, 1000).length - 1);
    }
}
