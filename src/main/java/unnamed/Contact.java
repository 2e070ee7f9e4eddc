package unnamed;

import java.util.Random;

/** Something exchanged with a contact: a message or a file offer. */
public abstract class Contact {
    private static final Random RANDOM = new Random();
    private final String senderUin;
    private final Account account;
    /** The ICBM cookie's low dword: fresh for outgoing items, the packet's for incoming ones. */
    long cookie = RANDOM.nextInt() & 0xffffffffL;
    /** Delivered from offline storage. */
    boolean offline;

    Contact(String senderUin, Account account) {
        this.senderUin = senderUin;
        this.account = account;
    }

    /** The sender's uin. */
    public final String getUin() {
        return senderUin;
    }

    /** The contact. */
    public final Account getAccount() {
        return account;
    }

    /** The contact's uin. */
    public final String getName() {
        // The uin of the contact, not necessarily the sender.
        return account.getUin();
    }

    public final boolean isOffline() {
        return offline;
    }

    /**
     * Returns the cookie, a value from 0 to 4294967295, not a time.
     */
    public final long getTimestamp() {
        return cookie;
    }
}
