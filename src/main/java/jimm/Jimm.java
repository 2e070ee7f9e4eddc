package jimm;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.BacklightTask;
import unnamed.Config;
import unnamed.PageLoader;

/** The MIDlet: starts on the main menu and switches the screens. */
public class Jimm extends MIDlet {
    public static Jimm instance;
    private static boolean paused;
    private boolean started;

    public Jimm() {
        // The static helpers below act on the most recently constructed MIDlet.
        instance = this;
    }

    public javax.microedition.lcdui.Display getDisplay() {
        return javax.microedition.lcdui.Display.getDisplay(this);
    }

    public static boolean isPaused() {
        return paused;
    }

    /** The screen shown now, or null before the start. */
    public static Object getCurrentDisplayable() {
        // Null until the constructor has run.
        return instance == null ? null : instance.getDisplay().getCurrent();
    }

    /** Shows a Displayable (an lcdui Alert too); null is ignored. */
    public static void setDisplayable(Object d) {
        if (d != null && instance != null) {
            instance.getDisplay().setCurrent((Displayable) d);
        }
    }

    protected void startApp() {
        paused = false;
        // startApp is called again after every pause; the started flag makes the main menu and the
        // backlight timer start only on the first call.
        if (!started) {
            started = true;
            unnamed.Display.getScreen().activate();
            if (Config.getBoolean(163)) {
                BacklightTask.updateTimer(true);
            }
        }
    }

    protected void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        PageLoader.releaseIds();
        BacklightTask.updateTimer(false);
    }
}
