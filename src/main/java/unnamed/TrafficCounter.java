/*
 * Keeps process-wide byte totals in static longs. Each add and read is synchronized on the class,
 * so updates from different threads are not lost.
 */
package unnamed;

/**
 * Totals of the bytes sent and received since start.
 */
public final class TrafficCounter {
    private static long sent;
    private static long received;

    public static synchronized void addSent(int bytes) {
        sent += bytes;
    }

    public static synchronized void addReceived(int bytes) {
        received += bytes;
    }

    public static synchronized long getSent() {
        return sent;
    }

    public static synchronized long getReceived() {
        return received;
    }
}
