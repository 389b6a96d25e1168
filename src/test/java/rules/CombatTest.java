/*
 * Checks combat rules on one frozen level 6 battle, calling the engine's methods directly instead
 * of pressing keys. Each test restores the map and unit arrays first. It sets the statics the
 * engine reads (selection, type, move points, cursor), then calls one engine method. It then
 * checks damage, status counts, health or placement.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.GameCanvas;
import unnamed.PuzzleGame;

import support.Game;

// Damage and its tile bonus, reach of melee and ranged kinds, heal, summon, stun and hurting tiles (level 6).
public class CombatTest {
    /**
     * Indexes into the unit arrays. WOLF shares the value 1 with ARCHER because it indexes the
     * enemy side, passed with side 1 to cellPixelX.
     */
    private static final int SOLDIER = 0, ARCHER = 1, DRUID = 2, WOLF = 1;
    private static PuzzleGame engine;

    /**
     * Runs once for the class. Game.start does nothing after the first start in the JVM.
     */
    @BeforeClass
    public static void battleOfLevelSix() {
        Game.start(true);
        Game.toBattle(6, Game.DOWN, Game.RIGHT);
        engine = Game.freeze();
    }

    /**
     * Only the map and the two unit arrays come back, so a test that changes other state, such as
     * a status count or health, sets it itself where later tests depend on it.
     */
    @Before
    public void sameBattle() {
        Game.restoreBattle();
        engine.cellCodes = MainMidlet.playerCells;
    }

    /**
     * The map keeps two bytes per cell with the tile in the even byte. For example, (3,2) on a map
     * 10 wide is byte (2*10+3)<<1 = 46.
     */
    private static void tile(int x, int y, int tile) {
        MainMidlet.mapData[(y * MainMidlet.mapWidth + x) << 1] = (byte) tile;
    }

    // The soldier strikes the wolf as a unit of the given kind.
    private static void strike(int kind, boolean halved) {
        // The statics name the soldier as the attacker and the wolf as the target before
        // playerStrike runs.
        PuzzleGame.selectedIndex = SOLDIER;
        PuzzleGame.lastSelected = WOLF;
        PuzzleGame.currentType = kind;
        engine.playerStrike(WOLF, kind, 7, halved);
    }

    @Test
    public void damageSumsEachAttackOverItsDefenceWithTheTileBonus() throws Exception {
        // fixRandom(2) makes randomUpTo(max) give 2 % (max + 1), so luck is 2 whenever max is at
        // least 2.
        Game.fixRandom(2);
        strike(0, false);
        assertEquals(7, engine.damage);
        // A halved strike gives 3 where the full one gives 7, matching integer halving (7 / 2 =
        // 3).
        strike(0, true);
        assertEquals(3, engine.damage);
        int wolfX = engine.cellPixelX(WOLF, 1) >> 4, wolfY = engine.cellPixelY(WOLF, 1) >> 4;
        // Tile 3 under the wolf lowers the same strike from 7 to 3; the difference comes from the
        // tile's bonus.
        tile(wolfX, wolfY, 3);
        strike(0, false);
        assertEquals(3, engine.damage);
        // With a random value of 0 the strike still does 1.
        Game.fixRandom(0);
        strike(0, false);
        assertEquals(1, engine.damage);
        // A kind-0 strike leaves the wolf's status count at 0.
        assertEquals(0, engine.cellData[1][WOLF]);
    }

    // The wolf strikes the soldier as an archer: attacks 2 and 4 over defences 3 and 2, each with 2 of luck.
    @Test
    public void anEnemyStrikeSumsEachOfItsAttacks() throws Exception {
        Game.fixRandom(2);
        PuzzleGame.selectedIndex = WOLF;
        PuzzleGame.lastSelected = SOLDIER;
        PuzzleGame.currentType = 1;
        // The enemy side acts here: playerTurn is false, with move points left and the target
        // marked in range.
        PuzzleGame.movePoints = 10;
        engine.playerTurn = false;
        engine.targetInRange = true;
        engine.enemyStrike(WOLF);
        assertEquals(5, engine.damage);
    }

    @Test
    public void rangedKindsStrikeFromTwoCellsMeleeFromOne() {
        PuzzleGame.selectedIndex = ARCHER;
        // The archer reaches two cells along a row, from (1,2) to (3,2), but not three.
        assertTrue(engine.inStrikeRange(1, 2, 3, 2, 0));
        assertFalse(engine.inStrikeRange(1, 2, 4, 2, 0));
        PuzzleGame.selectedIndex = SOLDIER;
        assertTrue(engine.inStrikeRange(0, 2, 1, 2, 0));
        // (0,2) to (1,3) is a diagonal step, two cells apart by rows plus columns, so melee cannot
        // strike it.
        assertFalse(engine.inStrikeRange(0, 2, 1, 3, 0));
    }

    @Test
    public void stunKeepsAnEnemyFromActing() throws Exception {
        // With a random value of 100, the kind-4 strike sets the wolf's status count to 3.
        Game.fixRandom(100);
        strike(4, false);
        assertEquals(3, engine.cellData[1][WOLF]);
        engine.groupIndex = 0;
        engine.memberIndex = 1;
        engine.animState = 5;
        // The stunned wolf, member 1, is passed over: the member index moves on to 2 and animState
        // stays 5 instead of starting a move.
        engine.nextAiCell();
        assertEquals(2, engine.memberIndex);
        assertEquals(5, engine.animState);
        engine.decrementStatus(1);
        assertEquals(2, engine.cellData[1][WOLF]);
        // The count is cleared by hand because restoreBattle does not restore it.
        engine.cellData[1][WOLF] = 0;
    }

    @Test
    public void druidHealsUpToTheFullHitPoints() {
        PuzzleGame.lastSelected = SOLDIER;
        engine.targetKind = 0;
        MainMidlet.playerHealth[SOLDIER] = 5;
        // Sub-state 30 runs the heal. It adds 2 (5 to 7) but stops at 10 (9 to 10), then leaves
        // sub-state 8.
        engine.subState = 30;
        engine.runPlayerTurn();
        assertEquals(7, MainMidlet.playerHealth[SOLDIER]);
        MainMidlet.playerHealth[SOLDIER] = 9;
        engine.subState = 30;
        engine.runPlayerTurn();
        assertEquals(10, MainMidlet.playerHealth[SOLDIER]);
        assertEquals(8, engine.subState);
    }

    @Test
    public void druidSummonsAWolfOnAStoneCircleOnce() {
        PuzzleGame.selectedIndex = DRUID;
        PuzzleGame.currentType = 5;
        PuzzleGame.movePoints = 3;
        PuzzleGame.cursorPos[0] = 3;
        PuzzleGame.cursorPos[1] = 3;
        GameCanvas.cursorMode = 6;
        engine.moveLocked = false;
        // The same cursor cell fails on level 11 and works on level 6, so whether a summon is
        // allowed depends on the level as well as the cell.
        MainMidlet.currentLevel = 11;
        assertFalse(engine.trySummon());
        MainMidlet.currentLevel = 6;
        assertTrue(engine.trySummon());
        engine.runPlayerTurn();
        // The summoned wolf takes the last player slot, with kind 7, at (3,3).
        int wolf = MainMidlet.playerCells.length - 1;
        assertEquals(7, PuzzleGame.cellKind(MainMidlet.playerCells[wolf]));
        assertEquals(wolf, engine.cellIndexAt(3, 3));
        PuzzleGame.currentType = 5;
        PuzzleGame.cursorPos[1] = 2;
        // A second summon, at (3,2), is refused.
        assertFalse(engine.trySummon());
    }

    @Test
    public void hurtingTilesTakeAPointButNotFromMonks() {
        int x = engine.cellPixelX(SOLDIER, 0) >> 4, y = engine.cellPixelY(SOLDIER, 0) >> 4;
        // Tile 5 under the soldier costs 1 health, 10 to 9.
        tile(x, y, 5);
        MainMidlet.playerHealth[SOLDIER] = 10;
        engine.playerTurn = true;
        engine.firstFrame = true;
        engine.applyTileEffects(0);
        assertEquals(9, MainMidlet.playerHealth[SOLDIER]);
        // The low 6 bits of a unit code hold its kind. Setting them to 1 makes the soldier a kind
        // that tile 5 leaves unhurt, so health stays at 9.
        MainMidlet.playerCells[SOLDIER] = (short) (MainMidlet.playerCells[SOLDIER] & ~0x3F | 1);
        engine.firstFrame = true;
        engine.applyTileEffects(0);
        assertEquals(9, MainMidlet.playerHealth[SOLDIER]);
    }
}
