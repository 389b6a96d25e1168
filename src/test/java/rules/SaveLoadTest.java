/*
 * Changes a frozen level 1 battle, saves it with saveData, changes the same fields again and loads
 * with loadGame. It then checks that the level, units, map, health, visited flags, round count and
 * objective flags are back as saved.
 */
package rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.PuzzleGame;

import support.Game;

// A battle saved to the record store "data" and loaded back as it was.
public class SaveLoadTest {
    @Test
    public void aSavedBattleLoadsBackAsItWas() {
        Game.start(true);
        Game.toBattle(1);
        PuzzleGame engine = Game.freeze();
        MainMidlet midlet = engine.canvas;
        MainMidlet.playerCells[1] = (short) (MainMidlet.playerCells[1] & 0x3F | (4 << 5 | 2) << 6);
        MainMidlet.playerHealth[1] = 4;
        MainMidlet.entityHealth[0] = 2;
        engine.visited[1] = true;
        engine.roundCount = 3;
        MainMidlet.flags[0] = true;
        // The copies taken before saving are what the loaded arrays must equal afterwards.
        short[] units = MainMidlet.playerCells.clone();
        byte[] map = MainMidlet.mapData.clone();
        MainMidlet.saveData(false);

        // Each saved field is given a different value, including a map byte, the level and inGame,
        // so every assertion below can only pass if loadGame reads them from the store.
        MainMidlet.playerCells[1] = 0;
        MainMidlet.playerHealth[1] = 10;
        MainMidlet.entityHealth[0] = 6;
        MainMidlet.mapData[0] = 9;
        engine.visited[1] = false;
        engine.roundCount = 0;
        MainMidlet.flags[0] = false;
        MainMidlet.currentLevel = 5;
        MainMidlet.inGame = true;
        midlet.loadGame(false);

        assertTrue(MainMidlet.hasSavedGame);
        assertEquals(1, MainMidlet.currentLevel);
        assertArrayEquals(units, MainMidlet.playerCells);
        assertArrayEquals(map, MainMidlet.mapData);
        assertEquals(4, MainMidlet.playerHealth[1]);
        assertEquals(2, MainMidlet.entityHealth[0]);
        assertTrue(engine.visited[1]);
        assertEquals(3, engine.roundCount);
        assertTrue(MainMidlet.flags[0]);
    }
}
