/*
 * Tests drawing and menus on the booted emulator. It covers the main screen's button list and its
 * storage, picking a smile into the message editor, and smile icons in chat text. It also checks
 * line wrapping in the text view, status codes reduced to kinds, and the sizes of bordered
 * widgets. Screens are driven by keypad keys through SettingsTest.keys and checked with screen.
 * The text view's lines are read from its private lines field after a paint.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.SettingsTest.keys;
import static unnamed.SettingsTest.screen;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

/** The buttons menu, smiles in text, the text view's layout, status kinds, bordered widgets. */
public class DrawingTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
    }

    /** The codes of the buttons on the main screen: from this run, and as a restart reads record 6. */
    private static String buttons(boolean restarted) throws Exception {
        // With restarted set, the items come from SlotMenu as SettingsTest.reload gives it, built
        // from the stored record the way a restart builds them.
        Vector items = restarted
            ? (Vector) SettingsTest.reload("unnamed.SlotMenu").getMethod("getItems").invoke(null)
            : SlotMenu.getItems();
        StringBuilder sb = new StringBuilder();
        for (Object w : items) {
            sb.append(((Widget) w).getIndex()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void slotMenuAddRemoveClearPersist() throws Exception {
        SlotMenu menu = new SlotMenu(Display.getScreen());
        menu.onSlotChanged(menu, 2); // start empty
        screen(SlotMenu.class);
        keys("5");                   // Add...
        screen(Form2.class);
        keys("85");                  // the second button offered: 18
        screen(SlotMenu.class);
        keys("5");
        screen(Form2.class);
        keys("5");                   // the first one offered: 17
        screen(SlotMenu.class);
        // Buttons keep the order they were added in, and the stored record gives the same order.
        assertEquals("18 17", buttons(false));
        assertEquals("18 17", buttons(true));
        keys("885");                 // over Clear and the line to button 18: removes it
        screen(SlotMenu.class);
        assertEquals("17", buttons(false));
        assertEquals("17", buttons(true));
        keys("85");                  // Clear
        screen(SlotMenu.class);
        assertEquals("", buttons(false));
        assertEquals("", buttons(true));
    }

    @Test
    public void smilePanelPutsKeywordAtCaret() throws Exception {
        MessagingTest.menu(new Account("200009", 0), 1);
        TextBox editor = screen(TextBox.class);
        editor.setString("see "); // the caret at its end
        SettingsTest.choose("chat.smiles");
        TextMenu panel = screen(TextMenu.class);
        // NUM6 moves the selection from entry 0 to entry 1, and NUM5 chooses it, so its keyword is
        // added after the caret.
        panel.keyPressed(TextMenu.KEY_NUM6); // the second smile
        panel.keyPressed(TextMenu.KEY_NUM5);
        screen(TextBox.class);
        assertEquals("see :-(", editor.getString());
    }

    /** Lays the view out at its width; each line as its items, an icon as [its text]. */
    private static String[] laidOut(Canvas view) throws Exception {
        // Painting into an offscreen image of the view's size makes the view lay out its lines.
        view.paint(Image.createImage(view.getWidth(), view.getHeight()).getGraphics());
        Field f = Canvas.class.getDeclaredField("lines");
        f.setAccessible(true);
        Vector lines = (Vector) f.get(view);
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            StringBuilder sb = new StringBuilder();
            for (Object o : ((LayoutLine) lines.elementAt(i)).items) {
                LayoutItem item = (LayoutItem) o;
                sb.append(item.widget != null ? "[" + item.text + "]" : item.text);
            }
            result[i] = sb.toString();
        }
        return result;
    }

    @Test
    public void smilesInText() throws Exception {
        String title = "Hi :) room 18:) ok :D";
        Canvas view = new Canvas("chat");
        // With option 141 off the first block is drawn as plain text; with it on, the second block
        // gets icons.
        Config.setBoolean(141, false);
        PageLoader.drawText(view, title, (byte) 0, 0, view.newBlock());
        Config.setBoolean(141, true);
        PageLoader.drawText(view, title, (byte) 0, 0, view.newBlock());
        String[] lines = laidOut(view);
        assertEquals(title, lines[0]);
        assertEquals("Hi [:)] room 18:) ok [:D]", lines[lines.length - 1]); // 18:) is a number's end
        view = new Canvas("chat"); // a number's end after the first icon and another number
        PageLoader.drawText(view, "Hello there :) 5 x 18:)", (byte) 0, 0, view.newBlock());
        assertEquals("Hello there [:)] 5 x 18:)", laidOut(view)[0]);
    }

    @Test
    public void textViewWrapsAtWidthAndBreaksAtNewline() throws Exception {
        Canvas view = new Canvas("log");
        int width = view.getWidth() - 4;
        StringBuilder text = new StringBuilder();
        // At least three widths of words, so the first paragraph needs several lines. The
        // spaceless long word is wider still and must be split.
        while (FontTable.getFont(0).stringWidth(text.toString()) < 3 * width) {
            text.append("word ");
        }
        String longWord = text.toString().replace(" ", "");
        view.drawString(text + "\nnext " + longWord, (byte) 0, 0, view.newBlock());
        String[] lines = laidOut(view);
        StringBuilder all = new StringBuilder();
        int next = -1;
        for (int i = 0; i < lines.length; i++) {
            // Every line, trailing spaces aside, must fit the width less 4.
            assertTrue(lines[i], FontTable.getFont(0).stringWidth(lines[i].trim()) <= width);
            next = lines[i].startsWith("next") ? i : next;
            all.append(lines[i]);
        }
        assertTrue(lines.length > 6);
        // The newline starts a new line, so the line before it ends with a word. The word next
        // stands alone because the long word does not fit after it.
        assertTrue(next > 2 && lines[next - 1].endsWith("word ") && lines[next].equals("next "));
        // Joining the lines gives the text back without its newline, so wrapping neither drops nor
        // repeats characters.
        assertEquals(text + "next " + longWord, all.toString());
    }

    @Test
    public void statusCodeReducesToOneKind() {
        // Pairs of status code and expected kind. For example, 0x0005 gives 0x0004, 0x0113 gives
        // 0x0002, and 0x10000001 gives 0x0001.
        int[][] kinds = {
            {0x0000, 0x0000}, {0x0001, 0x0001}, {0x0005, 0x0004}, {0x0011, 0x0010}, {0x0013, 0x0002},
            {0x0020, 0x0020}, {0x0101, 0x0100}, {0x0113, 0x0002}, {0x2001, 0x2001}, {0x3000, 0x3000}, {0x4000, 0x4000},
            {0x5000, 0x5000}, {0x6000, 0x6000}, {0x10000001, 0x0001}, {0xffff0000, 0xffff0000},
        };
        GlyphCode glyph = null;
        for (int[] k : kinds) {
            // Each call passes the previous glyph to obtain; the last code leaves the glyph empty.
            glyph = GlyphCode.obtain(glyph, k[0], 0);
            assertEquals(Integer.toHexString(k[0]), k[1], glyph.getKind());
        }
        assertTrue(glyph.isEmpty());
    }

    @Test
    public void borderedWidgetSizes() {
        Widget wide = new Widget(Image.createImage(30, 10));
        Widget square = new Widget(Image.createImage(16, 16));
        Config.setBoolean(132, false);
        wide.setBordered(true);
        square.setBordered(true);
        // Two pixels are added each way, with each side at least 18 while option 132 is off and at
        // least 22 while it is on. For example, 30x10 becomes 32x18, then 32x22.
        assertEquals("32x18 18x18", size(wide) + " " + size(square));
        Config.setBoolean(132, true);
        wide.setBordered(true);
        square.setBordered(true);
        assertEquals("32x22 22x22", size(wide) + " " + size(square));
        // Turning the border off gives back the image's own size.
        wide.setBordered(false);
        assertEquals("30x10", size(wide));
        // Option 132 is set back to off for the other tests.
        Config.setBoolean(132, false);
    }

    private static String size(Widget w) {
        return w.getTotalWidth() + "x" + w.getTotalHeight();
    }
}
