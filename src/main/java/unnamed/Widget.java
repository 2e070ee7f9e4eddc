/*
 * A drawable image region that can also be drawn as a bevelled button with a raised or pressed
 * look. The widget holds an image and the sub-rectangle to show, and paint clips to that rectangle
 * and shifts the image so the region lands at the given point. When bordered, the total size grows
 * by a one-pixel frame on each side, up to a configured minimum. On each paint the border colors
 * are derived from the palette face color, and the image is centered, moving by one pixel when
 * pressed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget {
    private Image image;
    /**
     * paint draws the image at x - offsetX, y - offsetY, so the image pixel at (offsetX, offsetY)
     * lands at (x, y).
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private int width = 0;
    private int height = 0;
    private int index = -1;
    /**
     * Shared instance with no image and no border, so hasContent is false and paint returns at
     * once.
     */
    public static final Widget EMPTY = new Widget();

    private boolean bordered = false;
    private int minWidth = 0;
    private int minHeight = 0;
    private boolean pressed = false;
    /**
     * Shared by all widgets; each bordered paint recomputes all four from the palette face color
     * before drawing with them.
     */
    private static int lightColor = 15461355;
    private static int shadowColor = 8618883;
    private static int faceColor = 10066329;
    private static int highlightColor = 9474192;

    // Shifts every color channel by delta, clamped to 0..255
    private static int shade(int color, int delta) {
        // Example: shade(0x999999, 50) raises each channel from 153 to 203, giving 0xCBCBCB, and a
        // channel at 250 clamps to 255.
        int b = Math.min(Math.max((color & 0xff) + delta, 0), 255);
        int g = Math.min(Math.max((color >> 8 & 0xff) + delta, 0), 255);
        int r = Math.min(Math.max((color >> 16 & 0xff) + delta, 0), 255);
        return b | g << 8 | r << 16;
    }

    
    /**
     * The minimums use the width and height at call time: 22 or 18 depending on config 132.
     * Example: a 16x16 image without that option gets 18 by 18, and a 20-wide image gets 22.
     * Clearing the flag sets both back to 0.
     */
    public final void setBordered(boolean flag) {
        bordered = flag;
        if (bordered) {
            int minSize = Config.getBoolean(132) ? 22 : 18;
            minHeight = Math.max(height + 2, minSize);
            minWidth = Math.max(width + 2, minSize);
        } else {
            minHeight = 0;
            minWidth = 0;
        }
    }

    public final boolean isBordered() {
        return bordered;
    }

    public final void togglePressed() {
        pressed = !pressed;
    }
    public final void setPressed(boolean flag) {
        pressed = flag;
    }
    private Widget(int i, int j) {
        image = null;
        offsetX = 0;
        offsetY = 0;
        width = 0;
        height = 0;
    }

    public final void setIndex(int i) {
        index = i;
    }

    public final int getIndex() {
        return index;
    }

    public Widget() {
        this(0, 0);
    }

    public Widget(Image image, int offsetX, int offsetY, int width, int height) {
        this.image = image;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
    }

    public Widget(Image image) {
        this(image, 0, 0, image.getWidth(), image.getHeight());
    }

    public final boolean hasContent() {
        if(image == null && !bordered)
            return false;
        else
            return true;
    }

    /**
     * pressed, minWidth and minHeight are not copied, so a bordered copy measures width + 2 by
     * height + 2 until setBordered is called on it.
     */
    public Widget(Widget source) {
        this();
        if(source != null && source != this) {
            this.image = source.image;
            this.offsetX = source.offsetX;
            this.offsetY = source.offsetY;
            this.width = source.width;
            this.height = source.height;
            this.bordered = source.bordered;
            this.index = source.index;
        }
    }

    protected Image getImage() {
        return image;
    }

    /**
     * Example: width 16 and minWidth 18 give 18.
     */
    public final int getTotalWidth() {
        if(bordered)
            return Math.max(width + 2, minWidth);
        else
            return width;
    }

    public final int getTotalHeight() {
        if(bordered)
            return Math.max(height + 2, minHeight);
        else
            return height;
    }

    public final void paint(Graphics g,int x, int y) {
        paint(g, x, y, false);
    }

    public void paint(Graphics g, int x, int y, boolean forcePlain) {
        // The plain branch below is reached only with a non-null image, because a missing image
        // returns here whenever the border would not be drawn.
        if (image == null && (!bordered || (bordered && forcePlain)))
            return;
        // clipRect below narrows the current clip, so the old clip is saved and put back at the
        // end.
        int oldX = g.getClipX(), oldY = g.getClipY(), oldHeight = g.getClipHeight(),  oldWidth = g.getClipWidth();
        int src_y = y - offsetY, src_x = x - offsetX;


        if(!bordered || forcePlain) {
            // plain
            g.clipRect(x, y, width, height);
            g.drawImage(image, src_x, src_y, Graphics.TOP | Graphics.LEFT);
        } else {
            int oldColor = g.getColor();
            int oldStroke = g.getStrokeStyle();

            // The colors come from the palette again on every paint, so a palette change shows up
            // on the next repaint.
            faceColor = Palette.getColor(Palette.FACE);
            lightColor = shade(faceColor, 50);
            shadowColor = shade(faceColor, -50);
            highlightColor = shade(faceColor, 20);

            int h = getTotalHeight(), w = getTotalWidth();

            if(pressed) {
                // dark border
                g.setColor(shadowColor );
            } else {
                // light border
                g.setColor(lightColor );
            }

            g.setStrokeStyle(Graphics.SOLID);
            // The edges start and stop one pixel short, so the four corner pixels stay undrawn.
            g.drawLine(x, y + 1, x, y + h - 2);
            g.drawLine(x + 1, y, x + w - 2, y);

            if(!pressed) {
                // button border
                g.setColor(shadowColor );
                g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
                g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
            }

            // face
            if(pressed)
                g.setColor(highlightColor );
            else
                g.setColor(faceColor);


            // Raised, the fill is w-2 by h-2 inside the frame; pressed, it reaches the right and
            // bottom edges, since no shadow is drawn there. Example: with w 18 the raised fill
            // covers x+1 to x+16 and the shadow sits at x+17.
            g.fillRect(x + 1, y + 1, (w - 1) - (pressed ? 0 : 1), (h - 1) - (pressed ? 0 : 1));

            // restore graphics
            g.setColor(oldColor);
            g.setStrokeStyle(oldStroke);

            if(image != null) {

                // Example: w 18 and width 16 give an offset of 1, or 2 when pressed; the clip
                // below starts at the same point, so the region fills it exactly.
                src_x += ((w - width) /  2) + (pressed ? 1 : 0);
                src_y += ((h - height) / 2)+ (pressed ? 1 : 0);

                g.clipRect(x + (w - width) /  2 + (pressed ? 1 : 0), y + (h - height) / 2 + (pressed ? 1 : 0), width, height);
                g.drawImage(image, src_x, src_y, Graphics.TOP | Graphics.LEFT);
            }
        }

        // reset clip
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    public final void paintCentered(Graphics g, int x, int y) {
        // Integer halves: a total width of 17 moves x left by 8.
        this.paint(g, x - getTotalWidth()/2, y - getTotalHeight()/2, false);
    }

}
