/*
 * The view keeps paragraphs as unwrapped items in blocks and wraps them into lines only when
 * needed. Appending or clearing sets laidWidth to -1, and the next paint calls layout for the
 * current width minus a 4-pixel margin. paint then adds up the line heights to get maxScroll,
 * clamps scroll and draws only the lines that reach the area below the title. A scroll of
 * Integer.MAX_VALUE stands for the end, so appended content keeps the view at the bottom when it
 * was already there. The canvas monitor guards blocks, lines and scroll between the adding
 * threads, the key handlers and paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import jimm.Jimm;

/** A scrolling text view of paragraphs (blocks) holding text and icons, wrapped at the width. */
public class Canvas extends javax.microedition.lcdui.Canvas {
    /**
     * A shared instance handed to LayoutLine.draw; the fonts themselves are looked up through the
     * static FontTable.getFont.
     */
    private static final FontTable fontTable = new FontTable();
    /** Blocks: each a Vector of unwrapped LayoutItems. */
    private final Vector blocks = new Vector();
    /** Wrapped lines; rebuilt when the content or the width changes. */
    private final Vector lines = new Vector();
    /**
     * The width the lines were last wrapped for; -1 makes the next paint wrap again.
     */
    private int laidWidth = -1;
    /**
     * Pixels of content hidden above the text area; Integer.MAX_VALUE means the end, and paint
     * clamps it into 0..maxScroll.
     */
    private int scroll;
    /**
     * Set by paint to the total line height minus the text area height, never below 0; it is 0
     * until the first paint.
     */
    private int maxScroll;
    /**
     * The screen recorded by show, which Back returns to.
     */
    private Object returnTo;
    private final Command back = new Command(Lang.translate("menu.back"), Command.BACK, 1);

