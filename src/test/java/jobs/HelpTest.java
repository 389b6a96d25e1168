/*
 * Opens Help, the third main-menu entry. It checks that the help text is longer than the screen,
 * that down and up move the scroll position by one line each, and that confirm returns to the main
 * menu.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;

import support.Game;

// Help, a text screen that scrolls.
public class HelpTest {
    @Test
    public void helpTextScrollsAndLeaves() {
        Game.start(true);
        Game.keys(Game.DOWN, Game.DOWN, Game.CONFIRM);
        Game.waitFor("the help text", new Game.Condition() {
            public boolean holds() {
                // Waiting for wrappedLines ensures the text is laid out before any scroll position
                // is read.
                return Game.current() instanceof GameScreen && ((GameScreen) Game.current()).phase == 4 && GameCanvas.wrappedLines != null;
            }
        });
        assertArrayEquals(MainMidlet.menuText[14], ((GameScreen) Game.current()).text);
        // With more lines than fit, the scroll position is free to move rather than sitting at 0.
        assertTrue(GameCanvas.wrappedLines.length > GameCanvas.visibleLines);
        Game.keys(Game.DOWN, Game.DOWN);
        assertEquals(2, GameCanvas.scrollPos);
        Game.key(Game.UP);
        assertEquals(1, GameCanvas.scrollPos);
        Game.key(Game.CONFIRM);
        Game.waitForMenu(0);
        Game.assertClean();
    }
}
