package unnamed;

import javax.microedition.lcdui.Canvas;

// Queue of key events: the canvases add them on the UI thread, the game loops take them in order.
public final class MultiTapInput {
    public static final int NONE = -100;
    public final String keyMap;
    public int state = NONE;
    public int pending = 0;
    public int lastKey = NONE;
    private final int[] keys = new int[32];
    private final boolean[] released = new boolean[32];
    private int head = 0;
    private int count = 0;

    public MultiTapInput(String keyMap) {
        this.keyMap = keyMap;
    }

    // Raw key code to the game's key: soft keys 0 and 1, fire 2, arrows 3..6, digits, * and # as characters.
    private static int translate(int keyCode) {
        switch (keyCode) {
            case -6: return 0;
            case -7: return 1;
            case -5: return 2;
            case -3: return 3;
            case -4: return 4;
            case -1: return 5;
            case -2: return 6;
            case Canvas.KEY_STAR:
            case Canvas.KEY_POUND:
                return keyCode;
            default:
                return keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ? keyCode : NONE;
        }
    }

    public synchronized void press(int keyCode) {
        add(keyCode, false);
    }

    public synchronized void release(int keyCode) {
        add(keyCode, true);
    }

    private void add(int keyCode, boolean isRelease) {
        int key = translate(keyCode);
        if (key == NONE || count == keys.length) {
            return;
        }
        int slot = (head + count) % keys.length;
        keys[slot] = key;
        released[slot] = isRelease;
        ++count;
        if (!isRelease) {
            lastKey = key;
            ++pending;
        }
    }

    // The next event's key; state becomes 0 for a press, 1 for a release, NONE when nothing waits.
    public synchronized char nextChar() {
        if (count == 0) {
            state = NONE;
            return 0;
        }
        int key = keys[head];
        state = released[head] ? 1 : 0;
        if (state == 0) {
            --pending;
        }
        head = (head + 1) % keys.length;
        --count;
        return (char) key;
    }

    // The next press, skipping releases, or NONE.
    public synchronized int nextKey() {
        while (count > 0) {
            char key = nextChar();
            if (state == 0) {
                state = NONE;
                return key;
            }
        }
        state = NONE;
        return NONE;
    }

    public synchronized void reset() {
        head = 0;
        count = 0;
        pending = 0;
        state = NONE;
    }
}
