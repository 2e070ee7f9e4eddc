/*
 * Keeps one user's state, the own one or a contact's, and the screens for it. BaseConnection feeds
 * presence into setPresence, which sets the status, glyph, peer endpoint, capability bits and
 * online-since time. Sent and received ContactMessages collect in history, and refreshChat draws
 * them onto the one chat Canvas shared by all accounts. The contact menu passes codes 1 to 5 to
 * onSlotChanged, which opens the editor, chat, info or file form. commandAction then sends through
 * getConnection(), which returns the static connection shared by every account.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** One user, the own one or a contact: presence, message history and the contact's screens. */
public final class Account extends Item implements CommandListener2, CommandListener, MenuListener {
    /**
     * Status code of an account with no presence; setPresence with a negative offset and
     * setActive(false) both set it.
     */
    private static final int OFFLINE = 0xffff0000;
    /** Info labels, in setInfo's order; Lang keys "info." + name. */
    private static final String[] INFO = BinaryWriter.split("uin nick first last email city state phone fax"
            + " address cell zone wcity wstate wphone wfax waddress company dept position wpage age gender page"
            + " birthday notes interests since", ' ');
    /** The own connection (the latest one made). */
    static BaseConnection connection;
    /**
     * One chat view for the whole program; chatAccount names whose history it shows, so
     * refreshChat ignores every other account.
     */
    private static Canvas chat;
    private static Account chatAccount;

    /**
     * Not final: setActive reloads the own uin from Config key 0 before each sign-on.
     */
    private String uin;
    /**
     * Read through hasFlag; signOn leaves accounts with flag 8 out of the uin list it sends.
     */
    private final long flags;
    private int status = OFFLINE;
    /**
     * Rebuilt by setStatusCode from the previous glyph; isOnline and the away text both depend on
     * it, not on status.
     */
    GlyphCode glyph = GlyphCode.obtain(null, OFFLINE, 0);
    private String awayTitle = "";
    private int caps;
    /**
     * Fifteen zero bytes until a presence TLV 0x0C of at least 15 bytes replaces it.
     */
    private Endpoint endpoint = new Endpoint(new byte[15], 0);
    private long onlineSince;
    /** ContactMessages to and from this contact, oldest first. */
    final Vector history = new Vector();
    /**
     * Shown as a "* " prefix in getText and cleared when the chat opens.
     */
    boolean unread;
    /**
     * The record of the file sent last; finishTransfer marks it with status 4 and drops it.
     */
    private ContactMessage transfer;
    /**
     * menu and editor are built once and reused; fileForm is rebuilt on each menu choice 5.
     */
    private Form2 menu;
    private TextBox editor;
    private Form fileForm;

    Account(String uin, long flags) {
        this.uin = uin;
        this.flags = flags;
    }

    public final String getUin() {
        return uin;
    }

    public final boolean isOnline() {
        return !glyph.isEmpty();
    }

    /** The status code (0 online). */
    public final int getStatus() {
        return status;
    }

    /**
     * Keeps the raw code in status and passes the flags only to the glyph.
     */
    final void setStatusCode(int code, int flags) {
        status = code;
        glyph = GlyphCode.obtain(glyph, code, flags);
    }

    /** Presence TLVs from p on: 6 status, 0x0C direct connection, 0x0D capabilities, 3 online since. */
    final void setPresence(byte[] d, int p) {
        // BaseConnection passes -1, with d null, for a 3/12 packet and when the connection ends,
        // so d is never read here.
        if (p < 0) { // offline
            setStatusCode(OFFLINE, 0);
            return;
        }
        int n = d.length;
        int v = BaseConnection.findTlv(d, p, n, 6);
        long s = v < 0 ? 0 : BinaryWriter.readInt(d, v);
        // TLV 6 holds a dword: the low word is the code and the high word the flags; 0x00010020
        // gives code 0x20 and flags 1.
        setStatusCode((int) (s & 0xffff), (int) (s >>> 16));
        v = BaseConnection.findTlv(d, p, n, 12);
        // The word before a TLV value is its length; a shorter TLV 0x0C keeps the old endpoint.
        if (v >= 0 && BinaryWriter.readChar(d, v - 2) >= 15) {
            endpoint = new Endpoint(d, v);
        }
        v = BaseConnection.findTlv(d, p, n, 13);
        // caps is rebuilt on every presence. When TLV 13 is missing, end equals v and the loop
        // does not run. A 32-byte value gives two 16-byte GUIDs, at v and v + 16.
        caps = 0;
        for (int i = v, end = v < 0 ? v : v + BinaryWriter.readChar(d, v - 2); i + 16 <= end; i += 16) {
            caps |= Guids.N.matches(d, i, 16) ? 1 : Guids.UTF8.matches(d, i, 16) ? 2 : 0;
        }
        v = BaseConnection.findTlv(d, p, n, 3);
        onlineSince = v < 0 ? 0 : BinaryWriter.readInt(d, v);
    }

    /** The away message; an empty text shows that a reply is awaited. */
    public final void setStatus(String title, String text) {
        awayTitle = title;
        // Offline accounts keep no away text; only the title is stored.
        if (!glyph.isEmpty()) {
            glyph.setText(text);
        }
        refresh();
    }

