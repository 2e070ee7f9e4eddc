/*
 * Tests the message path. Sending through the signed-on connection is checked until the
 * acknowledged status arrives, along with the editor's translit commands, receiving stored and
 * live messages, and the anti-spam filter. Without a server, PacketSender writes into a
 * ConnectionTest.Cap, whose bytes are used to check layout, channel choice and acknowledgement
 * matching. Config options the tests change are reset before and after each test by defaults().
 * The helpers build a contact with given capabilities and direct-connection version, send "hi"
 * through Cap, format cookies from the message timestamp, and search an account's history or
 * Logger's entries.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ConnectionTest.b;
import static unnamed.ConnectionTest.hex;

import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Messages, the anti-spam filter, the event log. */
public class MessagingTest {
    /**
     * Capability GUIDs in hex that differ in their fourth byte; contact() appends them after TLV
     * 0x0D.
     */
    static final String N = "094613494c7f11d18222444553540000", UTF8 = "0946134e4c7f11d18222444553540000";

    /**
     * Running before and after every test keeps these shared Config values fixed, because one
     * emulator serves the whole JVM.
     */
    @Before
    @After
    public void defaults() {
        Config.setBoolean(158, false);
        Config.setBoolean(159, false);
        Config.setBoolean(173, true);
        // Option 122 set to 1 makes an unacknowledged send fail within 3 s in
        // timeoutAndRefusalFail; 30 keeps the other sends alive.
        Config.setInt(122, 30);
        Config.setInt(126, 8);
    }

    @Test
    public void sendMessage() throws Exception {
        Emu.signOn(ConnectionTest.LIST, 1);
        Account carol = ContactList.getInstance().findAccount("200001");
        String text = "hello " + System.nanoTime();
        menu(carol, 1);
        SettingsTest.screen(TextBox.class).setString(text);
        BaseConnection c = carol.getConnection();
        long k = Emu.mark();
        ContactMessage m;
        synchronized (c.pending) { // holds the acknowledgement back while the status is read
            SettingsTest.choose("chat.send");
            // m is found and checked inside the same block, before the ack handler can move it on.
            m = in(carol, text);
            assertEquals(1, m.status);
        }
        Emu.await(k, "200001 got from 100001: " + text, 5000);
        // Once the lock is released, the acknowledgement moves the status from 1 to 2.
        assertTrue(Emu.waitFor(() -> m.status == 2, 5000));
    }

    @Test
    public void editorTranslitAndDetranslit() throws Exception {
        Emu.boot();
        // A fresh account that was never signed on is enough: the editor's commands work locally.
        menu(new Account("200009", 0), 1);
        TextBox editor = SettingsTest.screen(TextBox.class);
        editor.setString("Щука и ёж");
        SettingsTest.choose("chat.translit");
        // Щ becomes SHCH with the capital kept, and ё becomes yo.
        assertEquals("SHCHuka i yozh", editor.getString());
        editor.setString("Privet, kak dela");
        SettingsTest.choose("chat.detranslit");
        assertEquals("Привет, как дела", editor.getString());
    }

    @Test
    public void receiveMessages() throws Exception {
        String t = " " + System.nanoTime();
        // Signing off first makes the server store the message as offline.
        ConnectionTest.signOff();
        long k = Emu.mark();
        Emu.stub("msg 200001 100001 stored" + t);
        Emu.await(k, "msg 200001 -> 100001: stored", 5000);
        Emu.signOn("200001,200002", 1); // 200003 is no contact now
        ContactList cl = ContactList.getInstance();
        Account carol = cl.findAccount("200001");
        assertTrue(Emu.waitFor(() -> carol.isOnline(), 5000));
        // The message stored while signed off arrives after sign-on marked offline.
        assertTrue(got(carol, "stored" + t).isOffline());
        Emu.stub("msg 200001 100001 one" + t);
        // msg2 sends type 2, which the receiver acknowledges; the ack is awaited below.
        Emu.stub("msg2 200002 100001 two" + t);
        ContactMessage one = got(carol, "one" + t), two = got(cl.findAccount("200002"), "two" + t);
        assertFalse(one.isOffline());
        assertEquals(1, one.getType());
        assertEquals(2, two.getType());
        Emu.await(k, "200002 got ack from 100001", 5000);
        try {
            Emu.stub("online 200003");
            Emu.stub("msg 200003 100001 three" + t);
            assertTrue(Emu.waitFor(() -> cl.findAccount("200003") != null, 5000));
            // A message from someone not in the list adds an account with flag 8.
            assertTrue(cl.findAccount("200003").hasFlag(8));
            got(cl.findAccount("200003"), "three" + t);
        } finally {
            Emu.stub("offline 200003");
            Account eve = cl.findAccount("200003");
            if (eve != null && eve.hasFlag(8)) {
                cl.items.removeElement(eve); // a temporary contact would stay unlisted in later sign-ons
            }
        }
    }

