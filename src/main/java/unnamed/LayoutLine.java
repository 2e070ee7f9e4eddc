/*
 * Holds one row of laid-out items, each a widget or a coloured text run, and measures and paints
 * them left to right with every item aligned to the bottom of the row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class LayoutLine {
    final Vector items = new Vector();
    /**
     * -1 marks the height as not yet computed.
     */
    private int cachedHeight = -1;
    int baseline = -1;
    char separator;

    final LayoutItem itemAt(int index) {
        return (LayoutItem) this.items.elementAt(index);
    }

    /**
     * Computed once and never reset, so items added after the first call, or a different font, are
     * ignored. The textHeight value itself is the minimum height.
     */
    final int getHeight(int textHeight) {
        if (this.cachedHeight == -1) {
            this.cachedHeight = textHeight;
            for (int i = this.items.size() - 1; i >= 0; i--) {
                this.cachedHeight = Math.max(this.cachedHeight, itemAt(i).getHeight(textHeight));
            }
        }
        return this.cachedHeight;
    }

    /**
     * Sum of all item widths; unlike the height, this is recomputed on every call.
     */
    final int getWidth(int textHeight) {
        int width = 0;
        for (int i = this.items.size() - 1; i >= 0; i--) {
            width += itemAt(i).getWidth(textHeight);
        }
        return width;
    }

    final void draw(FontTable fontTable, int x, int y, Graphics graphics, int textHeight) {
        int itemsCount = this.items.size();
        int lineHeight = getHeight(textHeight);
        for (int i = 0; i < itemsCount; i++) {
            LayoutItem item = itemAt(i);
            // Bottom-aligns the item: with a line height of 20 and an item height of 12, the item
            // is drawn 8 pixels below y.
            int itemY = (y + lineHeight) - item.getHeight(textHeight);
            // Widget.EMPTY counts as no widget, so such an item falls through to its text, if it
            // has any.
            if (!(item.widget == null || item.widget == Widget.EMPTY)) {
                item.widget.paint(graphics, x, itemY);
            } else if (item.text != null) {
                GraphicsUtil.applyColor(graphics, item.color);
                graphics.setFont(fontTable.getFont(item.font));
                graphics.drawString(item.text, x, itemY, Graphics.TOP | Graphics.LEFT);
            }
            // x advances by the item's width even when nothing was painted, so the positions of
            // later items don't shift.
            x += item.getWidth(textHeight);
        }
    }
}
