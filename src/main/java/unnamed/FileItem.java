package unnamed;

/** A plugin message (type 0x1A) carrying a Header, to the header's account. */
public final class FileItem extends ContactMessage {
    public Header header;

    public FileItem(String uin, Header header) {
        // The message is dated now and carries no text; the header supplies the target account.
        super(uin, header.getAccount(), 0x1A, BinaryWriter.currentTime(false), "");
        this.header = header;
    }
}
