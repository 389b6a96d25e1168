/*
 * Reads the main menu's five labels on a fresh start. It checks that the cursor wraps both ways
 * and that confirming New game opens menu 2.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import unnamed.MenuCanvas;

import support.Game;

// The main menu's entries, moving with up and down, choosing with confirm.
public class MainMenuTest {
    @Test
    public void entriesMoveAndChoose() {
        Game.start(true);
        MenuCanvas menu = (MenuCanvas) Game.current();
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < menu.items.size(); ++i) {
            entries.add(new String((char[]) menu.items.elementAt(i)));
        }
        assertEquals(Arrays.asList("New game", "Download a level", "Help", "Sound on", "Exit"), entries);
        Game.key(Game.UP);
        // UP from the first entry wraps to index 4. Two DOWN presses then go to 0 and on to 1.
        assertEquals(4, menu.cursor);
        Game.keys(Game.DOWN, Game.DOWN);
        assertEquals(1, menu.cursor);
        // UP brings the cursor back to New game.
        Game.key(Game.UP);
        Game.key(Game.CONFIRM);
        Game.waitForMenu(2);
        Game.assertClean();
    }
}
