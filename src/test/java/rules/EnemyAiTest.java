/*
 * Checks the enemy AI on a frozen level 1 battle by making the enemies the acting side and calling
 * findNearestTarget and nextAiCell directly. The group behaviour is chosen through tileFlags[0]: 0
 * chases, -3 waits and 2 patrols between the waypoints in extraBytes.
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

// The enemy's choice of target and each group behaviour, on level 1: soldiers at (1,2) and (2,2), the wolf at (5,2).
public class EnemyAiTest {
    private static PuzzleGame engine;

    @BeforeClass
    public static void battleOfLevelOne() {
        Game.start(true);
        Game.toBattle(1);
        engine = Game.freeze();
    }

    /**
     * Swaps the sides: enemy codes act and the player's codes and health are the opposing side.
     * updateHidden(0) then sets which player units the enemies see. Group 0 is reset to chasing,
     * with waypoints (5,2) and (5,6) and its patrol flag cleared.
     */
    @Before
    public void enemyTurn() {
        Game.restoreBattle();
        engine.cellCodes = MainMidlet.entityCells;
        engine.opposingCells = MainMidlet.playerCells;
        engine.opposingHealth = MainMidlet.playerHealth;
        engine.playerTurn = false;
        engine.updateHidden(0);
        PuzzleGame.selectedIndex = 0;
        engine.groupIndex = 0;
        engine.memberIndex = 0;
        engine.retries = 0;
        engine.stepsLeft = 0;
        engine.animState = 5;
        MainMidlet.tileFlags[0] = 0;
        MainMidlet.extraBytes = new byte[]{5, 2, 5, 6};
        MainMidlet.cellFlags[0][0] = false;
    }

    @Test
    public void theNearestSeenUnitWithinTheRadiusIsTheTarget() {
        // With radius 100 the nearest seen unit is index 1 at (2,2), 3 cells from the wolf at
        // (5,2). With radius 2 no unit is near enough.
        assertTrue(engine.findNearestTarget(0, 100));
        assertEquals(2, engine.targetX);
        assertEquals(1, PuzzleGame.lastSelected);
        assertFalse(engine.findNearestTarget(0, 2));
        // Once unit 1 is hidden, the target becomes unit 0 at (1,2), 4 cells away.
        engine.playerHidden[1] = true;
        assertTrue(engine.findNearestTarget(0, 100));
        assertEquals(1, engine.targetX);
        assertEquals(0, PuzzleGame.lastSelected);
    }

    @Test
    public void chasingGroupsMoveNextToTheirTarget() {
        engine.nextAiCell();
        // animState 17 means the wolf is moving, toward a cell one step from its target at (2,2).
        assertEquals(17, engine.animState);
        assertEquals(1, Math.abs(engine.destX - 2) + Math.abs(engine.destY - 2));
    }

    @Test
    public void waitingGroupsActOnlyWhenAUnitComesNear() {
        // A waiting group skips its member while no unit is near: the member index moves on and
        // animState stays 5.
        MainMidlet.tileFlags[0] = -3;
        engine.nextAiCell();
        assertEquals(1, engine.memberIndex);
        assertEquals(5, engine.animState);
        engine.memberIndex = 0;
        // Unit 1 moved to (3,2) is 2 cells from the wolf, close enough for the waiting group to
        // start moving.
        MainMidlet.playerCells[1] = (short) (MainMidlet.playerCells[1] & 0x3F | (3 << 5 | 2) << 6);
        engine.nextAiCell();
        assertEquals(17, engine.animState);
    }

    @Test
    public void groupsWithNoTargetInTheirRadiusPatrolBetweenWaypoints() {
        MainMidlet.tileFlags[0] = 2;
        // With no target in reach, the group heads for the second waypoint (5,6) from extraBytes
        // and sets its patrol flag.
        engine.nextAiCell();
        assertEquals(5, engine.destX);
        assertEquals(6, engine.destY);
        assertTrue(MainMidlet.cellFlags[0][0]);
    }
}