    /** 1: type-2 messages, 2: UTF-8. */
    public final boolean hasCapability(int c) {
        return (caps & c) != 0;
    }

    public final Endpoint getPeerEndpoint() {
        return endpoint;
    }

    /** Seconds since 1970, 0 when unknown. */
    public final long getOnlineSince() {
        return onlineSince;
    }

    /** 8: a temporary contact. */
    public final boolean hasFlag(long f) {
        return (flags & f) != 0;
    }

    public final BaseConnection getConnection() {
        // Made on demand without opening it; only setActive(true) calls open.
        if (connection == null) {
            connection = new SocksConnection();
        }
        return connection;
    }

    public final void refresh() {
        ContactList.getInstance().update(this);
    }

    /** Signs on (true: Config 2/3 server through the proxy, with a progress screen) or off. */
    public final void setActive(boolean on) {
        if (!on) {
            if (connection != null) {
                connection.disconnect();
            }
            // The status is set here even though the dispatch loop also marks everyone offline
            // when it ends.
            setStatusCode(OFFLINE, 0); // at once, so the main menu offers Connect again
            return;
        }
        // A connection that exists but is closed is replaced below by a new one.
        if (connection != null && connection.isConnected()) {
            return;
        }
        uin = Config.getString(0);
        // The contact list is loaded before connecting, because signOn sends its uins.
        ContactList.getInstance().load();
        final BaseConnection c = connection = new SocksConnection();
        ProgressTimer timer = new ProgressTimer(60);
        timer.account = this;
        timer.connection = c;
        Client.show(timer);
        // open runs connect and then the dispatch loop until the connection closes, so it gets its
        // own thread.
        new Thread() {
            public void run() {
                c.open(Config.getString(2) + ":" + Config.getString(3));
            }
        }.start();
    }

    /** The file sent last is through. */
    public final void finishTransfer() {
        if (transfer != null) {
            transfer.setStatus(4);
            transfer = null;
        }
    }

    public final void requestTimedOut() {
        new Alert("menu.info", Lang.translate("info.timeout")).show();
    }

    /** Shows the info reply. */
    public final void setInfo(WeatherInfo w) {
        // Ordered as INFO. A null or empty entry is skipped below. The time zone -3 shows as
        // "GMT-3" and 2 as "GMT+2". An age of 0 and a gender other than 1 or 2 are left out.
        String[] v = {w.uin, w.nick, w.firstName, w.lastName, w.email, w.homeCity, w.homeState, w.homePhone,
                w.homeFax, w.homeAddress, w.cellPhone, "GMT" + (w.timeZone < 0 ? "" : "+") + w.timeZone,
                w.workCity, w.workState, w.workPhone, w.workFax, w.workAddress, w.company, w.department,
                w.position, w.workPage, w.age > 0 ? String.valueOf(w.age) : null,
                w.gender == 1 ? Lang.translate("info.female") : w.gender == 2 ? Lang.translate("info.male") : null,
                w.homePage, w.birthday, w.notes, w.interests, w.onlineSince};
        Canvas c = new Canvas(uin);
        for (int i = 0; i < v.length; i++) {
            if (v[i] != null && v[i].length() > 0) {
                int b = c.newBlock();
                // The label is drawn in style 1 and the value in style 0, in a block of its own.
                c.drawString(Lang.translate("info." + INFO[i]) + ": ", (byte) 1, 0, b);
                c.drawString(v[i], (byte) 0, 0, b);
            }
        }
        c.show();
    }

    /** Online contacts first. */
    public final int getSortWeight() {
        return isOnline() ? 0 : 1;
    }

    public final String getText(boolean plain) {
        if (plain) {
            return uin;
        }
        // An unread online contact with an away title shows as "* 12345 - Away".
        return (unread ? "* " : "") + uin + (glyph.hasText() && awayTitle.length() > 0 ? " - " + awayTitle : "");
    }

    /** The contact menu. */
    final void showMenu(Form2 parent) {
        // Codes 1 to 5 from these items reach onSlotChanged.
        if (menu == null) {
            menu = new Form2();
            menu.setCommandListener((CommandListener2) this);
            menu.setTitle(uin);
            menu.addCommandItem("menu.message", Lang.ELLIPSIS_DOTS, null, 1);
            menu.addCommandItem("menu.chat", 0, null, 2);
            menu.addCommandItem("menu.info", 0, null, 3);
            menu.addCommandItem("menu.away", 0, null, 4);
            menu.addCommandItem("menu.file", Lang.ELLIPSIS_DOTS, null, 5);
            menu.layoutItems();
        }
        // The parent is set on every call, so Back returns to whichever screen opened the menu.
        menu.setParent(parent);
        menu.activate();
    }

