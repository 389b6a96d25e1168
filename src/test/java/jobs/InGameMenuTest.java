/*
 * Opens each entry of level 1's battle menu by index and checks its effect. Index 0 gives canvas
 * state 8, 1 shows the objectives, and 6 gives a map cursor that moves. Index 7 toggles sound, 4
 * saves, 3 loads a new engine, 5 ends the turn and 2 quits to the main menu.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.GameCanvas;
import unnamed.PuzzleGame;

import support.Game;

// The in-game menu: info, objectives, map, sound, save, load, end turn, quit.
public class InGameMenuTest {
    @Test
    public void everyEntryDoesItsPart() throws Exception {
        Game.start(true);
        PuzzleGame engine = Game.toBattle(1);
        Game.menuItem(engine, 0);
        assertEquals(8, GameCanvas.state);
        Game.key(Game.CONFIRM);
        Game.menuItem(engine, 1);
        assertEquals(6, engine.state);
        assertEquals(12, GameCanvas.state);
        Game.key(Game.CONFIRM);
        Game.waitForTurn(engine);
        Game.menuItem(engine, 6);
        assertEquals(6, GameCanvas.state);
        Game.key(Game.RIGHT);
        // RIGHT moves the map cursor's first coordinate to 2.
        assertEquals(2, PuzzleGame.cursorPos[0]);
        Game.key(Game.BACK);
        assertEquals(0, engine.state);
        Game.menuItem(engine, 7);
        assertFalse(MainMidlet.soundOn);
        Game.menuItem(engine, 7);
        assertTrue(MainMidlet.soundOn);
        Game.key(Game.BACK);
        Game.menuItem(engine, 4);
        assertTrue(MainMidlet.hasSavedGame);
        // Saving leaves exactly one record in the store named "data".
        assertEquals(1, RecordStore.openRecordStore("data", false).getNumRecords());
        Game.menuItem(engine, 3);
        Game.waitFor("the saved battle", new Game.Condition() {
            public boolean holds() {
                return MainMidlet.state == 33 && MainMidlet.gameWorld != null && Game.current() instanceof GameCanvas;
            }
        });
        // Loading builds a new engine object, so later steps must use it and not the old one.
        assertNotSame(engine, MainMidlet.gameWorld);
        engine = MainMidlet.gameWorld;
        Game.waitForTurn(engine);
        Game.menuItem(engine, 5);
        // Ending the turn moves the engine to subState 9.
        assertEquals(9, engine.subState);
        Game.waitForTurn(engine);
        Game.menuItem(engine, 2);
        Game.waitForMenu(0);
        Game.assertClean();
    }
}
