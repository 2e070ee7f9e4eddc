/*
 * A canvas menu whose rows sit in a Vector that every access locks, since callers add rows while
 * key handling and painting read them. Callers fill it between beginUpdate and endUpdate, and call
 * layoutItems so the selection lands on a selectable row. Keys 2 and 8 or up and down move the
 * selection past separator rows. Key 5, fire or the OK soft key pass the chosen row's code to the
 * CommandListener2. The back soft key, added only when there is a parent, activates the parent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import jimm.Jimm;

/** A menu screen: rows of items with an optional icon; choosing one tells the listener its code. */
public class Form2 extends javax.microedition.lcdui.Canvas {
    /** Rows: Object[] {text, widget, Integer code}; a null text is a header line. */
    private final Vector rows = new Vector();
    /**
     * Index of the chosen row, or -1 when no row can be chosen.
     */
    private int selected;
    /**
     * Scroll offset in pixels from the first row; paint recomputes it.
     */
    private int top;
    /**
     * While true, paint draws only the background and title, and layoutItems does not repaint.
     */
    private boolean updating;
    private Form2 parent;
    private CommandListener2 listener;
    private Command select;
    private Command back;
    /** Pixels kept free at the bottom of the screen. */
    protected int footer;

    public Form2() {
        setCommands();
        // The canvas listener is set through super because this class's own setCommandListener
        // only stores a CommandListener2; every command other than back fires the selected row.
        super.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == back) {
                    goBack();
                } else {
                    fire();
                }
            }
        });
    }

    /** (Re)creates the soft key commands in the current language. */
    final void setCommands() {
        // On a repeat call the old commands are removed first, so a language change leaves no
        // duplicates.
        if (select != null) {
            removeCommand(select);
            removeCommand(back);
        }
        select = new Command(Lang.translate("menu.select"), Command.OK, 1);
        back = new Command(Lang.translate("menu.back"), Command.BACK, 2);
        addCommand(select);
        if (parent != null) {
            addCommand(back);
        }
    }

    public final void setParent(Form2 p) {
        parent = p;
        if (p != null) {
            addCommand(back);
        } else {
            removeCommand(back);
        }
    }

    public final void setCommandListener(CommandListener2 l) {
        listener = l;
    }

    public final void beginUpdate() {
        updating = true;
    }

    public final void endUpdate() {
        updating = false;
        repaint();
    }

    public final void removeAll() {
        synchronized (rows) {
            rows.removeAllElements();
        }
    }

    /** Moves the selection back to the first row. */
    public final void reset() {
        synchronized (rows) {
            // Nothing is repainted here; the next paint recomputes the scroll from top 0.
            selected = 0;
            top = 0;
        }
    }

    public final void addCommandItem(String key, int ellipsisFlags, Widget w, int code) {
        addRow(Lang.translateEllipsis(key, ellipsisFlags), w, code);
    }

    public final void addItem(String key, Widget w, int code) {
        addRow(Lang.translate(key), w, code);
    }

    /** Adds a separator line. */
    public final void addHeader() {
        // A null text makes the row a header: paint draws it as a 5-pixel line, and move and fire
        // skip it.
        addRow(null, null, 0);
    }

    private void addRow(String text, Widget w, int code) {
        synchronized (rows) {
            rows.addElement(new Object[] { text, w, new Integer(code) });
        }
    }

    /** Keeps the selection on a selectable row after the rows changed. */
    public final void layoutItems() {
        synchronized (rows) {
            // If the rows shrank from 10 to 4 with row 7 selected, the selection is clamped to row
            // 3.
            if (selected >= rows.size()) {
                selected = rows.size() - 1;
            }
            // If the clamped row is a header or there are no rows, the search restarts from row 0;
            // with no selectable row the selection stays -1.
            if (selected < 0 || isHeader(selected)) {
                selected = -1;
                move(1);
            }
        }
        if (!updating) {
            repaint();
        }
    }

    public final void activate() {
        Jimm.setDisplayable(this);
    }

    public final void refresh() {
        repaint();
    }

    private boolean isHeader(int i) {
        return ((Object[]) rows.elementAt(i))[0] == null;
    }

    /** Moves the selection by step over the selectable rows. */
    private void move(int step) {
        // The loop stops at the first non-header row; if it reaches either end first, selected is
        // unchanged, so the selection never wraps. Callers hold the rows lock.
        for (int i = selected + step; i >= 0 && i < rows.size(); i += step) {
            if (!isHeader(i)) {
                selected = i;
                return;
            }
        }
    }

    private void fire() {
        int code;
        synchronized (rows) {
            if (selected < 0 || selected >= rows.size() || isHeader(selected)) {
                return;
            }
            // The code is read under the lock, but the listener runs after the lock is released.
            code = ((Integer) ((Object[]) rows.elementAt(selected))[2]).intValue();
        }
        if (listener != null) {
            listener.onSlotChanged(this, code);
        }
    }

    private void goBack() {
        if (parent != null) {
            parent.activate();
        }
    }

    protected void keyPressed(int key) {
        // Only a first press sets the backlight; after that it is handled like a repeat.
        BacklightTask.setMode(BacklightTask.LEVEL_0);
        keyRepeated(key);
    }

    protected void keyRepeated(int key) {
        int action = GraphicsUtil.gameAction(this, key);
        // fire is called outside the lock because it takes the lock itself.
        if (key == KEY_NUM5 || action == FIRE) {
            fire();
            return;
        }
        synchronized (rows) {
            if (key == KEY_NUM2 || action == UP) {
                move(-1);
            } else if (key == KEY_NUM8 || action == DOWN) {
                move(1);
            }
        }
        repaint();
    }

    private int rowHeight(Object[] row, Font font) {
        if (row[0] == null) {
            // A header row is 5 pixels high; other rows are the taller of the font and the widget,
            // plus 2.
            return 5;
        }
        Widget w = (Widget) row[1];
        return Math.max(font.getHeight(), w == null ? 0 : w.getTotalHeight()) + 2;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int bottom = getHeight() - footer;
        g.setColor(Palette.getColor(Palette.BACKGROUND));
        g.fillRect(0, 0, width, getHeight());
        int y = GraphicsUtil.drawTitle(g, getTitle(), width);
        if (updating) {
            return;
        }
        Font font = FontTable.getFont(0);
        g.setFont(font);
        synchronized (rows) {
            // scroll so that the selected row is on the screen
            int visible = bottom - y;
            int total = 0;
            for (int i = 0; i < rows.size(); i++) {
                int h = rowHeight((Object[]) rows.elementAt(i), font);
                if (i == selected) {
                    // With visible 100 and the selected row at total 180 with h 20, a top of 0
                    // becomes max(0, 200 - 100) = 100, so the row shows at the bottom. A top of
                    // 250 becomes min(250, 180) = 180, so the row shows at the top.
                    top = Math.max(Math.min(top, total), total + h - visible);
                }
                total += h;
            }
            // When all rows fit, total - visible is negative and top becomes 0.
            top = Math.max(0, Math.min(top, total - visible));
            // The clip keeps rows that are partly scrolled out from drawing over the title or the
            // footer.
            g.setClip(0, y, width, bottom - y);
            y -= top;
            for (int i = 0; i < rows.size(); i++) {
                Object[] row = (Object[]) rows.elementAt(i);
                int h = rowHeight(row, font);
                if (row[0] == null) {
                    g.setColor(Palette.getColor(Palette.TEXT));
                    g.drawLine(2, y + 2, width - 3, y + 2);
                } else {
                    if (i == selected) {
                        g.setColor(Palette.getColor(Palette.SELECTION));
                        g.fillRect(0, y, width, h);
                    }
                    int x = 2;
                    Widget w = (Widget) row[1];
                    if (w != null) {
                        // The widget is centred vertically; the text follows it after a 2-pixel
                        // gap.
                        w.paint(g, x, y + (h - w.getTotalHeight()) / 2);
                        x += w.getTotalWidth() + 2;
                    }
                    g.setColor(Palette.getColor(i == selected ? Palette.SELECTED_TEXT : Palette.TEXT));
                    g.drawString((String) row[0], x, y + (h - font.getHeight()) / 2,
                            Graphics.TOP | Graphics.LEFT);
                }
                y += h;
            }
        }
        // The full-screen clip is restored for later drawing.
        g.setClip(0, 0, width, getHeight());
    }
}
