/*
 * Builds the main menu as a Form2 of command items, each with a numeric code that onSlotChanged
 * dispatches on. The menu is rebuilt on every showNotify, so the connect label and the language
 * stay current. The settings form and the language list are plain lcdui screens opened by
 * showForm. Their commands come back to commandAction, which saves on OK and returns to the menu
 * either way. paint reserves a footer for the SlotMenu buttons and draws them after the menu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import jimm.Jimm;

/** The main menu; it also shows the buttons chosen in SlotMenu as a row at the bottom. */
public final class Display extends Form2 implements CommandListener2, CommandListener {
    /** Option ids: the language index and the colour scheme. */
    private static final int LANGUAGE = 64;
    /**
     * Option id of the chosen scheme index, clamped to Palette.getCount() when shown.
     */
    private static final int SCHEME = 65;
    /** The text fields of the settings form: option ids, label keys and input modes. */
    private static final int[] IDS = { 0, 1, 2, 3, 4, 8, 9, 11, 12, 10, 19, 20, 92 };
    /**
     * IDS, KEYS and MODES run in parallel by index and must keep the same length; ids below 64 are
     * shown and saved as strings, the others as ints.
     */
    private static final String[] KEYS = { "set.uin", "set.password", "set.host", "set.port",
        "set.contacts", "set.proxyhost", "set.proxyport", "set.proxyuser", "set.proxypass",
        "set.interval", "set.awaytitle", "set.awaytext", "set.awayindex" };
    /**
     * For example, index 1 is option 1 with label "set.password" and a PASSWORD field.
     */
    private static final int[] MODES = { TextField.NUMERIC, TextField.PASSWORD, TextField.ANY,
        TextField.NUMERIC, TextField.ANY, TextField.ANY, TextField.NUMERIC, TextField.ANY,
        TextField.PASSWORD, TextField.NUMERIC, TextField.ANY, TextField.ANY,
        TextField.NUMERIC };

    /**
     * The single instance, created lazily by getScreen.
     */
    private static Display screen;
    private Form settings;
    private TextField[] fields;
    private ChoiceGroup proxyMode;
    private ChoiceGroup answer;
    private ChoiceGroup scheme;
    private List languages;
    private Command ok;
    private Command cancel;

    public static synchronized Display getScreen() {
        if (screen == null) {
            screen = new Display();
        }
        return screen;
    }

    private Display() {
        int lang = Config.getInt(LANGUAGE);
        // Index 0 and out-of-range stored values leave the language unchanged.
        if (lang > 0 && lang < Lang.languages.length) {
            Lang.setLanguage(Lang.languages[lang]);
            setCommands();
        }
        // The cast picks the Form2 menu listener, since this class implements both listener kinds.
        setCommandListener((CommandListener2) this);
        build();
    }

    /** Fills the menu in the current language. */
    private void build() {
        setTitle(Lang.translate("menu.title"));
        beginUpdate();
        removeAll();
        // The label follows the connection state; code 1 toggles it.
        addCommandItem(ContactList.getInstance().isActive() ? "menu.disconnect" : "menu.connect", 0,
                Icons.getIcon(false), 1);
        addCommandItem("menu.contacts", 0, null, 2);
        addCommandItem("menu.settings", Lang.ELLIPSIS_DOTS, null, 3);
        addCommandItem("menu.antispam", Lang.ELLIPSIS_DOTS, null, 4);
        // The backlight item appears only when enabled; codes are fixed, so its absence does not
        // shift the dispatch.
        if (BacklightTask.isEnabled()) {
            addCommandItem("menu.backlight", Lang.ELLIPSIS_DOTS, null, 5);
        }
        addCommandItem("menu.buttons", Lang.ELLIPSIS_DOTS, null, 6);
        addCommandItem("menu.language", Lang.ELLIPSIS_DOTS, null, 7);
        addCommandItem("menu.log", 0, null, 8);
        addCommandItem("menu.traffic", 0, null, 9);
        addCommandItem("menu.exit", 0, null, 10);
        layoutItems();
        endUpdate();
    }

    protected void showNotify() {
        // Rebuilding on show picks up a changed language or connection state.
        build();
    }

    public void onSlotChanged(Form2 form, int code) {
        switch (code) {
            case 1:
                // Flips the connection, then rebuilds so the item shows the other label.
                ContactList.getInstance().getOwner().setActive(!ContactList.getInstance().isActive());
                build();
                break;
            case 2:
                ContactList.getInstance().show(this);
                break;
            case 3:
                showSettings();
                break;
            case 4:
                ConfigForm.show();
                break;
            case 5:
                BacklightTask.show();
                break;
            case 6:
                SlotMenu slots = new SlotMenu(this);
                slots.setTitle(Lang.translate("menu.buttons"));
                slots.activate();
                break;
            case 7:
                languages = new List(Lang.translate("menu.language"), List.IMPLICIT, Lang.languages, null);
                // The stored index is clamped to the list, so 7 with 5 languages selects 4.
                languages.setSelectedIndex(Math.max(0, Math.min(Config.getInt(LANGUAGE),
                        Lang.languages.length - 1)), true);
                showForm(languages);
                break;
            case 8:
                Logger.show();
                break;
            case 9:
                new Alert("menu.traffic", Lang.translate("traffic.sent") + ": "
                        + CyrillicText.formatSize(TrafficCounter.getSent(), true) + "\n"
                        + Lang.translate("traffic.received") + ": "
                        + CyrillicText.formatSize(TrafficCounter.getReceived(), true)).show();
                break;
            case 10:
                Jimm.instance.destroyApp(true);
                Jimm.instance.notifyDestroyed();
                break;
        }
    }

