/*
 * Signs on to the ICQ server and dispatches what it receives, leaving the transport to the
 * subclass. The subclass's connect calls handlePacket for each frame: channel 1 gets the login
 * reply, channel 4 raises an error and SNACs are queued in pending. open pulls one queued Message
 * at a time on its own thread. It hands each one to handleIncoming and then to the running tasks,
 * and sends a keep-alive FLAP when the line has been idle. When the loop ends, the remaining tasks
 * get onCommand(2), and if this is still the shared connection every account is set offline.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * The connection to the ICQ server: sign-on, turning FLAPs into Messages, the incoming handling,
 * the running tasks and the keep-alive. The transport is the subclass's.
 */
public abstract class BaseConnection implements Runnable {
    /**
     * XORed over the password bytes in the login FLAP, repeating after 16 bytes.
     */
    private static final byte[] ROAST = {(byte) 0xF3, 0x26, (byte) 0x81, (byte) 0xC4, 0x39, (byte) 0x86,
            (byte) 0xDB, (byte) 0x92, 0x71, (byte) 0xA3, (byte) 0xB9, (byte) 0xE6, 0x53, 0x7A, (byte) 0x95, 0x7C};
    /**
     * Ends the dispatch loop and makes handleError ignore later errors.
     */
    protected volatile boolean closed;
    /** Received Messages waiting for the dispatch loop. */
    protected final Vector pending = new Vector();
    /**
     * isConnected counts the connection only while this is set and closed is false.
     */
    protected volatile Thread readerThread;
    /**
     * Idle time for the keep-alive is measured from here.
     */
    protected volatile long lastActivity;
    /**
     * Adding and copying happen under this vector's own lock.
     */
    private final Vector tasks = new Vector();
    /**
     * Set by signOn and cleared when open ends; gates the keep-alive and whether an error
     * dismisses the progress screen.
     */
    private volatile boolean signedOn;

    public abstract void connect(String target);

    public abstract void send(Message m);

    protected abstract void closeStreams();

    public abstract int getLocalPort();

    public abstract byte[] getLocalAddress();

    /** Keep-alive interval in minutes. */
    public abstract int getInterval();

    protected final long currentTime() {
        return System.currentTimeMillis();
    }

    protected final void markActivity() {
        lastActivity = currentTime();
    }

    /** Fills buf; false at the end of the stream. */
    protected static boolean readFully(InputStream in, byte[] buf) throws IOException {
        // read may return fewer bytes than asked, so it loops; a -1 gives false even after a
        // partial fill.
        for (int p = 0, n; p < buf.length; p += n) {
            if ((n = in.read(buf, p, buf.length - p)) < 0) {
                return false;
            }
        }
        return true;
    }

    public final String getUin() {
        return Config.getString(0);
    }

    public final boolean isConnected() {
        return !closed && readerThread != null;
    }

    public final void disconnect() {
        // closed is set before the streams close, and the notify wakes the loop now rather than
        // after its 250 ms wait.
        closed = true;
        closeStreams();
        synchronized (pending) {
            pending.notify();
        }
    }

    /** Ends the connection and tells the user, unless it was already closed on purpose. */
    public final void handleError(ProtocolException e) {
        if (closed) {
            return;
        }
        disconnect();
        // Before sign-on the progress screen is still up and must be removed.
        if (!signedOn) {
            Client.dismissProgress();
        }
        ProtocolException.log(e);
    }

    /** Gives the task the own account and this connection, keeps it and starts it. */
    public final void requestAction(Task t) {
        t.account = ContactList.getInstance().getOwner();
        t.connection = this;
        // start runs inside the lock that runTasks copies under, so a task is never offered
        // messages before start returns; a failing start is removed and logged.
        synchronized (tasks) {
            tasks.addElement(t);
            try {
                t.start();
            } catch (ProtocolException e) {
                tasks.removeElement(t);
                ProtocolException.log(e);
            }
        }
    }

