package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.PuzzleGame;

import support.Game;

// The enemy groups act: the wolf of level 1 chases and attacks, the boss of level 17 moves.
public class EnemyTurnTest {
    @Test
    public void enemiesChaseAttackAndTheBossActs() {
        Game.start(true);
        PuzzleGame engine = Game.toBattle(1);
        short wolf = MainMidlet.entityCells[0];
        Game.endTurn(engine);
        assertNotEquals(wolf, MainMidlet.entityCells[0]);
        // The wolf's attack leaves the two units' health summed under 20.
        assertTrue(MainMidlet.playerHealth[0] + MainMidlet.playerHealth[1] < 20);
        Game.menuItem(engine, 2);
        Game.waitForMenu(0);
        engine = Game.toBattle(17);
        short boss = MainMidlet.entityCells[1];
        Game.endTurn(engine);
        assertNotEquals(boss, MainMidlet.entityCells[1]);
        Game.assertClean();
        // a unit that only the boss's first cell has within reach is still its target
        Game.freeze();
        // Shifting by 4 turns pixels into cells of 16 pixels.
        int bossX = engine.cellPixelX(1, 1) >> 4, bossY = engine.cellPixelY(1, 1) >> 4;
        // Every other unit is cleared to -1, so this one is the only target.
        Arrays.fill(MainMidlet.playerCells, (short) -1);
        // A cell code holds x from bit 11 up and y in bits 6 to 10, e.g. x 3, y 4 gives (3 << 5 |
        // 4) << 6 = 6400.
        MainMidlet.playerCells[0] = (short) ((bossX - 2 << 5 | bossY) << 6);
        engine.playerHidden[0] = false;
        PuzzleGame.selectedIndex = 1;
        assertTrue(engine.findNearestTarget(1, 2));
        assertEquals(bossX - 2, engine.targetX);
        assertEquals(bossY, engine.targetY);
    }
}
