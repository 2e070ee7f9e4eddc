/*
 * Tests settings screens by driving the emulator's UI: it shows a screen, waits until the emulator
 * thread has switched, and fires commands through the Displayable's own listener, reached by
 * reflection. It covers the backlight form, timer steps and toggle, the anti-spam form, a language
 * change from the main menu, the traffic alert, and BinaryWriter byte order and replace. To check
 * what was persisted, reload() defines a fresh copy of Config in a child class loader so its
 * static state is read again from storage, and stored() calls a getter on that copy.
 */
package unnamed;

import static org.junit.Assert.*;

import com.nokia.mid.ui.DeviceControl;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.*;
import jimm.Jimm;
import org.junit.BeforeClass;
import org.junit.Test;

/** The backlight, anti-spam and language settings, and the BinaryWriter/Config rules under them. */
public class SettingsTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Every test needs the running MIDlet, so it is booted once for the class.
        Emu.boot();
    }

    static Displayable current() {
        return (Displayable) Jimm.getCurrentDisplayable();
    }

    /** Waits until a screen of exactly this class is shown (the emulator switches screens in its own thread). */
    static <T> T screen(final Class<T> type) throws Exception {
        // The class must match exactly: a ConfigForm showing would not satisfy screen(Form.class).
        assertTrue(Emu.waitFor(() -> current() != null && current().getClass() == type && current().isShown(), 3000));
        return type.cast(current());
    }

    /** Shows d and waits until it is on the screen. */
    static void show(final Displayable d) throws Exception {
        Jimm.setDisplayable(d);
        // setDisplayable returns before the switch happens, hence the wait.
        assertTrue(Emu.waitFor(() -> d.isShown(), 3000));
    }

    /** Presses digit keys ('2' up, '8' down, '5' fire) on the Form2 menu shown now. */
    static void keys(String digits) {
        // KEY_NUM0 plus the digit's value, so '8' becomes KEY_NUM8.
        for (char k : digits.toCharArray()) {
            ((Form2) current()).keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM0 + k - '0');
        }
    }

    /** Chooses the shown screen's OK (first non-Back) or Back command, handing it to its listener. */
    static void press(boolean ok) throws Exception {
        // With ok true the first command that is not BACK is taken; with false the first BACK.
        hand(c -> (c.getCommandType() == Command.BACK) != ok);
    }

    /** Chooses the shown screen's command labelled with the text of key. */
    static void choose(String key) throws Exception {
        hand(c -> c.getLabel().equals(Lang.translate(key)));
    }

    private static void hand(java.util.function.Predicate<Command> which) throws Exception {
        Displayable d = current();
        // getCommands and getCommandListener are not public on Displayable, so lcdui() calls them
        // by reflection.
        for (Object o : (Vector) lcdui(d, "getCommands")) {
            Command c = (Command) o;
            if (which.test(c)) {
                ((CommandListener) lcdui(d, "getCommandListener")).commandAction(c, d);
                return;
            }
        }
        // No match fails the test instead of passing silently.
        fail("no such command");
    }

    private static Object lcdui(Displayable d, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** A second copy of class name, loaded afresh: its static state is read again, as at a restart. */
    static Class<?> reload(final String name) throws Exception {
        return new ClassLoader(SettingsTest.class.getClassLoader()) {
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                // Every other name is loaded parent-first, so only this one class gets a second
                // copy and it shares all the rest.
                if (!n.equals(name)) {
                    return super.loadClass(n, resolve);
                }
                try (InputStream in = getParent().getResourceAsStream(n.replace('.', '/') + ".class")) {
                    byte[] b = new byte[1 << 16];
                    int len = 0;
                    // Reads into a 64 KiB buffer, advancing len by each count until read returns
                    // no more.
                    for (int k; (k = in.read(b, len, b.length - len)) > 0; len += k) { }
                    // Defining in this loader creates a distinct Class with its own fresh statics,
                    // so its getters read from storage.
                    return defineClass(n, b, 0, len);
                } catch (Exception e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
        }.loadClass(name);
    }

    static Object stored(String getter, int id) throws Exception {
        // stored("getInt", 97) invokes the static getInt(97) of the reloaded Config.
        return reload("unnamed.Config").getMethod(getter, int.class).invoke(null, id);
    }

    @Test
    public void backlightFormOkStoresCancelKeeps() throws Exception {
        // Ids 97..104 start at 7..14.
        for (int id = 97; id <= 104; id++) {
            Config.setInt(id, id - 90);
        }
        Config.setBoolean(163, false);
        show(Display.getScreen());
        BacklightTask.show();
        Form f = screen(Form.class);
        ((TextField) f.get(1)).setString("55");
        ((ChoiceGroup) f.get(0)).setSelectedIndex(0, true);
        // Back discards the edits: 97 keeps 7 and 163 stays false.
        press(false);
        screen(Display.class);
        assertEquals(7, Config.getInt(97));
        assertFalse(Config.getBoolean(163));

        BacklightTask.show();
        f = screen(Form.class);
        // Field 1 shows id 97, so field i edits id 96+i.
        assertEquals("7", ((TextField) f.get(1)).getString());
        for (int i = 1; i <= 8; i++) {
            ((TextField) f.get(i)).setString(i == 3 ? "" : "" + (50 + i));
        }
        ((ChoiceGroup) f.get(0)).setSelectedIndex(0, true);
        press(true);
        BacklightTask.updateTimer(false); // stop the task that OK started
        screen(Display.class);
        for (int id = 97; id <= 104; id++) {
            // Id 97 maps to field 1, so it gets 97-46 = 51.
            int want = id == 99 ? 0 : id - 46; // the emptied field reads as parseInt's default 0
            assertEquals(want, Config.getInt(id));
            // The reloaded Config reads the same values, so OK wrote them to storage.
            assertEquals(want, stored("getInt", id));
        }
        assertTrue(Config.getBoolean(163));
        assertEquals(Boolean.TRUE, stored("getBoolean", 163));
    }

    /** Levels: state 0 -> 70, 2 -> 72, 6 and 10 -> 76; countdown 2. */
    private static void levels() {
        // The timer is stopped so that only tick() advances the task.
        BacklightTask.updateTimer(false);
        Config.setInt(97, 70);
        Config.setInt(99, 72);
        Config.setInt(103, 76);
        Config.setInt(104, 2);
        Config.setBoolean(163, true);
        BacklightTask.setMode(BacklightTask.LEVEL_6); // from any state to 6,
        BacklightTask.setMode(BacklightTask.LEVEL_10); // then the toggle leaves dimming: state 0
        assertEquals(70, DeviceControl.getLevel(0));
    }

    /** One tick of the backlight task's timer; returns the level the device has then. */
    private static int tick() throws Exception {
        // The private static instance is run directly for one deterministic step instead of
        // waiting for the timer.
        Field instance = BacklightTask.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Runnable) instance.get(null)).run();
        return DeviceControl.getLevel(0);
    }

    @Test
    public void backlightTimeoutSteps() throws Exception {
        // The task checks whether the main screen is shown, so it is shown first.
        show(Display.getScreen());
        levels();
        assertEquals(70, tick()); // countdown 2 -> 1
        assertEquals(70, tick()); // 0 -> 100, which leaves the light alone
        show(new Form("other"));
        assertEquals(70, tick()); // 100 ignores even a hidden main screen
        BacklightTask.setMode(BacklightTask.LEVEL_0);
        assertEquals(76, tick()); // hidden main screen: 6 at once
        assertEquals(76, tick()); // and it stays there
        show(Display.getScreen());
        BacklightTask.setMode(BacklightTask.LEVEL_6); // as the settings forms do: countdown 2 again
        assertEquals(72, tick()); // 6 -> 2 without waiting for it
        assertEquals(72, tick()); // 2 waits for the countdown
        assertEquals(70, tick()); // 2 -> 0
    }

    @Test
    public void backlightDimmedAndToggleRules() throws Exception {
        levels();
        // LEVEL_10 toggles: from state 0 it dims to 76, and from a dimmed state it returns to 70.
        BacklightTask.setMode(BacklightTask.LEVEL_10);
        assertEquals(76, DeviceControl.getLevel(0));
        BacklightTask.setMode(BacklightTask.LEVEL_2);
        BacklightTask.setMode(BacklightTask.LEVEL_0);
        assertEquals(76, DeviceControl.getLevel(0)); // only a dimmed state replaces a dimmed one
        BacklightTask.setMode(BacklightTask.LEVEL_10);
        assertEquals(70, DeviceControl.getLevel(0));
        Config.setBoolean(163, false);
        BacklightTask.setMode(BacklightTask.LEVEL_2);
        assertEquals(70, DeviceControl.getLevel(0)); // option 163 off: no change
    }

    @Test
    public void antiSpamFormOkStoresCancelKeeps() throws Exception {
        Config.setString(24, "reply");
        Config.setString(25, "thanks");
        Config.setString(26, "human");
        Config.setBoolean(158, true);
        Config.setBoolean(159, false);
        show(Display.getScreen());
        // Round 0 leaves with Back and round 1 with OK; both open with the preset values, which
        // shows that Back kept them.
        for (int round = 0; round < 2; round++) {
            ConfigForm.show();
            Form f = screen(ConfigForm.class);
            assertEquals("reply", ((TextField) f.get(1)).getString());
            // Field 2 edits id 26 and field 3 edits id 25, so the ids are checked in field order
            // 24, 26, 25.
            assertEquals("human", ((TextField) f.get(2)).getString());
            assertEquals("thanks", ((TextField) f.get(3)).getString());
            assertTrue(((ChoiceGroup) f.get(0)).isSelected(0) && !((ChoiceGroup) f.get(0)).isSelected(1));
            ((TextField) f.get(1)).setString("Say the word");
            ((TextField) f.get(2)).setString("человек\nhuman");
            ((TextField) f.get(3)).setString("Welcome");
            ((ChoiceGroup) f.get(0)).setSelectedFlags(new boolean[] {false, true}); // filter off
            press(round == 1);
            screen(Display.class);
        }
        for (int id : new int[] {24, 26, 25}) {
            assertEquals(Config.getString(id), stored("getString", id));
        }
        assertEquals("Say the word", Config.getString(24));
        assertEquals("Welcome", Config.getString(25));
        assertEquals("человек\nhuman", Config.getString(26));
        // Flags {false, true} store 158 off and 159 on.
        assertTrue(!Config.getBoolean(158) && Config.getBoolean(159));
        assertEquals(Boolean.FALSE, stored("getBoolean", 158));
        assertEquals(Boolean.TRUE, stored("getBoolean", 159));
    }

    @Test
    public void languageFromTheMainMenu() throws Exception {
        String[] titles = {"Main menu", "Главное меню"};
        final Display menu = Display.getScreen();
        for (int round = 0; round < 2; round++) {
            show(menu);
            // Nine presses of 2 reach the top and six presses of 8 land on Language; Traffic below
            // needs eight.
            keys("222222222" + "888888" + "5"); // to the top, down to Language, choose it
            List list = screen(List.class);
            // With two languages, 1 minus the index picks the one not in use.
            final int other = 1 - list.getSelectedIndex();
            list.setSelectedIndex(other, true);
            press(true);
            // The menu's title changes to the chosen language, which ends the round.
            assertTrue(Emu.waitFor(() -> menu.isShown() && titles[other].equals(menu.getTitle()), 3000));
        }
    }

    @Test
    public void trafficShowsCountedTotals() throws Exception {
        Emu.signOn(ConnectionTest.LIST, 1);
        long sent = TrafficCounter.getSent(), received = TrafficCounter.getReceived();
        long k = Emu.mark();
        // msg2 draws an acknowledgement from the program, so both counters grow.
        Emu.stub("msg2 200001 100001 counted"); // received, and acknowledged
        Emu.await(k, "200001 got ack from 100001", 5000);
        show(Display.getScreen());
        keys("222222222" + "88888888" + "5"); // to the top, down to Traffic, choose it
        assertTrue(Emu.waitFor(() -> AwayAndInfoTest.alert().startsWith(Lang.translate("traffic.sent")), 3000));
        assertTrue(TrafficCounter.getSent() > sent && TrafficCounter.getReceived() > received);
        assertEquals(Lang.translate("traffic.sent") + ": " + CyrillicText.formatSize(TrafficCounter.getSent(), true)
                + "\n" + Lang.translate("traffic.received") + ": "
                + CyrillicText.formatSize(TrafficCounter.getReceived(), true), AwayAndInfoTest.alert());
    }

    @Test
    public void byteOrderAndReplace() throws Exception {
        byte[] b = new byte[12];
        // true writes big-endian (12 34) and false little-endian (34 12), and the reads below
        // mirror this.
        BinaryWriter.writeShortOrdered(b, 0, 0x1234, true);
        BinaryWriter.writeShortOrdered(b, 2, 0x1234, false);
        BinaryWriter.writeIntOrdered(b, 4, 0x89ABCDEFL, true);
        BinaryWriter.writeIntOrdered(b, 8, 0x89ABCDEFL, false);
        assertArrayEquals(new byte[] {0x12, 0x34, 0x34, 0x12, (byte) 0x89, (byte) 0xAB, (byte) 0xCD,
            (byte) 0xEF, (byte) 0xEF, (byte) 0xCD, (byte) 0xAB, (byte) 0x89}, b);
        assertEquals(0x1234, BinaryWriter.readWord(b, 0, true));
        assertEquals(0x1234, BinaryWriter.readWord(b, 2, false));
        assertEquals(0x89ABCDEFL, BinaryWriter.readDWord(b, 4, true));
        assertEquals(0x89ABCDEFL, BinaryWriter.readDWord(b, 8, false));
        // getStream starting at offset 2 reads the same little-endian word.
        assertEquals(0x1234, BinaryWriter.readWord(BinaryWriter.getStream(b, 2), false));
        assertEquals(0x1234, BinaryWriter.readWord(BinaryWriter.getStream(b, 0), true));

        String s = "a &gt; b &gt; c";
        // With no match, replace returns the same String instance.
        assertSame(s, BinaryWriter.replace(s, "&lt;", "<"));
        assertEquals("a > b > c", BinaryWriter.replace(s, "&gt;", ">"));
    }
}
