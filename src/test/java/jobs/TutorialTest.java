/*
 * Plays the tutorial level from its briefing through the objective screen and checks, press by
 * press, which tutorial page the engine shows. The order is 0, then 7, then 1 once the cursor
 * reaches (1,2), then 3. Each wait goes through waitForPage.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.PuzzleGame;

import support.Game;

// The tutorial (level 0) shows its pages at the first steps.
public class TutorialTest {
    /**
     * Waits until all three hold together: engine state 5, canvas state 10 and the wanted tutorial
     * page.
     */
    private static void waitForPage(final PuzzleGame engine, final int page) {
        Game.waitFor("tutorial page " + page, new Game.Condition() {
            public boolean holds() {
                return engine.state == 5 && GameCanvas.state == 10 && PuzzleGame.tutorialPage == page;
            }
        });
    }

    @Test
    public void pagesAtTheFirstSteps() {
        Game.start(true);
        Game.toBriefing(0, false);
        // The tutorial's briefing shows the text at menuText[12].
        assertArrayEquals(MainMidlet.menuText[12], ((GameScreen) Game.current()).text);
        Game.key(Game.CONFIRM);
        Game.waitFor("the objective", new Game.Condition() {
            public boolean holds() {
                return MainMidlet.gameWorld != null && MainMidlet.gameWorld.state == 6;
            }
        });
        PuzzleGame engine = MainMidlet.gameWorld;
        Game.key(Game.CONFIRM);
        waitForPage(engine, 0);
        Game.key(Game.CONFIRM);
        waitForPage(engine, 7);
        Game.key(Game.CONFIRM);
        Game.cursorTo(1, 2);
        waitForPage(engine, 1);
        Game.key(Game.CONFIRM);
        Game.key(Game.CONFIRM);
        waitForPage(engine, 3);
        Game.key(Game.CONFIRM);
        // After the last page is closed, the engine is at sub-state 10.
        assertEquals(10, engine.subState);
        Game.assertClean();
    }
}
