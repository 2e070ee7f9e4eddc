package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;

/**
 * Test fixture: boots the MIDlet jimm.Jimm once per test JVM in MicroEmulator's headless mode (in
 * this class loader), points the settings at the local proxy and stand-in network, and drives the
 * stand-in's console (stubs/start.sh: commands appended to $ICQ_STUB_DIR/in, output in .../log).
 */
final class Emu {
    static final String DIR = System.getenv("ICQ_STUB_DIR") != null ? System.getenv("ICQ_STUB_DIR") : "/tmp/icqstub";
    static final String SERVER_PORT = System.getProperty("icq.port", "5190");
    static final String PROXY_PORT = System.getProperty("socks.port", "1080");

    /**
     * Synchronized, so test classes starting at the same time boot the MIDlet only once. After the
     * first boot the instance check turns every later call into a no-op.
     */
    static synchronized void boot() throws Exception {
        if (jimm.Jimm.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--impl", "org.microemu.cldc.file.FileSystem", "jimm.Jimm"});
            // Polls for at most 100 × 50 ms = 5 s for the first screen, then carries on even if no
            // screen has appeared.
            for (int i = 0; i < 100 && jimm.Jimm.getCurrentDisplayable() == null; i++) {
                Thread.sleep(50);
            }
            // These settings are written only on the first boot, so a test that later changes the
            // same ids keeps its own values.
            Config.setString(2, "127.0.0.1");
            Config.setString(3, SERVER_PORT);
            Config.setString(8, "127.0.0.1");
            Config.setString(9, PROXY_PORT);
        }
    }

    /** Signs on as 100001 (pass1) with the given contact uins, through the proxy in the given mode. */
    static void signOn(String contacts, int proxyMode) throws Exception {
        boot();
        final ContactList cl = ContactList.getInstance();
        // Reuses a live session when both the contact list and the proxy mode match, which saves a
        // reconnect per test.
        if (cl.isActive() && contacts.equals(Config.getString(4)) && Config.getInt(76) == proxyMode) {
            return;
        }
        // Signs off and waits up to 5 s before the credentials are rewritten. The result of that
        // wait is ignored.
        cl.getOwner().setActive(false);
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(!cl.isActive());
            }
        }, 5000);
        Config.setString(0, "100001");
        Config.setString(1, "pass1");
        Config.setString(4, contacts);
        Config.setInt(76, proxyMode);
        cl.getOwner().setActive(true);
        if (!waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(cl.isActive());
            }
        }, 15000)) {
            throw new AssertionError("no sign-on in proxy mode " + proxyMode);
        }
        // the contact list comes up after the sign-on, on the connection's thread
        waitFor(() -> jimm.Jimm.getCurrentDisplayable() instanceof Form2
                && Lang.translate("list.title").equals(((Form2) jimm.Jimm.getCurrentDisplayable()).getTitle()), 5000);
    }

    /** The size of the stand-in's log now, to await output written after this point. */
    static long mark() {
        // File.length gives 0 while the log does not exist yet, so the mark then covers the whole
        // log.
        return new File(DIR, "log").length();
    }

    /** Sends one console command to the stand-in network. */
    static void stub(String command) throws Exception {
        FileWriter w = new FileWriter(new File(DIR, "in"), true);
        w.write(command + "\n");
        w.close();
    }

    /** Waits until the stand-in's log, after mark, has a line containing text; returns that line. */
    static String await(long mark, String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            RandomAccessFile f = new RandomAccessFile(new File(DIR, "log"), "r");
            // Math.min keeps the seek inside a log that is shorter than the mark. In that case the
            // read is empty.
            f.seek(Math.min(mark, f.length()));
            // The int cast assumes less than 2 GB has been written since the mark.
            byte[] b = new byte[(int) (f.length() - f.getFilePointer())];
            f.readFully(b);
            f.close();
            // Every poll rereads everything after the mark, so several awaits can share one mark
            // and find their lines in any order.
            String[] lines = new String(b, "UTF-8").split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].indexOf(text) >= 0) {
                    return lines[i];
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("stand-in never printed: " + text);
    }

    /** Waits until cond holds or the time runs out. */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> cond, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline. It returns false only once the time is up,
        // up to about 50 ms late.
        while (!cond.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
