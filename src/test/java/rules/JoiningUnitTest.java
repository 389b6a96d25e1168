/*
 * Checks objective type 6 on a frozen level 9 battle. The army's last slot holds -2 and already
 * answers for (10,5). Reaching the place makes updateState set the objective's flag and fill the
 * slot with a wolf at that place.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.PuzzleGame;

import support.Game;

// Objective type 6 (level 9): reach (10,5), then a wolf joins there in the slot the army keeps for it.
public class JoiningUnitTest {
    @Test
    public void aUnitJoinsAtThePlaceReached() {
        Game.start(true);
        Game.toBattle(9, Game.RIGHT);
        PuzzleGame engine = Game.freeze();
        int slot = MainMidlet.playerCells.length - 1;
        assertEquals(-2, MainMidlet.playerCells[slot]);
        assertEquals(slot, engine.cellIndexAt(10, 5));
        // Before any unit comes near, updateState leaves the joining objective (flag 1) unmet.
        engine.updateState();
        assertEquals(false, MainMidlet.flags[1]);
        // Moving the soldier to (9,5), beside (10,5), is what meets the objective.
        MainMidlet.playerCells[0] = (short) (MainMidlet.playerCells[0] & 0x3F | (9 << 5 | 5) << 6);
        assertTrue(engine.updateState());
        assertTrue(MainMidlet.flags[1]);
        assertEquals(7, PuzzleGame.cellKind(MainMidlet.playerCells[slot]));
        // Cells are 16 pixels, so (10,5) is pixel (160,80); the new wolf starts with 6 health.
        assertEquals(10 << 4, engine.cellPixelX(slot, 0));
        assertEquals(5 << 4, engine.cellPixelY(slot, 0));
        assertEquals(6, MainMidlet.playerHealth[slot]);
    }
}
