/*
 * Maps colour ids 33 to 39 to RGB values of the scheme chosen by config option 65. Because the ids
 * are consecutive, an id minus BACKGROUND indexes a scheme row, and each row holds seven colours
 * in the order of the constants.
 */
package unnamed;

/** Colour schemes; the current one is chosen by option 65. */
public final class Palette {
    public static final int BACKGROUND = 33;
    public static final int TEXT = 34;
    public static final int SELECTION = 35;
    public static final int SELECTED_TEXT = 36;
    public static final int HEADER = 37;
    public static final int HEADER_TEXT = 38;
    public static final int FACE = 39;

    /** Per scheme the colours for ids 33..39. */
    private static final int[][] schemes = {
        { 0xFFFFFF, 0x000000, 0x3060C0, 0xFFFFFF, 0x204080, 0xFFFFFF, 0x999999 },
        { 0x101010, 0xE0E0E0, 0x406080, 0xFFFFFF, 0x303030, 0xFFFF80, 0x606060 },
        { 0xE8F4E8, 0x002000, 0x408040, 0xFFFFFF, 0x206020, 0xFFFFFF, 0x90A890 },
    };

    public static int getColor(int id) {
        int scheme = Config.getInt(65);
        // An out-of-range option falls back to scheme 0; option 5 with three schemes uses the
        // first.
        int[] colors = schemes[scheme >= 0 && scheme < schemes.length ? scheme : 0];
        // Ids outside 33 to 39 give 0.
        return id >= BACKGROUND && id <= FACE ? colors[id - BACKGROUND] : 0;
    }

    public static int getCount() {
        return schemes.length;
    }
}
