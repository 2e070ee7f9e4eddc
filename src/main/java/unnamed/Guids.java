package unnamed;

/** A 16-byte GUID naming a capability or a plugin. */
public final class Guids {
    /** Server relay: type-2 messages (capability 1). */
    public static final Guids N = new Guids(new byte[] {0x09, 0x46, 0x13, 0x49, 0x4C, 0x7F, 0x11, (byte) 0xD1,
            (byte) 0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0x00, 0x00});
    /** UTF-8 messages (capability 2). */
    public static final Guids UTF8 = new Guids(new byte[] {0x09, 0x46, 0x13, 0x4E, 0x4C, 0x7F, 0x11, (byte) 0xD1,
            (byte) 0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0x00, 0x00});
    private final byte[] bytes;

    public Guids(byte[] bytes) {
        // The array is kept as given; changing it changes the GUID.
        this.bytes = bytes;
    }

    public final byte[] getBytes() {
        return bytes;
    }

    /** True when len bytes of data at off equal this GUID (len 16 compares all of it). */
    public final boolean matches(byte[] data, int off, int len) {
        // Out-of-range offsets return false instead of throwing; a len under 16 compares only the
        // first len bytes.
        if (off < 0 || len > 16 || off + len > data.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (data[off + i] != bytes[i]) {
                return false;
            }
        }
        return true;
    }
}
