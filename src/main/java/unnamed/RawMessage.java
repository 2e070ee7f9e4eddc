package unnamed;

/** A direct-connection frame: little-endian word length, then the data. */
public final class RawMessage extends Message {
    public byte[] data;

    public RawMessage(byte[] data) {
        this.data = data;
    }

    public final byte[] encode() {
        byte[] b = new byte[2 + data.length];
        // Only a little-endian length precedes the data: 300 bytes give 0x2C 0x01.
        BinaryWriter.writeShortOrdered(b, 0, data.length, false);
        System.arraycopy(data, 0, b, 2, data.length);
        return b;
    }
}
