/*
 * Base type for account-bound messages with a timestamp and sequence number. parse reads a
 * length-prefixed block and, when a 16-byte signature follows the length, hands the data to
 * RemoteNotification.
 */
package unnamed;

public abstract class Header {
    
    protected Account account;
    
    public long timestamp;
    public long sequence;
    
    public Header (final Account account) {
        this.account = account;
    }
    
    public abstract Guids getSignature();
    
    public abstract byte[] getPayload();
    
    public abstract String getDescription();
    
    public abstract boolean isNotification();
    
    public abstract void send();
    
    public final Account getAccount() {return account;}
    
    public static Header parse (final ContactList roster, final byte[] data, int offset, final String uin) {
        if (!roster.isActive()) return null;
        // 18 bytes are the minimum: a 2-byte length word plus the 16-byte signature right after
        // it.
        if (offset < 0 || offset > data.length - 18) return null;
        
        // end lies just past the length word and the bytes it counts; e.g. offset 10 and a word of
        // 40 give end 52, which becomes the offset given to parseNotification.
        final int end = offset + 2 + BinaryWriter.readWord(data, offset, false);

        offset += 2;
        
        if (RemoteNotification.SIGNATURE.matches(data, offset, 16)) {
            return RemoteNotification.parseNotification(roster, uin, data, end);
        }
        return null;
    }
    
}
