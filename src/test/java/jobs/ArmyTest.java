/*
 * Walks level 2's army screen. Confirming with no unit picked shows the refusal text, and
 * confirming again returns to the screen. Right and left then change the first row's count while
 * the budget falls and rises. Confirming with a unit picked leads to state 30.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.GameScreen;

import support.Game;

// The army screen: counts between the level's min and max, paid from its budget.
public class ArmyTest {
    /**
     * Ready when the current screen is a GameScreen in screen state 0 while MainMidlet.state is
     * 24. The test uses it on arrival and again after the refusal closes.
     */
    private static void waitForArmy() {
        Game.waitFor("the army screen", new Game.Condition() {
            public boolean holds() {
                return Game.current() instanceof GameScreen && MainMidlet.state == 24 && ((GameScreen) Game.current()).state == 0;
            }
        });
    }

    @Test
    public void armyIsPaidFromTheBudgetAndNeedsAUnit() {
        Game.start(true);
        Game.chooseLevel(2, true);
        waitForArmy();
        final MainMidlet midlet = ((GameScreen) Game.current()).game;
        assertEquals(5, midlet.budget);
        Game.key(Game.CONFIRM);
        Game.waitFor("the choose-a-unit text", new Game.Condition() {
            public boolean holds() {
                // Compares by identity: the screen must hold the very array menuText[10].
                return MainMidlet.state == 29 && Game.current() instanceof GameScreen && ((GameScreen) Game.current()).text == MainMidlet.menuText[10];
            }
        });
        assertArrayEquals("Choose at least one unit.".toCharArray(), MainMidlet.menuText[10]);
        Game.key(Game.CONFIRM);
        waitForArmy();
        // Three presses stop at a count of 2 with 1 left of the budget of 5, so each of these
        // units costs 2.
        Game.keys(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals(2, MainMidlet.menuCounts[0]);
        assertEquals(1, midlet.budget);
        // The second row's count stays 0 while 1 is left in the budget.
        Game.keys(Game.DOWN, Game.RIGHT);
        assertEquals(0, MainMidlet.menuCounts[1]);
        // Taking one unit back from the first row returns its 2, so the budget goes from 1 to 3.
        Game.keys(Game.UP, Game.LEFT);
        assertEquals(1, MainMidlet.menuCounts[0]);
        assertEquals(3, midlet.budget);
        Game.key(Game.CONFIRM);
        Game.waitFor("the briefing", new Game.Condition() {
            public boolean holds() {
                return MainMidlet.state == 30 && Game.current() instanceof GameScreen;
            }
        });
        Game.assertClean();
    }
}
