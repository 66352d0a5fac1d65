import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's resources, each a file at the root of the jar: a numbered resource is the file
 * named by its number.
 */
public final class ResourceLoader {

    public static InputStream open(String name) throws IOException {
        InputStream stream = ResourceLoader.class.getResourceAsStream("/" + name);
        if (stream == null) {
            throw new IOException("missing resource " + name);
        }
        return stream;
    }

    public static byte[] readBytes(int id) throws IOException {
        return readBytes("" + id);
    }

    static byte[] readBytes(String name) throws IOException {
        InputStream stream = open(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int count; (count = stream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        stream.close();
        return bytes.toByteArray();
    }

    /**
     * Frees what a long load left behind.
     */
    public static void endLoad() {
        Game.collectGarbage();
    }
}
