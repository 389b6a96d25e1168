package support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import com.veldator.land.MainMidlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.MenuCanvas;
import unnamed.PuzzleGame;

// Runs the MIDlet on MicroEmulator's headless device, presses keys as a player would and watches what it shows.
public final class Game {
    /**
     * Raw key codes as the emulated device sends them. MultiTapInput maps -6, -7, -5, -3, -4, -1
     * and -2 to the game keys 0 to 6.
     */
    public static final int CONFIRM = -6, BACK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final List<String> errors = new ArrayList<String>();
    public static final List<String> screens = new ArrayList<String>();
    /**
     * Written by the watcher thread and read by the test thread, hence volatile.
     */
    private static volatile Displayable shown;
    private static volatile long shownAt;
    private static byte[] frozenMap;
    private static short[] frozenUnits, frozenEnemies;

    public interface Condition {
        boolean holds();
    }

    // Starts the game once per test JVM and, unless asked to stay, leaves the intro for the main menu.
    public static synchronized void start(boolean toMenu) {
        // Test classes share one running MIDlet, so a second start returns at once.
        if (MIDletBridge.getMIDletAccess() != null && MIDletBridge.getCurrentMIDlet() instanceof MainMidlet) {
            return;
        }
        // Error watching begins before launch so that startup errors are caught.
        watchErrors();
        Thread watcher = new Thread() {
            public void run() {
                while (true) {
                    Displayable current = current();
                    String name = current == null ? null : current.getClass().getSimpleName();
                    // shownAt restarts on each screen change; key() waits 250 ms from it.
                    if (current != shown) {
                        shown = current;
                        shownAt = System.currentTimeMillis();
                    }
                    // Only changes of screen class are recorded, so a screen shown briefly still
                    // appears in the list, with no repeats side by side.
                    if (name != null && (screens.isEmpty() || !screens.get(screens.size() - 1).equals(name))) {
                        screens.add(name);
                    }
                    pause(5);
                }
            }
        };
        // A daemon thread, so the endless loop does not keep the JVM alive.
        watcher.setDaemon(true);
        watcher.start();
        // A 128 by 116 screen, with the MIDlet loaded by the system class loader.
        Headless.main(new String[]{"--resizableDevice", "128", "116", "--appclassloader", "system", "com.veldator.land.MainMidlet"});
        waitFor("the intro", new Condition() {
            public boolean holds() {
                return MainMidlet.state == 1 || screens.contains("GameScreen");
            }
        });
        if (toMenu) {
            key(BACK);
            waitForMenu(0);
        }
    }

    // From the main menu: new game, then level n of the list (the keys 9, 7, 6 open every level first).
    public static void chooseLevel(int level, boolean unlockAll) {
        if (unlockAll) {
            keys('9', '7', '6');
        }
        key(CONFIRM);
        waitForMenu(2);
        MenuCanvas list = (MenuCanvas) current();
        // level must be an index of the list, or the loop never ends.
        while (list.cursor != level) {
            key(list.cursor < level ? DOWN : UP);
        }
        key(CONFIRM);
    }

    // From the main menu to level n's briefing, through its army screen with the given keys.
    public static void toBriefing(int level, boolean unlockAll, int... armyKeys) {
        chooseLevel(level, unlockAll);
        waitFor("the army screen", new Condition() {
            public boolean holds() {
                return MainMidlet.state == 24 && current() instanceof GameScreen;
            }
        });
        keys(armyKeys);
        key(CONFIRM);
        waitFor("the briefing", new Condition() {
            public boolean holds() {
                return MainMidlet.state == 30 && current() instanceof GameScreen;
            }
        });
    }

    // Army screen with the level's least army and the given keys, briefing, objectives: up to the player's first turn.
    public static PuzzleGame toBattle(int level, int... armyKeys) {
        toBriefing(level, true, armyKeys);
        key(CONFIRM);
        waitFor("the battle", new Condition() {
            public boolean holds() {
                return current() instanceof GameCanvas && MainMidlet.gameWorld != null && MainMidlet.gameWorld.state == 6;
            }
        });
        final PuzzleGame engine = MainMidlet.gameWorld;
        // Confirm goes through every screen of state 6 before the turn starts.
        while (engine.state == 6) {
            key(CONFIRM);
        }
        waitForTurn(engine);
        return engine;
    }

    // Level 1: the soldier at (2,2) moves to (4,2) and strikes the wolf at (5,2).
    public static void strikeTheWolf(PuzzleGame engine) {
        cursorTo(2, 2);
        key(CONFIRM);
        cursorTo(4, 2);
        key(CONFIRM);
        pause(1000);
        cursorTo(5, 2);
        key(CONFIRM);
        waitForTurn(engine);
    }

    // The player's turn, waiting for a unit to be chosen.
    public static void waitForTurn(final PuzzleGame engine) {
        waitFor("the player's turn", new Condition() {
            public boolean holds() {
                return engine.nextState == 5 && engine.subState == 3 && engine.state == 0;
            }
        });
    }

    // Moves the battle cursor to (x, y) with the arrows.
    public static void cursorTo(int x, int y) {
        while (PuzzleGame.cursorPos[0] != x) {
            key(PuzzleGame.cursorPos[0] < x ? RIGHT : LEFT);
        }
        while (PuzzleGame.cursorPos[1] != y) {
            key(PuzzleGame.cursorPos[1] < y ? DOWN : UP);
        }
    }

