package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import jimm.Jimm;

/** The progress screen: runs a task, shows its progress and reports its end to it. */
public final class Client implements CommandListener, Runnable {
    /**
     * The one progress screen shown, or null; read and written only under the Client.class lock.
     */
    private static Client current;
    private final Task task;
    private final Form form;
    private final Gauge gauge;
    private final Timer timer = new Timer();
    private Object returnTo;
    /** The end of the task was reported. */
    private boolean ended;

    private Client(Task task) {
        this.task = task;
        form = new Form(task instanceof ProgressTask ? ((ProgressTask) task).getTitle()
                : Lang.translate("progress.title"));
        // A 0..100 gauge when the task reports progress; otherwise an endless running one.
        gauge = task.hasProgress() ? new Gauge(null, false, 100, 0)
                : new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        form.append(gauge);
        form.addCommand(new Command(Lang.translate("menu.cancel"), Command.CANCEL, 1));
        form.setCommandListener(this);
    }

    /** Shows the progress of task and starts it on a background thread. */
    public static void show(Task task) {
        Client client = new Client(task);
        // Once current changes, end() fails for any earlier screen, so that screen never reports
        // its end.
        dismissProgress();
        Object shown = Jimm.getCurrentDisplayable();
        // With nothing or an alert shown, Back goes to the main menu.
        client.returnTo = shown == null || shown instanceof javax.microedition.lcdui.Alert
                ? Display.getScreen() : shown;
        synchronized (Client.class) {
            current = client;
        }
        Jimm.setDisplayable(client.form);
        new Thread(client).start();
    }

    public void run() {
        try {
            // A RuntimeException from start reports failure (3) unless a cancel already claimed
            // the end.
            task.start();
        } catch (RuntimeException e) {
            if (end()) {
                dismissProgress();
                if (e instanceof ProtocolException) {
                    ProtocolException.log((ProtocolException) e);
                }
                task.onCommand(3);
            }
            return;
        }
        synchronized (Client.class) {
            // Polling starts only if the screen was not dismissed during start; under the lock, so
            // dismissProgress cannot slip in between.
            if (current == this) {
                timer.schedule(new TimerTask() {
                    public void run() {
                        poll();
                    }
                }, 0, 300);
            }
        }
    }

    private void poll() {
        if (task instanceof ProgressTask) {
            ((ProgressTask) task).update();
        }
        // Task codes: 1 finished, 2 cancelled, 3 failed.
        if (task.isFinished()) {
            if (end()) {
                dismissProgress();
                task.onCommand(1);
            }
        } else if (task.isFailed()) {
            if (end()) {
                dismissProgress();
                task.onCommand(3);
            }
        } else if (task.hasProgress()) {
            // Progress outside 0..100 is clamped to the gauge range.
            gauge.setValue(Math.max(0, Math.min(100, task.getProgress())));
        }
    }

    /** Claims the report of the end; false if it is made already or the screen was dismissed. */
    private boolean end() {
        synchronized (Client.class) {
            // Finishing, failing and Cancel can race; only the first caller gets true, so the task
            // hears one end.
            if (ended || current != this) {
                return false;
            }
            ended = true;
            return true;
        }
    }

    /** Cancel. */
    public void commandAction(Command c, Displayable d) {
        if (end()) {
            task.onCommand(2);
            dismissProgress();
        }
    }

    /** Closes the progress screen, if any, and returns to the screen before it. */
    public static void dismissProgress() {
        Client client;
        synchronized (Client.class) {
            client = current;
            current = null;
        }
        if (client == null) {
            return;
        }
        client.timer.cancel();
        // the form may not be shown yet: lcdui changes screens later, on its own thread
        if (!(Jimm.getCurrentDisplayable() instanceof javax.microedition.lcdui.Alert)) {
            Jimm.setDisplayable(client.returnTo);
        } else {
            Alert.replace(client.form, client.returnTo);
        }
    }

    /** Repaints what is shown. */
    public static void refresh() {
        Object shown = Jimm.getCurrentDisplayable();
        if (shown instanceof javax.microedition.lcdui.Canvas) {
            ((javax.microedition.lcdui.Canvas) shown).repaint();
        }
    }
}
