/*
 * Plays level 1's battle with the debug keys switched on. It checks the toggles for hidden enemies
 * and the grid, the fixed-damage toggle, and the instant win that returns to menu 2.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.GameCanvas;
import unnamed.PuzzleGame;

import support.Game;

// Once 9, 7, 6 was typed in the menu: 0 shows hidden enemies, 7 and 9 the grid and fixed damage, 3 wins.
public class DebugKeysTest {
    @Test
    public void debugKeysInBattle() {
        Game.start(true);
        final PuzzleGame engine = Game.toBattle(1);
        assertTrue(MainMidlet.debugKeys);
        // '7' toggles the grid, so pressing it a second time turns the grid off again.
        Game.keys('0', '7');
        assertTrue(engine.showHidden);
        assertTrue(engine.showGrid);
        Game.keys('7', '9');
        assertFalse(engine.showGrid);
        assertTrue(engine.fixedDamage);
        // With fixed damage on, one strike takes the wolf from 15 to 5, a loss of 10.
        MainMidlet.entityHealth[0] = 15;
        Game.strikeTheWolf(engine);
        assertEquals(5, MainMidlet.entityHealth[0]);
        Game.key('3');
        Game.waitFor("the victory", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.state == 22;
            }
        });
        Game.waitForMenu(2);
        Game.assertClean();
    }
}
