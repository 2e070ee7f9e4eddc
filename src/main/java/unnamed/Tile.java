package unnamed;

import javax.microedition.lcdui.Image;

/** A widget showing one whole image loaded on its own (see SheetLoader). */
public final class Tile extends Widget {
    /**
     * Package-private, so tiles are built within this package, as SheetLoader does.
     */
    Tile(Image image) {
        super(image);
    }
}
