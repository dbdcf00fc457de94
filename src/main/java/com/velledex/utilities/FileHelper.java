package com.velledex.utilities;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FileHelper {

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(FileHelper.class.getName());

    private FileHelper() {
        // private constructor to prevent instantiation.
    }

    /**
     * Handles both directories and single files; srcDir may be a plain file. Recurses depth-first,
     * creating destination directories as needed.
     */
    public static void copyDirectory(File srcDir, File dstDir, boolean preDateCheck, boolean preservedate, CopyDirectoryProgressAPI copyProgress, boolean stopdwnpropagcopy) throws NotFoundException, IOException {

        if (srcDir.isDirectory()) {
            if (!dstDir.exists()) {
                if (!dstDir.mkdirs()) {
                    throw new IOException("Unable to create directory: " + dstDir);
                }
            }

            // list() returns null on an I/O error; such a directory is skipped without error.
            String[] children = srcDir.list();

            if (children == null) {
                // the directory could not be listed; nothing to copy.
                return;
            }

            for (int i = 0; i < children.length; i++) {
                File cursrcfile = new File(srcDir, children[i]);
                File curdstfile = new File(dstDir, children[i]);

                copyDirectory(cursrcfile, curdstfile, preDateCheck, preservedate, copyProgress, stopdwnpropagcopy);
                // Fires for every child, files included, after its recursive copy. A file child
                // therefore triggers onCopyFile and then onCopyDirectory.
                if (copyProgress != null) {
                    copyProgress.onCopyDirectory(cursrcfile, curdstfile);
                }
            }
        }
        else {
            // Copy over individual file

            if (!srcDir.exists()) {
                // A source that does not exist always lands here, since isDirectory is false for
                // it.
                throw new NotFoundException("Source directory doesn't exist: " + srcDir);
            }

            try {
                copyFile(srcDir, dstDir, preDateCheck, preservedate);
            }
            catch (IOException ioe) {
                // When stopdwnpropagcopy is false, copy errors are logged and the walk goes on;
                // the progress callback still fires for the failed file.
                if (stopdwnpropagcopy) {
                    throw ioe;
                }

                LOGGER.info("Error copying file (src=" + srcDir + " dst=" + dstDir + ")", ioe);
            }

            if (copyProgress != null) {
                copyProgress.onCopyFile(srcDir, dstDir);
            }

        }
    }

    /**
     * Copy files from a source to a destination location
     *
     * @param srcFile
     * @param destFile
     * @param predate
     *
     * @throws java.io.IOException
     */
    public static void copyFile(File srcFile, File destFile, boolean predate) throws IOException {
        copyFile(srcFile, destFile, predate, false);
    }

    public static void copyFile(File srcFile, File destFile, boolean predate, boolean preservedate) throws IOException {
        FileChannel source = null;
        FileChannel destination = null;

        // Skips only when the destination is strictly newer; equal timestamps still copy.
        if (predate && destFile.exists() && destFile.lastModified() > srcFile.lastModified()) {
            return;
        }

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        try {
            source = new FileInputStream(srcFile).getChannel();
            // FileOutputStream truncates an existing destination before the transfer.
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }

            // Runs in finally, so the date is applied even when the transfer throws.
            if (preservedate)
                //setting last modified date of destination file with the same value as per source file
                destFile.setLastModified(srcFile.lastModified());
        }
    }

    public static void copyFile(String source, String dest)
            throws IOException {
        FileHelper.copyFile(source, dest, false);
    }

    public static void copyFile(String srcFile, String destFile, boolean predate
                               )
            throws IOException {
        FileHelper.copyFile(new File(srcFile), new File(destFile), predate);
    }


    /**
     * Deletes all files and subdirectories under dir.
     * <br>
     * Returns the number of deleted files (if not canDeleteDir, then only elements under dir). <br>
     * Files that cannot be deleted are skipped.
     *
     * @throws NotFoundException if path is not a directory or cannot be listed
     */


    public static int deleteFolderContents(String path, boolean canDeleteDir) throws NotFoundException {
        int counter = 0;
        File dir = new File(path);

        // A missing path counts as nothing to delete, not as an error.
        if (!dir.exists()) {
            return 0;
        }

        if (!dir.isDirectory()) {
            throw new NotFoundException("Not a dir: " + path);
        }

        File[] a = dir.listFiles();

        // a null array means that an I/O error occurred
        if (a == null) {
            throw new NotFoundException("IO error: " + path);
        }
        else {
            int i;

            //this should contain at least an empty array.
            if (a != null) {
                for (i = 0; i < a.length; i++) {
                    //if it is a dir, we recurse and delete it as well.
                    if (a[i].isDirectory()) {
                        // Subdirectories are always removed along with their contents. Only files
                        // add to the count; directories do not.
                        counter += FileHelper.deleteFolderContents(a[i].toString(), true);
                    }
                    else {
                        if (a[i].delete()) {
                            counter++;
                        }
                    }
                }
            }

            if (canDeleteDir) {
                // The result is ignored; a directory that still holds undeletable files stays.
                dir.delete();
            }
        }
        return counter;
    }


    public static String getBaseName(File fn) {
        return getBaseName(fn.getName());
    }

    /**
     * "a.tar.gz" gives "a.tar". ".bashrc", "file." and "dir.d/file" come back unchanged, because
     * the dot is first, last, or before the last separator.
     */
    public static String getBaseName(String fn) {
        // the extension (after the last dot of the file name part) is removed
        int pos = fn.lastIndexOf('.');
        if (pos > 0 && pos < (fn.length() - 1)        // there is an 'extension'
                && (pos > fn.lastIndexOf(File.separatorChar))) {
            fn = fn.substring(0, pos);
        }
        return fn;
    }

    /**
     * Returns the extension of the file specified by filename
     *
     * @param fn
     *
     * @return file extension
     *
     * @throws NotFoundException if no extension is available
     */
    public static String getFileExtension(String fn) throws NotFoundException {
        // "a.tar.gz" gives "gz"; a name with a leading or trailing dot throws.
        int pos = fn.lastIndexOf('.');
        if (pos > 0 && pos < (fn.length() - 1)) {
            return fn.substring(pos + 1, fn.length());
        }
        else {
            throw new NotFoundException("No extension found");
        }
    }


    /**
     * Returns the file name without the extension (starting from the last dot) for the specified file.
     *
     * @param theFile is an java.io.File of type file(NOT DIRECTORY)
     *
     * @return the name of the file without the extension.
     */
    public static String getFileNoExtension(File theFile) {

        // Checked only when assertions are enabled.
        assert theFile.isFile();

        String path = theFile.getName();
        int pos;

        //find the last dot.
        pos = path.lastIndexOf('.');

        //dot found, strip the extension.
        if (pos != -1) {
            // ".bashrc" gives an empty string.
            return path.substring(0, pos);
        }

        //no dot found, return the entire string.
        return path;
    }

    /**
     * Returns the file name without the extension for the specified file, or an empty string if there is no dot.
     *
     * @param fileNameWithExt is the name of the file
     */
    public static String getFileNoExtension(String fileNameWithExt) {
        // Unlike the File overload, a name with no dot yields "" rather than the whole name.
        String retValue = "";
        int extensionIndex = fileNameWithExt.lastIndexOf('.');
        if (extensionIndex != -1) {
            return fileNameWithExt.substring(0, extensionIndex);
        }
        return retValue;
    }

    /**
     * This method reads the file and computes it's MD5 hash value.
     *
     * @param fileURL The complete path to the file being hashed
     *
     * @return The MD5 value of the file as a hex string, or null if the file could not be read.
     */
    public static String getMD5(String fileURL) {
        String myHashValue = null;

        try {
            File yourFile = new File(fileURL);

            // Reads the whole file into memory.
            byte[] myBytes = FileUtils.readFileToByteArray(yourFile);
            String newString = ApacheDigestUtils.encodeHexString(ApacheDigestUtils.md5(myBytes));
            myHashValue = newString;
        }
        catch (IOException e1) {
            // File Not Found, can happen anytime when referencing external URLs.
        }
        return myHashValue;
    }

    /**
     * Returns whether a given file name is legal or not. It considers a legal filename
     * all files without the following characters in the name:
     * < > : " / \ | ? *
     *
     * @param nameToCheck - string to check for being a legal filename
     *
     * @return true if nameToCheck string is a legal filename, false otherwise
     */
    public static boolean isLegalFileName(String nameToCheck) {
        // Only these nine characters are checked.
        if (nameToCheck.indexOf('<') == -1 && nameToCheck.indexOf('>') == -1 && nameToCheck.indexOf(':') == -1 && nameToCheck.indexOf('\"') == -1 && nameToCheck.indexOf('/') == -1 && nameToCheck.indexOf('\\') == -1 && nameToCheck.indexOf('|') == -1 && nameToCheck.indexOf('?') == -1 && nameToCheck.indexOf('*') == -1) {
            return true;
        }
        return false;
    }

    /**
     * Opens an object stored in the serialized format in the file indicated by 'fullpathFilename'.
     * If 'fullpathFilename' does not exist or if is not readable, an exception is thrown.
     *
     * @param fullpathFilename complete name of fileName to open
     *
     * @return the object stored in the serialize file.
     */
    public static Object openObject(String fullpathFilename) throws IOException, ClassNotFoundException {

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            fis = new FileInputStream(fullpathFilename);
            ois = new ObjectInputStream(fis);

            return ois.readObject();
        }
        finally {
            // make sure the file stream gets closed even if closing the object stream fails
            if (fis != null) {
                // Closing ois also closes fis. The nested finally still closes fis when ois.close
                // throws, and fis alone is closed when the ObjectInputStream constructor failed.
                if (ois != null) {
                    try {
                        ois.close();
                    }
                    finally {
                        fis.close();
                    }
                }
                else {
                    fis.close();
                }
            }
        }
    }

    /**
     * Rotates the files whose common prefix is indicated by 'baseFileName':
     * baseFileName.(n-1) becomes baseFileName.n, ..., baseFileName becomes baseFileName.1,
     * starting from n = 'maxNumberFilesToRotate'. If a rename fails, the file is copied instead.
     *
     * @param fullpathBaseFileName base name of files to rotate
     * @param maxNumberFilesToRotate max number of file to rotate
     *
     * @return number of files that were rotated
     */
    public static int rotateFiles(String fullpathBaseFileName, int maxNumberFilesToRotate) {
        int rotatedFiles = 0;

        // Works from the highest index down, so each target slot is freed before it is filled.
        // With max 3: base.2 becomes base.3, base.1 becomes base.2, and base becomes base.1. A max
        // of zero or less rotates nothing.
        int fileIndex = maxNumberFilesToRotate;
        while (fileIndex > 0) {
            File file;
            // compute the filename to rotate
            if (fileIndex > 1) {
                file = new File(fullpathBaseFileName + '.' + (fileIndex - 1));
            }
            else {
                file = new File(fullpathBaseFileName);
            }

            if (file.exists() && file.isFile()) {
                // compute rotate filename
                File rotatedFile = new File(fullpathBaseFileName + '.' + fileIndex);
                // if the rotatedFile was already there, delete it, then try to rename;
                // fall back to copying if either fails
                if (rotatedFile.exists() && !rotatedFile.delete() || !file.renameTo(rotatedFile)) {
                    // Reached when an existing target could not be deleted or the rename failed.
                    // The copy overwrites the target and leaves the source in place.
                    try {
                        copyFile(file.getAbsolutePath(), rotatedFile.getAbsolutePath()); //OK to fail
                        ++rotatedFiles;
                    }
                    catch (IOException e) {  //OK to fail
                        // The count is not raised when the copy fails.
                        assert (false);
                    }
                }
                else {
                    ++rotatedFiles;
                }
            }

            --fileIndex;
        }

        return rotatedFiles;
    }


    /**
     * Saves file info to location
     *
     * @param file
     * @param filePath
     */
    @SneakyThrows
    public static void saveFile(String file, String filePath) {
        FileWriter fw;
        // Overwrites any existing file. @SneakyThrows lets the IOException escape without a throws
        // clause.
        fw = new FileWriter(filePath);
        try {
            fw.write(file);
        }
        catch (IOException ioe) {
            throw ioe;
        }
        finally {
            fw.close();
        }
    }

    public static void saveObject(Object object, String fullpathFilename) throws IOException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = new FileOutputStream(fullpathFilename);
            oos = new ObjectOutputStream(fos);

            oos.writeObject(object);
        }
        finally {
            // if any exception happens, throw it.
            // but make sure all streams get closed (therefore, the try/finally block)
            if (fos != null) {
                // Closing oos also closes fos. The nested finally still closes fos when oos.close
                // throws.
                if (oos != null) {
                    try {
                        oos.close();
                    }
                    finally {
                        fos.close();
                    }
                }
                else {
                    fos.close();
                }
            }
        }
    }

    /**
     * A regex implementation for <code>Grep</code>: readLine returns only lines matching the pattern.
     */
    public static class RegexGrep extends BufferedReader {
        private Pattern _pattern;

        public RegexGrep(Reader r, String regexPattern) {
            super(r);
            try {
                _pattern = Pattern.compile(regexPattern);
            }
            catch (PatternSyntaxException pse) {
                // invalid pattern: readLine will always return null
                _pattern = null;
            }
        }

        public Pattern getCompiledPattern() {
            return _pattern;
        }

        @Override
        public final String readLine() throws IOException {
            Matcher m = null;
            String line = null;

            if (_pattern != null) {
                do {
                    line = super.readLine();
                    if (line != null) {
                        if (m == null) {
                            m = _pattern.matcher(line);
                        }
                        else {
                            // One Matcher is reused across lines through reset.
                            m.reset(line);
                        }
                    }

                    if (line == null) {
                        break;
                    }
                } while (!m.matches());
            }

            return line;
        }
    }
}
