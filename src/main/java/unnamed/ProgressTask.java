package unnamed;

/** A task the progress screen shows with a title, updating it while it runs. */
public abstract class ProgressTask extends Task {
    public abstract String getTitle();

    public abstract void update();

    /**
     * True unless a subclass overrides it.
     */
    public boolean hasProgress() {
        return true;
    }
}
