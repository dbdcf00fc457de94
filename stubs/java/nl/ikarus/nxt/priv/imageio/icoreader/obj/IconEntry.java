// Stand-in for the nl.ikarus ICO reader's icon entry: holds one image decoded by image4j.
package nl.ikarus.nxt.priv.imageio.icoreader.obj;

import java.awt.Image;

public class IconEntry {
    private final Bitmap bitmap;

    IconEntry(Image image) {
        bitmap = new Bitmap(image);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The entry's decoded image. */
    public static class Bitmap {
        private final Image image;

        Bitmap(Image image) {
            this.image = image;
        }

        public Image getImage() throws java.io.IOException {
            return image;
        }
    }
}
