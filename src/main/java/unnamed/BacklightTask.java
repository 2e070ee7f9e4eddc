/*
 * Drives the device backlight through a small state machine. setMode moves between states on user
 * activity, and run, scheduled once a second on a Timer, counts the timeout down and steps the
 * state onward. Each state is turned into a brightness percent from the configuration by
 * levelToValue and passed to setBacklight. setBacklight uses the Nokia light control when
 * detectMode found its class, and the display's flash call otherwise. All state is static and
 * guarded by the class lock, which setMode, applyLevel and run share. The single instance also
 * backs the settings form built by show, whose OK command saves the values and starts or stops the
 * timer through updateTimer.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import jimm.Jimm;

/**
 * The BacklightTask handles backlight behaviour.
 */
public final class BacklightTask extends TimerTask implements CommandListener {

    /** Timer for backlightening */
    private Timer timer;

    /** Backlight control interface */
    private static int backlightMode = BacklightTask.detectMode();

    /** Level of backlight */
    private static byte state = BacklightTask.LEVEL_0;

    /** Counter for timeout */
    private static int countdown = 0;


    /** Singleton implementation */
    private static BacklightTask instance = new BacklightTask(null);


    /**
     * Switches to the given state and restarts the countdown;
     * state 10 toggles between dimmed and level 0.
     *
     * @param newLevel New value of backlight
     */
    public static synchronized void setMode(byte newLevel) {
        // State 10 is a toggle and is honoured even when config 163 switches the feature off. A
        // dimmed state (6 or 10) goes to 0, and any other state goes to 10.
        if (newLevel == LEVEL_10) {
            state = isDimmed(state) ? LEVEL_0 : LEVEL_10;
            applyLevel();
            countdown = Config.getInt(104);
            return;
        }

        if (!Config.getBoolean(163))
            return;

        // While the state is 6 or 10, only 6 or 10 may replace it. For example, in state 10 a call
        // with 0 or 2 returns here without touching the countdown, but a call with 6 goes on and
        // switches to 6.
        if (isDimmed(state)) {
            if (!isDimmed(newLevel))
                return;
        }

        // Repeating the current state only restarts the timeout; the brightness is not applied
        // again.
        if (state == newLevel) {
            countdown = Config.getInt(104);
            return;
        }

        state = newLevel;
        applyLevel();
        countdown = Config.getInt(104);
    }

    /**
     * Applies power level for device backlight
     */
    private static synchronized void applyLevel() {
        // In state 100 the backlight keeps whatever level was last applied.
        if (state == LEVEL_100)
            return;

        int level;
        // Config values outside 0..100 are skipped, so such a setting leaves the light as it was.
        if ((level = levelToValue(state)) > 100 ||
		    level < 0) {
            return;
        }

        setBacklight(level);
    }

    /**
     * Private ctor to prevent direct instantiation
     */
    private BacklightTask(Timer t) {
        // A null timer gives an instance that is never scheduled but can still act as the form's
        // command listener. With a timer, run starts at once and repeats every 1000 ms, so the
        // countdown counts seconds.
        timer = t;
        if (null != t)
            t.scheduleAtFixedRate(this, 0, 1000);
    }

    /**
     * Only states 6 and 10 count as dimmed; both setMode's guard and its toggle depend on this
     * pair.
     */
    private static boolean isDimmed(int level) {
        if (LEVEL_6 == level || LEVEL_10 == level) {
            return true;
        }
        return false;
    }

