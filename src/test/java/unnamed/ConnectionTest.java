/*
 * Tests the connection layer. It covers sign-on through the dante SOCKS proxy in each proxy mode
 * and through a hand-made SOCKS5 proxy, a refused login, and SOCKS replies byte by byte. It also
 * covers SNAC and FLAP encoding and parsing, the control packet round trip, the sign-on timer and
 * list sorting. Config option 76 picks the proxy mode and option 9 the proxy port, and the tests
 * that change them restore them in finally blocks. Cap feeds raw FLAPs to BaseConnection's packet
 * handling and keeps what it sends, so encoding is checked without a socket.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

/** Connecting through SOCKS, sign-on, presence, the contact list. */
public class ConnectionTest {
    /**
     * The test contacts; order() also uses this list to pick their uins out of the contact list.
     */
    static final String LIST = "200001,200002,200003";

    @Test
    public void signOnThroughDanteShowsPresence() throws Exception {
        Emu.signOn(LIST, 1);
        ContactList cl = ContactList.getInstance();
        Account carol = cl.findAccount("200001"), dmitry = cl.findAccount("200002");
        assertTrue(Emu.waitFor(() -> carol.isOnline() && dmitry.isOnline(), 5000));
        assertEquals(1, carol.getStatus()); // users.txt: away
        assertEquals(0, dmitry.getStatus());
        assertTrue(carol.hasCapability(1) && carol.hasCapability(2) && carol.getOnlineSince() > 0);
        assertEquals(8, carol.getPeerEndpoint().getVersion());
        assertFalse(cl.findAccount("200003").isOnline());
        // With carol away and dmitry online, both count as online, so the list keeps uin order.
        // Once carol goes offline, dmitry moves ahead of her.
        assertEquals("200001 200002 200003", order(cl));
        try {
            Emu.stub("offline 200001");
            assertTrue(Emu.waitFor(() -> !carol.isOnline(), 5000));
            assertEquals("200002 200001 200003", order(cl)); // online first
        } finally {
            // Carol is put back online even when a check fails, so later tests find her online.
            Emu.stub("online 200001");
        }
        assertTrue(Emu.waitFor(() -> carol.isOnline(), 5000));
    }

    /** Through dante in SOCKS4, auto and SOCKS5 mode. */
    @Test
    public void signOnInEachProxyMode() throws Exception {
        // Each round signs off first, and the emulator log from the mark must show a new sign-on.
        for (int mode : new int[] {0, 2, 1}) {
            signOff();
            long k = Emu.mark();
            Emu.signOn(LIST, mode);
            Emu.await(k, "100001 signed on", 5000);
            Account d = ContactList.getInstance().findAccount("200002");
            assertTrue("mode " + mode, Emu.waitFor(() -> d.isOnline(), 5000));
        }
    }

    @Test
    public void wrongPasswordEndsInProtocolException() throws Exception {
        Emu.boot();
        long k = Emu.mark();
        // Account 100001 tries the wrong password pass2 through proxy mode 1. open runs on its own
        // thread because it returns only when the connection ends, and join waits at most 10 s.
        Config.setString(0, "100001");
        Config.setString(1, "pass2");
        int mode = Config.getInt(76);
        Config.setInt(76, 1);
        SocksConnection c = new SocksConnection();
        Thread t = new Thread(() -> c.open("127.0.0.1:" + Emu.SERVER_PORT)); // ends with the connection
        try {
            t.start();
            t.join(10000);
        } finally {
            // Restores pass1 and the proxy mode for the other tests.
            c.disconnect();
            Config.setString(1, "pass1");
            Config.setInt(76, mode);
        }
        Emu.await(k, "login 100001 refused: bad password", 5000);
        // The refusal reaches the user as an Alert whose text ends with the code #110.5.
        assertTrue(Emu.waitFor(() -> jimm.Jimm.getCurrentDisplayable() instanceof javax.microedition.lcdui.Alert
                && ((javax.microedition.lcdui.Alert) jimm.Jimm.getCurrentDisplayable()).getString().endsWith("#110.5"),
                3000));
    }

