/*
 * Runs one full-screen menu, chosen by menuType: the main menu (0), the numbered level list (2) or
 * a two-row menu (3). The constructor fills items with char arrays from MainMidlet.menuText.
 * runLoop then repeatedly repaints, advances the bobbing animation and polls the shared
 * MultiTapInput until a choice clears running. Choices are reported only through MainMidlet
 * statics such as state and currentLevel. paint shows three rows centred on cursor and two arrows
 * that bob in opposite directions; in the level list it also puts a wobbling marker beside each
 * row above MainMidlet.unlockedLevel.
 */
package unnamed;

import com.veldator.land.MainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas {
    public static final int midY;
    public static final int footerY;
    public static final int leftArrowX;
    public static final int rightArrowY;
    public static final int rightArrowX;
    public static final int leftArrowY;
    public static final int leftArrowX2;
    public static final int arrowBaseY;
    public static final int scrollY;
    public static final int listX;
    public static final int markerX;
    public static final int listY;

    static {
        // Every position is computed once, at class load, from ScreenConfig, so the screen size
        // must be known before this class is first used.
        midY = ScreenConfig.screenHeight >> 1;
        footerY = ScreenConfig.screenHeight - 10;
        leftArrowX = ScreenConfig.screenWidth - 12 - 2;
        rightArrowY = ScreenConfig.screenHeight - 9 - 2;
        rightArrowX = (ScreenConfig.screenWidth >> 1) - 5;
        leftArrowY = midY + 2;
        leftArrowX2 = rightArrowX;
        arrowBaseY = ScreenConfig.screenHeight - 2 - 8;
        // For a 320-pixel-high screen, midY is 160, the shift gives (320 - 160) >> 1 = 80, scrollY
        // is 160 + 80 - 8 = 232, and listY is 232 - 5 = 227, the y of the first list row.
        scrollY = midY + (ScreenConfig.screenHeight - midY >> 1) - 8;
        listX = ScreenConfig.screenWidth >> 1;
        markerX = ScreenConfig.screenWidth - 25;
        listY = scrollY - 8 + 3;
    }

    /**
     * Rows are char arrays in display order, and selectItem identifies them by index, so the order
     * built in loadMenu and the cases in selectItem must agree.
     */
    public Vector items;
    private MultiTapInput input;
    public int cursor;
    /**
     * Only addItem increments this, so it matches items.size(); setElementAt replacements leave it
     * unchanged.
     */
    public int itemCount = 0;
    public int bobOffset = 0;
    public int bobStep = 1;
    public long lastTick = 0;
    /**
     * The constructor sets this true as its last step, and a choice that leaves the menu sets it
     * false; false ends runLoop, makes paint draw the message screen and makes keyPressed ignore
     * keys.
     */
    public boolean running = false;
    public byte digitSeq = 0;
    public BitmapFont renderer;
    public int returnState;
    public int menuType;
    public MainMidlet game;
    /**
     * reset must come before loadMenu because it replaces items with an empty Vector and zeroes
     * cursor; loadMenu may then move cursor, as it does for the level list.
     */
    public MenuCanvas(MainMidlet game, int menuType, int returnState) {
        super.setFullScreenMode(true);
        this.returnState = returnState;
        this.game = game;
        this.menuType = menuType;
        this.reset();
        this.input = MainMidlet.textInput;
        this.loadMenu(menuType);
        this.running = true;
    }
    public final void reset() {
        this.lastTick = System.currentTimeMillis();
        this.bobStep = 1;
        this.renderer = MainMidlet.smallFont;
        this.itemCount = 0;
        this.items = new Vector();
        this.input = MainMidlet.textInput;
        this.cursor = 0;
    }
    /**
     * Only types 0, 2 and 3 add rows, and paint takes indices modulo items.size(), so it needs at
     * least one row.
     */
    public final void loadMenu(int type) {
        switch (type) {
            case 0: {
                this.addItem(MainMidlet.menuText[0]);
                // The menuText[11] row exists only with a saved game and shifts every later row
                // down by one, which is why every main-menu case in selectItem tests hasSavedGame.
                if (MainMidlet.hasSavedGame) {
                    this.addItem(MainMidlet.menuText[11]);
                }
                this.addItem(MainMidlet.menuText[16]);
                this.addItem(MainMidlet.menuText[2]);
                // selectItem later swaps this row between menuText[26] (sound on) and [27] (off)
                // in place, at index 3 or, with a saved game, 4.
                if (!MainMidlet.soundOn) {
                    this.addItem(MainMidlet.menuText[27]);
                } else {
                    this.addItem(MainMidlet.menuText[26]);
                }
                this.addItem(MainMidlet.menuText[6]);
                break;
            }
            case 2: {
                // Row 0 is menuText[12] and row k (1 to 17) is level k, so setting cursor to
                // unlockedLevel starts on the highest level selectItem accepts.
                this.cursor = MainMidlet.unlockedLevel;
                this.game.loadDownloadedLevel();
                this.addItem(MainMidlet.menuText[12]);
                // Numbered entries 1..17: the last two characters of the template hold the number
                char ones = '1';
                // tens starts as a space, so single digits come out padded as " 1" to " 9".
                char tens = ' ';
                for (int i = 0; i < 17; ++i) {
                    MainMidlet.menuText[13][MainMidlet.menuText[13].length - 1] = ones;
                    MainMidlet.menuText[13][MainMidlet.menuText[13].length - 2] = tens;
                    // The shared template is overwritten on every pass, so each row needs its own
                    // copy; after the loop menuText[13] itself still ends in "17".
                    final char[] array = new char[MainMidlet.menuText[13].length];
                    System.arraycopy(MainMidlet.menuText[13], 0, array, 0, MainMidlet.menuText[13].length);
                    this.addItem(array);
                    // Carry: after " 9", ones wraps to '0' and tens becomes '1', giving "10"; from
                    // then on tens stays '1', and the last of the 17 rows is "17".
                    if (ones >= '9') {
                        ones = '0';
                        if (tens == ' ') {
                            tens = '1';
                        }
                        else {
                            ++tens;
                        }
                    }
                    else {
                        ++ones;
                    }
                }
                // The optional row is last, at index 18; paint and selectItem recognise it as
                // items.size() - 1.
                if (MainMidlet.downloadedLevel) {
                    this.addItem(MainMidlet.menuText[15]);
                    break;
                }
                break;
            }
            case 3: {
                this.addItem(MainMidlet.menuText[3]);
                this.addItem(MainMidlet.menuText[4]);
                break;
            }
        }
    }
    /**
     * The array is stored, not copied, so later writes to it change the row on screen.
     */
    public final int addItem(final char[] array) {
        ++this.itemCount;
        this.items.addElement(array);
        return this.items.size() - 1;
    }

    /**
     * Advances at most once per 30 ms, which is one step per runLoop pass given its 100 ms sleep.
     * The sequence runs 0,1,2,3,3,2,1,0,0,1: a step past either end is clamped and reverses
     * bobStep, so each end value is held for two steps.
     */
    public final void updateBob() {
        if (System.currentTimeMillis() - this.lastTick > 30L) {
            this.lastTick = System.currentTimeMillis();
            int bobOffset;
            if ((bobOffset = this.bobOffset + this.bobStep) < 0) {
                bobOffset = 0;
                this.bobStep = 1;
            }
            else if (bobOffset > 3) {
                bobOffset = 3;
                this.bobStep = -1;
            }
            this.bobOffset = bobOffset;
        }
    }

    /**
     * When running is false, only commonText[11] on black is drawn; this is the frame runLoop
     * leaves behind with its final repaint.
     */
    public final void paint(final Graphics graphics) {
        if (!this.running) {
            graphics.setColor(0);
            graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            graphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            MainMidlet.smallFont.drawTextBox(graphics, MainMidlet.commonText[11], 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, 3);
        }
        else {
            graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            graphics.drawImage(MainMidlet.titleImage, 0, 0, 0);
            graphics.drawImage(MainMidlet.frameBuffer, 0, midY, 0);
            // The flag is false only for the main menu.
            GameScreen.drawSoftKeys(graphics, this.menuType != 0);
            // The clip and the image move together, so the 11 by 8 window always shows one cell of
            // the icon sheet: columns 24 to 34, rows 7 to 14 for this lower arrow and rows 0 to 7
            // for the upper one, which moves up while this one moves down.
            graphics.setClip(leftArrowX2, arrowBaseY + this.bobOffset, 11, 8);
            graphics.drawImage(MainMidlet.iconsMenuImage, leftArrowX2 - 0 - 24, arrowBaseY - 8 + 1 + this.bobOffset - 0, 0);
            graphics.setClip(rightArrowX, leftArrowY - this.bobOffset, 11, 8);
            graphics.drawImage(MainMidlet.iconsMenuImage, rightArrowX - 0 - 24, leftArrowY - 0 - this.bobOffset - 0, 0);
            graphics.setColor(0);
            int x = listX;
            int y = listY;
            int first;
            // Three visible rows, starting one above the cursor
            for (int i = first = (this.cursor + this.items.size() - 1) % this.items.size(); i < first + 3; i++) {
                final char[] array = (char[])this.items.elementAt(i % this.items.size());
                graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                this.renderer.drawString(graphics, array, x, y, 1);
                // The marker is columns 28 to 34, rows 15 to 22 of the icon sheet; even and odd
                // rows shift by bobOffset >> 1 (0 or 1 pixel) in opposite directions.
                if (this.menuType == 2 && i % this.items.size() > MainMidlet.unlockedLevel) {
                    int offset = 0;
                    if (i % this.items.size() % 2 == 0) {
                        offset = this.bobOffset >> 1;
                    }
                    else {
                        offset = -(this.bobOffset >> 1);
                    }
                    if (!MainMidlet.downloadedLevel || i != this.items.size() - 1) {
                        graphics.setClip(markerX + offset, y - 8, 7, 8);
                        graphics.drawImage(MainMidlet.iconsMenuImage, markerX + offset - 28, y - 8 - 15, 0);
                    }
                }
                y += 17;
            }
        }
    }
    public final void keyPressed(final int keyCode) {
        if (this.running) {
            this.input.press(keyCode);
        }
    }
    // Tracks the key sequence 9, 7, 6
    public final void checkSequence(final char c) {
        // Once debugKeys is set, this method never clears it. Each digit must be the next expected
        // step. "9","7","6" sets the flag; "9","6" fails at "6" because digitSeq 1 + 1 is not 3; a
        // repeated "9" also resets digitSeq to 0, after which the sequence must restart from "9".
        if (!MainMidlet.debugKeys) {
            int step = 0;
            switch (c) {
                case '9': {
                    step = 1;
                    break;
                }
                case '7': {
                    step = 2;
                    break;
                }
                case '6': {
                    step = 3;
                    break;
                }
                default: {
                    MainMidlet.debugKeys = false;
                    this.digitSeq = 0;
                    return;
                }
            }
            if (this.digitSeq + 1 == step) {
                this.digitSeq = (byte)step;
                if (this.digitSeq == 3) {
                    MainMidlet.debugKeys = true;
                }
            }
            else {
                MainMidlet.debugKeys = false;
                this.digitSeq = 0;
            }
        }
    }
    /**
     * Reads one character per call and acts only when input.state is 0; every path sets state to
     * NONE. Each character goes through checkSequence first. Characters 0, 2 and '5' choose the
     * cursor row, and 1 leaves any menu but the main one through returnState. Anything else goes
     * to moveSelection together with the row count.
     */
    public final void pollInput() {
        final char nextChar = this.input.nextChar();
        switch (this.input.state) {
            case 0: {
                this.checkSequence(nextChar);
                switch (nextChar) {
                    case 0:
                    case 2:
                    case '5': {
                        this.selectItem(this.cursor);
                        this.input.state = MultiTapInput.NONE;
                        return;
                    }
                    case 1: {
                        if (this.menuType != 0) {
                            MainMidlet.state = this.returnState;
                            this.running = false;
                        }
                        this.input.state = MultiTapInput.NONE;
                        return;
                    }
                    default: {
                        this.cursor = MainMidlet.moveSelection(this.items.size(), this.cursor, nextChar, true);
                        this.input.state = MultiTapInput.NONE;
                        return;
                    }
                }
            }
        }
        this.input.state = MultiTapInput.NONE;
    }
    /**
     * Main-menu rows shift with hasSavedGame, hence the paired branches; the sound row keeps the
     * menu running, and every other main-menu row clears running.
     */
    public final void selectItem(final int index) {
        switch (this.menuType) {
            case 0: {
                switch (index) {
                    case 0: {
                        if (MainMidlet.hasSavedGame) {
                            MainMidlet.state = 28;
                        }
                        else {
                            MainMidlet.state = 28;
                        }
                        this.running = false;
                        break;
                    }
                    case 1: {
                        if (MainMidlet.hasSavedGame) {
                            MainMidlet.state = 33;
                        }
                        else {
                            MainMidlet.state = 34;
                        }
                        this.running = false;
                        break;
                    }
                    case 2: {
                        if (MainMidlet.hasSavedGame) {
                            MainMidlet.state = 34;
                        }
                        else {
                            MainMidlet.state = 4;
                        }
                        this.running = false;
                        break;
                    }
                    case 3: {
                        if (MainMidlet.hasSavedGame) {
                            MainMidlet.state = 4;
                            this.running = false;
                        }
                        else {
                            MainMidlet.soundOn = !MainMidlet.soundOn;
                            if (MainMidlet.soundOn) {
                                MainMidlet.lastMusicTime = 0L;
                                SoundManager.getInstance().play(MainMidlet.menuMusicId);
                                this.items.setElementAt(MainMidlet.menuText[26], 3);
                            }
                            else {
                                SoundManager.getInstance().stop();
                                this.items.setElementAt(MainMidlet.menuText[27], 3);
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (MainMidlet.hasSavedGame) {
                            MainMidlet.soundOn = !MainMidlet.soundOn;
                            if (!MainMidlet.soundOn) {
                                SoundManager.getInstance().stop();
                                this.items.setElementAt(MainMidlet.menuText[27], 4);
                            }
                            else {
                                SoundManager.getInstance().play(MainMidlet.menuMusicId);
                                this.items.setElementAt(MainMidlet.menuText[26], 4);
                            }
                        }
                        else {
                            MainMidlet.state = 6;
                            this.running = false;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (MainMidlet.hasSavedGame) {
                            MainMidlet.state = 6;
                            this.running = false;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                // A row above unlockedLevel is ignored unless it is the downloaded-level row or
                // debugKeys is set. For example, with unlockedLevel 3, choosing row 5 does
                // nothing.
                if (index > MainMidlet.unlockedLevel && (index != this.items.size() - 1 || !MainMidlet.downloadedLevel) && !MainMidlet.debugKeys) {
                    break;
                }
                MainMidlet.state = 24;
                MainMidlet.currentLevel = index;
                // The downloaded-level row leads to state 35 instead of 24; choosing any other row
                // clears downloadedLevel.
                if (index == this.items.size() - 1 && MainMidlet.downloadedLevel) {
                    MainMidlet.state = 35;
                }
                else {
                    MainMidlet.downloadedLevel = false;
                }
                this.running = false;
                break;
            }
            case 3: {
                switch (index) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        MainMidlet.state = 24;
                        this.running = false;
                        break;
                    }
                }
                break;
            }
        }
    }
    /**
     * Blocks the calling thread until running is false; an InterruptedException during the sleep
     * also ends the loop. The final repaint and serviceRepaints draw the message screen before
     * returning, and the input is reset both on entry and on exit.
     */
    public final void runLoop() {
        try {
            this.repaint();
            this.input.reset();
            while (this.running) {
                this.repaint();
                this.updateBob();
                this.pollInput();
                Thread.sleep(100L);
                this.serviceRepaints();
            }
        }
        catch (InterruptedException ex) {}
        this.repaint();
        this.serviceRepaints();
        this.input.reset();
    }
}