    public final void run() {
        // Shares the lock of setMode, which the UI thread calls while this runs on the timer.
        synchronized (BacklightTask.class) {
            // With the feature off, a tick does nothing and the light stays at its last applied
            // level.
            if (!Config.getBoolean(163))
                return;

            // Nothing to do in state 100
            if (state == LEVEL_100)
                return;

            // While the application is paused, the state is frozen and the countdown does not run.
            if(Jimm.isPaused())
                return;

            // While the main screen is hidden, switch to state 6.
            boolean isHidden;
            if ((isHidden = !Display.getScreen().isShown())
                    && (state != LEVEL_6)) {
                state = LEVEL_6;
                countdown = 0;
            } else if (countdown > 0) {
                --countdown;
            }

            applyLevel();

            // While the screen stays hidden, the state stays at 6 with countdown 0, and its level
            // is reapplied on every tick.
            if (state == BacklightTask.LEVEL_6 && isHidden) {
                return;
            }

            // Other states wait out the countdown. State 6 with the screen shown moves on at the
            // next tick, whatever the countdown is.
            if (countdown > 0 && state != LEVEL_6) {
                return;
            }

            // With timeout 5 after setMode(6), the state becomes 2 at the first tick. It becomes 0
            // at the sixth tick, once the countdown has dropped from 4 to 0, and 100 at the
            // eleventh, after which run stops acting.
            switch (state) {
            case LEVEL_0:
                state = LEVEL_100;
                break;

            case LEVEL_6:
                state = LEVEL_2;
                break;

            default:
                state = LEVEL_0;
                break;
            }

            applyLevel();

            // Every transition restarts the timeout from config 104.
            countdown = Config.getInt(104);
        }
    }

    /** Backlight states; 6 and 10 count as dimmed. */
    public static final byte LEVEL_0 = 0;
    public static final byte LEVEL_2 = 2;
    public static final byte LEVEL_6 = 6;
    public static final byte LEVEL_10 = 10;
    /** State in which the backlight is left untouched. */
    public static final byte LEVEL_100 = 100;

    private static void setBacklight(int level) {

	if (level > 100 || level < 0)
	    return;

	switch (backlightMode) {
    	// Flashing mode can only be fully on or off. Any level above 0 flashes for
    	// Integer.MAX_VALUE milliseconds, and 0 stops the flashing.
    	case 6: /* FLASHING_DISPLAY */
    	    if (level > 0) {
    		    Jimm.instance.getDisplay().flashBacklight(Integer.MAX_VALUE);

    	    } else {
    		    Jimm.instance.getDisplay().flashBacklight(0);
    	    }
    	    break;
	    case 2 /* DEVICE_NOKIA */:
		// The Nokia call takes the percent directly, for light 0.
		com.nokia.mid.ui.DeviceControl.setLights(0, level);
		break;
        default:
        }
    }

    /**
     * Checks if backlight is supported
     */
    public static boolean isEnabled() {
	return backlightMode != 0 /* DEVICE_NONE */;
    }

    /**
     * Detects backlight device
     */
    private static int detectMode() {
	// The probe is the class lookup. If the Nokia API class loads, the mode is 2; otherwise it is
	// the flashing fallback, 6.
	try {
	    /* DeviceControl */
	    Class.forName("com.nokia.mid.ui.DeviceControl");
	    return 2 /* DEVICE_NOKIA */;
	} catch (Exception ignored) { }

	return 6 /* FLASHING_DISPLAY */;
    }

    /**
     * Maps a state to its config entry: 0 through 5 go to 97 through 102, and 6 or 10 go to 103.
     * Any other value, including 100, falls back to 97. State constants share values with the
     * Level indices, so state 2 reads entry 99.
     */
    private static int levelToValue(int level) {
	int configId = 97;
	switch (level) {
	case Level0:
	    configId = 97;
	    break;
	case Level1:
	    configId = 98;
	    break;
	case Level2:
	    configId = 99;
	    break;
	case Level3:
	    configId = 100;
	    break;
	case Level4:
	    configId = 101;
	    break;
	case Level5:
	    configId = 102;
	    break;

	case Level6:
	case LEVEL_10:
	    configId = 103;
	    break;

	default:
	    break;
	}
	return Config.getInt(configId);
    }

    /**
     * Depending on configuration, enables or disables the timer
     */
    public static void updateTimer(boolean active) {
	// Starting and stopping both replace the singleton, because a cancelled Timer cannot be
	// scheduled again. Stopping also turns the light off with level 0. A call that matches the
	// current running condition changes nothing.
	boolean running = (null != instance.timer);
	if (running) {
	    if (!active) {
		instance.timer.cancel();
		setBacklight(0);
		instance = new BacklightTask(null);
	    }
	} else if (active)
	    instance = new BacklightTask(new Timer());
    }

