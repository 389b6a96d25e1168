package support;

import org.microemu.app.Headless;

// Starts MicroEmulator's headless device once per test JVM, so that lcdui and rms work.
public final class HeadlessDevice {
    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            Headless.main(new String[0]);
            started = true;
        }
    }
}
