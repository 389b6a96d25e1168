package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the game's MIDI music through MIDP's media Manager; where no sound device answers, nothing plays.
public final class SoundManager {
    /**
     * One shared instance, made on first use; the lock keeps two threads from each making one.
     */
    private static SoundManager instance;
    private final Vector tunes = new Vector();
    private Player player;
    private boolean noDevice = false;

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    // Keeps the MIDI data of the named resource; returns the id to play it by.
    public int loadId(String name) {
        // Ids are positions in tunes: 0 for the first load, one more for each after, and a name
        // loaded twice gets two ids.
        tunes.addElement(ResourceStore.getInstance().fetch(name));
        return tunes.size() - 1;
    }

    public void play(int id) {
        play(id, false, false);
    }

    // Plays tune id from its start (over and over when loop is set), stopping the one playing.
    public synchronized void play(int id, boolean loop, boolean restart) {
        // The old player is closed before the noDevice check, so a tune never keeps playing into a
        // call that plays nothing.
        stop();
        if (noDevice) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) tunes.elementAt(id)), "audio/midi");
            if (player.getState() == Player.CLOSED) {
                // it could not open: no sound device answers, so none is asked again
                noDevice = true;
                player = null;
                return;
            }
            // A loop count of -1 repeats the tune until stop; 1 plays it once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            // Any failure, an unknown id included, closes the half-made player so the next play
            // starts with none.
            stop();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
