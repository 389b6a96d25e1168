/*
 * Compares each file under src/main/pack with what ResourceStore.fetch returns, first uncached and
 * then after preload, and checks that repeated fetches don't keep pack file handles open.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// The pack the build writes holds every file of src/main/pack under its name, read alone or preloaded.
public class ResourcePackTest {
    @Test
    public void everyFileIsFoundUnderItsName() throws Exception {
        // The path is relative, so the test must run from the project root.
        File[] files = new File("src/main/pack").listFiles();
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; ++i) {
            names[i] = files[i].getName();
        }
        ResourceStore store = ResourceStore.getInstance();
        for (File file : files) {
            assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()), store.fetch(file.getName()));
        }
        store.preload(names);
        for (File file : files) {
            assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()), store.fetch(file.getName()));
        }
        assertNull(store.fetch("missing.dat"));
    }

    @Test
    public void readsCloseThePackFileAgain() {
        ResourceStore store = ResourceStore.getInstance();
        // Clearing the cache makes every fetch below read the pack file.
        store.clearCache();
        // Counts this process's open file descriptors through /proc/self/fd, so the check only
        // works on Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 200; ++i) {
            store.fetch("defChars.dat");
        }
        // 200 reads may add fewer than 50 open descriptors, so each read must close what it opens.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }
}
