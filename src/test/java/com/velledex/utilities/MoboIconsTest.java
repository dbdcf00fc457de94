/*
 * Writes two ICO files into a temporary folder, points MoboPaths.BIN_DIR at that folder, and
 * checks that each MoboIcons set reads its own file with its images in the order written.
 */
package com.velledex.utilities;

import static org.junit.Assert.*;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.paths.MoboPaths;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.sf.image4j.codec.ico.ICOEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MoboIconsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsIconSetsFromBinDir() throws Exception {
        File bin = tmp.getRoot();
        ICOEncoder.write(Arrays.asList(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
                new BufferedImage(32, 24, BufferedImage.TYPE_INT_ARGB)), new File(bin, "mobolize1-all.ico"));
        ICOEncoder.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), new File(bin, "mobolize1-systray.ico"));
        String oldBin = MoboPaths.BIN_DIR.toString();
        // BIN_DIR is shared enum state, so its old value is put back in finally whatever happens.
        MoboPaths.BIN_DIR.setValue(bin.getPath() + "/");
        try {
            List images = MoboIcons.ALL.getImages();
            assertEquals(2, images.size());
            // Index 1 is the second image written, 32 × 24, so both the order and the sizes are
            // kept.
            assertEquals(32, ((BufferedImage) images.get(1)).getWidth());
            assertEquals(24, ((BufferedImage) images.get(1)).getHeight());
            assertEquals(1, MoboIcons.SYSTRAY.getImages().size());
            // SYSTRAY holds one image, so index 1 must throw NotFoundException; catching it ends
            // the test, and fail() is reached only if nothing is thrown.
            MoboIcons.SYSTRAY.getImageIcon(1);
            fail();
        } catch (NotFoundException expected) {
        } finally {
            MoboPaths.BIN_DIR.setValue(oldBin);
        }
    }
}
