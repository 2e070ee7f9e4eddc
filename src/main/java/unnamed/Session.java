/*
 * Owns one socket connection: connect opens the streams and starts a reader thread, send writes
 * encoded messages, and disconnect closes everything. The reader loop reads a 2-byte length, then
 * that many body bytes, queues the body in pending, and at once takes the oldest queued frame and
 * passes it to listener as a RawMessage, all on the reader thread. Read failures close the session
 * and are logged as ProtocolExceptions instead of propagating; when the close was deliberate, most
 * of them are not logged. A null listener ends the loop through the NullPointerException handler.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class Session implements Runnable {
    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;
    public TransferTask listener;
    /**
     * volatile so the reader thread sees a close made on another thread; it also separates a
     * deliberate close from a failure.
     */
    private volatile boolean closed;
    private volatile Thread readerThread;
    /**
     * Read bodies waiting to be handed on; always accessed under its own lock.
     */
    private Vector pending;

    public Session() {
        this.pending = new Vector();
    }

    /**
     * Opens a read-write socket and starts the reader thread. Each failure closes any
     * partial state and throws ProtocolException code 126, 127 or 125.
     */
    public final synchronized void connect(String host) {
        // The outer catch passes the ProtocolExceptions thrown here, and any other failure,
        // through rethrow, so they leave unchanged and unwrapped.
        try {
            try {
                this.socket = (SocketConnection) Connector.open("socket://" + host, Connector.READ_WRITE);
                this.input = this.socket.openInputStream();
                this.output = this.socket.openOutputStream();
                // Reset before the thread starts so that its loop runs.
                this.closed = false;
                this.readerThread = new Thread(this);
                this.readerThread.start();
            } catch (ConnectionNotFoundException ex) {
                // disconnect copes with the null fields left by a partial open, since each close
                // has its own try.
                disconnect();
                throw new ProtocolException(126, 0, true, true);
            } catch (IllegalArgumentException ex2) {
                disconnect();
                throw new ProtocolException(127, 0, true, true);
            } catch (IOException ex3) {
                disconnect();
                throw new ProtocolException(125, 0, true, true);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final synchronized void disconnect() {
        // Set first so the reader thread, whose read fails once its stream is closed, treats the
        // failure as a deliberate close and, for most exception types, logs nothing.
        this.closed = true;
        try {
            // Each close swallows its own exception, including the NullPointerException of an
            // already-null field, so disconnect can safely run twice.
            this.input.close();
        } catch (Exception e) {
        }
        this.input = null;
        try {
            this.output.close();
        } catch (Exception e2) {
        }
        this.output = null;
        try {
            this.socket.close();
        } catch (Exception e3) {
        }
        this.socket = null;
    }

    private Message nextFrame() {
        byte[] result;
        synchronized (this.pending) {
            if (this.pending.size() == 0) {
                return null;
            }
            result = (byte[]) this.pending.elementAt(0);
            this.pending.removeElementAt(0);
        }
        return new RawMessage(result);
    }

    public final void send(Message message) {
        try {
            // Taken once, since disconnect may clear the field on the reader thread.
            OutputStream output = this.output;
            if (output == null) {
                throw new ProtocolException(128, 0, true, true);
            }
            // Locking on the stream keeps concurrent sends from interleaving their bytes.
            synchronized (output) {
                try {
                    byte[] data = message.encode();
                    output.write(data);
                    output.flush();
                    // Counts the data length plus a fixed 51 bytes per send.
                    TrafficCounter.addSent(51 + data.length);
                } catch (IOException ex) {
                    // A write failure closes the session without throwing to the caller.
                    disconnect();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final int getLocalPort() {
        int result = 0;
        try {
            // Returns 0 when the socket reports an IOException.
            result = this.socket.getLocalPort();
        } catch (IOException e) {
        }
        return result;
    }

    public final byte[] getLocalAddress() {
        // This fresh 4-byte array is what is returned if the address lookup fails.
        byte[] result = new byte[4];
        try {
            result = BinaryWriter.toIpBytes(this.socket.getLocalAddress());
        } catch (IOException e) {
        }
        return result;
    }

    public final void run() {
        byte[] buffer = new byte[2];
        int bytesRead = 0;
        byte[] body = null;
        try {
            synchronized (this.pending) {
                // Replaced each time the reader starts, so frames from an earlier connection are
                // dropped.
                this.pending = new Vector();
            }
            while (!this.closed) {
                int pos = 0;
                // With config 166 on, the thread polls available() every 250 ms instead of
                // blocking inside read.
                if (Config.getBoolean(166)) {
                    while (this.input.available() == 0) {
                        Thread.sleep(250);
                    }
                }
                // Loops until the 2-byte header is full; a read of -1 means end of stream and ends
                // the outer loop.
                while (true) {
                    bytesRead = this.input.read(buffer, pos, buffer.length - pos);
                    if (bytesRead == -1) {
                        break;
                    }
                    pos += bytesRead;
                    if (pos >= buffer.length) {
                        break;
                    }
                }
                if (bytesRead == -1) {
                    break;
                }
                // The header word gives the body length; e.g. a word of 300 allocates a 300-byte
                // body.
                body = new byte[BinaryWriter.readWord(buffer, 0, false)];
                int pos2 = 0;
                // For an empty body, read returns 0 and the loop exits at once, so zero-length
                // frames are still delivered.
                while (true) {
                    bytesRead = this.input.read(body, pos2, body.length - pos2);
                    if (bytesRead == -1) {
                        break;
                    }
                    pos2 += bytesRead;
                    if (pos2 >= body.length) {
                        break;
                    }
                }
                if (bytesRead == -1) {
                    break;
                }
                // Counts the body length plus a fixed 53 bytes per received frame.
                TrafficCounter.addReceived(53 + pos2);
                synchronized (this.pending) {
                    this.pending.addElement(body);
                }
                // The listener runs on the reader thread, so the next frame is not read until it
                // returns.
                this.listener.handleMessage(nextFrame());
            }
        } catch (NullPointerException ex) {
            if (!this.closed) {
                closeWithError(new ProtocolException(125, 3, true, true));
            }
        } catch (InterruptedException ex2) {
        } catch (IOException ex3) {
            if (!this.closed) {
                closeWithError(new ProtocolException(125, 1, true, true));
            }
        } catch (ProtocolException pe) {
            // A ProtocolException from the listener is logged even after a deliberate close.
            closeWithError(pe);
        } catch (Exception ex4) {
            if (!this.closed) {
                closeWithError(new ProtocolException(125, 2, true, true));
            }
        }
        // Runs on every exit, including end of stream and the error paths that already
        // disconnected.
        disconnect();
    }

    private void closeWithError(ProtocolException pe) {
        disconnect();
        ProtocolException.log(pe);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