    // Chooses entry item of the in-game menu (opened with the right soft key).
    public static void menuItem(PuzzleGame engine, int item) {
        while (engine.state != 1) {
            // Confirm in state 5, back elsewhere, until the in-game menu (state 1) is up.
            key(engine.state == 5 ? CONFIRM : BACK);
        }
        while (engine.menuCursor != item) {
            key(DOWN);
        }
        key(CONFIRM);
    }

    // Ends the turn from the in-game menu and waits for the player's next turn, or the end of the battle.
    public static void endTurn(final PuzzleGame engine) {
        menuItem(engine, 5);
        waitFor("the next turn", new Condition() {
            public boolean holds() {
                // A state 7 screen is confirmed on each poll so the turn can go on.
                if (engine.state == 7) {
                    key(CONFIRM);
                }
                // A new gameWorld means the battle has ended.
                return MainMidlet.gameWorld != engine || engine.nextState == 5 && engine.subState == 3 && engine.state == 0;
            }
        });
    }

    // Stops the game where it stands (the MIDlet ends), so that a test may work on the battle alone;
    // restoreBattle() puts its map and units back as they stood here.
    public static PuzzleGame freeze() {
        PuzzleGame engine = MainMidlet.gameWorld;
        // Both the MIDlet and the canvas loop are told to stop; the MIDlet shows it has stopped by
        // reaching state 100.
        MainMidlet.state = 6;
        GameCanvas.running = false;
        waitFor("the game to stop", new Condition() {
            public boolean holds() {
                return MainMidlet.state == 100;
            }
        });
        pause(200);
        // Snapshots are taken after the stop, so no game thread changes them afterwards.
        frozenMap = MainMidlet.mapData.clone();
        frozenUnits = MainMidlet.playerCells.clone();
        frozenEnemies = MainMidlet.entityCells.clone();
        return engine;
    }

    public static void restoreBattle() {
        // Copies into the existing arrays so that references held elsewhere, such as
        // engine.cellCodes, stay valid. Only map, units and enemies come back; health, flags and
        // engine fields do not.
        System.arraycopy(frozenMap, 0, MainMidlet.mapData, 0, frozenMap.length);
        System.arraycopy(frozenUnits, 0, MainMidlet.playerCells, 0, frozenUnits.length);
        System.arraycopy(frozenEnemies, 0, MainMidlet.entityCells, 0, frozenEnemies.length);
    }

    // Makes PuzzleGame.randomUpTo(max) give value % (max + 1) from now on.
    public static void fixRandom(final int value) throws Exception {
        // Only nextInt() is replaced. With value 7, randomUpTo(4) gives 7 % 5 = 2. A negative
        // value gives a negative remainder.
        java.lang.reflect.Field rng = PuzzleGame.class.getDeclaredField("rng");
        rng.setAccessible(true);
        rng.set(null, new java.util.Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    /**
     * null until the MIDlet and its display exist.
     */
    public static Displayable current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    // Presses and releases a key, then waits until the game has taken it. A screen clears the keys
    // when its loop starts, so a key waits until the screen on show has been there a while.
    public static void key(int keyCode) {
        while (System.currentTimeMillis() - shownAt < 250) {
            pause(10);
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        // The key counts as taken once the input queue is empty, or when there is no input yet.
        waitFor("the key taken", new Condition() {
            public boolean holds() {
                return MainMidlet.textInput == null || MainMidlet.textInput.pending == 0;
            }
        });
        pause(120);
    }

    public static void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            key(keyCode);
        }
    }

    public static void waitFor(String what, Condition condition) {
        // Each wait may take up to 20 seconds; a timeout fails the test and lists the errors
        // logged so far.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; errors: " + errors);
            }
            pause(10);
        }
    }

    public static void waitForMenu(final int menuType) {
        waitFor("menu " + menuType, new Condition() {
            public boolean holds() {
                Displayable current = current();
                // A menu counts only once it is running and its bobOffset has moved from 0.
                return current instanceof MenuCanvas && ((MenuCanvas) current).running && ((MenuCanvas) current).menuType == menuType
                        && ((MenuCanvas) current).bobOffset != 0;
            }
        });
    }

    public static void assertClean() {
        assertEquals("errors logged", new ArrayList<String>(), errors);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    // Collects what the game and MicroEmulator log as errors, but for the missing sound device.
    private static void watchErrors() {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                if (event.getLevel() == LoggingEvent.ERROR) {
                    record(event.getMessage() + " " + event.getThrowable());
                }
            }
        });
        // Uncaught exceptions in any thread, including the game's, are recorded too.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                e.printStackTrace();
                record(thread.getName() + ": " + e);
            }
        });
        final PrintStream err = System.err;
        // Everything goes on to the real stderr. Each full line is also checked; bytes are taken
        // as chars, so only single-byte text reads right.
        System.setErr(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            public void write(int b) {
                err.write(b);
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                String text = line.toString();
                line.setLength(0);
                if ((text.contains("Exception") || text.contains("Error")) && !text.contains("sound") && !text.contains("SourceDataLine")) {
                    record(text);
                }
            }
        }, true));
    }

    /**
     * Synchronized because the logger, stderr and other threads all record.
     */
    private static synchronized void record(String error) {
        errors.add(error);
    }
}
