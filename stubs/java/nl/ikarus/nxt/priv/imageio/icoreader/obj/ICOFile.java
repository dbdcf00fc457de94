// Stand-in for the nl.ikarus ICO reader (not served): hands the decoding on to image4j's ICODecoder.
package nl.ikarus.nxt.priv.imageio.icoreader.obj;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.stream.ImageInputStream;

import net.sf.image4j.codec.ico.ICODecoder;

public class ICOFile {
    private final List<IconEntry> entries = new ArrayList<IconEntry>();

    public ICOFile(ImageInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        for (BufferedImage image : ICODecoder.read(new ByteArrayInputStream(bytes.toByteArray()))) {
            entries.add(new IconEntry(image));
        }
    }

    /** @return the {@link IconEntry}s in file order */
    public Iterator getEntryIterator() {
        return entries.iterator();
    }
}
