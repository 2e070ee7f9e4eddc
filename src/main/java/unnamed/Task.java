package unnamed;

/** Work done over the connection: start() sends, then incoming packets are offered until it ends. */
public abstract class Task {
    /** The own account. */
    protected Account account;
    protected BaseConnection connection;

    /**
     * Sends the opening request; incoming packets are offered to handleMessage only after this.
     */
    public abstract void start();

    /** Offered every incoming packet; true when it was this task's. */
    public boolean handleMessage(Message m) {
        return false;
    }

    /**
     * Polled after packets are offered; once true the task gets no more packets.
     */
    public abstract boolean isFinished();

    public boolean isFailed() {
        return false;
    }

    /** 1 complete, 2 cancel, 3 error. */
    public void onCommand(int c) {
    }

    public int getProgress() {
        return 0;
    }

    public boolean hasProgress() {
        return false;
    }

    /**
     * connection must be set before this is called, or the call throws NullPointerException.
     */
    protected void sendPacket(Message m) {
        connection.send(m);
    }
}