    @Test
    public void socksRepliesAcceptedAndRefused() throws Exception {
        String v4 = "040114467f00000100 ", v5 = "05020002 ";
        // A SOCKS4 reply of 5a grants the connection and 5b refuses it with #118.2. A SOCKS5
        // greeting reply of ff (no method) also gives #118.2.
        assertEquals(v4 + "ok", socks(0, "005a000000000000"));
        assertEquals(v4 + "#118.2", socks(0, "005b000000000000"));
        assertEquals(v5 + "#118.2", socks(1, "05ff"));
        assertEquals(v5 + "05010003093132372e302e302e311446 ok", socks(1, "0500", "050000017f0000011446"));
        assertEquals(v5 + "05010003093132372e302e302e311446 #118.1", socks(1, "0500", "050100017f0000011446"));
        Config.setString(11, "u");
        Config.setString(12, "pw");
        try {
            // With user u and password pw set, method 02 leads to the subnegotiation 01 01 75 02
            // 7077: version 1, user length 1, password length 2. Status 01 refuses it with #118.3.
            assertEquals(v5 + "010175027077 #118.3", socks(1, "0502", "0101"));
        } finally {
            Config.setString(11, "");
            Config.setString(12, "");
        }
        assertEquals(v5 + v4 + "ok", socks(2, "05ff", "005a000000000000")); // SOCKS5 refused, SOCKS4 next
        assertEquals(v5 + "05010003093132372e302e302e311446 " + v4 + "ok",
                socks(2, "0500", "050100017f0000011446", "005a000000000000")); // connect refused: SOCKS4 next
    }

