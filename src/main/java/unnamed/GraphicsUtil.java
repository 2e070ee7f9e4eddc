package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Drawing helpers shared by the screens. */
public final class GraphicsUtil {
    /** Sets the colour; 0 stands for the scheme's text colour. */
    public static void applyColor(Graphics g, int color) {
        // Colour 0 means the scheme's text colour, so pure black cannot be set through this
        // method.
        g.setColor(color == 0 ? Palette.getColor(Palette.TEXT) : color);
    }

    /** The game action of a key; 0 when the key has none. */
    static int gameAction(javax.microedition.lcdui.Canvas c, int key) {
        // Any exception counts as a key with no action.
        try {
            return c.getGameAction(key);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Draws a title bar across the top; returns its height (0 without a title). */
    static int drawTitle(Graphics g, String title, int width) {
        if (title == null) {
            return 0;
        }
        Font font = FontTable.getFont(1);
        // One pixel above and below the bold text; callers draw their content from the returned
        // height on.
        int h = font.getHeight() + 2;
        g.setColor(Palette.getColor(Palette.HEADER));
        g.fillRect(0, 0, width, h);
        g.setColor(Palette.getColor(Palette.HEADER_TEXT));
        g.setFont(font);
        g.drawString(title, 2, 1, Graphics.TOP | Graphics.LEFT);
        return h;
    }
}