    /** Standard UTF-8 text, as a UTF-8 capable peer sends it, with a four-byte sequence. */
    @Test
    public void decodesUtf8WithFourByteSequence() throws Exception {
        Emu.boot();
        // The emoji is a surrogate pair that becomes four UTF-8 bytes, and decodeDefault must
        // rebuild both chars.
        byte[] d = "ok \uD83D\uDE00 да".getBytes("UTF-8");
        assertEquals("ok \uD83D\uDE00 да", CyrillicText.decodeDefault(d, 0, d.length));
    }

    @Test
    public void antiSpamFilter() throws Exception {
        String t = " " + System.nanoTime();
        ConnectionTest.signOff();
        long k = Emu.mark();
        Emu.stub("msg 200001 100001 stored" + t);
        Emu.await(k, "msg 200001 -> 100001: stored", 5000);
        // 158 turns the filter on and 159 takes offline messages; 24 is the question, 25 the reply
        // on a right answer, and 26 the newline-separated answers.
        Config.setBoolean(158, true);
        Config.setBoolean(159, true);
        Config.setString(24, "say the word" + t);
        Config.setString(25, "welcome" + t);
        Config.setString(26, "xyzzy\nplugh");
        Emu.signOn("200001", 1); // 200002 is a stranger now
        ContactList cl = ContactList.getInstance();
        Account carol = cl.findAccount("200001");
        assertTrue(Emu.waitFor(() -> carol.isOnline() && logged("stored" + t), 5000)); // offline: taken (159)
        k = Emu.mark();
        Emu.stub("msg 200002 100001 buy" + t);
        // A stranger's first message is answered with the question instead of being delivered; it
        // goes to the log and not to history.
        Emu.await(k, "200002 got from 100001: say the word" + t, 5000);
        Account dmitry = cl.findAccount("200002");
        assertTrue(dmitry.hasFlag(8));
        assertTrue(logged("buy" + t));
        Emu.stub("msg 200002 100001 I say PLUGH" + t);
        // PLUGH in another case, inside a longer text, still counts as an answer, so the welcome
        // is sent.
        Emu.await(k, "200002 got from 100001: welcome" + t, 5000);
        assertTrue(logged("I say PLUGH" + t));
        Emu.stub("msg 200002 100001 free" + t);
        // After the answer, the stranger's next message reaches history and is not logged.
        got(dmitry, "free" + t);
        assertFalse(logged("free" + t));
        assertNull(in(dmitry, "buy" + t));
        assertNull(in(dmitry, "I say PLUGH" + t));
        assertNull(in(carol, "stored" + t));
        Config.setBoolean(159, false);
        ContactMessage m = new ContactMessage("200001", carol, 1, 0, "stored2" + t);
        m.offline = true;
        // With 159 off, handleIncoming returns false for this offline message and still logs its
        // text.
        assertFalse(ConfigForm.handleIncoming(cl, m));
        assertTrue(logged("stored2" + t));
        cl.items.removeElement(dmitry); // the temporary contact would stay unlisted in later sign-ons
    }