    /** Through a SOCKS5 proxy that names its bound address by domain (dante names an IPv4 one). */
    @Test
    public void signOnThroughProxyNamingItsDomain() throws Exception {
        signOff();
        // A single-connection SOCKS5 proxy on a free local port. After the handshake it relays to
        // the emulator's server.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket c = ss.accept(); Socket s = new Socket("127.0.0.1", Integer.parseInt(Emu.SERVER_PORT))) {
                DataInputStream in = new DataInputStream(c.getInputStream());
                in.readFully(new byte[4]); // 05 02 00 02, then 05 01 00 03, the host and the port
                c.getOutputStream().write(b("0500"));
                in.readFully(new byte[4]);
                // The rest of the connect request: a length byte, that many host bytes, and two
                // port bytes.
                in.readFully(new byte[in.read() + 2]);
                c.getOutputStream().write(b("05000003096c6f63616c686f73741446")); // localhost:5190
                // Two pipes relay in both directions until either side closes. Both sockets are
                // closed when the copy from the client ends.
                new Thread(() -> pipe(s, c)).start();
                pipe(c, s);
            } catch (IOException e) {
            }
        }).start();
        // Option 9 is the proxy port; it is set back to dante's port afterwards.
        Config.setString(9, String.valueOf(ss.getLocalPort()));
        try {
            Emu.signOn(LIST, 1);
        } finally {
            Config.setString(9, Emu.PROXY_PORT);
            signOff();
            ss.close();
        }
    }

    static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[4096];
        try {
            // Copies until end of stream. An IOException, such as from a closed socket, just ends
            // the copy.
            for (int n; (n = from.getInputStream().read(buf)) > 0;) {
                to.getOutputStream().write(buf, 0, n);
            }
        } catch (IOException e) {
        }
    }

    @Test
    public void snacEncodingAndFlapParsing() throws Exception {
        Emu.boot();
        Cap c = new Cap();
        // The encoding starts with 2a, channel 02 and two sequence bytes. From byte 4 come the
        // length 000c = 12, family 0004, subtype 0006, flags 0000, the request id and the data.
        byte[] f = new Packet(4, 6, 0x81020304L, b("0908")).encode();
        assertEquals("2a02", hex(f, 0, 2));
        assertEquals("000c000400060000810203040908", hex(f, 4, 14));
        Packet p = c.feed(f);
        assertEquals(4, p.getFamily());
        assertEquals(6, p.getSubtype());
        assertEquals(0x81020304L, p.getRequestId());
        assertEquals("0908", hex(p.getData(), 0, 2));
        // Flags 8000 mark extra data: its length 0002 and the bytes aabb come before the data 05.
        f = new Packet(0, 1, 0x13, 0, 7, b("aabb"), b("05")).encode();
        assertEquals("000f000100138000000000070002aabb05", hex(f, 4, 17));
        p = c.feed(f);
        assertEquals("aabb/05", hex(p.extraData, 0, 2) + "/" + hex(p.getData(), 0, 1));
        // the server's hello is answered with uin and roasted password
        Config.setString(0, "100001");
        Config.setString(1, "pass1");
        // A channel-1 hello from the server. The answer holds TLV 1 with the uin's digits and TLV
        // 2 with 5 bytes of roasted password.
        c.feed(b("2a010000000400000001"));
        f = ((Message) c.sent.lastElement()).encode();
        assertEquals("2a01", hex(f, 0, 2));
        assertEquals("001700000001000100063130303030310002" + "00058347f2b708", hex(f, 4, f.length - 4));
        try {
            // A channel-4 FLAP whose TLV 8 holds 0005 ends the login with ProtocolException
            // #110.5.
            c.feed(b("2a040000000600080002" + "0005"));
            fail();
        } catch (ProtocolException e) {
            assertEquals("#110.5", e.getMessage());
        }
    }

    @Test
    public void controlPacketRoundTrip() throws Exception {
        Emu.boot();
        // Two family 0x15 subtype 3 FLAPs with command 2010; the second has flags 8000 and the
        // extra data beef. Re-encoding must match each input from byte 4 on, so only the sequence
        // number may differ.
        String[] in = {"2a020000001d001500030000" + "0004002a0001000f0d00a1860100da070500c8000a0100",
                "2a0200000026001500038000" + "0004002a0002beef00010014" + "1200a1860100da07050000112233445566778899"};
        for (int i = 0; i < in.length; i++) {
            ControlPacket p = (ControlPacket) new Cap().feed(b(in[i]));
            assertEquals(2010, p.getCommand());
            assertEquals(in[i].substring(in[i].length() - 10), hex(p.getData(), p.getData().length - 5, 5));
            byte[] out = p.encode();
            assertEquals(in[i].substring(8), hex(out, 4, out.length - 4));
            assertEquals(2010, ((ControlPacket) ControlPacket.parse(out, 0, out.length)).getCommand());
        }
        // extra data before an empty payload: 26 bytes and the extra block are enough
        ControlPacket p = (ControlPacket) new Cap().feed(b("2a020000001c001500038000" + "0004002a0002beef"
                + "0001000a0800a1860100da070500"));
        assertEquals("2010 beef 0", p.getCommand() + " " + hex(p.extraData, 0, 2) + " " + p.getData().length);
        try {
            ControlPacket.parse(b("2a0200000017001500030000" + "0000000100010009" + "0000000000000000000000"), 0, 29);
            fail();
        } catch (ProtocolException e) {
            assertEquals("#137.0", e.getMessage());
        }
    }

    /** The sign-on screen's timer: a duration of 0 ends at once. */
    @Test
    public void timerOfNoDurationEnds() {
        ProgressTimer t = new ProgressTimer(0);
        t.start();
        t.update();
        assertTrue(t.isFinished());
    }

    @Test
    public void listSortsOnlineFirstThenFoldedName() {
        ItemList l = new ItemList() {
            public int getSortWeight() {
                return 0;
            }

            public String getText(boolean plain) {
                return "";
            }
        };
        // Items sort by weight, 0 first, then by name ignoring case, with Latin before Cyrillic.
        // Ann and ann are equal when folded and keep the order they were added in.
        l.setSorted(true);
        String[] s = {"1bob", "0Zed", "0Бор", "1Ann", "0alf", "0бар", "1ann"};
        for (int i = 0; i < s.length; i++) {
            final String n = s[i];
            l.addItem(new Item() {
                public int getSortWeight() {
                    return n.charAt(0) - '0';
                }

                public String getText(boolean plain) {
                    return n.substring(1);
                }
            });
        }
        StringBuffer r = new StringBuffer();
        for (int i = 0; i < l.items.size(); i++) {
            r.append(l.getItem(i).getText(true)).append(' ');
        }
        assertEquals("alf Zed бар Бор Ann ann bob ", r.toString());
    }

    /** The uins of LIST in the list's order. */
    static String order(ContactList cl) {
        StringBuffer r = new StringBuffer();
        // Holds the list's monitor so it does not change while being read.
        synchronized (cl) {
            for (int i = 0; i < cl.items.size(); i++) {
                String u = ((Account) cl.items.elementAt(i)).getUin();
                // Uins outside LIST are left out, so other contacts never change the result.
                r.append(LIST.indexOf(u) >= 0 ? u + " " : "");
            }
        }
        return r.toString().trim();
    }

    static void signOff() throws Exception {
        Emu.boot();
        ContactList cl = ContactList.getInstance();
        long k = Emu.mark();
        if (cl.isActive()) {
            Display.getScreen().onSlotChanged(Display.getScreen(), 1); // main menu: Disconnect
            assertFalse(cl.isActive()); // so the menu it rebuilds offers Connect again
            Emu.await(k, "100001 signed off", 5000);
        }
        assertTrue(Emu.waitFor(() -> !cl.isActive(), 5000));
    }

    /**
     * Connects in the proxy mode through a proxy on a local port that answers each request it reads with
     * the next reply (a closed connection moves on to the next one); returns the requests and the end.
     */
    static String socks(int mode, String... replies) throws Exception {
        Emu.boot();
        // Backlog 5, because auto mode opens a new connection after SOCKS5 fails.
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        StringBuffer got = new StringBuffer();
        Thread t = new Thread(() -> {
            try {
                // i counts replies across connections. Each read is answered with the next reply,
                // and a closed connection makes the loop accept the next one until every reply is
                // used.
                for (int i = 0; i < replies.length;) {
                    try (Socket s = ss.accept()) {
                        byte[] buf = new byte[99];
                        for (int n; i < replies.length && (n = s.getInputStream().read(buf)) > 0; i++) {
                            got.append(hex(buf, 0, n)).append(' ');
                            s.getOutputStream().write(b(replies[i]));
                        }
                    }
                }
            } catch (IOException e) {
            }
        });
        t.start();
        int old = Config.getInt(76);
        Config.setInt(76, mode);
        Config.setString(9, String.valueOf(ss.getLocalPort()));
        SocksConnection c = new SocksConnection();
        try {
            // Success appends ok; a ProtocolException appends its code, such as #118.2.
            c.connect("127.0.0.1:5190");
            got.append("ok");
        } catch (ProtocolException e) {
            got.append(e.getMessage());
        } finally {
            // Closing the server socket ends a pending accept with an IOException. So join returns
            // even when fewer connections came than replies.
            c.disconnect();
            ss.close();
            t.join();
            Config.setInt(76, old);
            Config.setString(9, Emu.PROXY_PORT);
        }
        return got.toString();
    }

    static byte[] b(String hex) {
        // Two hex digits per byte; an odd last digit is ignored.
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    static String hex(byte[] d, int off, int len) {
        StringBuffer r = new StringBuffer();
        for (int i = off; i < off + len; i++) {
            // Adding 256 gives three hex digits, so dropping the first keeps a leading zero.
            // Example: byte 05 gives 105, then 05.
            r.append(Integer.toHexString(256 + (d[i] & 255)).substring(1));
        }
        return r.toString();
    }

    /** A connection that keeps what is sent and parses FLAPs fed to it. */
    static final class Cap extends BaseConnection {
        final java.util.Vector sent = new java.util.Vector();
        Task task;

        Cap() {
            // Marks the test thread as readerThread for the packet handling that feed calls.
            readerThread = Thread.currentThread();
        }

        Packet feed(byte[] flap) {
            // Drops the 6-byte FLAP header. handlePacket gets both the whole FLAP and its body,
            // and feed returns the newest pending packet, or null if there is none.
            byte[] body = new byte[flap.length - 6];
            System.arraycopy(flap, 6, body, 0, body.length);
            handlePacket(flap, body);
            return pending.isEmpty() ? null : (Packet) pending.lastElement();
        }

        /** The data of the last SNAC sent. */
        byte[] data() {
            return ((Packet) sent.lastElement()).getData();
        }

        public void connect(String target) {
        }

        public void send(Message m) {
            sent.addElement(m);
        }

        protected void closeStreams() {
        }

        public int getLocalPort() {
            return 0;
        }

        public byte[] getLocalAddress() {
            return new byte[4];
        }

        public int getInterval() {
            return 1;
        }

        public void run() {
        }
    }
}