    public final void onSlotChanged(Form2 f, int code) {
        // Codes 3 to 5 need an active contact list and only log error 123 without it.
        if (code > 2 && !ContactList.getInstance().isActive()) {
            ProtocolException.log(new ProtocolException(123, 0));
        } else if (code == 1) {
            if (editor == null) {
                // The text is kept across visits because the box is built only once.
                editor = new TextBox(uin, "", 1000, TextField.ANY);
                addCommands(editor, "chat.send chat.translit chat.detranslit chat.smiles menu.back");
            }
            jimm.Jimm.setDisplayable(editor);
        } else if (code == 2) {
            showChat();
        } else if (code == 3) {
            getConnection().requestAction(new WeatherFetcher(this));
        } else if (code == 4) {
            // The chat opens at once; setStatus with an empty text shows there that the reply is
            // awaited.
            RemoteNotification.requestAwayStatus(this);
            showChat();
        } else if (code == 5) {
            fileForm = new Form(Lang.translate("menu.file"));
            fileForm.append(new TextField(Lang.translate("file.url"), "file:///c/", 256, TextField.ANY));
            fileForm.append(new TextField(Lang.translate("file.desc"), "", 256, TextField.ANY));
            addCommands(fileForm, "menu.ok menu.back");
            jimm.Jimm.setDisplayable(fileForm);
        }
    }

    /** Commands from the keys; the first is OK, the last Back, their priorities count from 1. */
    private void addCommands(Displayable d, String keys) {
        // For "chat.send chat.translit chat.detranslit chat.smiles menu.back" this gives OK with
        // priority 1, SCREEN with 2, 3 and 4, and BACK with 5.
        String[] k = BinaryWriter.split(keys, ' ');
        for (int i = 0; i < k.length; i++) {
            d.addCommand(new Command(Lang.translate(k[i]), i == 0 ? Command.OK : i == k.length - 1 ? Command.BACK
                    : Command.SCREEN, i + 1));
        }
        d.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // Back maps to 0, so it skips the handling below and reaches menu.activate.
        int p = c.getCommandType() == Command.BACK ? 0 : c.getPriority();
        // Editor priority 4 opens the smiles panel, 2 transliterates and 3 reverses it; the editor
        // stays shown.
        if (d == editor && p > 1) {
            if (p == 4) {
                PageLoader.showPanel(this);
            } else {
                String s = editor.getString();
                editor.setString(p == 2 ? CyrillicText.transliterate(s) : CyrillicText.detransliterate(s));
            }
            return;
        }
        // An empty editor sends nothing. The message joins history before it goes out, so the chat
        // shows it at once.
        if (p == 1 && d == editor && editor.size() > 0) {
            ContactMessage m = new ContactMessage(ContactList.getInstance().getUin(), this, 1,
                    BinaryWriter.currentTime(false), editor.getString());
            history.addElement(m);
            editor.setString("");
            getConnection().requestAction(new PacketSender(m));
        } else if (p == 1 && d == fileForm) {
            String url = ((TextField) fileForm.get(0)).getString();
            FileSession fs;
            try {
                fs = new FileSession(this, url, ((TextField) fileForm.get(1)).getString());
            } catch (Exception e) {
                new Alert("menu.file", Lang.translate("file.error") + " " + url).show();
                return;
            }
            getConnection().requestAction(new PacketSender(fs));
            // Kept in transfer so finishTransfer can mark this entry once the file is through.
            transfer = new ContactMessage(fs.getUin(), this, 1, BinaryWriter.currentTime(false),
                    Lang.translate("file.item") + ": " + fs.fileName);
            history.addElement(transfer);
            TransferTask t = new TransferTask(fs);
            t.account = ContactList.getInstance().getOwner();
            t.connection = getConnection();
            Client.show(t);
            return;
        }
        // Any other command, Back or OK on an empty editor, returns to the contact menu.
        menu.activate();
    }

    /** A smile chosen in the editor: its keyword goes in at the caret. */
    public final void onMenuSelect(String keyword) {
        editor.insert(keyword, editor.getCaretPosition());
        jimm.Jimm.setDisplayable(editor);
    }

    private void showChat() {
        // A new Canvas each time; refreshChat then draws into it while this account is
        // chatAccount.
        chatAccount = this;
        chat = new Canvas(uin);
        unread = false;
        refresh();
        chat.show();
    }

    /** Redraws the chat view when it shows a. */
    static void refreshChat(Account a) {
        // A local copy, so a showChat on another thread cannot swap the canvas mid-draw.
        Canvas c = chat;
        if (c == null || a != chatAccount) {
            return;
        }
        synchronized (c) {
            c.clear();
            if (a.glyph.hasText()) {
                int b = c.newBlock();
                c.drawString(a.awayTitle + "\n", (byte) 1, 0, b);
                c.drawString(a.glyph.getText(), (byte) 0, 0, b);
            }
            for (int i = 0; i < a.history.size(); i++) {
                ContactMessage m = (ContactMessage) a.history.elementAt(i);
                // The time is printed as stored, with no zone applied; a status above 0 adds the
                // text "chat.status" followed by that number.
                String s = m.getUin() + " " + BinaryWriter.formatDate(m.time, false, false);
                c.drawString(m.status > 0 ? s + " " + Lang.translate("chat.status" + m.status) : s, (byte) 1, 0,
                        c.newBlock());
                PageLoader.drawText(c, m.text, (byte) 0, 0, c.newBlock());
            }
        }
        c.repaint();
    }
}
