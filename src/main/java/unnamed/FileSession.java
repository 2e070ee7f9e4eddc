/*
 * Describes a device file offered to a contact. The constructor opens it once through JSR-75 to
 * check that it exists and to record its name and size. readBlock reopens it on each call, skips
 * to the block and returns 0x06 followed by that block's bytes, so blocks can be read in any
 * order. Any I/O failure in readBlock becomes ProtocolException 111 with the block index.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** A file offered to a contact, read in 2048-byte blocks through JSR-75. */
public final class FileSession extends Contact {
    public String description;
    public String fileName;
    public int fileSize;
    private final String url;

    /** Reads the size of the file at url (file:///...). */
    public FileSession(Account acc, String url, String description) throws IOException {
        super(ContactList.getInstance().getUin(), acc);
        this.url = url;
        this.description = description;
        // A url ending in '/' gives an empty name, which the check below rejects.
        fileName = url.substring(url.lastIndexOf('/') + 1);
        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
        try {
            if (!fc.exists() || fileName.length() == 0) {
                throw new IOException(url);
            }
            fileSize = (int) fc.fileSize();
        } finally {
            fc.close();
        }
    }

    /** A file request. */
    public final int getType() {
        return 0x1A;
    }

    /** The direct-connection data packet of block i: 0x06 and up to 2048 bytes. */
    public final byte[] readBlock(int i) {
        try {
            FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
            try {
                InputStream in = fc.openInputStream();
                // The offset is computed as a long so a large index cannot overflow int; block 3
                // starts at byte 6144.
                long skip = i * 2048L;
                // skip may move fewer bytes than asked, so it loops; a result of 0 or less counts
                // as failure.
                while (skip > 0) {
                    long n = in.skip(skip);
                    if (n <= 0) {
                        throw new IOException();
                    }
                    skip -= n;
                }
                // For a 5000-byte file, block 2 holds 5000 - 4096 = 904 bytes, so b is 905 long;
                // past the end only the 0x06 byte remains.
                byte[] b = new byte[1 + Math.max(0, Math.min(2048, fileSize - i * 2048))];
                b[0] = 6;
                // read may return fewer bytes than asked, so it loops until b is full; end of
                // stream before that is a failure.
                for (int p = 1, n; p < b.length; p += n) {
                    if ((n = in.read(b, p, b.length - p)) < 0) {
                        throw new IOException();
                    }
                }
                in.close();
                return b;
            } finally {
                fc.close();
            }
        } catch (IOException e) {
            throw new ProtocolException(111, i);
        }
    }
}
