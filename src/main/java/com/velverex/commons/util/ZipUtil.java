package com.velverex.commons.util;

import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Utility class to perform various zip/unzip functionality.
 */
public class ZipUtil {

    /**
     * Each read while extracting pulls at most 8 KB (8 * 1024 bytes) of the current entry.
     */
    private static final int BUFFER_SIZE = 8*1024;

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ZipUtil.class.getName());

    public static void main(String[] args) {
        try {
            System.out.println("Started.");

            ZipUtil.unzip("C:/dev/dev/trunk/agent/deploy/package.jar", new File("C:/dev/dev/trunk/agent/deploy/"), null);

            System.out.println("Done.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unzips the input archive file to the specified destination.
     *
     * @param aArchive input archive file to unzip.
     * @param aUnzipDest destination directory to unzip archive to.
     * @param aAllowedRootPaths entry name prefixes to extract, or null to extract all entries.
     *
     * @throws IOException
     */
    public static void unzip(String aArchive, File aUnzipDest, List aAllowedRootPaths) throws IOException {

        // Declared outside the try so the finally block can close a file left open when writing an
        // entry fails partway.
        BufferedOutputStream outputStream = null;
        ZipInputStream zipInputStream = null;

        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(aArchive)));

            ZipEntry entry;

            // Begin iterating through the entries in the zip file.
            while ((entry = zipInputStream.getNextEntry()) != null) {

                String entryName = entry.getName();

                // If the user passed a list of folders that are allowed to be written
                // from ZIP check the current zip entry against those root allowed
                // paths
                if (aAllowedRootPaths != null) {
                    // An entry is kept when its name starts with any listed prefix. Matching is
                    // plain text, so "lib" also matches "library/x". An empty list skips every
                    // entry. Each element must be a String or the cast throws.
                    boolean isAllowed = false;
                    for (Iterator iter = aAllowedRootPaths.iterator(); iter.hasNext();) {
                        String curAllowedPath = (String) iter.next();
                        if (entryName.startsWith(curAllowedPath)) {
                            isAllowed = true;
                            break;
                        }
                    }

                    // A rejected entry is skipped without being read. getNextEntry moves past its
                    // data.
                    if (!isAllowed) {
                        continue;
                    }
                }

                if (entry.isDirectory()) {
                    // Throws before anything is created if the entry name resolves outside the
                    // destination.
                    String fullFileName = resolveEntryPath(aUnzipDest, entry.getName());

                    // Create new directory.
                    new File(fullFileName).mkdirs();

                } else {

                    // An entry that escapes the destination stops the whole extraction. Files
                    // written before it stay on disk.
                    String fullFileName = resolveEntryPath(aUnzipDest, entry.getName());

                    // Create any parent directories the archive did not list.
                    new File(fullFileName).getParentFile().mkdirs();

                    int bufLen;
                    byte[] readBuffer = new byte[BUFFER_SIZE];

                    // Write out the file using the supplied buffered output stream.
                    outputStream = new BufferedOutputStream(new FileOutputStream(fullFileName));
                    // -1 marks the end of the current entry, not of the archive.
                    while ((bufLen = zipInputStream.read(readBuffer, 0, BUFFER_SIZE)) != -1) {
                        outputStream.write(readBuffer, 0, bufLen);
                    }

                    outputStream.flush();                                 

                    // Close the output stream.
                    outputStream.close();
                    
                    // Set outputstream to null because we've already closed it (so it isn't closed twice)
                    outputStream = null;
                }
            }
        }
        finally {
            // A failure closing the output file is swallowed so the archive stream still gets
            // closed.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (IOException e) {
                // Pass
            }

            if (zipInputStream != null) {
                zipInputStream.close();
            }
        }

    }

    /**
     * Returns the path of the given entry under the destination directory, making sure
     * it does not resolve to a location outside of that directory.
     */
    private static String resolveEntryPath(File aUnzipDest, String aEntryName) throws IOException {
        // The trailing separator makes the entry name resolve under the destination directory,
        // never beside it.
        String basePath = aUnzipDest.getPath() + File.separator;
        String fullFileName = basePath + aEntryName;
        // Canonical paths resolve "." and ".." and symbolic links. For destination "/tmp/out",
        // entry "../x" becomes "/tmp/x" and is refused.
        String canonicalBase = new File(basePath).getCanonicalPath();
        String canonicalEntry = new File(fullFileName).getCanonicalPath();
        // The separator is added so "/tmp/out2/a" does not pass as lying under "/tmp/out". A root
        // directory already ends with one.
        String basePrefix = canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator;
        // A name that resolves to the destination itself, such as "./", is allowed.
        if (!canonicalEntry.equals(canonicalBase) && !canonicalEntry.startsWith(basePrefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + aEntryName);
        }
        // The uncanonicalised path is returned. Only the check above uses canonical form.
        return fullFileName;
    }

    /**
     * Zips up the given input byte string and returns the compressed byte array.
     *
     * @param aInputBytes Bytes to compress.
     *
     * @return Compressed byte array.
     */
    public static byte[] zipBytes(byte[] aInputBytes)  {
        ByteArrayOutputStream byteArrayOutputStream = null;
        GZIPOutputStream gzipOutputStream = null;

        try {
            // Create a ByteArrayOutputStream to hold the zipped converted bytes.
            byteArrayOutputStream = new ByteArrayOutputStream(aInputBytes.length);

            // Create the output stream for the zipped converted bytes.
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);

            // Write the converted stream to the gzipped output stream.
            gzipOutputStream.write(aInputBytes);

            // Close the output stream to finalize the compression.
            gzipOutputStream.close();

            // Retrieve the zipped bytes and return them.
            return byteArrayOutputStream.toByteArray();
        }
        catch (IOException ioe) {
            // Callers get an unchecked exception with only this message; the IOException is not
            // attached.
            throw new RuntimeException("ZipUtil exception zipping data.");
        }
        finally {
            // After a successful return both streams are already finished. Closing a
            // ByteArrayOutputStream has no effect, so these calls matter only after a failed
            // write.
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (gzipOutputStream != null) {
                    gzipOutputStream.close();
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Zips up the given standard input string and returns the compressed byte array.
     *
     * @param stringToBeZipped Original String object.
     *
     * @return Compressed byte array.
     */
    public static byte[] zipString(String stringToBeZipped) {
        // Uses the platform default charset.
        byte[] byteToBeZipped = stringToBeZipped.getBytes();
        // Zip the byte array.
        return zipBytes(byteToBeZipped);
    }

    /**
     * Zips the files in a specified list to a Zip file.
     *
     * @param aArchiveFile Zip file to write to.
     * @param aFileList List of file paths to add to zip.
     * @param aIgnoreErrorsFlag whether files that cannot be added are skipped instead of failing.
     *
     * @throws IOException
     */
    public static void zipFiles(File aArchiveFile, List aFileList, boolean aIgnoreErrorsFlag) throws IOException {
        // The archive file is created or truncated before any input file is opened.
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(aArchiveFile)));

        try {
            // Each element must be a String path.
            for (Iterator iter = aFileList.iterator(); iter.hasNext();) {
                String curFilePath = (String) iter.next();

                FileInputStream fileInputStream = null;

                try {
                    try {
                        fileInputStream = new FileInputStream(curFilePath);
                    }
                    catch (IOException ioe) {
                        // With the flag set, a file that cannot be opened is logged and left out.
                        // Otherwise the exception propagates, and the outer finally closes an
                        // archive holding the entries written so far.
                        if (aIgnoreErrorsFlag) {
                            LOGGER.warn("Error opening file for read, skipping: " + curFilePath);
                            // Skip this file and move on
                            continue;
                        }
                        else {
                            throw ioe;
                        }

                    }

                    try {
                        // Only the text after the last "/" becomes the entry name, so "a/b/c.txt"
                        // is stored as "c.txt". Two inputs with the same file name collide, and
                        // putNextEntry throws ZipException.
                        ZipEntry zipEntry = new ZipEntry(curFilePath.substring(curFilePath.lastIndexOf("/") + 1));
                        File entryFile = new File(curFilePath);
                        zipEntry.setTime(entryFile.lastModified());
    
                        zipOutputStream.putNextEntry(zipEntry);
    
                        try {
                            IOUtils.copy(fileInputStream, zipOutputStream);
                        }
                        catch (IOException ioe) {
                            // A read failure during copying is always skipped, whatever the flag
                            // says. The entry keeps any bytes already copied.
                            LOGGER.warn("Error reading file, skipping: " + curFilePath);
                            // Skip this file and move on to next
                            continue;
                        }
                        finally {
                            // Runs on the skip path too, so the next putNextEntry starts from a
                            // closed entry.
                            zipOutputStream.closeEntry();
                        }
                    }
                    catch (IOException ioe) {
                        // Failures creating or closing the entry, including duplicate names,
                        // follow the ignore flag.
                        if (aIgnoreErrorsFlag) {
                            LOGGER.warn("Zip exception: " + ioe);
                            // Skip this file and move on to next
                            continue;
                        }
                        else {
                            throw ioe;
                        }
                    }

                }
                finally {
                    // A continue from the blocks above still passes through here, so skipped files
                    // are closed.
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                }

            }
        }
        finally {
            zipOutputStream.close();
        }
    }
}