    @Test
    public void layoutsAsSent() throws Exception {
        Emu.boot();
        ConnectionTest.Cap c = new ConnectionTest.Cap();
        // With option 126 at 8, a type-1 send takes the layout below: cookie, channel word,
        // recipient, then TLV 2 holding the text.
        ContactMessage m = send(c, contact(N, 8), 1);
        String to = "06323030303039";
        assertEquals(cookie(m) + "0001" + to + "0002000f" + "0501000101" + "01010006" + "00000000" + "6869"
                + "00030000" + "00060000", hex(c.data(), 0, c.data().length));
        Config.setInt(126, 1); // UTF-8 only, old protocol: UTF-16BE text, charset 2
        m = send(c, contact(UTF8, 8), 1);
        // TLV 2 grows from 0x0f to 0x12: one byte more in the charset part and two more for the
        // two-byte-per-char text.
        assertEquals(cookie(m) + "0001" + to + "00020012" + "050100020106" + "01010008" + "00020000" + "00680069"
                + "00030000" + "00060000", hex(c.data(), 0, c.data().length));
        // Option 126 is still 1, so the same type-1 call goes out on channel 2, as row 0 of
        // modeChoice shows.
        m = send(c, contact(N, 8), 1); // type 2
        byte[] d = c.data();
        // e is the end of TLV 5: its length word at 19 plus the 21 bytes before its content.
        int e = 21 + BinaryWriter.readChar(d, 19);
        assertEquals(cookie(m) + "0002" + to + "0005", hex(d, 0, 19));
        assertEquals("0000" + cookie(m) + N + "000a00020001" + "000f0000" + "2711", hex(d, 21, 38));
        assertEquals("00030000", hex(d, e, d.length - e));
        int q = 63 + BinaryWriter.readWord(d, 61, false);
        q += 2 + BinaryWriter.readWord(d, q, false);
        assertEquals(106, q); // past the 27- and 14-byte headers: the message type
        assertEquals("01", hex(d, q, 1));
        assertEquals("0300686900" + "0000000000ffffff00000000", hex(d, q + 6, e - q - 6));
        // The length word at 59 covers everything from 61 up to e.
        assertEquals(e - 61, BinaryWriter.readChar(d, 59));
    }

    @Test
    public void modeChoice() throws Exception {
        Emu.boot();
        ConnectionTest.Cap c = new ConnectionTest.Cap();
        // option 173, caps (null offline), DC version, type, protocol version, channel sent
        Object[][] rows = {{true, N, 8, 1, 1, 2}, {false, N, 8, 1, 1, 1}, {true, "", 8, 1, 1, 1},
                {true, N, 7, 1, 1, 1}, {true, null, 8, 1, 1, 1}, {true, N, 8, 0, 1, 1}, {true, N, 8, 1, 8, 1},
                {true, null, 8, 2, 8, 2}};
        for (int i = 0; i < rows.length; i++) {
            Object[] r = rows[i];
            Config.setBoolean(173, (Boolean) r[0]);
            Config.setInt(126, (Integer) r[4]);
            send(c, contact((String) r[1], (Integer) r[2]), (Integer) r[3]);
            // The channel word follows the 8-byte cookie.
            assertEquals("row " + i, r[5], BinaryWriter.readChar(c.data(), 8));
        }
    }

    @Test
    public void acksMatchByCookieAndName() throws Exception {
        Emu.boot();
        ConnectionTest.Cap c = new ConnectionTest.Cap();
        ContactMessage m = send(c, contact(N, 8), 1);
        PacketSender ps = (PacketSender) c.task;
        assertEquals(1, m.status);
        // XOR 1 flips the lowest bit of the cookie, so no match.
        assertFalse(ps.handleMessage(ack(12, cookie(m.getTimestamp() ^ 1))));
        // The cookie is right but the name differs from the one ack() builds, so the packet is not
        // taken.
        assertFalse(ps.handleMessage(new Packet(4, 12, 0, b(cookie(m) + "000106323030303038"))));
        assertEquals(1, m.status);
        // Cookie and name both match, so the status becomes 2 and the sender is done.
        assertTrue(ps.handleMessage(ack(12, cookie(m))));
        assertEquals(2, m.status);
        assertTrue(ps.isFinished());
        Config.setInt(126, 1); // type 2: the server's ack, then the peer's
        m = send(c, contact(N, 8), 1);
        ps = (PacketSender) c.task;
        // On channel 2 the server's ack (subtype 12) only moves the status to 2. It returns false
        // and the sender waits for the peer's ack (subtype 11), which sets 4.
        assertFalse(ps.handleMessage(ack(12, cookie(m))));
        assertEquals(2, m.status);
        assertFalse(ps.isFinished());
        assertTrue(ps.handleMessage(ack(11, cookie(m))));
        assertEquals(4, m.status);
        assertTrue(ps.isFinished());
    }

