/*
 * Starts the game without leaving the intro, passes the splash and intro with two confirms, then
 * checks the screens shown in order and state 1 at the main menu.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import support.Game;

// Splash screen, intro story (confirm skips it), main menu.
public class StartTest {
    @Test
    public void splashThenIntroThenTheMainMenu() {
        Game.start(false);
        Game.key(Game.CONFIRM);
        Game.key(Game.CONFIRM);
        Game.waitForMenu(0);
        // Game.screens adds a class name only when it differs from the last one added, so each
        // screen appears once.
        assertEquals(Arrays.asList("SplashScreen", "GameScreen", "MenuCanvas"), Game.screens);
        assertEquals(1, MainMidlet.state);
        Game.assertClean();
    }
}
