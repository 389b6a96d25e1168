/*
 * Indexes and reads named byte blocks packed into numbered class-path resources /resource.1,
 * /resource.2 and so on. getInstance creates the single shared instance and loads the index, where
 * each file lists a UTF name, a 16-bit offset and a 16-bit size per entry, ending with the name
 * "*EOF*". indexOf maps a name to a slot, and readData returns that slot's bytes from cache or
 * from the file. preload fills cache for chosen names; evict and clearCache empty it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceStore {
    private static ResourceStore instance;
    private int fileCount = 0;
    private int entryCount;
    public String[] names;
    private short[] fileIndexes;
    private char[] offsets;
    private char[] sizes;
    private byte[][] cache;

    public static final ResourceStore getInstance() {
        if (instance == null) {
            instance = new ResourceStore();
            instance.load();
        }
        return instance;
    }

    private void load() {
        this.entryCount = 0;
        this.names = new String[200];
        this.fileIndexes = new short[200];
        this.offsets = new char[200];
        this.sizes = new char[200];
        this.cache = new byte[200][];

        // Files are tried from 1 upward and loading stops at the first missing one, so the
        // numbering must have no gaps.
        short fileIdx = 1;
        InputStream stream = this.getClass().getResourceAsStream("/resource." + 1);
        while (stream != null) {
            fileCount = fileIdx;
            DataInputStream dataStream = new DataInputStream(stream);
            while (readEntry(fileIdx, dataStream)) {}
            try { dataStream.close(); } catch (IOException ignored) {}
            stream = this.getClass().getResourceAsStream("/resource." + ++fileIdx);
        }

        int count;
        // The final "*EOF*" slot is not counted by entryCount but is not null, so count comes out
        // as entryCount + 1; names and cache keep their 200 slots.
        for (count = 0; count < this.names.length && this.names[count] != null; ++count) ;

        short[] newFileIndexes = new short[count];
        char[] newOffsets = new char[count];
        char[] newSizes = new char[count];
        for (int i = 0; i < newFileIndexes.length; ++i) {
            newFileIndexes[i] = this.fileIndexes[i];
            newOffsets[i] = this.offsets[i];
            newSizes[i] = this.sizes[i];
        }
        this.fileIndexes = newFileIndexes;
        this.offsets = newOffsets;
        this.sizes = newSizes;
    }

    private boolean readEntry(short fileIndex, DataInputStream stream) {
        try {
            // A "*EOF*" marker does not advance entryCount, so the next file's first entry
            // overwrites its slot. All files together share room for 200 slots, the final marker
            // included.
            this.fileIndexes[entryCount] = fileIndex;
            this.names[entryCount] = stream.readUTF();
            if (this.names[entryCount].equals("*EOF*")) {
                return false;
            }
            // Offsets count from the start of the file, header included, since readData skips them
            // on a freshly opened stream; stored as chars, offsets and sizes cannot exceed 65535.
            this.offsets[entryCount] = stream.readChar();
            this.sizes[entryCount] = stream.readChar();
            ++this.entryCount;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final byte[] getDataByName(String name) {
        int i;
        if ((i = this.indexOf(name)) == -1) {
            return null;
        }
        return readData(i);
    }

    /**
     * Reads each file's data straight through in one pass. This relies on a file's entries being
     * stored back to back in index order, starting at offsets[entry]. Example: with entries 0 to 4
     * in file 1 and 5 to 9 in file 2, the pass stops at entry 5 and file 2 starts by skipping
     * offsets[5]. Only entries named in keys are kept.
     */
    public final void preload(String[] keys) {
        int entry = 0;
        for (int i = 1; i <= fileCount; i++) {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/resource." + i));
            try {
                stream.skip(offsets[entry]);
                for (int j = entry; j < entryCount; j++) {
                    if (names[j].equals("*EOF*")) return;
                    if (fileIndexes[j] > i) {
                        entry = j;
                        break;
                    }
                    byte[] data = new byte[this.sizes[j]];
                    int readTotal = stream.read(data);
                    while (readTotal < sizes[j])
                        readTotal += stream.read(data, readTotal, sizes[j] - readTotal);
                    if (contains(keys, names[j])) {
                        cache[j] = data;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } finally {
                try { stream.close(); } catch (IOException ignored) {}
            }
        }
    }

    public final void evict(String name) {
        int i;
        if ((i = this.indexOf(name)) != -1) {
            cache[i] = null;
        }
    }
    private boolean contains(String[] tags, String value) {
        for (int i = 0; i < tags.length; i++) {
            if (tags[i].equals(value)) return true;
        }
        return false;
    }

    public final int indexOf(String name) {
        for (int i = 0; i < this.entryCount; ++i) {
            if (this.names[i] == null) {
                return -1;
            }
            if (name.equals(this.names[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A hit returns the cached array itself; a miss reads a new array without caching it, and a
     * read failure returns null.
     */
    public final byte[] readData(int i) {
        if (cache[i] != null) {
            return cache[i];
        }
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/resource." + this.fileIndexes[i]));
        byte[] data = new byte[this.sizes[i]];
        try {
            stream.skip(this.offsets[i]);
            int readTotal = stream.read(data);
            while (readTotal < this.sizes[i]) {
                readTotal += stream.read(data, readTotal, this.sizes[i] - readTotal);
            }
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try { stream.close(); } catch (IOException ignored) {}
        }
    }

    public final void clearCache() {
        for (int i = 0; i < this.entryCount && this.names[i] != null; ++i) {
            this.cache[i] = null;
        }
    }
    /**
     * For a name not in the index, data is null and data.length throws a NullPointerException.
     */
    public final Image createImage(String name) {
        byte[] data;
        return Image.createImage(data = getDataByName(name), 0, data.length);
    }

    public final byte[] fetch(String name) {
        return getDataByName(name);
    }

}
