package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import jimm.Jimm;

/** A message shown over the current screen until the user dismisses it. */
public final class Alert {
    /** The screen under the alerts shown. */
    private static Displayable behind;
    private final String titleKey;
    private final String text;

    public Alert(String titleKey, String text) {
        this.titleKey = titleKey;
        this.text = text;
    }

    public void show() {
        String title = Lang.translate(titleKey);
        // Without a MIDlet there is no display, so the alert goes to standard output.
        if (Jimm.instance == null) {
            System.out.println(title + ": " + text);
            return;
        }
        final javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert(title, text, null,
                AlertType.INFO);
        alert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
        final javax.microedition.lcdui.Display display = Jimm.instance.getDisplay();
        // after the screen changes asked for before, which lcdui makes later on its own thread
        display.callSerially(new Runnable() {
            public void run() {
                synchronized (Alert.class) {
                    Displayable current = display.getCurrent();
                    // An alert already showing is never taken as the screen to return to, so
                    // stacked alerts all lead back to the last real screen.
                    if (current != null && !(current instanceof javax.microedition.lcdui.Alert)) {
                        behind = current;
                    }
                    // An alert raised before any screen was shown returns to the main screen.
                    if (behind == null) {
                        behind = Display.getScreen();
                    }
                    display.setCurrent(alert, behind);
                }
            }
        });
    }

    /** The alerts that would return to from go to to instead. */
    static synchronized void replace(Object from, Object to) {
        // Acts only when the alerts return to from; a target that is an Alert or not a Displayable
        // is ignored.
        if (behind != from || !(to instanceof Displayable) || to instanceof javax.microedition.lcdui.Alert) {
            return;
        }
        behind = (Displayable) to;
        javax.microedition.lcdui.Display display = Jimm.instance.getDisplay();
        Displayable current = display.getCurrent();
        // setCurrent is issued again so the alert now showing dismisses to the new screen.
        if (current instanceof javax.microedition.lcdui.Alert) {
            display.setCurrent((javax.microedition.lcdui.Alert) current, behind);
        }
    }
}