    @Test
    public void timeoutAndRefusalFail() throws Exception {
        Emu.boot();
        ConnectionTest.Cap c = new ConnectionTest.Cap();
        Config.setInt(122, 1);
        ContactMessage m = send(c, contact(N, 8), 1);
        PacketSender ps = (PacketSender) c.task;
        assertFalse(ps.isFinished());
        // With 122 at 1, the sender gives up by itself within the 3 s wait, leaving status 3.
        assertTrue(Emu.waitFor(ps::isFinished, 3000));
        assertEquals(3, m.status);
        assertTrue(ps.isFailed());
        Config.setInt(122, 30);
        m = send(c, contact(N, 8), 1);
        ps = (PacketSender) c.task;
        // A subtype-1 reply carrying the last sent packet's request id ends the send as failed.
        assertTrue(ps.handleMessage(new Packet(4, 1, ((Packet) c.sent.lastElement()).getRequestId(), b("0004"))));
        assertEquals(3, m.status);
        assertTrue(ps.isFailed());
    }

    /** Chooses the item of the code in a's contact menu, as a user does. */
    static void menu(Account a, int code) {
        // Opening the menu first sets up the state that onSlotChanged picks from.
        a.showMenu(null);
        a.onSlotChanged(null, code);
    }

    /** Contact 200009 with the capabilities (GUIDs in hex; null offline) and direct-connection version. */
    static Account contact(String caps, int version) {
        Account a = new Account("200009", 0);
        if (caps != null) {
            // TLV 6, then TLV 0x0C with the version as four hex digits, then TLV 0x0D whose length
            // is caps.length()/2 bytes, so N's 32 digits give 0010.
            a.setPresence(b("0006000400000000" + "000c0025" + "7f00000100001b5904" + String.format("%04x", version)
                    + "00000000" + "00000000000000000000000000000000000000000000" + "000d"
                    + String.format("%04x", caps.length() / 2) + caps), 0);
        }
        return a;
    }

    /** Sends "hi" of the type to a through c as the program does; c.task is its PacketSender. */
    static ContactMessage send(ConnectionTest.Cap c, Account a, int type) {
        ContactMessage m = new ContactMessage("100001", a, type, 0, "hi");
        // c.task is set before requestAction, so the tests can fetch this sender from it.
        c.requestAction(c.task = new PacketSender(m));
        return m;
    }

    static String cookie(ContactMessage m) {
        return cookie(m.getTimestamp());
    }

    static String cookie(long c) {
        // The timestamp as eight hex digits plus eight zeros makes the 8-byte cookie: 0x1a gives
        // 0000001a00000000.
        return String.format("%08x00000000", c);
    }

    static Packet ack(int subtype, String cookie) {
        return new Packet(4, subtype, 0, b(cookie + "000206323030303039"));
    }

    static ContactMessage in(Account a, String text) {
        // The connection thread appends to history, so the list is searched under its lock.
        synchronized (a.history) {
            for (int i = 0; i < a.history.size(); i++) {
                if (text.equals(((ContactMessage) a.history.elementAt(i)).text)) {
                    return (ContactMessage) a.history.elementAt(i);
                }
            }
        }
        return null;
    }

    static ContactMessage got(Account a, String text) throws Exception {
        assertTrue("not received: " + text, Emu.waitFor(() -> in(a, text) != null, 5000));
        return in(a, text);
    }

    /** Logger has an entry with this text. */
    static boolean logged(String text) throws Exception {
        // entries is private and static, so it is read by reflection; each entry is a String[]
        // with the text at index 1.
        java.lang.reflect.Field f = Logger.class.getDeclaredField("entries");
        f.setAccessible(true);
        java.util.Vector v = (java.util.Vector) f.get(null);
        // Reading under Logger.class keeps the loop from interleaving with code synchronized on
        // that class.
        synchronized (Logger.class) {
            for (int i = 0; i < v.size(); i++) {
                if (text.equals(((String[]) v.elementAt(i))[1])) {
                    return true;
                }
            }
        }
        return false;
    }
}
