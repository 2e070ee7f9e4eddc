package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Auto-reply filter settings form; its static methods apply the stored settings to incoming items.
 */
public final class ConfigForm extends Form implements CommandListener {

    /** Senders whose message already matched one of the phrases */
    private static Vector items = new Vector();


    private TextField tf1;
    private TextField tf2;
    private TextField tf3;
    private ChoiceGroup cg;

    private Command cmdOK;
    private Command cmdCancel;

    private static ConfigForm me;

    /** Checks an incoming item; returns true if the filter takes it. */
    public static boolean handleIncoming(ContactList cl, Contact cItem) {
        // stop if the filter is disabled
        if (!Config.getBoolean(158))
            return false;

        // Check if the sender has already passed
        String exAccountUin = cItem.getUin();
        boolean isInBanList = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i).equals(exAccountUin)) {
                isInBanList = true;
                break;
            }
        }

        // Senders stored in items get through from then on; the list lives only in memory and is
        // never cleared here.
        if (isInBanList) {
            return false;
        }

        // Only messages are matched against phrases; any other item from an unlisted sender is
        // taken.
        if (!(cItem instanceof ContactMessage))
            return true;
        ContactMessage cMessage = (ContactMessage)cItem;

        String mtext = cMessage.text;
        final String DEBUGSTRING = "v1";
        Logger.log(cl, exAccountUin, DEBUGSTRING, mtext);

        // Offline messages are never answered; option 159 alone decides whether they are taken.
        if (cItem.isOffline()) {
            return Config.getBoolean(159);
        }

        Account fromAccount = cl.getAccount(exAccountUin);

        // One phrase per line of setting 26; an empty line still gives an entry that is tested.
        String[] phrases = BinaryWriter.split(Config.getString(26), '\n');
        for (int i = 0; i < phrases.length; i++) {
            if (CyrillicText.contains(mtext, phrases[i])) {
                // Phrase found - remember the sender
                items.addElement(exAccountUin);
                // Setting 25 is the reply sent on a match, setting 24 the reply sent otherwise.
                sendMessage(fromAccount, 25);
                return true;
            }
        }
        // phrase has not been found - send a response message
        sendMessage(fromAccount, 24);
        return true;
    }

    /** Produces and sends auto response message */
    private static void sendMessage(Account fromAccount, int configId) {
        // check if account is online - otherwise no answer
        if (!fromAccount.isOnline())
            return;

        String mtext = Config.getString(configId);

        int logMsgType = 1;
        String logUserId = fromAccount.getConnection().getUin();
        ContactMessage cmr = new ContactMessage(logUserId,
                fromAccount,
                logMsgType,
                BinaryWriter.currentTime(false),
                mtext);
        // Send failures are dropped; the caller's result does not depend on them.
        try {
            PacketSender ps = new PacketSender(cmr);
            fromAccount.getConnection().requestAction(ps);
        } catch (Exception ignored) { }
    }

    /** Shows the form */
    public static void show() {
        if (null == me) {
            me = new ConfigForm();
        }

        BacklightTask.setMode(BacklightTask.LEVEL_6);
        // Remembered so commandAction can go back to the screen shown before.
        me.returnTo = jimm.Jimm.getCurrentDisplayable();
        jimm.Jimm.setDisplayable((Object) me);
    }

    private Object returnTo;

    private ConfigForm() {
        super(Lang.translate("v1"));

        int maxTextLen = 256;
        int inputConstraint = TextField.ANY;

        tf1 = new TextField(Lang.translate("w1"),
                            "",
                            maxTextLen,
                            inputConstraint);
        tf1.setString(Config.getString(24));

        tf2 = new TextField(Lang.translate("x1"),
                            "",
                            maxTextLen,
                            inputConstraint);
        tf2.setString(Config.getString(25));

        tf3 = new TextField(Lang.translate("y1"),
                            "",
                            maxTextLen,
                            inputConstraint);
        tf3.setString(Config.getString(26));

        cg = new ChoiceGroup(Lang.translate("x5"), ChoiceGroup.MULTIPLE);
        cg.append(Lang.translate("u5"), null);
        cg.append(Lang.translate("z1"), null);
        cg.setSelectedIndex(0, Config.getBoolean(158));
        cg.setSelectedIndex(1, Config.getBoolean(159));
        this.append(cg);
        this.append(tf1);
        this.append(tf3);
        this.append(tf2);

        cmdOK = new Command(Lang.translate("56"), Command.SCREEN, 1);
        cmdCancel = new Command(Lang.translate("j3"), Command.BACK, 2);

        this.addCommand(cmdOK);
        this.addCommand(cmdCancel);

        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == cmdOK) {
            Config.setString(24, tf1.getString());
            Config.setString(25, tf2.getString());
            Config.setString(26, tf3.getString());
            Config.setBoolean(158, cg.isSelected(0));
            Config.setBoolean(159, cg.isSelected(1));
            Config.save();
        }
        // Dropping the instance makes the next show() rebuild the fields from the stored settings.
        me = null;
        jimm.Jimm.setDisplayable(returnTo);
    }
}
