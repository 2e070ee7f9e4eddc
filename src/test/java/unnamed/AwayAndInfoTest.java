/*
 * Tests away messages and contact info against the emulator. It covers asking a contact's away
 * text, and answering others' away requests under config options 156, 92, 19 and 20. It checks the
 * doubly escaped XML reply read through Header.parse, and WeatherFetcher's info screen once enough
 * meta reply parts arrive or the request times out. The helpers read the shown Canvas's texts by
 * reflection, wait on the lcdui event thread, and build plugin blocks and meta reply FLAPs by
 * hand.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Vector;

import jimm.Jimm;
import org.junit.Test;

/** Away messages (asking, answering, escaping) and contact info (WeatherFetcher). */
public class AwayAndInfoTest {
    /**
     * Signs on with the three test contacts in proxy mode 1. It then waits up to 5 s for the given
     * contact to be online, and the test fails otherwise.
     */
    static Account online(String uin) throws Exception {
        Emu.signOn("200001,200002,200003", 1);
        Account a = ContactList.getInstance().findAccount(uin);
        assertTrue(Emu.waitFor(() -> a.isOnline(), 5000));
        return a;
    }

    /** The texts of the Canvas shown now, "|" between them. */
    static String shown() throws Exception {
        Object d = Jimm.getCurrentDisplayable();
        StringBuffer s = new StringBuffer();
        if (d instanceof Canvas) {
            // The private blocks field is a Vector of blocks, each a Vector of LayoutItems.
            Field f = Canvas.class.getDeclaredField("blocks");
            f.setAccessible(true);
            for (Object b : (Vector) f.get(d)) {
                for (Object i : (Vector) b) {
                    s.append(((LayoutItem) i).text).append('|');
                }
            }
        }
        return s.toString();
    }

    /** Waits until the screen changes asked for so far are made (lcdui shows them on its event thread). */
    static void settle() throws Exception {
        boolean[] done = {false};
        // callSerially runs the flag setter after the events already queued. So once the flag is
        // set, earlier setDisplayable requests have been carried out.
        Jimm.instance.getDisplay().callSerially(() -> done[0] = true);
        assertTrue(Emu.waitFor(() -> done[0], 2000));
    }

    static String alert() {
        Object d = Jimm.getCurrentDisplayable();
        return d instanceof javax.microedition.lcdui.Alert ? ((javax.microedition.lcdui.Alert) d).getString() : "";
    }

    /** A plugin block as Header.parse reads it: LE length 16, the signature, a dword, LE length, payload. */
    static byte[] block(byte[] p) {
        // Example layout: 26 bytes come before the payload. These are the length 16 at 0 (its
        // second byte left 0), the 16 signature bytes at 2, four zero bytes at 18, and the payload
        // length at 22.
        byte[] b = new byte[26 + p.length];
        b[0] = 16;
        System.arraycopy(RemoteNotification.SIGNATURE.getBytes(), 0, b, 2, 16);
        BinaryWriter.writeIntOrdered(b, 22, p.length, false);
        System.arraycopy(p, 0, b, 26, p.length);
        return b;
    }

    /** A 21/3 FLAP with meta command 2010 and the part: LE subtype, type byte, rest. */
    static Message part(int sub, int type, int... rest) {
        // Example: no rest bytes give 33 bytes with d[5] = 27. The meta command goes at 26, the
        // subtype at 30 and the type byte at 32; other bytes stay zero.
        byte[] d = new byte[33 + rest.length];
        d[5] = (byte) (d.length - 6);
        d[7] = 21;
        d[9] = 3;
        BinaryWriter.writeShortOrdered(d, 26, 2010, false);
        BinaryWriter.writeShortOrdered(d, 30, sub, false);
        d[32] = (byte) type;
        for (int i = 0; i < rest.length; i++) {
            d[33 + i] = (byte) rest[i];
        }
        return ControlPacket.parse(d, 0, d.length);
    }

    @Test
    public void asksAwayMessage() throws Exception {
        Account carol = online("200001");
        // Holding the connection's pending monitor keeps the reply from being handled. This lets
        // the waiting glyph text and the title without an away text be checked first.
        synchronized (carol.getConnection().pending) { // holds the reply back while the waiting text is read
            MessagingTest.menu(carol, 4);
            assertEquals(Lang.translate("A6"), carol.glyph.getText());
            assertTrue(carol.getText(false).endsWith("200001"));
        }
        assertTrue(Emu.waitFor(() -> carol.getText(false).endsWith("200001 - Out for lunch"), 5000));
        assertEquals("Back at 2 pm. Ping me <here> & wait.\nSecond line.", carol.glyph.getText());
    }

    @Test
    public void answersAwayRequests() throws Exception {
        online("200001");
        // Option 156 turns the automatic reply on; 19 and 20 give its title and text, which the
        // emulator log shows arrive unchanged.
        Config.setBoolean(156, true);
        Config.setInt(92, 2);
        Config.setString(19, "Gone <1>");
        Config.setString(20, "Back & soon");
        long m = Emu.mark();
        Emu.stub("away 200001 100001");
        Emu.await(m, "200001 got away reply from 100001: title=Gone <1> text=Back & soon", 5000);
        // 156 off: no reply; a type-2 message sent after the request is acked, so a reply would come first
        Config.setBoolean(156, false);
        m = Emu.mark();
        Emu.stub("away 200001 100001");
        Emu.stub("msg2 200001 100001 ping");
        Emu.await(m, "200001 got ack from 100001", 5000);
        // The value from Emu.mark serves as the byte offset in the log where the second round
        // began, so only its lines are searched.
        RandomAccessFile f = new RandomAccessFile(Emu.DIR + "/log", "r");
        byte[] b = new byte[(int) (f.length() - m)];
        f.seek(m);
        f.readFully(b);
        f.close();
        assertEquals(-1, new String(b, "UTF-8").indexOf("got away reply"));
    }