    public Canvas(String title) {
        setTitle(title);
        addCommand(back);
        setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                Jimm.setDisplayable(returnTo);
            }
        });
    }

    /** Drops the content; the view stays at its end if it was there. */
    public final synchronized void clear() {
        blocks.removeAllElements();
        // The old lines stay until the next paint, which rebuilds them because the width no longer
        // matches.
        laidWidth = -1;
    }

    /** Starts a paragraph; returns its number. */
    public final synchronized int newBlock() {
        blocks.addElement(new Vector());
        return blocks.size() - 1;
    }

    /** Appends text to a block; '\n' breaks the line; style 0 plain, 1 bold; color 0 the text colour. */
    public final void drawString(String text, byte style, int color, int block) {
        // The style byte becomes the item's font index, which layout passes to FontTable.getFont.
        append(new LayoutItem(null, text, color, style), block);
    }

    /** Appends an icon to a block, or altText when there is no icon. */
    public final void drawWidget(Widget w, String altText, int width, int height, int block) {
        // With a widget, layout places the item whole by its getWidth; without one, altText
        // becomes plain text in font 0 and colour 0 and wraps like drawString text.
        append(w == null ? new LayoutItem(null, altText, 0, 0) : new LayoutItem(w, altText, 0, 0), block);
    }

    private synchronized void append(LayoutItem item, int block) {
        // Missing blocks are created up to the index, so appending to block 3 when only block 0
        // exists adds blocks 1, 2 and 3.
        while (blocks.size() <= block) {
            blocks.addElement(new Vector());
        }
        ((Vector) blocks.elementAt(block)).addElement(item);
        laidWidth = -1;
        // The view is pinned to the end only if it was at or past the bottom; before the first
        // paint both values are 0, so it is pinned.
        if (scroll >= maxScroll) {
            scroll = Integer.MAX_VALUE;
        }
        repaint();
    }

    /** Shows the view at its end; Back returns to the screen shown before. */
    public final void show() {
        Object current = Jimm.getCurrentDisplayable();
        // Calling show again while this canvas is shown keeps Back pointing at the earlier screen.
        if (current != this) {
            returnTo = current;
        }
        scroll = Integer.MAX_VALUE;
        Jimm.setDisplayable(this);
    }

    private LayoutLine newLine() {
        LayoutLine line = new LayoutLine();
        lines.addElement(line);
        return line;
    }

    /** Wraps the blocks into lines of at most width pixels. */
    private void layout(int width) {
        lines.removeAllElements();
        for (int b = 0; b < blocks.size(); b++) {
            Vector parts = (Vector) blocks.elementAt(b);
            // Each block starts on a fresh line.
            LayoutLine line = newLine();
            int x = 0;
            for (int p = 0; p < parts.size(); p++) {
                LayoutItem part = (LayoutItem) parts.elementAt(p);
                // Icons and text-less items move as one unit: they wrap only when the line already
                // holds something, so an item wider than the line sits alone on its own line.
                if (part.text == null || part.widget != null) {
                    int w = part.getWidth(0);
                    if (x > 0 && x + w > width) {
                        line = newLine();
                        x = 0;
                    }
                    line.items.addElement(part);
                    x += w;
                    continue;
                }
                Font font = FontTable.getFont(part.font);
                String text = part.text;
                int len = text.length();
                int i = 0;
                while (i < len) {
                    if (text.charAt(i) == '\n') {
                        line = newLine();
                        x = 0;
                        i++;
                        continue;
                    }
                    // a word with the spaces after it
                    int j = i;
                    // The piece is a word plus the spaces after it, so spaces stay attached to the
                    // word before them.
                    while (j < len && text.charAt(j) != ' ' && text.charAt(j) != '\n') {
                        j++;
                    }
                    while (j < len && text.charAt(j) == ' ') {
                        j++;
                    }
                    String word = text.substring(i, j);
                    // Width is measured without trailing spaces, so a space that overflows the
                    // line does not force a wrap; x still advances by the full width.
                    int w = font.stringWidth(word.trim());
                    if (x > 0 && x + w > width) {
                        line = newLine();
                        x = 0;
                    }
                    // a word wider than the screen is cut
                    while (w > width && word.length() > 1) {
                        int k = word.length() - 1;
                        while (k > 1 && font.substringWidth(word, 0, k) > width) {
                            k--;
                        }
                        line.items.addElement(new LayoutItem(null, word.substring(0, k), part.color, part.font));
                        line = newLine();
                        word = word.substring(k);
                        w = font.stringWidth(word.trim());
                    }
                    line.items.addElement(new LayoutItem(null, word, part.color, part.font));
                    x += font.stringWidth(word);
                    i = j;
                }
            }
        }
    }

    protected void keyPressed(int key) {
        // Any key press resets the backlight, then is handled like a repeat.
        BacklightTask.setMode(BacklightTask.LEVEL_0);
        keyRepeated(key);
    }

    protected void keyRepeated(int key) {
        int action = GraphicsUtil.gameAction(this, key);
        // One step is two lines of plain font.
        int step = FontTable.getFont(0).getHeight() * 2;
        synchronized (this) {
            if (key == KEY_NUM2 || action == UP) {
                // scroll may still be Integer.MAX_VALUE, so it is first cut to maxScroll; with
                // maxScroll 100 and a step of 30 the view goes to 70.
                scroll = Math.max(0, Math.min(scroll, maxScroll) - step);
            } else if (key == KEY_NUM8 || action == DOWN) {
                scroll = Math.min(maxScroll, scroll + step);
            } else {
                // Other keys change nothing and skip the repaint.
                return;
            }
        }
        repaint();
    }

    protected synchronized void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(Palette.getColor(Palette.BACKGROUND));
        g.fillRect(0, 0, width, height);
        // y is where the text area starts, below the title.
        int y = GraphicsUtil.drawTitle(g, getTitle(), width);
        if (laidWidth != width) {
            // Wrapping to width-4 and drawing at x 2 leave a 2-pixel margin on each side.
            layout(width - 4);
            laidWidth = width;
        }
        int fontHeight = FontTable.getFont(0).getHeight();
        int total = 0;
        for (int i = 0; i < lines.size(); i++) {
            total += ((LayoutLine) lines.elementAt(i)).getHeight(fontHeight);
        }
        // For example, lines totalling 500 px, a height of 320 and the text starting at y 20 leave
        // a 300 px area, so maxScroll is 200.
        maxScroll = Math.max(0, total - (height - y));
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        // The clip keeps scrolled lines from drawing over the title.
        g.setClip(0, y, width, height - y);
        y -= scroll;
        for (int i = 0; i < lines.size() && y < height; i++) {
            LayoutLine line = (LayoutLine) lines.elementAt(i);
            int h = line.getHeight(fontHeight);
            // Lines ending at or above the canvas top are skipped; lines partly behind the title
            // are drawn but clipped.
            if (y + h > 0) {
                line.draw(fontTable, 2, y, g, fontHeight);
            }
            y += h;
        }
        // The full clip is restored for anything drawn after this.
        g.setClip(0, 0, width, height);
    }
}