    /**
     * Creates a field and populates it with editor-supported data
     */
    private static TextField createField(String caption, int value) {
        // Each field accepts at most 3 characters of decimal input.
        return new TextField(Lang.translate(caption),
			     Integer.toString(value),
			     3,
			     TextField.DECIMAL);
    }

    /** Shows the backlight settings form */
    public static void show() {
        BacklightTask.setMode(BacklightTask.LEVEL_6);

        // The form is rebuilt from the current configuration on every call. Its fields go onto the
        // shared instance, which also becomes the listener.
        instance.level0Field = createField("j1",  levelToValue(Level0));
        instance.level1Field = createField("k1",  levelToValue(Level1));
        instance.level2Field = createField("l1",  levelToValue(Level2));
        instance.level3Field = createField("m1",  levelToValue(Level3));
        instance.level4Field = createField("n1",  levelToValue(Level4));
        instance.level5Field = createField("o1",  levelToValue(Level5));
        instance.level6Field = createField("p1", levelToValue(Level6));
        instance.timeoutField = createField("q1", Config.getInt(104));

        instance.okCommand = new Command(Lang.translate("56"),
				   Command.SCREEN,
				   1);

        instance.cancelCommand = new Command(Lang.translate("j3"),
                           Command.BACK,
                           2);
        instance.enableGroup = new ChoiceGroup(Lang.translate("i1"),
                                ChoiceGroup.MULTIPLE);
        instance.enableGroup.append(Lang.translate("u5"), null);

        instance.enableGroup.setSelectedIndex(0, Config.getBoolean(163));

        instance.form = new Form(Lang.translate("i1"));

        instance.form.append(instance.enableGroup);
        instance.form.append(instance.level0Field);
        instance.form.append(instance.level1Field);
        instance.form.append(instance.level2Field);
        instance.form.append(instance.level3Field);
        instance.form.append(instance.level4Field);
        instance.form.append(instance.level5Field);
        instance.form.append(instance.level6Field);
        instance.form.append(instance.timeoutField);

        instance.form.addCommand(instance.okCommand);
        instance.form.addCommand(instance.cancelCommand);
        instance.form.setCommandListener(instance);
        // The previous screen is remembered so that commandAction returns to it for both OK and
        // Cancel.
        instance.returnTo = Jimm.getCurrentDisplayable();
        Jimm.setDisplayable(instance.form);
    }

    private static void saveField(int configId, TextField tf) {
        Config.setInt(configId,
		       BinaryWriter.parseInt(tf.getString(), 0));
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only OK saves, using the same config entries that show read from. updateTimer runs after
        // Config.save, and run reads the enable flag and the timeout from Config on every tick.
        if (command == okCommand) {
            saveField(97, level0Field);
            saveField(98, level1Field);
            saveField(99, level2Field);
            saveField(100, level3Field);
            saveField(101, level4Field);
            saveField(102, level5Field);
            saveField(103, level6Field);
            saveField(104, timeoutField);
            boolean active = enableGroup.isSelected(0);
            Config.setBoolean(163, active);
            Config.save();
            BacklightTask.updateTimer(active);
        }
        // Both commands drop the form and field references, so a later show builds everything
        // again.
        form = null;
        level0Field = null;
        level1Field = null;
        level2Field = null;
        level3Field = null;
        level4Field = null;
        level5Field = null;
        level6Field = null;
        timeoutField = null;

        okCommand = null;
        cancelCommand = null;

        Jimm.setDisplayable(returnTo);
    }

    private Object returnTo;

    private Form form;

    private TextField level0Field;
    private TextField level1Field;
    private TextField level2Field;
    private TextField level3Field;
    private TextField level4Field;
    private TextField level5Field;
    private TextField level6Field;
    private TextField timeoutField;

    private ChoiceGroup enableGroup;

    private Command okCommand;
    private Command cancelCommand;

    /** Indices of the levels shown in the settings form */
    public static final int Level0 = 0;
    public static final int Level1 = 1;
    public static final int Level2 = 2;
    public static final int Level3 = 3;
    public static final int Level4 = 4;
    public static final int Level5 = 5;
    public static final int Level6 = 6;
}
