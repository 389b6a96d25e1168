import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Run by the Maven build, not part of the MIDlet: packs every file of a folder into resource.1,
 * resource.2, ... in the format unnamed.ResourceStore reads. A header of entries (writeUTF name,
 * writeChar offset from the start of the file, writeChar size) ends with writeUTF("*EOF*"); the data
 * follows back to back in header order. A file stays under 64 KiB, offsets and sizes being 16-bit.
 */
public final class PackResources {
    private static final int LIMIT = 0xFFFF;

    public static void main(String[] args) throws IOException {
        File[] files = new File(args[0]).listFiles(File::isFile);
        Arrays.sort(files);
        File out = new File(args[1]);
        out.mkdirs();
        int pack = 1;
        List<File> batch = new ArrayList<>();
        for (File file : files) {
            batch.add(file);
            if (size(batch) > LIMIT) {
                batch.remove(batch.size() - 1);
                write(batch, new File(out, "resource." + pack++));
                batch.clear();
                batch.add(file);
            }
        }
        write(batch, new File(out, "resource." + pack));
    }

    private static int headerSize(List<File> batch) {
        int size = 2 + "*EOF*".length();
        for (File file : batch) {
            size += 2 + file.getName().length() + 4;
        }
        return size;
    }

    private static long size(List<File> batch) {
        long size = headerSize(batch);
        for (File file : batch) {
            size += file.length();
        }
        return size;
    }

    private static void write(List<File> batch, File target) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int offset = headerSize(batch);
        for (File file : batch) {
            out.writeUTF(file.getName());
            out.writeChar(offset);
            out.writeChar((int) file.length());
            offset += (int) file.length();
        }
        out.writeUTF("*EOF*");
        for (File file : batch) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        Files.write(target.toPath(), bytes.toByteArray());
    }
}