    /** Server hello and errors are answered here; SNACs are queued for the dispatch loop. */
    protected final void handlePacket(byte[] header, byte[] body) {
        // Byte 1 of the 6-byte FLAP header is the channel.
        int channel = header[1];
        if (channel == 1) {
            byte[] uin = getUin().getBytes();
            byte[] pw = Config.getString(1).getBytes();
            // A dword 1, then TLV 1 with the uin and TLV 2 with the password. A 9-byte uin and a
            // 6-byte password give 12 + 9 + 6 = 27 bytes.
            byte[] d = new byte[12 + uin.length + pw.length];
            d[3] = 1;
            int p = tlv(d, 4, 1, uin.length);
            System.arraycopy(uin, 0, d, p, uin.length);
            p = tlv(d, p + uin.length, 2, pw.length);
            for (int i = 0; i < pw.length; i++) {
                d[p + i] = (byte) (pw[i] ^ ROAST[i % 16]);
            }
            send(new Flap(1, d));
        } else if (channel == 4) {
            int v = findTlv(body, 0, body.length, 8);
            // The TLV 8 code goes into error 110, or 0 if it is absent; the throw leaves this
            // method.
            throw new ProtocolException(110, v < 0 ? 0 : BinaryWriter.readChar(body, v));
        } else if (channel == 2 && body.length >= 10) {
            Message m;
            int family = BinaryWriter.readChar(body, 0);
            int subtype = BinaryWriter.readChar(body, 2);
            if (family == 21 && subtype == 3) {
                // ControlPacket.parse gets the FLAP header and the body joined.
                byte[] all = new byte[6 + body.length];
                System.arraycopy(header, 0, all, 0, 6);
                System.arraycopy(body, 0, all, 6, body.length);
                m = ControlPacket.parse(all, 0, all.length);
            } else {
                int flags = BinaryWriter.readChar(body, 4);
                // Flag 0x8000 adds a block whose length word sits at 10. A word of 6 gives
                // extraLength 8, 6 extra bytes from 12 and data from 18.
                int extraLength = (flags & 0x8000) != 0 ? 2 + BinaryWriter.readChar(body, 10) : 0;
                byte[] extra = new byte[Math.max(0, extraLength - 2)];
                System.arraycopy(body, 12, extra, 0, extra.length);
                byte[] data = new byte[body.length - 10 - extraLength];
                System.arraycopy(body, 10 + extraLength, data, 0, data.length);
                // Built from the FLAP sequence word, the SNAC fields and the request id.
                m = new Packet(BinaryWriter.readChar(header, 2), family, subtype, flags,
                        BinaryWriter.readInt(body, 6), extra, data);
            }
            synchronized (pending) {
                pending.addElement(m);
                pending.notify();
            }
        }
    }

    /** Connects, then runs the dispatch loop on the calling thread until the connection closes. */
    final void open(String target) {
        // Runs on the caller's thread until closed is set.
        try {
            connect(target);
            while (!closed) {
                Message m = null;
                synchronized (pending) {
                    if (pending.isEmpty()) {
                        // The 250 ms wait lets tasks and the keep-alive run without traffic;
                        // runTasks then gets null.
                        pending.wait(250);
                    }
                    if (!pending.isEmpty()) {
                        m = (Message) pending.elementAt(0);
                        pending.removeElementAt(0);
                    }
                }
                try {
                    if (m instanceof Packet) {
                        handleIncoming((Packet) m);
                    }
                    runTasks(m);
                    // getInterval() is in minutes; 2 means 120000 ms of silence before channel 5
                    // is sent.
                    if (signedOn && currentTime() - lastActivity > getInterval() * 60000L) {
                        send(new Flap(5, new byte[0]));
                    }
                } catch (ProtocolException e) {
                    // handleError sets closed, so the loop ends after this pass; a
                    // RuntimeException only loses the packet.
                    handleError(e);
                } catch (RuntimeException e) {
                    // a malformed packet is dropped
                }
            }
        } catch (ProtocolException e) {
            handleError(e);
        } catch (InterruptedException e) {
        }
        // The tasks are taken out under the lock but told about the end outside it.
        signedOn = false;
        Task[] left;
        synchronized (tasks) {
            left = new Task[tasks.size()];
            tasks.copyInto(left);
            tasks.removeAllElements();
        }
        for (int i = 0; i < left.length; i++) {
            left[i].onCommand(2);
        }
        ContactList cl = ContactList.getInstance();
        // A newer connection made by setActive is not touched; only the current one marks every
        // contact and the owner offline.
        if (Account.connection == this) {
            for (int i = cl.items.size() - 1; i >= 0; i--) {
                ((Account) cl.getItem(i)).setPresence(null, -1);
            }
            cl.getOwner().setPresence(null, -1);
            cl.update(cl.getOwner());
        }
    }

