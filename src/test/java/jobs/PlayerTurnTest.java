/*
 * In level 1, selects the unit at cell (2,2), checks its move range and moves it two cells right.
 * It then attacks the enemy at (5,2) and ends the turn through menu entry 5, waiting for the enemy
 * side to act.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.GameCanvas;
import unnamed.PuzzleGame;

import support.Game;

// Choose a unit, see its move range, move it, attack the enemy next to it, end the turn.
public class PlayerTurnTest {
    @Test
    public void chooseMoveAttackAndEndTheTurn() {
        Game.start(true);
        final PuzzleGame engine = Game.toBattle(1);
        Game.cursorTo(2, 2);
        Game.key(Game.CONFIRM);
        assertEquals(10, engine.subState);
        assertTrue(GameCanvas.showRange);
        // The value falls by one for each cell walked: 4 on the unit's own cell and 2 two cells
        // away. Cells out of reach read -1.
        assertEquals(4, engine.moveRangeAt(2, 2));
        assertEquals(2, engine.moveRangeAt(4, 2));
        assertEquals(-1, engine.moveRangeAt(7, 2));
        Game.cursorTo(4, 2);
        Game.key(Game.CONFIRM);
        Game.waitFor("the unit to arrive", new Game.Condition() {
            public boolean holds() {
                // Done when unit 1 stands at (4,2) and subState is back to 10, the selected mode.
                return engine.subState == 10 && engine.cellIndexAt(4, 2) == 1;
            }
        });
        Game.cursorTo(5, 2);
        Game.key(Game.CONFIRM);
        Game.waitForTurn(engine);
        // Health below 6 shows the strike landed.
        assertTrue(MainMidlet.entityHealth[0] < 6);
        Game.menuItem(engine, 5);
        Game.waitFor("the enemy's turn", new Game.Condition() {
            public boolean holds() {
                // The turn has passed when playerTurn is false and nextState is 6.
                return !engine.playerTurn && engine.nextState == 6;
            }
        });
        Game.assertClean();
    }
}
