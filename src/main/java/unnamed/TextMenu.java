/*
 * Shows a grid of icon tiles from an Image2 and lets the keypad move a selection through it, with
 * the chosen entry's keyword and text drawn in two lines below the grid. layout() remembers the
 * screen it replaces. commandAction restores that screen before passing titles[selected] to the
 * listener, so the listener runs with the previous screen already requested. cellSize feeds both
 * key navigation and paint, so the columns keys move through match the columns drawn. paint also
 * scrolls topRow so the selected row stays visible.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import jimm.Jimm;

/** A grid of icons (the smiles); choosing one hands its keyword to the listener. */
public final class TextMenu extends javax.microedition.lcdui.Canvas implements CommandListener {
    /** The icons are separate tiles of their own sizes. */
    public boolean groupLoaded;
    /**
     * Entries are tiles 0..count-1 of this sheet.
     */
    private final Image2 sheet;
    private final String[] descriptions;
    private final String[] titles;
    /**
     * The smaller of the tile count and titles.length, so every index below count is valid for
     * both tiles and titles.
     */
    private final int count;
    private MenuListener listener;
    /**
     * The screen restored on either command; only layout() sets it.
     */
    private Object returnTo;
    private int selected;
    /**
     * The first grid row drawn; only paint adjusts it, after the selection moves.
     */
    private int topRow;
    private final Command select = new Command(Lang.translate("menu.select"), Command.OK, 1);
    private final Command back = new Command(Lang.translate("menu.back"), Command.BACK, 2);

    /** titles[i] is the keyword of entry i, descriptions[i] its text; ids are not needed here. */
    public TextMenu(Image2 sheet, String[] descriptions, String[] titles, int[] ids) {
        this.sheet = sheet;
        this.descriptions = descriptions;
        this.titles = titles;
        count = Math.min(sheet.count(), titles.length);
        addCommand(select);
        addCommand(back);
        setCommandListener(this);
    }

    public void setListener(MenuListener l) {
        listener = l;
    }

    /** Shows the grid; it returns to the screen shown before. */
    public void layout() {
        // When the menu is already showing, the earlier returnTo is kept, so calling layout twice
        // never makes the menu return to itself.
        Object current = Jimm.getCurrentDisplayable();
        if (current != this) {
            returnTo = current;
        }
        Jimm.setDisplayable(this);
    }

    public void commandAction(Command c, Displayable d) {
        // The previous screen is requested first, on Select and Back alike. The check selected <
        // count also covers an empty grid.
        Jimm.setDisplayable(returnTo);
        if (c != back && listener != null && selected < count) {
            listener.onMenuSelect(titles[selected]);
        }
    }

    /** The cell size: the largest tile, or the sheet's icon size. */
    private int cellSize() {
        int size = 0;
        // Without groupLoaded only tile 0 is measured and taken as every icon's size. With count 0
        // the loop is skipped and the cell is 4. Example: tiles 16x16 and 20x12 with groupLoaded
        // give 20 + 4 = 24.
        for (int i = groupLoaded ? count - 1 : Math.min(count, 1) - 1; i >= 0; i--) {
            Widget w = sheet.getWidget(i);
            size = Math.max(size, Math.max(w.getTotalWidth(), w.getTotalHeight()));
        }
        return size + 4;
    }

    protected void keyPressed(int key) {
        // Sets the backlight mode, then handles the key exactly as a repeat.
        BacklightTask.setMode(BacklightTask.LEVEL_0);
        keyRepeated(key);
    }

    protected void keyRepeated(int key) {
        int action = GraphicsUtil.gameAction(this, key);
        // Example: width 100 and cell 24 give 4 columns, so UP from entry 5 goes to entry 1. There
        // is at least one column even when a cell is wider than the screen.
        int columns = Math.max(1, getWidth() / cellSize());
        int next = selected;
        if (key == KEY_NUM5 || action == FIRE) {
            commandAction(select, this);
            return;
        } else if (key == KEY_NUM4 || action == LEFT) {
            next--;
        } else if (key == KEY_NUM6 || action == RIGHT) {
            next++;
        } else if (key == KEY_NUM2 || action == UP) {
            next -= columns;
        } else if (key == KEY_NUM8 || action == DOWN) {
            next += columns;
        }
        // Moves past either end are ignored rather than wrapped, so LEFT at entry 0 does nothing.
        if (next >= 0 && next < count) {
            selected = next;
            repaint();
        }
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Font font = FontTable.getFont(0);
        g.setColor(Palette.getColor(Palette.BACKGROUND));
        g.fillRect(0, 0, width, height);
        int cell = cellSize();
        int columns = Math.max(1, width / cell);
        // two text lines at the bottom for the chosen entry
        int gridHeight = height - font.getHeight() * 2 - 2;
        int visibleRows = Math.max(1, gridHeight / cell);
        int row = selected / columns;
        // Example: 4 columns, 2 visible rows, topRow 0 and selected 13 give row 3, below the view,
        // so topRow becomes 3 - 2 + 1 = 2.
        if (row < topRow) {
            topRow = row;
        } else if (row >= topRow + visibleRows) {
            topRow = row - visibleRows + 1;
        }
        // Only the visible rows are drawn: indices from topRow*columns up to, not including,
        // (topRow+visibleRows)*columns, cut off at count.
        for (int i = topRow * columns; i < count && i < (topRow + visibleRows) * columns; i++) {
            int x = i % columns * cell;
            int y = (i / columns - topRow) * cell;
            if (i == selected) {
                g.setColor(Palette.getColor(Palette.SELECTION));
                g.fillRect(x, y, cell, cell);
            }
            sheet.getWidget(i).paintCentered(g, x + cell / 2, y + cell / 2);
        }
        // With no entries, only the background is left.
        if (selected < count) {
            g.setColor(Palette.getColor(Palette.TEXT));
            g.setFont(font);
            g.drawLine(0, gridHeight, width, gridHeight);
            g.drawString(titles[selected], 2, gridHeight + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(descriptions[selected], 2, gridHeight + 1 + font.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
