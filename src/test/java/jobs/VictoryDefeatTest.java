/*
 * Plays three battle endings through the real keys. Level 1 is won by one strike on the wolf, with
 * the random value fixed. Level 8 is lost after three ended turns. Level 17 leads to the ending
 * text and back to the main menu.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.PuzzleGame;

import support.Game;

// Victory unlocks the next level, defeat returns to the menu, level 17 ends with the ending text.
public class VictoryDefeatTest {
    @Test
    public void victoryUnlocksTheNextLevel() throws Exception {
        Game.start(true);
        // With the random value fixed at 2, the strike's damage is the same on every run, and the
        // wolf dies from it.
        Game.fixRandom(2);
        PuzzleGame engine = Game.toBattle(1);
        Game.strikeTheWolf(engine);
        // An entity code of -1 marks a defeated enemy.
        assertEquals(-1, MainMidlet.entityCells[0]);
        Game.endTurn(engine);
        // Canvas state 22 follows a victory; the defeat test below sees 23 instead.
        assertEquals(22, GameCanvas.state);
        Game.waitForMenu(2);
        assertEquals(2, MainMidlet.unlockedLevel);
        // The "OL" record stores the unlocked level as two digits.
        assertEquals("02", new String(RecordStore.openRecordStore("OL", false).getRecord(1)));
        Game.key(Game.BACK);
        Game.waitForMenu(0);
        Game.assertClean();
    }

    @Test
    public void anObjectiveLostIsADefeat() {
        Game.start(true);
        PuzzleGame engine = Game.toBattle(8, Game.RIGHT);
        // Three turns pass without reaching the objective, so it is lost.
        for (int turn = 0; turn < 3; ++turn) {
            Game.endTurn(engine);
        }
        assertEquals(23, GameCanvas.state);
        Game.waitForMenu(0);
        Game.assertClean();
    }

    @Test
    public void levelSeventeenEndsWithTheEnding() {
        Game.start(true);
        Game.toBattle(17);
        // On level 17 the '3' key leads to the ending, at MainMidlet.state 39 with a GameScreen
        // shown.
        Game.key('3');
        Game.waitFor("the ending", new Game.Condition() {
            public boolean holds() {
                return MainMidlet.state == 39 && Game.current() instanceof GameScreen;
            }
        });
        assertArrayEquals(MainMidlet.menuText[25], ((GameScreen) Game.current()).text);
        Game.keys(Game.CONFIRM, Game.CONFIRM);
        Game.waitForMenu(0);
        Game.assertClean();
    }
}
