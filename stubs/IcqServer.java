// A small stand-in for the ICQ (OSCAR) login/BOS server and for other ICQ users, for testing the
// client. Sign-on, presence, message routing with offline storage, server acks, full-info replies;
// users not signed on from a client are driven from the console (stdin) and behave as ICQ clients
// do: they print messages, acknowledge type-2 messages, answer away requests and receive files on
// their direct-connection port. Everything is computed from what arrives and the users file.
// Byte layouts are the client's own (PacketSender, TransferTask, WeatherFetcher, ControlPacket).
// Run:  java stubs/IcqServer.java PORT USERS_FILE [RECEIVED_DIR]   (commands: type help)
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.util.*;
import java.util.zip.CRC32;

/**
 * Serves login and every later request on the same loopback TCP connection, unlike the real ICQ
 * login server, which answers a channel-1 login with a channel-4 reply that gives a BOS server
 * address and a cookie for a second connection. Users come from a file, and users not signed on
 * from a client act only on console commands.
 */
public class IcqServer {
    static final byte[] ROAST = hex("F32681C43986DB9271A3B9E6537A957C");
    static final byte[] CAP_RELAY = hex("094613494C7F11D18222444553540000");
    static final byte[] CAP_UTF8 = hex("0946134E4C7F11D18222444553540000");
    static final byte[] SIGNATURE = hex("3B60B3EFD82A6C45A4E09C5A5E67E865");
    static final byte[] FILE_GUID = hex("F02D12D9309111D38DD700104B06462E");
    static final String PLUGIN_DESC = "Script Plug-in: Remote Notification Arrive";
    static final String UTF8_GUID_TEXT = "{0946134E-4C7F-11D1-8222-444553540000}";
    // users file fields, in order
    static final int UIN = 0, PASS = 1, ONLINE = 2, STATUS = 3, DCPORT = 4, AWAY_TITLE = 5,
            AWAY_TEXT = 6, NICK = 7, FIRST = 8, LAST = 9, EMAIL = 10, CITY = 11, HOME_ZIP = 17,
            COUNTRY = 18, TZ = 19, WORK_CITY = 20, WORK_COUNTRY = 26, COMPANY = 27,
            OCCUPATION = 30, WORK_PAGE = 31, GENDER = 32, HOME_PAGE = 33, BIRTHDAY = 34,
            NOTES = 35, INTERESTS = 36;

    static final Object L = new Object();
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Conn> sessions = new HashMap<>();
    static final Random rnd = new Random();
    static PrintStream out;
    static File recvDir;
    static int reqIds = 1;
    static final List<Runnable> later = new ArrayList<>(); // console users' turns, run after a handler

    static void drain() { while (!later.isEmpty()) later.remove(0).run(); }

    static class User {
        String[] f;
        String uin, pass;
        boolean console;
        long status, cookie = rnd.nextInt() & 0xFFFFFFFFL, since;
        int dcPort;
        List<byte[]> offline = new ArrayList<>(); // stored 4/7 bodies, TLV 0x16 time appended
        String f(int i) { return i < f.length ? f[i].trim() : ""; }
    }

    /** One event, one line (line breaks in texts show as \n). */
    static synchronized void log(String s) { out.println(s.replace("\r", "").replace("\n", "\\n")); out.flush(); }

