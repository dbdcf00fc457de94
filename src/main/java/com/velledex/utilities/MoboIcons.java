/*
 * Loads icon images from .ico files in MoboPaths.BIN_DIR when the enum is first used, and hands
 * them out as Swing icons or window icons. Each MoboIcons constant reads its file once in its
 * constructor and keeps the decoded list. TrayIcons picks single images out of the ALL list by
 * index, or wraps a standalone GIF as a one-element list.
 */
package com.velledex.utilities;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.paths.MoboPaths;

import java.awt.Image;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import nl.ikarus.nxt.priv.imageio.icoreader.obj.ICOFile;
import nl.ikarus.nxt.priv.imageio.icoreader.obj.IconEntry;

public enum MoboIcons {
    ALL("mobolize1-all.ico"), SYSTRAY("mobolize1-systray.ico");
    
    /**
     * These constants read MoboIcons.ALL while they are built, so ALL must already be constructed,
     * and its file loaded, before TrayIcons is first used.
     */
    public enum TrayIcons {
            SMALL_ENABLED(MoboIcons.ALL, 1), 
            SMALL_NOTICE(MoboIcons.ALL, 2), 
            SMALL_DISABLED(MoboIcons.ALL, 3), 
            SMALL_ACTIVE("trayicon-active.gif");
        
        /**
         * This is the same list that getImages returns for the icon set, not a copy.
         */
        private List _set;
        private final int _index;
         
        private TrayIcons(MoboIcons iconSet, int index) {
            _set = iconSet.getImages();
            _index = index;
        }
        
        private TrayIcons(String filePath) {
            ImageIcon icon = new ImageIcon(MoboPaths.BIN_DIR + filePath);
            
            // Make it like the others, with a set of 1 element.
            _set = new LinkedList();
            _set.add(icon.getImage());
            _index = 0;
        }
        
        /**
         * An index beyond the loaded images throws IndexOutOfBoundsException from List.get.
         */
        public ImageIcon getIcon() {
            Image image = (Image) _set.get(_index);
            return new ImageIcon(image);
        }
    }
    
    private final List _iconImages;
    
    private MoboIcons(String iconFile) {       
        assert iconFile.endsWith(".ico");
        String filePath = MoboPaths.BIN_DIR + iconFile;      
        try {
            // The file read can fail with checked exceptions via sneakyThrow. A failure here
            // happens during enum initialisation, so it surfaces as ExceptionInInitializerError.
            _iconImages = readIcoFile(filePath);
        }
        catch (Exception e) {
            throw new IllegalStateException("Invalid icon file: " + filePath, e);
        }
    }
    
    public static List<Image> readIcoFile(String file) {
        try {
            ImageInputStream ios = ImageIO.createImageInputStream(new FileInputStream(file));
            ICOFile ico = new ICOFile(ios);
            Iterator iterator = ico.getEntryIterator();

            List<Image> returnImages = new LinkedList<Image>();
            // Entries that fail to decode are dropped, which shifts the indices of every later
            // image down by one.
            while (iterator.hasNext()) {            
                IconEntry entry = (IconEntry) iterator.next();
                try {
                    Image image = entry.getBitmap().getImage();
                    returnImages.add(image);
                }
                catch (IOException err) { /* ignore unreadable images silently */ }
            }
            return returnImages;
        }
        catch (Throwable t) { throw sneakyThrow(t); }
    }
    
    
    /**
     * Out-of-range or negative indices are turned into NotFoundException.
     */
    public ImageIcon getImageIcon(int index) throws NotFoundException {
        try {
            return new ImageIcon((Image) _iconImages.get(index));
        }
        catch (IndexOutOfBoundsException err) {
            throw new NotFoundException("No image at index: " + index);
        }
    }
    
    public List getImages() { return _iconImages; }
    
    /* Sets the window icons to all images of this icon set. */
    public void setWindowIcons(Window window) {
        window.setIconImages(_iconImages);
    }
    
    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Generics let the checked Throwable pass unchecked; the RuntimeException return type only
        // lets callers write "throw".
        throw (T) t;
    }
}