    @Test
    public void showsContactInfo() throws Exception {
        Account carol = online("200001");
        MessagingTest.menu(carol, 3);
        assertTrue(Emu.waitFor(() -> shown().contains("15.07.1978"), 5000));
        String s = shown();
        for (String v : new String[] {"carol", "Jones & Co", "GMT-5", "Music\nTravel", "On lunch breaks"}) {
            assertTrue(s, s.contains(v));
        }
    }

    @Test
    public void infoOfUnknownUinTimesOut() throws Exception {
        BaseConnection c = online("200001").getConnection();
        long t = System.currentTimeMillis();
        c.requestAction(new WeatherFetcher(new Account("299999", 0)));
        // The timeout alert must appear within 13 s, but not before 10 s have passed.
        assertTrue(Emu.waitFor(() -> alert().equals(Lang.translate("info.timeout")), 13000));
        assertTrue(System.currentTimeMillis() - t >= 10000);
    }

    @Test
    public void replyEscapedTwiceAndWhatStopsIt() throws Exception {
        Account dmitry = online("200002");
        ContactList cl = ContactList.getInstance();
        Config.setBoolean(156, true);
        Config.setInt(92, 0);
        Config.setString(19, "a<b>&c");
        Config.setString(20, "x > y & <z>");
        byte[] req = block(CyrillicText.encodeText("<N><QUERY></QUERY></N>", true));
        Header r = Header.parse(cl, req, 0, "200002");
        String p = new String(r.getPayload(), "UTF-8");
        // Worked through: the title a<b>&c is escaped once inside its element, and then the whole
        // reply is escaped again. So < becomes &lt; and then &amp;lt;, while & becomes &amp;amp;.
        assertTrue(p, p.startsWith("<NR><RES>&lt;ret") && p.endsWith("&lt;/ret&gt;</RES></NR>")
                && p.contains("&lt;title&gt;a&amp;lt;b&amp;gt;&amp;amp;c&lt;/title&gt;"));
        // read back as the reply from 200002
        assertNull(Header.parse(cl, block(r.getPayload()), 0, "200002"));
        // Parsing the reply as if from 200002 returns null, but it stores the decoded title and
        // text on that contact.
        assertTrue(dmitry.getText(false).endsWith("200002 - a<b>&c"));
        assertEquals("x > y & <z>", dmitry.glyph.getText());
        // From here each request must get no reply: an unknown sender, a temporary contact, option
        // 92 at -1, and option 156 off.
        assertNull(Header.parse(cl, req, 0, "299999")); // unknown account
        Account temp = cl.getAccount("299998"); // temporary contact, flag 8
        assertNull(Header.parse(cl, req, 0, "299998"));
        // The temporary contact is taken off the list again, and option 92 goes back to 0 for the
        // last case.
        cl.items.removeElement(temp);
        Config.setInt(92, -1);
        assertNull(Header.parse(cl, req, 0, "200002"));
        Config.setInt(92, 0);
        Config.setBoolean(156, false);
        assertNull(Header.parse(cl, req, 0, "200002"));
    }

    @Test
    public void infoPartsCountedAndBirthday() throws Exception {
        Emu.boot();
        Account a = new Account("200009", 0);
        WeatherFetcher w = new WeatherFetcher(a);
        // The second part carries the birthday: bytes C6 07 read as year 0x07C6 = 1990, then month
        // 3 and day 7, shown as 7.03.1990. The last part's type byte is 0 rather than 10.
        Message[] parts = {part(0xFA, 10), part(0xDC, 10, 36, 0, 1, 0, 0, 0xC6, 7, 3, 7), part(0xE6, 10, 0, 0),
                part(0xF0, 10, 0), part(0xFA, 0)};
        Object before = Jimm.getCurrentDisplayable();
        for (int i = 0; i < parts.length; i++) {
            assertTrue(w.handleMessage(parts[i]));
        }
        // All five parts are claimed, yet the fetcher is not finished and no screen appears. One
        // more type-10 part finishes it.
        assertFalse(w.isFinished());
        settle();
        assertSame(before, Jimm.getCurrentDisplayable());
        w.handleMessage(parts[2]);
        assertTrue(w.isFinished());
        settle();
        Object info = Jimm.getCurrentDisplayable();
        assertNotSame(before, info);
        assertTrue(shown().contains("|7.03.1990|"));
        // A part arriving after the fetcher finished leaves the info screen in place.
        w.handleMessage(parts[3]);
        settle();
        assertSame(info, Jimm.getCurrentDisplayable());
        // year 0: no birthday
        w = new WeatherFetcher(a);
        for (int i = 0; i < 5; i++) {
            w.handleMessage(part(0xDC, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        }
        settle();
        assertNotSame(info, Jimm.getCurrentDisplayable());
        assertTrue(shown().startsWith(Lang.translate("info.uin")));
        assertFalse(shown().contains(Lang.translate("info.birthday")));
    }
}