    private void showSettings() {
        settings = new Form(Lang.translate("menu.settings"));
        fields = new TextField[IDS.length];
        for (int i = 0; i < IDS.length; i++) {
            // The proxy-mode choice goes just before the field for option 8; option 76 defaults to
            // 1, and its third entry means auto.
            if (IDS[i] == 8) {
                proxyMode = new ChoiceGroup(Lang.translate("set.proxymode"), ChoiceGroup.POPUP,
                        new String[] { "SOCKS4", "SOCKS5", Lang.translate("set.auto") }, null);
                proxyMode.setSelectedIndex(Math.max(0, Math.min(Config.getInt(76), 2)), true);
                settings.append(proxyMode);
            }
            // Int options are shown as decimal text.
            String value = IDS[i] < 64 ? Config.getString(IDS[i]) : Integer.toString(Config.getInt(IDS[i]));
            fields[i] = new TextField(Lang.translate(KEYS[i]), null, 256, MODES[i]);
            try {
                fields[i].setString(value);
            } catch (IllegalArgumentException e) {
                // a stored value the field does not take is left out
            }
            settings.append(fields[i]);
        }
        answer = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { Lang.translate("set.awayanswer") },
                null);
        // Option 156 defaults to false.
        answer.setSelectedIndex(0, Config.getBoolean(156));
        settings.append(answer);
        String[] names = new String[Palette.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = Integer.toString(i + 1);
        }
        scheme = new ChoiceGroup(Lang.translate("set.colors"), ChoiceGroup.POPUP, names, null);
        // The stored scheme is clamped to the available count.
        scheme.setSelectedIndex(Math.max(0, Math.min(Config.getInt(SCHEME), names.length - 1)), true);
        settings.append(scheme);
        showForm(settings);
    }

    private void showForm(Displayable d) {
        // New commands are made each time; commandAction compares against the cancel stored here,
        // so it must be the one added to the shown screen.
        ok = new Command(Lang.translate("menu.ok"), Command.OK, 1);
        cancel = new Command(Lang.translate("menu.cancel"), Command.BACK, 2);
        d.addCommand(ok);
        d.addCommand(cancel);
        d.setCommandListener(this);
        Jimm.setDisplayable(d);
    }

    /** OK or Cancel of the settings form or the language list. */
    public void commandAction(Command c, Displayable d) {
        // Any command other than cancel saves, including the List's implicit select command, so
        // picking a language applies it at once.
        if (c != cancel && d == settings) {
            for (int i = 0; i < IDS.length; i++) {
                String value = fields[i].getString();
                if (IDS[i] < 64) {
                    Config.setString(IDS[i], value);
                } else {
                    // Int fields are parsed with -1 as the fallback.
                    Config.setInt(IDS[i], BinaryWriter.parseInt(value, -1));
                }
            }
            Config.setInt(76, proxyMode.getSelectedIndex());
            Config.setBoolean(156, answer.isSelected(0));
            Config.setInt(SCHEME, scheme.getSelectedIndex());
            Config.save();
        } else if (c != cancel && d == languages) {
            int i = languages.getSelectedIndex();
            Lang.setLanguage(Lang.languages[i]);
            Config.setInt(LANGUAGE, i);
            Config.save();
            setCommands();
        }
        // Drops the screens and returns to the menu after either OK or Cancel.
        settings = null;
        fields = null;
        languages = null;
        activate();
    }

    protected void paint(Graphics g) {
        Vector buttons = SlotMenu.getItems();
        int h = 0;
        for (int i = 0; i < buttons.size(); i++) {
            h = Math.max(h, ((Widget) buttons.elementAt(i)).getTotalHeight());
        }
        // footer holds the tallest button's height plus 2 pixels, or 0 without buttons; it is set
        // before super.paint runs.
        footer = buttons.isEmpty() ? 0 : h + 2;
        super.paint(g);
        int x = 1;
        for (int i = 0; i < buttons.size(); i++) {
            Widget button = (Widget) buttons.elementAt(i);
            // Buttons line up 1 pixel above the bottom edge, left to right, with a 1-pixel gap.
            button.paint(g, x, getHeight() - h - 1);
            x += button.getTotalWidth() + 1;
        }
    }
}
