/*
 * Feeds raw key codes to a MultiTapInput and checks how press and release events are mapped to
 * game keys, queued, read back with their kind and dropped by reset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MultiTapInputTest {
    /**
     * JUnit builds a new test object for each test, so each test starts with an empty queue.
     */
    private final MultiTapInput input = new MultiTapInput("");

    @Test
    public void translatesRawKeyCodesToTheGameKeys() {
        int[] raw = {-6, -7, -5, -3, -4, -1, -2, '0', '9', '*', '#'};
        // The negative codes map to 0 to 6, and digits, '*' and '#' pass through unchanged.
        int[] game = {0, 1, 2, 3, 4, 5, 6, '0', '9', '*', '#'};
        for (int i = 0; i < raw.length; ++i) {
            input.press(raw[i]);
            assertEquals(game[i], input.nextKey());
        }
        input.press(-8);
        input.press('a');
        assertEquals(MultiTapInput.NONE, input.nextKey());
    }

    @Test
    public void handsEventsOnInOrderWithTheirKind() {
        input.press(-1);
        input.release(-1);
        input.press('5');
        assertEquals(2, input.pending);
        assertEquals(5, input.nextChar());
        // state gives the kind of the event just read: 0 for a press, 1 for a release, and NONE
        // once the queue is empty.
        assertEquals(0, input.state);
        assertEquals(1, input.pending);
        assertEquals(5, input.nextChar());
        assertEquals(1, input.state);
        assertEquals('5', input.nextChar());
        assertEquals(0, input.state);
        assertEquals(0, input.pending);
        input.nextChar();
        assertEquals(MultiTapInput.NONE, input.state);
        assertEquals('5', input.lastKey);
    }

    @Test
    public void nextKeySkipsReleasesAndResetDropsWhatWaits() {
        input.release(-6);
        input.press(-7);
        // The release at the front is skipped, so the first key read is the press of -7, which is
        // game key 1.
        assertEquals(1, input.nextKey());
        input.press(-5);
        input.press(-5);
        input.reset();
        assertEquals(0, input.pending);
        assertEquals(MultiTapInput.NONE, input.nextKey());
    }
}
