/*
 * Filters incoming items by pass phrase. handleIncoming lets through anything from a sender
 * already on the in-memory pass list; everything else is taken and may be answered automatically.
 * A message containing a configured phrase puts its sender on the list and gets the match reply,
 * and any other message gets the standard reply. Offline messages get no reply, and a setting
 * decides whether they are taken. The form edits both replies, the phrase list and the two
 * switches, saves them on OK, and returns to the previous screen in either case.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * An instance exists only while the form is open; commandAction clears it.
 */
public final class ConfigForm extends Form implements CommandListener {

    /** Senders whose message already matched one of the phrases */
    private static Vector passedSenders = new Vector();


    private TextField replyField;
    private TextField matchReplyField;
    private TextField phrasesField;
    private ChoiceGroup optionsGroup;

    private Command cmdOK;
    private Command cmdCancel;

    private static ConfigForm instance;

    /** Checks an incoming item; returns true if the filter takes it. */
    public static boolean handleIncoming(ContactList cl, Contact cItem) {
        // stop if the filter is disabled
        if (!Config.getBoolean(158))
            return false;

        // Check if the sender has already passed
        String senderUin = cItem.getUin();
        // Linear scan comparing the stored uins with equals.
        boolean hasPassed = false;
        for (int i = 0; i < passedSenders.size(); i++) {
            if (passedSenders.elementAt(i).equals(senderUin)) {
                hasPassed = true;
                break;
            }
        }

        // Senders stored in the list get through from then on; the list lives only in memory and is
        // never cleared here.
        if (hasPassed) {
            return false;
        }

        // An item that is not a message is taken without logging or reply.
        if (!(cItem instanceof ContactMessage))
            return true;
        ContactMessage cMessage = (ContactMessage)cItem;

        String mtext = cMessage.text;
        Logger.log(cl, senderUin, "v1", mtext);

        // Offline messages are logged but never answered, and config 159 alone decides whether
        // they are taken.
        if (cItem.isOffline()) {
            return Config.getBoolean(159);
        }

        Account fromAccount = cl.getAccount(senderUin);

        // The phrase setting holds one phrase per line. The first phrase found in the text wins
        // and ends the scan.
        String[] phrases = BinaryWriter.split(Config.getString(26), '\n');
        for (int i = 0; i < phrases.length; i++) {
            if (CyrillicText.contains(mtext, phrases[i])) {
                // Phrase found - remember the sender
                passedSenders.addElement(senderUin);
                // The matching message itself is still taken; only later items from this sender
                // get through.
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

        // The reply carries the account's own uin, type 1 and the current time. Any exception
        // while queueing the packet is dropped, so handleIncoming still returns its result.
        ContactMessage reply = new ContactMessage(fromAccount.getConnection().getUin(),
                fromAccount,
                1,
                BinaryWriter.currentTime(false),
                mtext);
        try {
            fromAccount.getConnection().requestAction(new PacketSender(reply));
        } catch (Exception ignored) { }
    }

    /** Shows the form */
    public static void show() {
        // An instance left from an earlier show that was never closed is reused as it is.
        if (null == instance) {
            instance = new ConfigForm();
        }

        BacklightTask.setMode(BacklightTask.LEVEL_6);
        instance.returnTo = jimm.Jimm.getCurrentDisplayable();
        jimm.Jimm.setDisplayable(instance);
    }

    private Object returnTo;

    private ConfigForm() {
        super(Lang.translate("v1"));

        // Each text field is capped at 256 characters.
        int maxTextLen = 256;
        int inputConstraint = TextField.ANY;

        replyField = new TextField(Lang.translate("w1"),
                            "",
                            maxTextLen,
                            inputConstraint);
        replyField.setString(Config.getString(24));

        matchReplyField = new TextField(Lang.translate("x1"),
                            "",
                            maxTextLen,
                            inputConstraint);
        matchReplyField.setString(Config.getString(25));

        phrasesField = new TextField(Lang.translate("y1"),
                            "",
                            maxTextLen,
                            inputConstraint);
        phrasesField.setString(Config.getString(26));

        optionsGroup = new ChoiceGroup(Lang.translate("x5"), ChoiceGroup.MULTIPLE);
        optionsGroup.append(Lang.translate("u5"), null);
        optionsGroup.append(Lang.translate("z1"), null);
        // Index 0 is the filter switch (158) and index 1 decides offline messages (159);
        // commandAction reads the same indices.
        optionsGroup.setSelectedIndex(0, Config.getBoolean(158));
        optionsGroup.setSelectedIndex(1, Config.getBoolean(159));
        this.append(optionsGroup);
        this.append(replyField);
        this.append(phrasesField);
        this.append(matchReplyField);

        cmdOK = new Command(Lang.translate("56"), Command.SCREEN, 1);
        cmdCancel = new Command(Lang.translate("j3"), Command.BACK, 2);

        this.addCommand(cmdOK);
        this.addCommand(cmdCancel);

        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == cmdOK) {
            Config.setString(24, replyField.getString());
            Config.setString(25, matchReplyField.getString());
            Config.setString(26, phrasesField.getString());
            Config.setBoolean(158, optionsGroup.isSelected(0));
            Config.setBoolean(159, optionsGroup.isSelected(1));
            Config.save();
        }
        // Clearing the instance on either command makes the next show reload the fields from
        // configuration, so unsaved edits are lost.
        instance = null;
        jimm.Jimm.setDisplayable(returnTo);
    }
}