    public static void main(String[] a) throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        if (a.length < 2) { log("usage: java stubs/IcqServer.java PORT USERS_FILE [RECEIVED_DIR]"); System.exit(2); }
        load(a[1]);
        recvDir = new File(a.length > 2 ? a[2] : "received");
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        for (User u : users.values()) {
            if (u.dcPort <= 0) continue;
            try {
                ServerSocket dss = new ServerSocket(u.dcPort, 5, lo);
                thread(() -> { while (true) { try { Socket s = dss.accept(); thread(() -> dc(u, s)); } catch (IOException e) { return; } } });
            } catch (IOException e) {
                log("dc " + u.uin + ": cannot listen on " + u.dcPort + ": " + e.getMessage());
            }
        }
        ServerSocket ss = new ServerSocket(Integer.parseInt(a[0]), 50, lo);
        thread(IcqServer::console);
        log("listening on 127.0.0.1:" + ss.getLocalPort() + ", " + users.size() + " users, files go to " + recvDir.getAbsolutePath());
        while (true) thread(new Conn(ss.accept())::run);
    }

    static void thread(Runnable r) { new Thread(r).start(); }

    static void load(String path) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        for (String line : java.nio.file.Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            User u = new User();
            u.f = line.replace("\\n", "\n").split("\\|", -1);
            u.uin = u.f(UIN);
            u.pass = u.f(PASS);
            u.console = u.f(ONLINE).equals("1");
            u.status = u.f(STATUS).isEmpty() ? 0 : Long.parseLong(u.f(STATUS), 16);
            u.dcPort = num(u.f(DCPORT));
            u.since = now;
            users.put(u.uin, u);
        }
    }

    // ---- one client connection (FLAP on TCP) ----
    static class Conn {
        final Socket s;
        DataInputStream in;
        OutputStream os;
        User u;
        boolean ready;
        int seq = rnd.nextInt(0x7FFF);
        long status, since;
        byte[] dc, caps = new byte[0];
        final Set<String> contacts = new LinkedHashSet<>();

        Conn(Socket s) { this.s = s; }

        void run() {
            try {
                s.setTcpNoDelay(true);
                in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                os = s.getOutputStream();
                flap(1, new byte[] {0, 0, 0, 1});
                while (true) {
                    int star = in.read();
                    if (star < 0) break;
                    if (star != 0x2A) throw new IOException("not a FLAP");
                    int ch = in.readUnsignedByte();
                    in.readUnsignedShort();
                    byte[] d = new byte[in.readUnsignedShort()];
                    in.readFully(d);
                    synchronized (L) {
                        boolean go = handle(ch, d);
                        drain();
                        if (!go) break;
                    }
                }
            } catch (Exception e) {
                if (u != null && sessions.get(u.uin) == this) log(u.uin + ": connection error " + e);
            }
            try { s.close(); } catch (IOException e) { }
            synchronized (L) {
                if (u != null && sessions.get(u.uin) == this) {
                    sessions.remove(u.uin);
                    log(u.uin + " signed off");
                    if (ready) broadcast(u);
                }
            }
        }

        synchronized void flap(int ch, byte[] d) {
            try {
                os.write(new B().b(0x2A).b(ch).w(seq++ & 0xFFFF).w(d.length).raw(d).toByteArray());
                os.flush();
            } catch (IOException e) {
                try { s.close(); } catch (IOException e2) { }
            }
        }

        void snac(int fam, int sub, long req, byte[] d) { flap(2, new B().w(fam).w(sub).w(0).d(req).raw(d).toByteArray()); }
        void snac(int fam, int sub, byte[] d) { snac(fam, sub, reqIds++, d); }

        boolean handle(int ch, byte[] d) {
            if (ch == 1 && u == null && d.length > 4) return login(d);
            if (ch == 4) return false;
            if (ch != 2 || u == null || d.length < 10) return true;
            int fam = u16(d, 0), sub = u16(d, 2), flags = u16(d, 4);
            long req = u32(d, 6);
            int p = 10 + ((flags & 0x8000) != 0 ? 2 + u16(d, 10) : 0);
            byte[] x = Arrays.copyOfRange(d, p, d.length);
            switch (fam << 16 | sub) {
                case 0x20004: { byte[] c = tlvs(x, 0).get(5); if (c != null) caps = c; break; }
                case 0x1001E: {
                    Map<Integer, byte[]> t = tlvs(x, 0);
                    if (t.get(6) != null) status = u32(t.get(6), 0);
                    if (t.get(0x0C) != null) dc = t.get(0x0C);
                    if (ready) log(u.uin + " status " + hex8(status));
                    if (ready) broadcast(u);
                    break;
                }
                case 0x30004: {
                    List<String> added = new ArrayList<>();
                    for (int i = 0; i < x.length; i += 1 + (x[i] & 0xFF)) {
                        String c = ascii(x, i + 1, x[i] & 0xFF);
                        if (contacts.add(c)) added.add(c);
                    }
                    if (ready) sendPresenceOf(added);
                    break;
                }
                case 0x10002: signOn(); break;
                case 0x40006: message(x, req); break;
                case 0x4000B: {
                    int l = x[10] & 0xFF;
                    relay(u, ascii(x, 11, l), Arrays.copyOfRange(x, 0, 8), u16(x, 8), Arrays.copyOfRange(x, 11 + l, x.length));
                    break;
                }
                case 0x150002: info(x, req); break;
                // Any other SNAC, such as a rate-limit or parameter request, is only logged and
                // gets no reply here, while the real service answers those requests.
                default: log(u.uin + ": SNAC " + Integer.toHexString(fam) + "/" + Integer.toHexString(sub) + " ignored");
            }
            return true;
        }

        boolean login(byte[] d) {
            Map<Integer, byte[]> t = tlvs(d, 4);
            if (t.get(1) == null) return true;
            String uin = ascii(t.get(1), 0, t.get(1).length);
            byte[] pw = t.get(2) == null ? new byte[0] : t.get(2).clone();
            for (int i = 0; i < pw.length; i++) pw[i] ^= ROAST[i % 16];
            User user = users.get(uin);
            int err = user == null ? 1 : user.pass.equals(new String(pw, StandardCharsets.ISO_8859_1)) ? 0 : 5;
            if (err != 0) {
                log("login " + uin + " refused: " + (err == 1 ? "unknown uin" : "bad password"));
                flap(4, new B().tlv(8, new B().w(err).toByteArray()).toByteArray());
                return false;
            }
            Conn old = sessions.put(uin, this);
            if (old != null) {
                log("login " + uin + ": closing its older connection");
                try { old.s.close(); } catch (IOException e) { }
            }
            u = user;
            log("login " + uin + " ok");
            snac(1, 3, new B().w(1).w(2).w(3).w(4).w(0x15).toByteArray());
            return true;
        }

        void signOn() {
            if (ready) return;
            ready = true;
            since = System.currentTimeMillis() / 1000;
            log(u.uin + " signed on, status " + hex8(status) + ", " + contacts.size() + " contacts");
            sendPresenceOf(contacts);
            for (byte[] m : u.offline) snac(4, 7, m);
            if (!u.offline.isEmpty()) log(u.uin + ": " + u.offline.size() + " offline message(s) delivered");
            u.offline.clear();
            broadcast(u);
        }

        void sendPresenceOf(Collection<String> uins) {
            for (String c : uins) {
                User cu = users.get(c);
                if (cu != null && online(cu)) snac(3, 0x0B, presence(cu));
            }
        }

        void message(byte[] x, long req) {
            byte[] cookie = Arrays.copyOfRange(x, 0, 8);
            int ch = u16(x, 8), l = x[10] & 0xFF;
            String to = ascii(x, 11, l);
            B keep = new B();
            boolean ack = false, store = false;
            for (int p = 11 + l; p + 4 <= x.length; p += 4 + u16(x, p + 2)) {
                int t = u16(x, p);
                if (t == 3) ack = true;
                else if (t == 6) store = true;
                else keep.raw(Arrays.copyOfRange(x, p, Math.min(x.length, p + 4 + u16(x, p + 2))));
            }
            int r = route(u, to, cookie, ch, keep.toByteArray(), store);
            log("msg " + u.uin + " -> " + to + " ch" + ch + ": " + (r == 0 ? "delivered" : r == 1 ? "stored" : "cannot deliver")
                    + (r >= 0 && ack ? ", server ack" : ""));
            if (r >= 0 && ack) snac(4, 0x0C, new B().raw(cookie).w(ch).buin(to).toByteArray());
            if (r < 0) snac(4, 1, req, new B().w(4).toByteArray());
        }

        void info(byte[] x, long req) {
            byte[] v = tlvs(x, 0).get(1);
            if (v == null || v.length < 16 || le16(v, 6) != 2000 || le16(v, 10) != 0x04B2) {
                log(u.uin + ": meta request ignored");
                return;
            }
            int mseq = le16(v, 8);
            String target = String.valueOf(le32(v, 12));
            User t = users.get(target);
            if (t == null) { log("info " + u.uin + " asks " + target + ": unknown uin, no reply"); return; }
            for (byte[] part : infoParts(t)) {
                B m = new B().lw(8 + part.length).ld(Long.parseLong(u.uin)).lw(2010).lw(mseq).raw(part);
                snac(21, 3, req, new B().tlv(1, m.toByteArray()).toByteArray());
            }
            log("info " + u.uin + " asks " + target + ": 6 parts sent");
        }
    }

    // ---- routing ----
    static Conn session(String uin) { Conn c = sessions.get(uin); return c != null && c.ready ? c : null; }

    static boolean online(User u) { return session(u.uin) != null || u.console; }

    static long statusOf(User u) { Conn c = session(u.uin); return c != null ? c.status : u.status; }

    static byte[] presence(User u) {
        Conn c = session(u.uin);
        B b = new B().buin(u.uin).w(0);
        if (c != null) {
            b.w(c.dc != null ? 4 : 3).tlv(6, new B().d(c.status).toByteArray());
            if (c.dc != null) b.tlv(0x0C, c.dc);
            return b.tlv(0x0D, c.caps).tlv(3, new B().d(c.since).toByteArray()).toByteArray();
        }
        byte[] dc = new B().raw(new byte[] {127, 0, 0, 1}).d(u.dcPort).b(4).w(8).d(u.cookie).raw(new byte[22]).toByteArray();
        return b.w(4).tlv(6, new B().d(u.status).toByteArray()).tlv(0x0C, dc)
                .tlv(0x0D, new B().raw(CAP_RELAY).raw(CAP_UTF8).toByteArray())
                .tlv(3, new B().d(u.since).toByteArray()).toByteArray();
    }

    /** Tells every signed-on client that lists u whether u is online now. */
    static void broadcast(User u) {
        boolean on = online(u);
        List<String> to = new ArrayList<>();
        for (Conn c : sessions.values()) {
            if (!c.ready || !c.contacts.contains(u.uin)) continue;
            c.snac(3, on ? 0x0B : 0x0C, on ? presence(u) : new B().buin(u.uin).w(0).w(0).toByteArray());
            to.add(c.u.uin);
        }
        if (!to.isEmpty()) log("presence " + u.uin + (on ? " online " + hex8(statusOf(u)) : " offline") + " -> " + String.join(",", to));
    }

    /** Delivers a message as a 4/7 to a client or a console user; 0 delivered, 1 stored, -1 not. */
    static int route(User from, String toUin, byte[] cookie, int ch, byte[] msgTlvs, boolean store) {
        User to = users.get(toUin);
        if (to == null) return -1;
        byte[] body = new B().raw(cookie).w(ch).buin(from.uin).w(0).w(1)
                .tlv(6, new B().d(statusOf(from)).toByteArray()).raw(msgTlvs).toByteArray();
        Conn c = session(toUin);
        if (c != null) { c.snac(4, 7, body); return 0; }
        if (to.console) {
            later.add(() -> consoleGot(to, body, false)); // after the sender's server ack
            return 0;
        }
        if (!store) return -1;
        to.offline.add(new B().raw(body).tlv(0x16, new B().d(System.currentTimeMillis() / 1000).toByteArray()).toByteArray());
        return 1;
    }

    /** Hands a 4/0x0B (ack or plugin reply) from one user to another, naming the sender. */
    static void relay(User from, String toUin, byte[] cookie, int ch, byte[] rest) {
        byte[] body = new B().raw(cookie).w(ch).buin(from.uin).raw(rest).toByteArray();
        User to = users.get(toUin);
        Conn c = session(toUin);
        if (c != null) {
            c.snac(4, 0x0B, body);
            log("reply " + from.uin + " -> " + toUin + ": relayed");
        } else if (to != null && to.console) {
            consoleReply(to, body);
        } else log("reply " + from.uin + " -> " + toUin + ": dropped, recipient not online");
    }

    // ---- console users acting as ICQ clients ----
    static void consoleGot(User me, byte[] b, boolean stored) {
        byte[] cookie = Arrays.copyOfRange(b, 0, 8);
        int ch = u16(b, 8), l = b[10] & 0xFF, n = u16(b, 13 + l), p = 15 + l;
        String from = ascii(b, 11, l), tag = stored ? " (offline)" : "";
        for (int i = 0; i < n; i++) p += 4 + u16(b, p + 2); // the sender's user-info TLVs
        Map<Integer, byte[]> t = tlvs(b, p);
        if (ch == 1 && t.get(2) != null) {
            byte[] v = t.get(2);
            for (int q = 0; q + 4 <= v.length; q += 4 + u16(v, q + 2)) {
                if (u16(v, q) != 0x0101) continue;
                int cs = u16(v, q + 4), tl = u16(v, q + 2) - 4;
                log(me.uin + " got from " + from + tag + ": "
                        + (cs == 2 ? new String(v, q + 8, tl, StandardCharsets.UTF_16BE) : dec(v, q + 8, tl)));
            }
            return;
        }
        byte[] v = t.get(5);
        if (ch != 2 || v == null || v.length < 26 || u16(v, 0) != 0) return;
        byte[] md = tlvs(v, 26).get(0x2711);
        if (md == null) return;
        int q = typeAt(md), type = md[q] & 0xFF, tl = le16(md, q + 6);
        String text = dec(md, q + 8, Math.max(0, tl - 1));
        q += 8 + tl; // the plugin block, if any, starts here
        byte[] ack = new B().w(3).raw(msgData(type, me.status, "", null)).toByteArray();
        if (type == 1) {
            log(me.uin + " got from " + from + tag + ": " + text);
            relay(me, from, cookie, 2, ack);
            return;
        }
        if (type == 0x1A && guidAt(md, q, SIGNATURE)) {
            String payload = pluginPayload(md, q);
            if (!payload.startsWith("<N>")) return;
            String title = me.f(AWAY_TITLE), away = me.f(AWAY_TEXT);
            log(me.uin + " got away request from " + from + (away.isEmpty() ? ": no away text, no reply" : ": answering"));
            if (away.isEmpty()) return;
            String ret = "<ret event='OnRemoteNotification'><srv><id>cAwaySrv</id><val srv_id='cAwaySrv'><Root>"
                    + "<CASXtraSetAwayMessage></CASXtraSetAwayMessage><uin>" + me.uin + "</uin><index>"
                    + (me.status & 0xFFFF) + "</index><title>" + esc(title) + "</title><desc>" + esc(away)
                    + "</desc></Root></val></srv></ret>";
            relay(me, from, cookie, 2, new B().w(3).raw(msgData(0x1A, me.status, "", plugin("<NR><RES>" + esc(ret) + "</RES></NR>"))).toByteArray());
            return;
        }
        String what = "type-2 message type 0x" + Integer.toHexString(type);
        if (guidAt(md, q, FILE_GUID)) {
            int e = q + 2 + le16(md, q) + 4, dl = (int) le32(md, e);
            String desc = dec(md, e + 4, dl);
            int nl = le16(md, e + 8 + dl);
            what = "file request " + dec(md, e + 10 + dl, Math.max(0, nl - 1)) + " (" + le32(md, e + 10 + dl + nl) + " bytes): " + desc;
        }
        log(me.uin + " got " + what + " from " + from);
        relay(me, from, cookie, 2, ack);
    }

    static void consoleReply(User me, byte[] b) {
        int l = b[10] & 0xFF, q = 11 + l + 2;
        String from = ascii(b, 11, l);
        if (q + 4 > b.length) return;
        byte[] md = Arrays.copyOfRange(b, q, b.length);
        q = typeAt(md);
        int type = md[q] & 0xFF;
        q += 8 + le16(md, q + 6);
        if (guidAt(md, q, SIGNATURE)) {
            String p = pluginPayload(md, q);
            if (p.startsWith("<NR>")) {
                String res = tag(p, "RES");
                log(me.uin + " got away reply from " + from + ": title=" + tag(res, "title") + " text=" + tag(res, "desc"));
                return;
            }
        }
        log(me.uin + " got " + (type == 1 ? "ack" : "reply type 0x" + Integer.toHexString(type)) + " from " + from);
    }

    /** Offset of the message type byte in 0x2711 message data (past its two headers). */
    static int typeAt(byte[] md) {
        int q = 2 + le16(md, 0);
        return q + 2 + le16(md, q);
    }

    static boolean guidAt(byte[] md, int q, byte[] g) {
        return q + 18 <= md.length && Arrays.equals(Arrays.copyOfRange(md, q + 2, q + 18), g);
    }

    static String pluginPayload(byte[] md, int q) {
        int e = q + 2 + le16(md, q) + 4;
        return dec(md, e + 4, (int) Math.min(le32(md, e), md.length - e - 4));
    }

    /** 0x2711 message data as the client writes it: two headers, type, status, priority, text, tail. */
    static byte[] msgData(int type, long status, String text, byte[] tail) {
        int s = rnd.nextInt(0xFFFF);
        byte[] t = mutf8(text);
        B b = new B().lw(27).lw(8).raw(new byte[16]).w(0).b(3).d(0).lw(s).lw(14).lw(s).raw(new byte[12])
                .b(type).b(0).lw((int) status & 0xFFFF).lw(1).lw(t.length + 1).raw(t).b(0);
        return tail == null ? b.toByteArray() : b.raw(tail).toByteArray();
    }

    /** The plugin block in the layout of the client's extended info (SIGNATURE). */
    static byte[] plugin(String payload) {
        byte[] m = PLUGIN_DESC.getBytes(StandardCharsets.ISO_8859_1), p = mutf8(payload);
        return new B().lw(37 + m.length).raw(SIGNATURE).lw(8).ld(m.length).raw(m).d(256).d(0).d(0).w(0).b(0)
                .ld(4 + p.length).ld(p.length).raw(p).toByteArray();
    }

    static byte[] ch2(byte[] cookie, byte[] md) {
        B t5 = new B().w(0).raw(cookie).raw(CAP_RELAY).tlv(0x0A, new byte[] {0, 1}).tlv(0x0F, new byte[0]).tlv(0x2711, md);
        return new B().tlv(5, t5.toByteArray()).toByteArray();
    }

    // ---- full info (21/3 parts) ----
    static List<byte[]> infoParts(User t) {
        List<byte[]> r = new ArrayList<>();
        B b = new B().lw(0xC8).b(0x0A);
        for (int i = NICK; i <= HOME_ZIP; i++) b.lstr(t.f(i));
        r.add(b.lw(num(t.f(COUNTRY))).b(-2 * num(t.f(TZ))).toByteArray());
        b = new B().lw(0xD2).b(0x0A);
        for (int i = WORK_CITY; i < WORK_COUNTRY; i++) b.lstr(t.f(i));
        b.lw(num(t.f(WORK_COUNTRY)));
        for (int i = COMPANY; i < OCCUPATION; i++) b.lstr(t.f(i));
        r.add(b.lw(num(t.f(OCCUPATION))).lstr(t.f(WORK_PAGE)).toByteArray());
        LocalDate bd = t.f(BIRTHDAY).isEmpty() ? null : LocalDate.parse(t.f(BIRTHDAY));
        r.add(new B().lw(0xDC).b(0x0A).lw(bd == null ? 0 : Period.between(bd, LocalDate.now()).getYears())
                .b(num(t.f(GENDER))).lstr(t.f(HOME_PAGE)).lw(bd == null ? 0 : bd.getYear())
                .b(bd == null ? 0 : bd.getMonthValue()).b(bd == null ? 0 : bd.getDayOfMonth()).toByteArray());
        r.add(new B().lw(0xE6).b(0x0A).lstr(t.f(NOTES)).toByteArray());
        String[] in = t.f(INTERESTS).isEmpty() ? new String[0] : t.f(INTERESTS).split(";");
        b = new B().lw(0xF0).b(0x0A).b(in.length);
        for (String s : in) {
            int c = s.indexOf(':');
            b.lw(c < 0 ? 0 : num(s.substring(0, c))).lstr(s.substring(c + 1));
        }
        r.add(b.toByteArray());
        r.add(new B().lw(0xFA).b(0x0A).b(0).b(0).toByteArray());
        return r;
    }

    // ---- direct connection: receiving a file ----
    static void dc(User me, Socket s) {
        String name = null;
        long size = 0, got = 0;
        OutputStream fo = null;
        File file = null;
        CRC32 crc = new CRC32();
        MessageDigest sha = null;
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream os = s.getOutputStream();
            sha = MessageDigest.getInstance("SHA-256");
            while (true) {
                int lo = in.read(), hi = in.read();
                if (hi < 0) break;
                byte[] f = new byte[lo | hi << 8];
                in.readFully(f);
                if (f.length == 0) continue;
                int t = f[0] & 0xFF;
                if (t == 0xFF && f.length >= 38) {
                    long to = le32(f, 7), ck = le32(f, 34);
                    if (to != Long.parseLong(me.uin) || ck != me.cookie) {
                        log("dc " + me.uin + ": init from " + le32(f, 17) + " refused (uin " + to + ", cookie " + hex8(ck) + ")");
                        return;
                    }
                    log("dc " + me.uin + ": connection from " + le32(f, 17));
                    frame(os, new byte[] {1, 0, 0, 0});
                } else if (t == 0 && f.length >= 19) {
                    int nl = le16(f, 17);
                    log("dc " + me.uin + ": " + le32(f, 5) + " file(s), " + le32(f, 9) + " bytes from " + dec(f, 19, Math.max(0, nl - 1)));
                    byte[] nick = mutf8(me.f(NICK));
                    frame(os, new B().b(1).ld(100).lw(nick.length + 1).raw(nick).b(0).toByteArray());
                } else if (t == 2 && f.length > 4) {
                    int z = 4;
                    while (z < f.length && f[z] != 0) z++;
                    name = dec(f, 4, z - 4);
                    size = le32(f, z + 3 + le16(f, z + 1));
                    String safe = new File(name.replace('\\', '/')).getName();
                    recvDir.mkdirs();
                    file = new File(recvDir, safe.isEmpty() || safe.startsWith(".") ? "file" : safe);
                    fo = new FileOutputStream(file);
                    log("dc " + me.uin + ": receiving " + name + " (" + size + " bytes)");
                    frame(os, new B().b(3).d(0).d(0).ld(100).ld(1).toByteArray());
                } else if (t == 6 && fo != null) {
                    fo.write(f, 1, f.length - 1);
                    crc.update(f, 1, f.length - 1);
                    sha.update(f, 1, f.length - 1);
                    got += f.length - 1;
                    if (got >= size) {
                        fo.close();
                        fo = null;
                        log(me.uin + " received file " + name + " " + got + " bytes crc32 " + hex8(crc.getValue())
                                + " sha256 " + HexFormat.of().formatHex(sha.digest()) + " -> " + file.getPath());
                    }
                }
            }
        } catch (Exception e) {
            log("dc " + me.uin + ": " + e);
        }
        if (fo != null) {
            try { fo.close(); } catch (IOException e) { }
            log("dc " + me.uin + ": " + name + " incomplete, " + got + " of " + size + " bytes");
        }
    }

    static void frame(OutputStream os, byte[] d) throws IOException {
        os.write(new B().lw(d.length).raw(d).toByteArray());
        os.flush();
    }

    // ---- console ----
    static void console() {
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.trim().isEmpty()) continue;
                synchronized (L) {
                    try {
                        command(line.trim().split("\\s+", 4));
                        drain();
                    } catch (RuntimeException e) {
                        log("error: " + e);
                    }
                }
            }
        } catch (IOException e) {
            log("console: " + e);
        }
    }

    static void command(String[] a) {
        String c = a[0];
        if (c.equals("help")) {
            log("commands: msg FROM TO TEXT | msg2 FROM TO TEXT | away FROM TO | online UIN | offline UIN | status UIN HEX | list | help");
            return;
        }
        if (c.equals("list")) {
            for (User u : users.values()) {
                Conn s = session(u.uin);
                log(u.uin + " " + u.f(NICK) + ": " + (s != null ? "client, status " + hex8(s.status)
                        : u.console ? "console, status " + hex8(u.status) + ", dc port " + u.dcPort : "offline")
                        + (u.offline.isEmpty() ? "" : ", " + u.offline.size() + " stored"));
            }
            return;
        }
        User u = a.length > 1 ? find(a[1]) : null;
        if (u == null) { log("error: unknown command or user (try help)"); return; }
        if (session(u.uin) != null) { log("error: " + u.uin + " is signed on from a client"); return; }
        switch (c) {
            case "online":
            case "offline":
                u.console = c.equals("online");
                u.since = System.currentTimeMillis() / 1000;
                log(u.uin + " is " + c);
                broadcast(u);
                if (u.console) { for (byte[] m : u.offline) consoleGot(u, m, true); u.offline.clear(); }
                return;
            case "status":
                if (a.length < 3) break;
                u.status = Long.parseLong(a[2].replaceFirst("^0[xX]", ""), 16);
                log(u.uin + " status " + hex8(u.status));
                if (u.console) broadcast(u);
                return;
            case "msg":
            case "msg2":
            case "away": {
                if (a.length < (c.equals("away") ? 3 : 4)) break;
                if (!u.console) { log("error: " + u.uin + " is offline (online " + u.uin + " first)"); return; }
                User to = find(a[2]);
                String toUin = to == null ? a[2] : to.uin;
                byte[] cookie = new byte[8];
                rnd.nextBytes(cookie);
                int r;
                if (c.equals("msg")) {
                    boolean ascii = a[3].chars().allMatch(ch -> ch < 0x80);
                    byte[] t = a[3].getBytes(ascii ? StandardCharsets.US_ASCII : StandardCharsets.UTF_16BE);
                    byte[] v = new B().raw(new byte[] {5, 1, 0, 1, 1}).w(0x0101).w(4 + t.length)
                            .w(ascii ? 0 : 2).w(0).raw(t).toByteArray();
                    r = route(u, toUin, cookie, 1, new B().tlv(2, v).toByteArray(), true);
                } else if (c.equals("msg2")) {
                    byte[] g = UTF8_GUID_TEXT.getBytes(StandardCharsets.ISO_8859_1);
                    byte[] tail = new B().d(0).d(0x00FFFFFF).ld(g.length).raw(g).toByteArray();
                    r = route(u, toUin, cookie, 2, ch2(cookie, msgData(1, u.status, a[3], tail)), false);
                } else {
                    String n = "<srv><id>cAwaySrv</id><req><id>AwayStat</id><trans>1</trans><senderId>" + u.uin
                            + "</senderId></req></srv>";
                    String req = "<N><QUERY>" + esc("<Q><PluginID>srvMng</PluginID></Q>") + "</QUERY><NOTIFY>" + esc(n) + "</NOTIFY></N>";
                    r = route(u, toUin, cookie, 2, ch2(cookie, msgData(0x1A, u.status, "", plugin(req))), false);
                }
                log(c + " " + u.uin + " -> " + toUin + ": " + (r == 0 ? "delivered" : r == 1 ? "stored" : "cannot deliver"));
                return;
            }
            default:
        }
        log("error: bad command (try help)");
    }

    static User find(String key) {
        if (users.containsKey(key)) return users.get(key);
        for (User u : users.values()) if (u.f(NICK).equalsIgnoreCase(key)) return u;
        return null;
    }

    // ---- bytes and text ----
    static class B extends ByteArrayOutputStream {
        B b(int v) { write(v); return this; }
        B w(int v) { return b(v >> 8).b(v); }
        B d(long v) { return w((int) (v >> 16)).w((int) v); }
        B lw(int v) { return b(v).b(v >> 8); }
        B ld(long v) { return lw((int) v).lw((int) (v >> 16)); }
        B raw(byte[] a) { write(a, 0, a.length); return this; }
        B tlv(int t, byte[] v) { return w(t).w(v.length).raw(v); }
        B buin(String uin) { return b(uin.length()).raw(uin.getBytes(StandardCharsets.ISO_8859_1)); }
        B lstr(String s) { byte[] a = mutf8(s); return lw(a.length + 1).raw(a).b(0); }
    }

    static Map<Integer, byte[]> tlvs(byte[] b, int p) {
        Map<Integer, byte[]> m = new HashMap<>();
        for (; p + 4 <= b.length; p += 4 + u16(b, p + 2))
            m.put(u16(b, p), Arrays.copyOfRange(b, p + 4, Math.min(b.length, p + 4 + u16(b, p + 2))));
        return m;
    }

    static int u16(byte[] b, int p) { return (b[p] & 0xFF) << 8 | b[p + 1] & 0xFF; }
    static long u32(byte[] b, int p) { return (long) u16(b, p) << 16 | u16(b, p + 2); }
    static int le16(byte[] b, int p) { return b[p] & 0xFF | (b[p + 1] & 0xFF) << 8; }
    static long le32(byte[] b, int p) { return le16(b, p) | (long) le16(b, p + 2) << 16; }
    static String ascii(byte[] b, int p, int n) { return new String(b, p, n, StandardCharsets.ISO_8859_1); }
    static int num(String s) { return s.isEmpty() ? 0 : Integer.parseInt(s); }
    static String hex8(long v) { return String.format("0x%08X", v & 0xFFFFFFFFL); }
    static byte[] hex(String s) { return HexFormat.of().parseHex(s); }

    /** Modified UTF-8 (what the client's encodeText writes and decodeDefault reads). */
    static byte[] mutf8(String s) {
        try {
            B b = new B();
            new DataOutputStream(b).writeUTF(s);
            return Arrays.copyOfRange(b.toByteArray(), 2, b.size());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Decodes what the client sends: (modified) UTF-8 when valid, else Windows-1251. */
    static String dec(byte[] b, int p, int n) {
        n = Math.max(0, Math.min(n, b.length - p));
        try {
            return new DataInputStream(new ByteArrayInputStream(new B().w(n).raw(Arrays.copyOfRange(b, p, p + n)).toByteArray())).readUTF();
        } catch (IOException e) {
            try {
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b, p, n)).toString();
            } catch (CharacterCodingException e2) {
                return new String(b, p, n, Charset.forName("windows-1251"));
            }
        }
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
    static String unesc(String s) { return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"); }

    static String tag(String s, String name) {
        int a = s.indexOf("<" + name + ">"), z = s.indexOf("</" + name + ">");
        return a >= 0 && z > a ? unesc(s.substring(a + name.length() + 2, z)) : "";
    }
}
