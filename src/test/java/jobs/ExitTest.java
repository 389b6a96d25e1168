/*
 * Chooses Exit by one UP press, since the main menu's cursor wraps to its last entry. It then
 * checks that the MIDlet's thread ends with state 100 and that the emulator no longer reports this
 * MIDlet as current.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.veldator.land.MainMidlet;

import support.Game;

// The exit entry ends the MIDlet.
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Game.start(true);
        // The MIDlet is captured before exit, since the current MIDlet changes once it ends.
        final MainMidlet midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        Game.keys(Game.UP, Game.CONFIRM);
        Game.waitFor("the MIDlet to end", new Game.Condition() {
            public boolean holds() {
                return !midlet.thread.isAlive();
            }
        });
        assertEquals(100, MainMidlet.state);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        Game.assertClean();
    }
}
