/*
 * Starts a local Python HTTP server and sets it as the HTTP proxy. The first test checks that the
 * Download entry stores a level's four parts and its id in record stores, plays the level as level
 * 20, and adds it to the level list. The second test points the proxy at a port with no listener
 * and expects the error text.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.veldator.land.MainMidlet;

import unnamed.GameScreen;
import unnamed.MenuCanvas;
import unnamed.PuzzleGame;

import support.Game;

// Download a level from the level server's stand-in (stubs/level_server.py), reached as the HTTP proxy.
public class DownloadTest {
    /**
     * Binding port 0 lets the OS pick an unused port. Closing the socket frees that port for the
     * server, or leaves nothing listening on it in the failure test.
     */
    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /**
     * These JVM-wide properties send HTTP requests made through java.net in this process to the
     * given local port.
     */
    private static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Compares the text by content, since the screen may hold a different array with the same
     * characters. The screen argument must match GameScreen.state.
     */
    private static void waitForText(final int screen, final char[] text) {
        Game.waitFor("the text " + new String(text), new Game.Condition() {
            public boolean holds() {
                return Game.current() instanceof GameScreen && ((GameScreen) Game.current()).state == screen
                        && new String(text).equals(new String(((GameScreen) Game.current()).text));
            }
        });
    }

    /**
     * Reads record 1 of the named store. With create set to false, the store must already exist.
     */
    private static byte[] record(String name) throws Exception {
        return RecordStore.openRecordStore(name, false).getRecord(1);
    }

    @Test
    public void aLevelIsDownloadedStoredAndPlayed() throws Exception {
        int port = freePort();
        // The server gets the chosen port as its argument. inheritIO sends its output into the
        // test log.
        Process server = new ProcessBuilder("python3", "stubs/level_server.py", String.valueOf(port)).inheritIO().start();
        try {
            // Gives the server time to start listening before the game connects.
            Game.pause(1000);
            useProxy(port);
            Game.start(true);
            Game.keys(Game.DOWN, Game.CONFIRM);
            waitForText(1, "New level by Veldator is ready. Download it?".toCharArray());
            Game.key(Game.CONFIRM);
            waitForText(3, MainMidlet.menuText[20]);
            for (String ext : new String[]{"map", "chr", "obj", "tgt"}) {
                // Each part must match its file under stubs/levels byte for byte, stored in a
                // record store named "1." plus the extension.
                assertArrayEquals(ext, Files.readAllBytes(new File("stubs/levels/1." + ext).toPath()), record("1." + ext));
            }
            assertEquals("1", new String(record("id")));
            Game.key(Game.CONFIRM);
            Game.waitFor("the army screen", new Game.Condition() {
                public boolean holds() {
                    return MainMidlet.state == 24 && Game.current() instanceof GameScreen;
                }
            });
            // Picks one unit and confirms. Screen state 2 then shows menuText[15].
            Game.keys(Game.RIGHT, Game.CONFIRM);
            waitForText(2, MainMidlet.menuText[15]);
            Game.key(Game.CONFIRM);
            Game.waitFor("the battle", new Game.Condition() {
                public boolean holds() {
                    return MainMidlet.gameWorld != null && MainMidlet.gameWorld.state == 6;
                }
            });
            PuzzleGame engine = MainMidlet.gameWorld;
            // The downloaded level runs under level number 20.
            assertEquals(20, MainMidlet.currentLevel);
            Game.key(Game.CONFIRM);
            Game.waitForTurn(engine);
            // Entry 2 quits to the main menu, and confirm there opens the level list, menu 2.
            Game.menuItem(engine, 2);
            Game.waitForMenu(0);
            Game.key(Game.CONFIRM);
            Game.waitForMenu(2);
            MenuCanvas list = (MenuCanvas) Game.current();
            // The list has 19 entries, one more than the 18 of a fresh list, and the downloaded
            // level is last, at index 18.
            assertEquals(19, list.items.size());
            assertArrayEquals(MainMidlet.menuText[15], (char[]) list.items.elementAt(18));
            Game.key(Game.BACK);
            Game.waitForMenu(0);
            Game.assertClean();
        } finally {
            // Runs in finally so the server process ends even when an assertion fails.
            server.destroy();
        }
    }

    @Test
    public void withNoServerTheConnectionFails() throws Exception {
        // No server listens on this port, so the download fails and screen state -2 shows
        // menuText[23].
        useProxy(freePort());
        Game.start(true);
        Game.keys(Game.DOWN, Game.CONFIRM);
        waitForText(-2, MainMidlet.menuText[23]);
        Game.key(Game.CONFIRM);
        Game.waitForMenu(0);
        Game.assertClean();
    }
}
