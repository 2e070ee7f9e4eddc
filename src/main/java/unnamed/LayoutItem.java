package unnamed;

/** One piece of a LayoutLine: a widget or a run of text. */
final class LayoutItem {
    Widget widget;
    String text;
    int color;
    int font;

    LayoutItem(Widget widget, String text, int color, int font) {
        this.widget = widget;
        this.text = text;
        this.color = color;
        this.font = font;
    }

    private boolean hasWidget() {
        // Widget.EMPTY counts as no widget, so the item is measured as text.
        return widget != null && widget != Widget.EMPTY;
    }

    /** lineHeight is the height of a text line. */
    final int getWidth(int lineHeight) {
        if (hasWidget()) {
            return widget.getTotalWidth();
        }
        // A null text has width 0.
        return text == null ? 0 : FontTable.getFont(font).stringWidth(text);
    }

    final int getHeight(int lineHeight) {
        // Text items take the line height; widget items take the widget's own height.
        return hasWidget() ? widget.getTotalHeight() : lineHeight;
    }
}
