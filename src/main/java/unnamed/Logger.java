/*
 * Keeps a bounded in-memory event log and shows it in a Canvas view. Each header joins the current
 * time, the uin and the translated key, and optional text follows it on a new line. log and show
 * are synchronized on the class, so no entry is added while the view is built.
 */
package unnamed;

import java.util.Vector;

/** The event log: the last events with their time, uin and text. */
public final class Logger {
    /**
     * Adding the 51st entry drops the oldest, at index 0.
     */
    private static final int LIMIT = 50;
    /** Entries: String[] {header, text or null}. */
    private static final Vector entries = new Vector();

    public static void log(ContactList cl, String uin, String key) {
        log(cl, uin, key, null);
    }

    public static synchronized void log(ContactList cl, String uin, String key, String text) {
        String header = BinaryWriter.formatDate(BinaryWriter.currentTime(false), false, true) + " " + uin
                + ": " + Lang.translate(key);
        entries.addElement(new String[] { header, text });
        if (entries.size() > LIMIT) {
            entries.removeElementAt(0);
        }
    }

    /** Shows the log, newest last. */
    public static synchronized void show() {
        Canvas view = new Canvas(Lang.translate("menu.log"));
        for (int i = 0; i < entries.size(); i++) {
            String[] entry = (String[]) entries.elementAt(i);
            // Each entry gets its own block: the header in style 1, and the text in style 0.
            int block = view.newBlock();
            view.drawString(entry[0], (byte) 1, 0, block);
            if (entry[1] != null) {
                view.drawString("\n" + entry[1], (byte) 0, 0, block);
            }
        }
        view.show();
    }
}
