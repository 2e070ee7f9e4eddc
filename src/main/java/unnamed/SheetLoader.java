package unnamed;

import javax.microedition.lcdui.Image;

/** Icons kept as separate images prefix0.png, prefix1.png, ... */
public final class SheetLoader extends Image2 {
    /** Loads prefix + i + ".png" for i = 0, 1, ... while they exist; w and h are the nominal size. */
    public void load(String prefix, int w, int h) {
        // Ends at the first missing index, so a gap in the numbering hides every later file.
        for (int i = 0; ; i++) {
            Image image = read(prefix + i + ".png");
            if (image == null) {
                return;
            }
            // Tiles are added in index order, so tile i comes from prefix + i + ".png".
            add(new Tile(image));
        }
    }
}
