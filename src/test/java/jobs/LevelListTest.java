/*
 * Opens the level list from New game and checks its 18 entries and that the cursor starts on Level
 * 1, just after Tutorial. It checks that confirming a locked level leaves the list open.
 * chooseLevel with its flag set then reaches level 2's army screen.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.GameScreen;
import unnamed.MenuCanvas;

import support.Game;

// The level list, its locks, and the keys 9, 7, 6 that open every level.
public class LevelListTest {
    @Test
    public void lockedLevelsRefuseUntilNineSevenSix() {
        Game.start(true);
        Game.key(Game.CONFIRM);
        Game.waitForMenu(2);
        MenuCanvas list = (MenuCanvas) Game.current();
        assertEquals(18, list.items.size());
        assertEquals("Tutorial", new String((char[]) list.items.elementAt(0)));
        assertEquals("Level 17", new String((char[]) list.items.elementAt(17)));
        // Index 0 is Tutorial, so cursor 1 is Level 1.
        assertEquals(1, list.cursor);
        // Level 2 is still locked here: confirm keeps the same list current and running.
        Game.keys(Game.DOWN, Game.CONFIRM);
        assertEquals(list, Game.current());
        assertEquals(true, list.running);
        // Returns to the main menu so chooseLevel starts from there.
        Game.key(Game.BACK);
        Game.waitForMenu(0);
        Game.chooseLevel(2, true);
        Game.waitFor("the army screen of level 2", new Game.Condition() {
            public boolean holds() {
                return Game.current() instanceof GameScreen && MainMidlet.state == 24 && MainMidlet.currentLevel == 2;
            }
        });
        Game.assertClean();
    }
}
