/*
 * Turns sound off from the main menu, leaves the game through the menu and checks that the first
 * record of the store "son" holds "0". It then forces the sound flag back on and calls
 * loadSoundSetting directly, so a false flag afterwards can only come from the stored record.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.veldator.land.MainMidlet;

import unnamed.MenuCanvas;

import support.Game;

// Sound on and off in the main menu, kept on exit in the record "son" and read at start.
public class SoundTest {
    @Test
    public void soundOffIsKeptOnExitAndReadAtStart() throws Exception {
        Game.start(true);
        MainMidlet midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        MenuCanvas menu = (MenuCanvas) Game.current();
        // These keys reach and choose the sound entry, whose text is then checked as item 3 of the
        // menu's items.
        Game.keys(Game.UP, Game.UP, Game.CONFIRM);
        assertFalse(MainMidlet.soundOn);
        assertEquals("Sound off", new String((char[]) menu.items.elementAt(3)));
        Game.keys(Game.DOWN, Game.CONFIRM);
        // MainMidlet.state 100 is the stopped state that Game.freeze also waits for.
        Game.waitFor("the exit", new Game.Condition() {
            public boolean holds() {
                return MainMidlet.state == 100;
            }
        });
        Game.pause(300);
        assertEquals("0", new String(RecordStore.openRecordStore("son", false).getRecord(1)));
        // The flag is set to true first; otherwise a false result could not show that
        // loadSoundSetting read the record.
        MainMidlet.soundOn = true;
        midlet.loadSoundSetting();
        assertFalse(MainMidlet.soundOn);
        Game.assertClean();
    }
}
