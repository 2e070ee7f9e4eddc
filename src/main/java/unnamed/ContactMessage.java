package unnamed;

/** A text message to or from a contact, with its delivery status (1 sent .. 4 delivered). */
public class ContactMessage extends Contact {
    public String text;
    public int status;
    private final int type;
    /** Local wall-clock seconds. */
    final long time;

    public ContactMessage(String senderUin, Account acc, int type, long time, String text) {
        super(senderUin, acc);
        this.type = type;
        this.time = time;
        this.text = text;
    }

    public final int getType() {
        return type;
    }

    /** Sent untracked. */
    public final boolean isSimple() {
        return type == 0;
    }

    /** Always sent as a type-2 message. */
    public final boolean isAdvanced() {
        return type == 2;
    }

    /**
     * This redraws the contact's chat; assigning the public status field directly does not.
     */
    public final void setStatus(int status) {
        this.status = status;
        Account.refreshChat(getAccount());
    }
}
