/*
 * Keeps one shared, sorted list of Account items, loaded from the comma-separated uins of option
 * 4, and shows it in a lazily built Form2. Contacts created on the fly by getAccount carry flag 8
 * and survive reloads; any other account not in option 4 is dropped by load. An incoming message
 * first goes to ConfigForm.handleIncoming, and only when that returns false is it added to the
 * history and redrawn through update. Changes to the list and refills of the form happen under the
 * instance monitor.
 */
package unnamed;

/** The own account and the contacts (Config 4), kept sorted; the contact list screen. */
public final class ContactList extends ItemList implements CommandListener2 {
    private static ContactList instance;
    /**
     * The own account takes its uin from option 0 and has no flags.
     */
    private final Account owner = new Account(Config.getString(0), 0);
    private Form2 form;

    private ContactList() {
        load();
        setSorted(true);
    }

    /** Takes the contacts of Config 4 (comma-separated uins); temporary ones stay. */
    final synchronized void load() {
        String[] uins = BinaryWriter.split(Config.getString(4), ',');
        // The list is wrapped in commas so indexOf matches whole uins only: ",12," is not found in
        // ",123,".
        String all = ",";
        for (int i = 0; i < uins.length; i++) {
            String u = uins[i].trim();
            if (u.length() > 0 && findAccount(u) == null) {
                addItem(new Account(u, 0));
            }
            all += u + ",";
        }
        // Walks backwards so that removals do not skip the next element.
        for (int i = items.size() - 1; i >= 0; i--) {
            Account a = (Account) items.elementAt(i);
            if (!a.hasFlag(8) && all.indexOf("," + a.getUin() + ",") < 0) {
                items.removeElementAt(i);
            }
        }
    }

    public static synchronized ContactList getInstance() {
        if (instance == null) {
            instance = new ContactList();
        }
        return instance;
    }

    /** The contact, made as a temporary one (flag 8) when it is not in the list. */
    public final synchronized Account getAccount(String uin) {
        Account a = findAccount(uin);
        if (a == null) {
            addItem(a = new Account(uin, 8));
        }
        return a;
    }

    public final synchronized Account findAccount(String uin) {
        for (int i = 0; i < items.size(); i++) {
            if (((Account) items.elementAt(i)).getUin().equals(uin)) {
                return (Account) items.elementAt(i);
            }
        }
        return null;
    }

    /** Signed on. */
    public final boolean isActive() {
        return owner.isOnline();
    }

    public final String getUin() {
        return owner.getUin();
    }

    public final Account getOwner() {
        return owner;
    }

    /** Re-sorts and redraws the list and the account's chat view. */
    public final void update(Account a) {
        synchronized (this) {
            sort();
            if (form != null) {
                fill();
            }
        }
        // The chat refresh runs after the lock is released.
        Account.refreshChat(a);
    }

    /** An incoming message: the anti-spam filter first, else into the contact's history. */
    final void addMessage(ContactMessage m) {
        if (!ConfigForm.handleIncoming(this, m)) {
            Account a = m.getAccount();
            a.history.addElement(m);
            a.unread = true;
            update(a);
        }
    }

    /** The contact list screen. */
    public final void show(Form2 parent) {
        synchronized (this) {
            if (form == null) {
                form = new Form2();
                form.setCommandListener(this);
                form.setTitle(Lang.translate("list.title"));
            }
            form.setParent(parent);
            // Reloading each time the screen opens picks up edits to option 4.
            load();
            fill();
        }
        form.activate();
    }

    private void fill() {
        form.beginUpdate();
        try {
            form.removeAll();
            for (int i = 0; i < items.size(); i++) {
                Account a = (Account) items.elementAt(i);
                // Each item's code is its list index, which onSlotChanged uses to find the
                // account; fill runs after every sort, so the indices match.
                form.addItem(a.getText(false), a.glyph.getKindIcon(), i);
            }
            form.layoutItems();
        } finally {
            form.endUpdate();
        }
    }

    public final void onSlotChanged(Form2 f, int code) {
        // Codes outside the list are ignored.
        if (code >= 0 && code < items.size()) {
            ((Account) items.elementAt(code)).showMenu(f);
        }
    }

    public final int getSortWeight() {
        return 0;
    }

    public final String getText(boolean plain) {
        return getUin();
    }
}
