package unnamed;

/** A contact's direct-connection address, from presence TLV 0x0C. */
public final class Endpoint {
    private final String host;
    private final int port;
    private final int version;
    private final long cookie;

    /** Reads ip(4), port dword, type byte, version word, cookie dword at off. */
    Endpoint(byte[] d, int off) {
        // Offsets from off: ip 0-3, port 4-7, a type byte at 8 (skipped), version 9-10, cookie
        // 11-14, so 15 bytes must follow off; & 255 keeps each byte in 0..255.
        host = (d[off] & 255) + "." + (d[off + 1] & 255) + "." + (d[off + 2] & 255) + "." + (d[off + 3] & 255);
        port = (int) BinaryWriter.readInt(d, off + 4);
        version = BinaryWriter.readChar(d, off + 9);
        cookie = BinaryWriter.readInt(d, off + 11);
    }

    public final String getHost() {
        return host;
    }

    public final int getPort() {
        return port;
    }

    public final int getVersion() {
        return version;
    }

    /** The direct-connection cookie. */
    public final long getDirectPort() {
        return cookie;
    }
}
