package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** A sheet of equal icons cut from one image, handed out as widgets. */
public class Image2 {
    private final Vector widgets = new Vector();
    private Image sheet;
    private int frameWidth;
    private int frameHeight;
    private int columns;

    /** Loads square icons, as wide as the image is high; a missing image gives an empty sheet. */
    public static Image2 load(String path) {
        Image2 result = new Image2();
        Image image = read(path);
        if (image != null) {
            // Frames are squares with the side of the image height, so a 160x16 strip gives 10
            // icons.
            result.cut(image, image.getHeight(), image.getHeight());
        }
        return result;
    }

    /** Loads the image at path into this sheet as w x h icons. */
    public void load(String path, int w, int h) {
        Image image = read(path);
        if (image != null) {
            cut(image, w, h);
        }
    }

    /**
     * Any failure, a missing resource or bad image data, gives null.
     */
    static Image read(String path) {
        try {
            return Image.createImage(path);
        } catch (Throwable e) {
            return null;
        }
    }

    private void cut(Image image, int w, int h) {
        // Replaces the earlier icons; a size of zero or less leaves the sheet empty.
        widgets.removeAllElements();
        sheet = image;
        frameWidth = w;
        frameHeight = h;
        if (w <= 0 || h <= 0) {
            return;
        }
        // Partial columns and rows at the right and bottom edges are dropped; icons are numbered
        // row by row.
        columns = image.getWidth() / w;
        int rows = image.getHeight() / h;
        for (int i = 0; i < rows * columns; i++) {
            widgets.addElement(new Widget(image, i % columns * w, i / columns * h, w, h));
        }
    }

    final void add(Widget w) {
        widgets.addElement(w);
    }

    public final int count() {
        return widgets.size();
    }

    /** The i-th icon, or null past the end. */
    public final Widget getWidget(int i) {
        return i >= 0 && i < widgets.size() ? (Widget) widgets.elementAt(i) : null;
    }

    /** The i-th icon as an image of its own, or null past the end. */
    public final Image getFrame(int i) {
        Widget w = getWidget(i);
        if (w == null || sheet == null) {
            // Without a sheet, the widget's own image is returned.
            return w == null ? null : w.getImage();
        }
        // Index 13 with 10 columns of 16x16 icons takes the frame at x 48, y 16.
        return Image.createImage(sheet, i % columns * frameWidth, i / columns * frameHeight,
                frameWidth, frameHeight, 0);
    }
}