    /** Offers m to every task, then drops the finished (1) and failed (3) ones. */
    private void runTasks(Message m) {
        // A snapshot, so tasks can be added while the others run.
        Task[] list;
        synchronized (tasks) {
            list = new Task[tasks.size()];
            tasks.copyInto(list);
        }
        for (int i = 0; i < list.length; i++) {
            Task t = list[i];
            if (m != null) {
                t.handleMessage(m);
            }
            // Finished wins over failed: a task that is both gets 1.
            int c = t.isFinished() ? 1 : t.isFailed() ? 3 : 0;
            if (c != 0) {
                tasks.removeElement(t);
                t.onCommand(c);
            }
        }
    }

    /** Presence, incoming messages and plugin replies; 1/3 completes the sign-on. */
    private void handleIncoming(Packet p) {
        byte[] d = p.payload;
        int n = d.length;
        ContactList cl = ContactList.getInstance();
        if (p.family == 1 && p.subtype == 3) {
            signOn(cl);
        } else if (p.family == 3 && (p.subtype == 11 || p.subtype == 12)) {
            // The payload starts with a uin length byte and the uin. For subtype 11 the TLVs start
            // 4 bytes after the uin; subtype 12 sets the account offline. Unknown uins are
            // ignored.
            Account a = cl.findAccount(new String(d, 1, d[0] & 255));
            if (a != null) {
                a.setPresence(d, p.subtype == 11 ? 5 + (d[0] & 255) : -1);
                cl.update(a);
            }
        } else if (p.family == 4 && (p.subtype == 7 || p.subtype == 11)) {
            // An 8-byte cookie, the channel word at 8, the uin length at 10 and the uin at 11,
            // then 4 more bytes before the TLVs at 15 + length.
            int uinLength = d[10] & 255;
            String uin = new String(d, 11, uinLength);
            int channel = BinaryWriter.readChar(d, 8);
            int messageStart;
            String text = null;
            if (p.subtype == 11) {
                messageStart = 13 + uinLength;
            } else {
                // Channel 1 carries its text in TLV 2, the others in TLV 5.
                int v = findTlv(d, 15 + uinLength, n, channel == 1 ? 2 : 5);
                if (v < 0) {
                    return;
                }
                int end = v + BinaryWriter.readChar(d, v - 2);
                if (channel == 1) {
                    // Fragments each have an id byte and a length word; id 1 holds text after a
                    // 4-byte charset header, with charset 2 meaning UTF-16. The last text fragment
                    // wins.
                    for (int q = v; q + 4 <= end; q += 4 + BinaryWriter.readChar(d, q + 2)) {
                        if (d[q] == 1) {
                            text = decode(d, q + 8, BinaryWriter.readChar(d, q + 2) - 4,
                                    BinaryWriter.readChar(d, q + 4) == 2);
                        }
                    }
                    messageStart = -1;
                } else {
                    // Only message type word 0 is read; the 26 bytes skipped lead to TLV 0x2711.
                    messageStart = BinaryWriter.readChar(d, v) == 0 ? findTlv(d, v + 26, end, 0x2711) : -1;
                }
                if (messageStart < 0 && text == null) {
                    return;
                }
            }
            if (messageStart >= 0) {
                // Two little-endian, length-prefixed blocks are skipped to reach the message-type
                // byte.
                int q = messageStart + 2 + BinaryWriter.readWord(d, messageStart, false);
                q += 2 + BinaryWriter.readWord(d, q, false);
                int type = d[q] & 255;
                int textLength = BinaryWriter.readWord(d, q + 6, false);
                if (type == 0x1A) {
                    // The header's timestamp and sequence are the two dwords of the cookie.
                    Header h = Header.parse(cl, d, q + 8 + textLength, uin);
                    if (h != null) {
                        h.timestamp = BinaryWriter.readInt(d, 0);
                        h.sequence = BinaryWriter.readInt(d, 4);
                        h.send();
                    }
                    return;
                }
                // Subtype 11 ends here whatever the type, so only subtype 7 gives a ContactMessage
                // from this path.
                if (type != 1 || p.subtype == 11) {
                    return;
                }
                text = decode(d, q + 8, textLength, false);
                // acknowledge: same cookie, channel and uin, reason 3, a type-1 reply with no text
                byte[] a = new byte[22 + uinLength + q - messageStart];
                System.arraycopy(d, 0, a, 0, 11 + uinLength);
                BinaryWriter.writeShort(a, 11 + uinLength, 3);
                System.arraycopy(d, messageStart, a, 13 + uinLength, q - messageStart);
                int r = 13 + uinLength + q - messageStart;
                a[r] = 1;
                BinaryWriter.writeShortOrdered(a, r + 2, cl.getOwner().getStatus(), false);
                a[r + 6] = 1;
                send(new Packet(4, 11, a));
            }
            int timeTlv = findTlv(d, 15 + uinLength, n, 0x16);
            // A TLV 0x16 marks an offline message and carries its GMT send time, shifted here to
            // wall-clock time; otherwise the message is stamped now.
            long time = timeTlv < 0 ? BinaryWriter.currentTime(false)
                    : BinaryWriter.toLocalTime(BinaryWriter.readInt(d, timeTlv), false);
            Account from = cl.getAccount(uin);
            if (timeTlv < 0 && !from.isOnline()) {
                from.setPresence(d, 15 + uinLength); // a sender not seen in presence: its user info
            }
            ContactMessage m = new ContactMessage(uin, from, channel, time, text);
            m.cookie = BinaryWriter.readInt(d, 0);
            m.offline = timeTlv >= 0;
            cl.addMessage(m);
        }
    }

