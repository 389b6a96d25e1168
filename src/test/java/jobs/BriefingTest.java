/*
 * Drives level 7 from its briefing title through each objective screen into the battle. It checks
 * which objective text is loaded at each confirm, and that the player's turn comes after the last
 * one.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.PuzzleGame;

import support.Game;

// The briefing, the level's objectives one by one, then the battle starts.
public class BriefingTest {
    @Test
    public void objectivesOneByOneThenTheBattle() {
        Game.start(true);
        Game.toBriefing(7, true);
        // The title keeps a trailing space after the level number.
        assertEquals("Level 7 ", new String(((GameScreen) Game.current()).text));
        Game.key(Game.CONFIRM);
        Game.waitFor("the first objective", new Game.Condition() {
            public boolean holds() {
                // Engine state 6 with canvas state 12 marks the objective display.
                return MainMidlet.gameWorld != null && MainMidlet.gameWorld.state == 6 && GameCanvas.state == 12;
            }
        });
        PuzzleGame engine = MainMidlet.gameWorld;
        assertEquals(0, PuzzleGame.objectiveIndex);
        assertEquals("1: Defeat every enemy.", new String(MainMidlet.gameText[9]));
        // Each confirm advances objectiveIndex by one. The second objective is read from
        // gameText[13], while the first came from gameText[9].
        Game.key(Game.CONFIRM);
        assertEquals(1, PuzzleGame.objectiveIndex);
        assertEquals('2', MainMidlet.gameText[13][0]);
        Game.key(Game.CONFIRM);
        Game.waitFor("the battle to start", new Game.Condition() {
            public boolean holds() {
                // Canvas state 27 follows the last objective.
                return GameCanvas.state == 27;
            }
        });
        Game.waitForTurn(engine);
        Game.assertClean();
    }
}
