import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The pak loader. A pak such as "/co.pak" is a resource folder of that name, and its entry
 * "/start.s" is the resource "/co.pak/start.s". Texts are UTF-8 files that begin with a
 * byte-order mark, which {@link GameScreen2#readUtf8} drops; images are PNG.
 */
public final class PakFile {
    /** Path of the pak folder, put in front of every entry name. */
    private String path;

    /** Opens the pak at pakPath, for example "/co.pak". Nothing is read until an entry is asked for. */
    public PakFile(String pakPath) {
        path = pakPath;
    }

    /** Returns 0 when the pak holds the entry name, or -1 when it does not or name is null. */
    public int indexOf(String name) {
        if (name == null) {
            return -1;
        }
        InputStream in = getClass().getResourceAsStream(path + name);
        if (in == null) {
            return -1;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        return 0;
    }

    /** Returns the raw bytes of the entry, or null when it is absent or cannot be read. */
    public byte[] loadBytes(String name) {
        InputStream in = getClass().getResourceAsStream(path + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the entry decoded as UTF-8 by GameScreen2.readUtf8, or null when it is absent. The
     * first character (the byte-order mark) is dropped.
     */
    public String getText(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        return GameScreen2.readUtf8(data, 0, data.length);
    }

    /** Returns the entry as an image, or null when it is absent. */
    public Image getImage(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }
}
