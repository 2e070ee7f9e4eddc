package unnamed;

/** A SNAC on FLAP channel 2: family, subtype, flags, request id, optional extra block, data. */
public class Packet extends Message {
    protected int family;
    protected int subtype;
    protected long requestId;
    protected byte[] extraData;
    protected byte[] payload;

    public Packet(int family, int subtype, byte[] data) {
        // The request id is taken from the shared sequence counter.
        this(family, subtype, BinaryWriter.nextSequence(), data);
    }

    public Packet(int family, int subtype, long requestId, byte[] data) {
        this(0, family, subtype, 0, requestId, new byte[0], data);
    }

    /** The form a parsed SNAC takes; sequence and flags follow from the rest when encoding. */
    public Packet(int sequence, int family, int subtype, int snacFlags, long requestId, byte[] extraData,
            byte[] payload) {
        // sequence and snacFlags are not stored; encode works out the flags from extraData.
        this.family = family;
        this.subtype = subtype;
        this.requestId = requestId;
        this.extraData = extraData;
        this.payload = payload;
    }

    public final int getFamily() {
        return family;
    }

    public final int getSubtype() {
        return subtype;
    }

    public final long getRequestId() {
        return requestId;
    }

    public final byte[] getData() {
        return payload;
    }

    public byte[] encode() {
        return encode(payload);
    }

    /** The SNAC header (flag 0x8000 and a length word before non-empty extra data), then data. */
    protected final byte[] encode(byte[] data) {
        // Extra data adds a 2-byte length plus its bytes: 4 extra and 6 data bytes make a 22-byte
        // SNAC.
        int extraLength = extraData.length > 0 ? 2 + extraData.length : 0;
        byte[] b = new byte[10 + extraLength + data.length];
        BinaryWriter.writeShort(b, 0, family);
        BinaryWriter.writeShort(b, 2, subtype);
        // Flag 0x8000 is set exactly when an extra block is present.
        BinaryWriter.writeShort(b, 4, extraLength > 0 ? 0x8000 : 0);
        BinaryWriter.writeInt(b, 6, requestId);
        if (extraLength > 0) {
            BinaryWriter.writeShort(b, 10, extraData.length);
            System.arraycopy(extraData, 0, b, 12, extraData.length);
        }
        System.arraycopy(data, 0, b, 10 + extraLength, data.length);
        // Every SNAC goes out on FLAP channel 2.
        return frame(2, b);
    }
}
