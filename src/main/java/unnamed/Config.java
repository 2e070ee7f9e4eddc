package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The options store: strings (ids below 64), ints (64..127) and booleans (128 on), kept in record 1
 * of a RecordStore whose other records hold data blobs; also hands out ids from numbered pools.
 */
public final class Config {
    private static final String STORE = "config";
    private static final int OPTIONS = 1;

    /** Defaults, id then value; an id not listed is "", 0 or false. */
    private static final Object[] DEFAULTS = {
        new Integer(2), "127.0.0.1", new Integer(3), "5190",
        new Integer(8), "127.0.0.1", new Integer(9), "1080", new Integer(10), "5",
        new Integer(19), "Away", new Integer(20), "I am away from the phone.",
        new Integer(24), "Anti-spam check: please answer with the word human.",
        new Integer(25), "Thank you, your messages get through now.", new Integer(26), "human",
        new Integer(76), new Integer(1), new Integer(92), new Integer(-1),
        new Integer(97), new Integer(100), new Integer(98), new Integer(80),
        new Integer(99), new Integer(60), new Integer(100), new Integer(40),
        new Integer(101), new Integer(20), new Integer(102), new Integer(10),
        new Integer(103), new Integer(30), new Integer(104), new Integer(10),
        new Integer(122), new Integer(30), new Integer(126), new Integer(8),
        new Integer(141), Boolean.TRUE, new Integer(173), Boolean.TRUE,
    };

    private static final Hashtable values = new Hashtable();
    /** Used ids per pool: Integer pool -> Vector of Integer. */
    private static final Hashtable pools = new Hashtable();

    static {
        // DEFAULTS holds pairs; each value's type must match its id range, since the getters cast.
        for (int i = 0; i < DEFAULTS.length; i += 2) {
            values.put(DEFAULTS[i], DEFAULTS[i + 1]);
        }
        // On first start this is empty, the loop does not run, and only the defaults stand.
        byte[] data = loadData(OPTIONS);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            while (in.available() > 0) {
                // Record format: one unsigned-byte id, then UTF text for ids 0..63, an int for
                // 64..127, or a boolean for 128..255. Stored values replace the defaults.
                int id = in.readUnsignedByte();
                values.put(new Integer(id), id < 64 ? (Object) in.readUTF()
                        : id < 128 ? (Object) new Integer(in.readInt()) : new Boolean(in.readBoolean()));
            }
        } catch (Exception e) {
            // a short or damaged record keeps what was read so far
        }
    }

    public static String getString(int id) {
        Object v = values.get(new Integer(id));
        return v == null ? "" : (String) v;
    }

    public static int getInt(int id) {
        Object v = values.get(new Integer(id));
        return v == null ? 0 : ((Integer) v).intValue();
    }

    public static boolean getBoolean(int id) {
        Object v = values.get(new Integer(id));
        return v != null && ((Boolean) v).booleanValue();
    }

    public static void setString(int id, String v) {
        values.put(new Integer(id), v == null ? "" : v);
    }

    public static void setInt(int id, int v) {
        values.put(new Integer(id), new Integer(v));
    }

    public static void setBoolean(int id, boolean v) {
        values.put(new Integer(id), new Boolean(v));
    }

    /** Writes all options to the store. */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Hashtable order is arbitrary; the reader does not depend on it.
            for (Enumeration e = values.keys(); e.hasMoreElements();) {
                Integer key = (Integer) e.nextElement();
                int id = key.intValue();
                // writeByte keeps only the low 8 bits, so only ids 0..255 read back as the same
                // id.
                out.writeByte(id);
                if (id < 64) {
                    out.writeUTF(getString(id));
                } else if (id < 128) {
                    out.writeInt(getInt(id));
                } else {
                    out.writeBoolean(getBoolean(id));
                }
            }
            saveData(OPTIONS, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** Record n of the store, or an empty array when there is none (first start). */
    public static synchronized byte[] loadData(int n) {
        RecordStore rs = null;
        try {
            // Loading never creates the store.
            rs = RecordStore.openRecordStore(STORE, false);
            byte[] data = rs.getRecord(n);
            return data == null ? new byte[0] : data;
        } catch (Exception e) {
            return new byte[0];
        } finally {
            close(rs);
        }
    }

    /** Writes record n (1 holds the options), adding empty records up to it as needed. */
    public static synchronized void saveData(int n, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            // Record ids start at 1; empty records are added until record n exists. On a new
            // store, n = 3 adds records 1, 2 and 3.
            while (rs.getNextRecordID() <= n) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(n, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** count ids not in use in the pool, the lowest first; they are marked used. */
    public static synchronized int[] allocateIds(int pool, int count) {
        // Pools live only in memory and start empty on every run.
        Vector used = (Vector) pools.get(new Integer(pool));
        if (used == null) {
            pools.put(new Integer(pool), used = new Vector());
        }
        int[] ids = new int[count];
        // Takes the lowest free ids. With 0 and 2 used, count 2 gives 1 and 3.
        for (int i = 0, id = 0; i < count; id++) {
            if (!used.contains(new Integer(id))) {
                used.addElement(new Integer(id));
                ids[i++] = id;
            }
        }
        return ids;
    }

    /** Gives ids back to the pool; null is ignored. */
    public static synchronized void freeIds(int[] ids, int pool) {
        Vector used = (Vector) pools.get(new Integer(pool));
        if (ids == null || used == null) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            // An id not marked used in the pool is ignored.
            used.removeElement(new Integer(ids[i]));
        }
    }
}
