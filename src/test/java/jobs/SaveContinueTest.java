/*
 * Moves a unit in level 1, saves through menu entry 4 and quits, then picks Continue, which is now
 * the second main-menu label. The reloaded battle must have the unit on its new cell, its old cell
 * empty and its visited flag set.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.MenuCanvas;
import unnamed.PuzzleGame;

import support.Game;

// Save in battle; "continue" in the main menu brings the battle back as it was saved.
public class SaveContinueTest {
    @Test
    public void continueBringsTheSavedBattleBack() {
        Game.start(true);
        final PuzzleGame engine = Game.toBattle(1);
        Game.cursorTo(2, 2);
        Game.key(Game.CONFIRM);
        Game.cursorTo(2, 4);
        Game.key(Game.CONFIRM);
        Game.waitFor("the unit to arrive", new Game.Condition() {
            public boolean holds() {
                return engine.subState == 10 && engine.cellIndexAt(2, 4) == 1;
            }
        });
        Game.key(Game.BACK);
        // The copy is taken before saving, since loading rewrites the static playerCells array.
        short[] units = MainMidlet.playerCells.clone();
        Game.menuItem(engine, 4);
        Game.menuItem(engine, 2);
        Game.waitForMenu(0);
        MenuCanvas menu = (MenuCanvas) Game.current();
        assertEquals("Continue", new String((char[]) menu.items.elementAt(1)));
        Game.keys(Game.DOWN, Game.CONFIRM);
        Game.waitFor("the saved battle", new Game.Condition() {
            public boolean holds() {
                // The restored battle is a different engine object, and its nextState is 5.
                return MainMidlet.gameWorld != null && MainMidlet.gameWorld != engine && MainMidlet.gameWorld.nextState == 5;
            }
        });
        PuzzleGame restored = MainMidlet.gameWorld;
        assertEquals(1, MainMidlet.currentLevel);
        assertEquals(units[1], MainMidlet.playerCells[1]);
        assertEquals(1, restored.cellIndexAt(2, 4));
        assertEquals(-1, restored.cellIndexAt(2, 2));
        // Unit 1 moved this turn, and the save keeps that flag.
        assertEquals(true, restored.visited[1]);
        Game.assertClean();
    }
}
