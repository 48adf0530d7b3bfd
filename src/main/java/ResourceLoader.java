import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Reads jar resources (bytes, images, big-endian tables) and keeps the one-record save stores.
 */
final class ResourceLoader {
    /**
     * Any instance will do: its class gives getResourceAsStream the MIDlet's own class loader.
     */
    private static ResourceLoader instance;

    ResourceLoader() {
        instance = this;
    }

    /**
     * Readies the loader before the game thread loads anything. The MIDlet itself is not needed:
     * resources are read through this class, and record stores belong to the running MIDlet.
     */
    static void init(Tomb8_2D app) {
        if (instance == null) {
            instance = new ResourceLoader();
        }
    }

    /**
     * Opens a resource by its absolute name ("/x.bin"); null when it is not in the jar.
     */
    private static InputStream open(String name) {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance.getClass().getResourceAsStream(name);
    }

    /**
     * Reads a whole stream; the length is not known beforehand, since available() is not
     * reliable on every device.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        int length = 0;
        int n;
        while ((n = in.read(buffer, length, buffer.length - length)) > 0) {
            length += n;
            if (length == buffer.length) {
                byte[] bigger = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, bigger, 0, length);
                buffer = bigger;
            }
        }
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        return data;
    }

    /**
     * The exact bytes of a resource, or null when it is missing or cannot be read.
     */
    static byte[] loadBytes(String name) {
        InputStream in = open(name);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The decoded image, or null when it is missing or cannot be decoded (the logo screen loads
     * without a try and skips a null image).
     */
    static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * All 16-bit signed values of a resource, big-endian, no header; null when missing.
     */
    static short[] loadShorts(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        short[] values = new short[data.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) ((data[i * 2] << 8) | (data[i * 2 + 1] & 0xff));
        }
        return values;
    }

    /**
     * All 32-bit values of a resource, big-endian, no header; null when missing.
     */
    static int[] loadInts(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++) {
            int p = i * 4;
            values[i] = (data[p] << 24) | ((data[p + 1] & 0xff) << 16) | ((data[p + 2] & 0xff) << 8)
                    | (data[p + 3] & 0xff);
        }
        return values;
    }

    /**
     * The length of a resource in bytes, or -1 when it is missing.
     */
    static int getSize(String name) {
        InputStream in = open(name);
        if (in == null) {
            return -1;
        }
        byte[] buffer = new byte[1024];
        int size = 0;
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                size += n;
            }
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return size;
    }

    /**
     * The id of the store's first record, or 0 when it has none.
     */
    private static int firstRecordId(RecordStore rs) throws Exception {
        RecordEnumeration records = rs.enumerateRecords(null, null, false);
        try {
            return records.hasNextElement() ? records.nextRecordId() : 0;
        } finally {
            records.destroy();
        }
    }

    /**
     * Makes the first length bytes of data the one record of the store, creating the store when
     * needed. It runs inside the script interpreter, so nothing is thrown: a failed save is lost.
     */
    static void saveRecord(String store, byte[] data, int length) {
        RecordStore rs = null;
        try {
            if (length > data.length) {
                length = data.length;
            }
            rs = RecordStore.openRecordStore(store, true);
            int id = firstRecordId(rs);
            if (id == 0) {
                rs.addRecord(data, 0, length);
            } else {
                rs.setRecord(id, data, 0, length);
            }
        } catch (Throwable e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * The bytes of the store's one record, or null when there is no such store or record.
     */
    static byte[] loadRecord(String store) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            int id = firstRecordId(rs);
            return id == 0 ? null : rs.getRecord(id);
        } catch (Throwable e) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Throwable e) {
                }
            }
        }
    }
}
