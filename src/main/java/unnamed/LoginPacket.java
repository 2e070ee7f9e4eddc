package unnamed;

/** A family-21 subtype-2 meta request: TLV 1 with LE length, uin, command, sequence, then data. */
public final class LoginPacket extends Packet {
    private final String uin;
    private final int command;
    private int sequence;

    public LoginPacket(long requestId, String uin, int command, byte[] extra, byte[] data) {
        super(0, 21, 2, 0, requestId, extra, data);
        this.uin = uin;
        this.command = command;
    }

    /** Sets the meta sequence word (the connection numbers them). */
    public final void setSequence(int n) {
        sequence = n;
    }

    public final byte[] encode() {
        // Layout: TLV type 1, big-endian TLV length, then a little-endian inner length, uin,
        // command and sequence, then the data.
        byte[] p = new byte[14 + payload.length];
        BinaryWriter.writeShort(p, 0, 1);
        // With 4 data bytes, the TLV length is 14 and the inner length is 12.
        BinaryWriter.writeShort(p, 2, 10 + payload.length);
        BinaryWriter.writeShortOrdered(p, 4, 8 + payload.length, false);
        // The uin must be decimal, or Long.parseLong throws.
        BinaryWriter.writeIntOrdered(p, 6, Long.parseLong(uin), false);
        BinaryWriter.writeShortOrdered(p, 10, command, false);
        BinaryWriter.writeShortOrdered(p, 12, sequence, false);
        System.arraycopy(payload, 0, p, 14, payload.length);
        // This block, not the bare payload, becomes the SNAC data.
        return encode(p);
    }
}
