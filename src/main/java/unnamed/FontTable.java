package unnamed;

import javax.microedition.lcdui.Font;

/** The fonts of the text views by style: 0 plain, 1 bold. */
final class FontTable {
    private static final Font[] fonts = new Font[2];

    static Font getFont(int style) {
        // Any style other than 1 maps to plain; each font is created once and then reused.
        int i = style == 1 ? 1 : 0;
        if (fonts[i] == null) {
            fonts[i] = Font.getFont(Font.FACE_SYSTEM, i == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    Font.SIZE_MEDIUM);
        }
        return fonts[i];
    }
}
