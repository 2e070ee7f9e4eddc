package unnamed;

/** A packet that a connection can write: FLAP frames to the server, frames to a peer. */
public abstract class Message {
    /**
     * Starts at a time-derived value below 0x8000.
     */
    private static int sequence = (int) (System.currentTimeMillis() & 0x7fff);

    public abstract byte[] encode();

    /** The next FLAP sequence number. */
    public static synchronized int nextSequence() {
        // Wraps from 0xFFFF to 0; the counter is incremented before use, so the first frame gets
        // start+1.
        sequence = (sequence + 1) & 0xffff;
        return sequence;
    }

    /** A FLAP: '*', channel, sequence, length, data. */
    static byte[] frame(int channel, byte[] data) {
        byte[] b = new byte[6 + data.length];
        // 42 is '*', the FLAP start byte; the data length must fit in 16 bits.
        b[0] = 42;
        b[1] = (byte) channel;
        BinaryWriter.writeShort(b, 2, nextSequence());
        BinaryWriter.writeShort(b, 4, data.length);
        System.arraycopy(data, 0, b, 6, data.length);
        return b;
    }
}
