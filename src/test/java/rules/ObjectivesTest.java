/*
 * Checks each objective type on a frozen level 1 battle by replacing the level's objectives,
 * moving units in their codes and calling updateState. Met means updateState returns true, sets
 * flags[0] and gives nextState 26. Unmet leaves nextState at 5, and lost sets it to -3. Each test
 * states its objectives first, since restoreBattle restores only the map and units.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.PuzzleGame;

import support.Game;

// Each objective type met and lost (PuzzleGame.updateState) on level 1: soldiers at (1,2) and (2,2), the wolf at (5,2).
public class ObjectivesTest {
    private static PuzzleGame engine;
    private static MainMidlet midlet;

    @BeforeClass
    public static void battleOfLevelOne() {
        Game.start(true);
        Game.toBattle(1);
        engine = Game.freeze();
        midlet = engine.canvas;
    }

    @Before
    public void sameBattle() {
        // The round count is set back to 1 because restoreBattle does not restore it.
        Game.restoreBattle();
        engine.roundCount = 1;
    }

    // Objectives as N.tgt gives them: type, x, y, value.
    private static void objectives(int... tgt) {
        int count = tgt.length / 4;
        midlet.objectiveTypes = new byte[count];
        midlet.objectivePos = new byte[count * 2];
        midlet.objectiveValues = new byte[count];
        MainMidlet.flags = new boolean[count];
        for (int i = 0; i < count; ++i) {
            midlet.objectiveTypes[i] = (byte) tgt[i * 4];
            midlet.objectivePos[i * 2] = (byte) tgt[i * 4 + 1];
            midlet.objectivePos[i * 2 + 1] = (byte) tgt[i * 4 + 2];
            midlet.objectiveValues[i] = (byte) tgt[i * 4 + 3];
        }
        engine.nextState = 5;
    }

    private static void moveUnit(int index, int x, int y) {
        MainMidlet.playerCells[index] = (short) (MainMidlet.playerCells[index] & 0x3F | (x << 5 | y) << 6);
    }

    private static void moveWolf(int x, int y) {
        // The wolf is cleared from the occupant grid at its old cell and set at the new one, as
        // well as moved in its code, so both views of its place agree.
        engine.clearCellOccupant(engine.cellPixelX(0, 1) >> 4, engine.cellPixelY(0, 1) >> 4);
        engine.setCellOccupant(x, y, 1 | 0x20);
        MainMidlet.entityCells[0] = (short) (MainMidlet.entityCells[0] & 0x3F | (x << 5 | y) << 6);
    }

    private static void assertMet(boolean met) {
        assertEquals(met, engine.updateState());
        assertEquals(met, MainMidlet.flags[0]);
        assertEquals(met ? 26 : 5, engine.nextState);
    }

    private static void assertLost() {
        engine.updateState();
        assertFalse(MainMidlet.flags[0]);
        assertEquals(-3, engine.nextState);
    }

    @Test
    public void defeatEveryEnemy() {
        // Type 0 is met once the only enemy's code is -1, and completedObjective becomes 1.
        objectives(0, 0, 0, 0);
        assertMet(false);
        MainMidlet.entityCells[0] = -1;
        assertMet(true);
        assertEquals(1, engine.completedObjective);
    }

    @Test
    public void holdAPlaceWithNoEnemyBeside() {
        objectives(1, 3, 2, 0);
        assertMet(true);
        objectives(1, 3, 2, 0);
        // The wolf at (4,3) is diagonal to (3,2), and that is enough to keep the place from being
        // held.
        moveWolf(4, 3);
        assertMet(false);
        objectives(1, 1, 2, 0);
        moveUnit(1, 1, 6);
        assertMet(true);
    }

    @Test
    public void bringAKindToAPlaceLostWithoutThatKind() {
        objectives(2, 3, 2, 0);
        assertMet(true);
        // The same place with value 2 is lost, since the value names a kind and neither soldier
        // here has kind 2.
        objectives(2, 3, 2, 2);
        assertLost();
    }

    @Test
    public void defeatTheMarkedEnemy() {
        // Value 1 marks an enemy, and defeating entity 0 meets the objective.
        objectives(3, 0, 0, 1);
        assertMet(false);
        MainMidlet.entityCells[0] = -1;
        assertMet(true);
    }

    @Test
    public void keepAKindAliveUntilTheRestIsMet() {
        // Type 4 with a second objective (type 0) is met only once flag 1 is set, and it is lost
        // when both player units are gone.
        objectives(4, 0, 0, 0, 0, 0, 0, 0);
        assertMet(false);
        MainMidlet.flags[1] = true;
        assertMet(true);
        objectives(4, 0, 0, 0, 0, 0, 0, 0);
        MainMidlet.playerCells[0] = -1;
        MainMidlet.playerCells[1] = -1;
        assertLost();
    }

    @Test
    public void holdAPlaceAfterSomeRounds() {
        // Holding (3,2) with value 3 is unmet at round 1 and met at round 3. At (6,6), where no
        // unit stands, round 4 makes it lost.
        objectives(5, 3, 2, 3);
        assertMet(false);
        engine.roundCount = 3;
        assertMet(true);
        objectives(5, 6, 6, 3);
        engine.roundCount = 4;
        assertLost();
    }
}
