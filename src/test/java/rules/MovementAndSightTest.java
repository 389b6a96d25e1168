/*
 * Checks move range and sight on a frozen level 2 battle. computeMoveRange fills a table of points
 * left per cell, read through moveRangeAt and isInMoveRange. updateHidden(side) marks which units
 * of the other side are out of sight. hasLineOfSight tests single pairs of cells.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.PuzzleGame;

import support.Game;

// Move range over the tiles' costs and walls; what each side sees (the locks) and what walls hide.
public class MovementAndSightTest {
    private static PuzzleGame engine;

    @BeforeClass
    public static void battleOfLevelTwo() {
        Game.start(true);
        Game.toBattle(2, Game.RIGHT);
        engine = Game.freeze();
    }

    /**
     * Keeps the low 6 bits (the kind) and puts x at bit 11 and y at bit 6. For example, (4,2) is
     * (4<<5|2)<<6 = 130<<6 = 8320.
     */
    private static short at(short code, int x, int y) {
        return (short) (code & 0x3F | (x << 5 | y) << 6);
    }

    /**
     * computeMoveRange works from the cursor cell, the current type and stepsLeft, so all three
     * are set first.
     */
    private static void range(int x, int y, int points) {
        PuzzleGame.cursorPos[0] = (byte) x;
        PuzzleGame.cursorPos[1] = (byte) y;
        PuzzleGame.currentType = 0;
        engine.stepsLeft = points;
        engine.computeMoveRange();
    }

    @Test
    public void moveRangePaysEachTilesCostAndStopsAtWalls() {
        // From (2,2) with 4 points, a cell holds the points left on arrival. (2,3) holds 3. (4,2),
        // two cells away, holds 1, so its path costs more than one point per cell. (2,6) is
        // reached with 0, and (6,2) is -1, unreachable.
        range(2, 2, 4);
        assertEquals(4, engine.moveRangeAt(2, 2));
        assertEquals(3, engine.moveRangeAt(2, 3));
        assertEquals(1, engine.moveRangeAt(4, 2));
        assertEquals(0, engine.moveRangeAt(2, 6));
        assertEquals(-1, engine.moveRangeAt(6, 2));
        // From (2,5), the wall at (3,5) is -1. (4,5) is reached with 0 points left, which still
        // counts as in range.
        range(2, 5, 4);
        assertEquals(-1, engine.moveRangeAt(3, 5));
        assertEquals(0, engine.moveRangeAt(4, 5));
        assertFalse(engine.isInMoveRange(3, 5));
        assertTrue(engine.isInMoveRange(4, 5));
    }

    @Test
    public void enemiesOutOfSightOrBehindWallsStayHidden() {
        // At its starting place the soldier does not see enemy 0. Moved to (4,2), it sees both
        // enemies.
        short soldier = MainMidlet.playerCells[0];
        engine.updateHidden(1);
        assertTrue(engine.enemyHidden[0]);
        MainMidlet.playerCells[0] = at(soldier, 4, 2);
        engine.updateHidden(1);
        assertFalse(engine.enemyHidden[0]);
        assertFalse(engine.enemyHidden[1]);
        MainMidlet.playerCells[0] = at(soldier, 2, 6);
        MainMidlet.entityCells[1] = at(MainMidlet.entityCells[1], 4, 6);
        // With units at (2,6) and (4,6), a wall between them blocks sight, while the same distance
        // on row 7 is clear. Enemy 1 is therefore hidden from the soldier.
        assertFalse(engine.hasLineOfSight(2, 6, 4, 6, 4));
        assertTrue(engine.hasLineOfSight(2, 7, 4, 7, 4));
        engine.updateHidden(1);
        assertTrue(engine.enemyHidden[1]);
        engine.updateHidden(0);
        assertTrue(engine.playerHidden[0]);
    }
}