    /** Sends capabilities, status and direct-connection info, the contact uins, then ready. */
    private void signOn(ContactList cl) {
        // TLV 5 holds the two GUIDs that setPresence checks for in contacts' capabilities.
        byte[] caps = new byte[36];
        tlv(caps, 0, 5, 32);
        System.arraycopy(Guids.N.getBytes(), 0, caps, 4, 16);
        System.arraycopy(Guids.UTF8.getBytes(), 0, caps, 20, 16);
        send(new Packet(2, 4, caps));
        // TLV 6 with a zero value at 0, then TLV 0x0C of 37 bytes at 8 with the local address at
        // 12; 8 + 4 + 37 = 49.
        byte[] s = new byte[49];
        tlv(s, 0, 6, 4);
        tlv(s, 8, 12, 37);
        System.arraycopy(getLocalAddress(), 0, s, 12, 4);
        s[20] = 4;
        BinaryWriter.writeShort(s, 21, 8);
        // Masked so the signed random int is written as an unsigned dword.
        BinaryWriter.writeInt(s, 23, new Random().nextInt() & 0xffffffffL);
        send(new Packet(1, 0x1E, s));
        ByteArrayOutputStream uins = new ByteArrayOutputStream();
        // Each uin goes as a length byte and its bytes; accounts with flag 8 are left out.
        for (int i = 0; i < cl.items.size(); i++) {
            Account a = (Account) cl.getItem(i);
            if (!a.hasFlag(8)) {
                byte[] u = a.getUin().getBytes();
                uins.write(u.length);
                uins.write(u, 0, u.length);
            }
        }
        send(new Packet(3, 4, uins.toByteArray()));
        send(new Packet(1, 2, new byte[0]));
        // The owner goes online only after the ready packet, and the contact list replaces the
        // progress screen.
        signedOn = true;
        cl.getOwner().setStatusCode(0, 0);
        Client.dismissProgress();
        cl.show(Display.getScreen());
    }

    /** Writes a TLV header at p; returns the value's offset. */
    private static int tlv(byte[] b, int p, int type, int len) {
        BinaryWriter.writeShort(b, p, type);
        BinaryWriter.writeShort(b, p + 2, len);
        return p + 4;
    }

    /** Offset of the value of the first TLV of that type between p and end, or -1. */
    static int findTlv(byte[] d, int p, int end, int type) {
        // Walks from TLV to TLV by their length words. For the bytes 00 06 00 04 a b c d 00 0C
        // ..., a search for type 12 returns p + 12.
        for (; p + 4 <= end; p += 4 + BinaryWriter.readChar(d, p + 2)) {
            if (BinaryWriter.readChar(d, p) == type) {
                return p + 4;
            }
        }
        return -1;
    }

    /** Message text: UTF-16BE, or the default decoding. */
    private static String decode(byte[] d, int off, int len, boolean utf16) {
        if (!utf16) {
            return CyrillicText.decodeDefault(d, off, len);
        }
        StringBuffer sb = new StringBuffer();
        // Pairs of bytes make big-endian chars; an odd trailing byte is dropped, so a length of 5
        // gives 2 chars.
        for (int i = 0; i + 1 < len; i += 2) {
            sb.append((char) BinaryWriter.readChar(d, off + i));
        }
        return sb.toString();
    }

    /** A FLAP on another channel than 2: login (1) or keep-alive (5). */
    private static final class Flap extends Message {
        private final int channel;
        private final byte[] data;

        Flap(int channel, byte[] data) {
            this.channel = channel;
            this.data = data;
        }

        /**
         * Framed on its own channel rather than 2.
         */
        public byte[] encode() {
            return frame(channel, data);
        }
    }
}
