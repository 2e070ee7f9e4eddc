package unnamed;

/**
 * An error of the network or a direct connection: a code (its text is Lang key "e" + code) and a
 * detail number.
 */
public final class ProtocolException extends RuntimeException {
    private final int code;
    private final int ext;
    /** The connection may be tried again. */
    final boolean reconnectable;
    /** The error came from a peer, not from the server. */
    final boolean peerError;

    public ProtocolException(int code, int ext) {
        this(code, ext, false, false);
    }

    public ProtocolException(int code, int ext, boolean reconnectable, boolean peerError) {
        // The message reads '#code.ext', e.g. '#111.3' for a failed read of file block 3.
        super("#" + code + "." + ext);
        this.code = code;
        this.ext = ext;
        this.reconnectable = reconnectable;
        this.peerError = peerError;
    }

    /** Shows the error to the user. */
    public static void log(ProtocolException e) {
        // The text key is 'e' followed by the code, e.g. e111.
        new Alert("error", Lang.translate("e" + e.code) + " #" + e.code + "." + e.ext).show();
    }
}
