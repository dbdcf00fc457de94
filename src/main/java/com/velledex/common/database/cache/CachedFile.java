package com.velledex.common.database.cache;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.FileHelper;
import com.velledex.utilities.UniqueFilename;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Representation of a cached file including the location in the cache of the
 * data.  Data is written to a temporary file and moved.  In this way the
 * data can be read out of the cache while it is being written.
 */
public class CachedFile {

    private static Logger _logger =
        MoboLogger.INSTANCE.getLogger(CachedFile.class.getName());

    private final String _cachePath;
    private File _cacheFile;
    /**
     * Null means commit renames the temp file to its final name. When set, commit writes a mapfile
     * reference instead, and delete leaves the file in place.
     */
    private String _mapfileLookupKey = null;
    private final boolean _readOnly;

    /**
     * Constructs a new instance
     * @param cachePath pathname of the cache file
     * @param id object id
     * @param cacheHandle cacheHandle
     * @param extension filename extension
     * @param readOnly whether the cached file is readonly
     */
    public CachedFile(String cachePath, int id, long cacheHandle,
                      String extension, boolean readOnly) {
        // The temp name is hex id followed by hex handle with no separator, e.g. id 255 and handle
        // 4096 give "ff1000" plus "." and the extension.
        this(cachePath,
             makeFilename(makeTempName(id, cacheHandle), extension), readOnly);
    }

    /**
     * Constructs a new instance
     * @param cachePath pathname of the cache directory
     * @param filename name of the file to cached
     * @param readOnly whether the file is cached in readonly mode
     */
    public CachedFile(String cachePath, String filename, boolean readOnly) {
        this(cachePath, new File(cachePath, filename), readOnly);
    }

    /**
     * Constructs a new instance
     * @param cachePath cache pathname
     * @param cacheFile temporary cache file
     * @param readOnly whether this is a readonly file
     */
    public CachedFile(String cachePath, File cacheFile, boolean readOnly) {
        _cachePath = cachePath;
        _cacheFile = cacheFile;
        _readOnly = readOnly;
    }

    /**
     * Backs up an existing cached file
     * @param file temp file to back up
     * @param prefix string to add to the temp filename
     * @return a file with the given prefix added to the existing temp file
     * @exception IOException file cannot be backed up
     */
    public static File backupCachedFile(File file, String prefix)
        throws IOException {

        // The backup stays in the same directory, e.g. prefix "old_" turns "ff1000.bdy" into
        // "old_ff1000.bdy".
        File backupFile = new File(file.getParent(),
                                   prefix + file.getName());
        // renameTo reports failure by returning false, not by throwing, so the failure is turned
        // into an IOException here.
        if(!file.renameTo(backupFile)) {
            throw new IOException("Unable to rename file");
        }
        return backupFile;
    }

    /**
     * Create the cache file's corresponding request headers filename.
     * @param baseName base filename
     * @return the cached filename for the request headers
     */
    public static String makeCachedRequestHeaderFilename(String baseName) {
        return makeFilename(baseName, Constants.REQHEADER_EXTENSION);
    }

    /**
     * Create the cache file's corresponding response body filename.
     * @param baseName base filename
     * @param url style url
     * @param mapfileLookupKey mapfile lookup key
     * @param usedMapFile whether the response body name uses a mapfile
     * @return the cache filename for a response body
     */
    public static String makeCachedResponseBodyFilename(String baseName,
                                                        String url,
                                                        String mapfileLookupKey,
                                                        boolean[] usedMapFile) {
        // usedMapFile is an out-parameter; an empty array means the caller does not want the flag.
        // It is cleared first so every fallback path reports false.
        if (usedMapFile.length > 0) usedMapFile[0] = false;
        String filename;

        // See if file references a mapfile
        try {
            GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
            if (globalConfig.getEnableDatafileContentDisposition() ||
                globalConfig.getEnableDatafileUrl()) {

                filename = new CacheMapFile(baseName, mapfileLookupKey).dereference();
                // Set only after dereference returns. Any NotFoundException raised in the try
                // leaves it false and falls back to URL-based naming.
                if (usedMapFile.length > 0) usedMapFile[0] = true;
            } else {
                filename = makeResponseBodyFilename(baseName, url);
            }
        }
        catch (NotFoundException nfe) {
            filename = makeResponseBodyFilename(baseName, url);
        }

        return filename;
    }

    /**
     * Create the cache file's corresponding response header filename.
     * @param baseName base filename
     * @return the cache filename for response headers
     */
    public static String makeCachedResponseHeaderFilename(String baseName) {
        return makeFilename(baseName, Constants.RESPHEADER_EXTENSION);
    }

    /**
     * Helper method that really does the work of naming cached files
     * @param baseName base filename
     * @param extension filename extension
     * @return the filename
     */
    private static String makeFilename(String baseName, String extension) {
        // For example ("ff1000", "body") gives "ff1000.body".
        return new StringBuilder(baseName).append('.').append(extension).toString();
    }

    /**
     * Create the cache file's corresponding response body filename.
     * @param baseName base filename
     * @param urlString url for a resource
     * @return the cache filename for a response body
     */
    public static String makeResponseBodyFilename(String baseName, String urlString) {
        String extension = null;

        if (urlString != null)
        {
            // URL tends to look like this "http://foo/bar.html?cnt=1#foo"
            // So strip down to just "http://foo/bar.html" and then pull off .html bit

            int offset = urlString.lastIndexOf('#');
            if (offset != -1) {
                urlString = urlString.substring(0, offset);
            }

            offset = urlString.lastIndexOf('?');
            if (offset != -1) {
                urlString = urlString.substring(0, offset);
            }

            offset = urlString.lastIndexOf('.');
            if (offset > 0 && offset < (urlString.length()-1) && offset > urlString.lastIndexOf('/')) {
                // limit file extension to 10 chars
                if (urlString.substring(offset+1,urlString.length()).length()<10) {
                    // Only extensions with legal characters allowed
                    if (FileHelper.isLegalFileName(urlString.substring(offset+1,urlString.length()))) {
                        extension = urlString.substring(offset+1,urlString.length());
                    }
                }
            }
        }
        // A null URL or an unusable extension gives, e.g., "ff1000.body".
        if (extension == null) {
            extension = Constants.BODY_EXTENSION;
        }

        return makeFilename(baseName, extension);
    }

    /**
     * Makes a temporary name
     * @param id object id
     * @param cacheHandle cacheHandle
     * @return a temp name for the file
     */
    private static String makeTempName(int id, long cacheHandle) {
        return Integer.toHexString(id) + Long.toHexString(cacheHandle);
    }

    /**
     * Saves the file out with the given name and delete any previously
     * existing file
     * @param name the new name to be given to the saved file
     * @param deleteExisting whether to delete an existing file or an
     * error condition
     * @return the size for the total data in the file
     */
    public long commit(String name, boolean deleteExisting) {
        // Returns the change in cache size: the temp file's length minus the length of any
        // replaced file, which can be negative. It is 0 when the file is readonly or the temp file
        // is missing.
        long newBytes;
        if (_readOnly) {
            newBytes = 0;
        }
        else {
            newBytes = _cacheFile.length();
        }
        if (!_readOnly) {
            if (_cacheFile.exists()) {
                // Create a mapfile if necessary.
                boolean mapfileCreated = createMapFile();

                // Skip file save if mapfile created.
                if (!mapfileCreated) {
                    File cachedFile = new File(_cachePath, name);
                    if (deleteExisting && cachedFile.exists()) {
                        newBytes -= cachedFile.length();
                        if (!cachedFile.delete()) {
                            _logger.debug("Unable to delete file " + name);
                        }
                    }
                    // When deleteExisting is false and the target exists, whether renameTo
                    // succeeds depends on the platform. On failure the temp file is deleted below.
                    if (!_cacheFile.renameTo(cachedFile)) {
                        if (_logger.isDebugEnabled()) {
                            String msg = "Unable to rename file " +
                                _cacheFile.getName() + " to " +
                                cachedFile.getPath();
                            if (cachedFile.getName().
                                endsWith(Constants.REQHEADER_EXTENSION)) {
                                // request header rename failures are logged
                                // at trace level only
                                _logger.trace(msg);
                            }
                            else {
                                _logger.debug(msg);
                            }
                        }

                        // remove original, so no file leak
                        if (!_cacheFile.delete())
                        {
                            _logger.debug("Unable to delete file " + _cacheFile.getName());
                        }
                    }
                    else
                    {
                        // Set file date
                        cachedFile.setLastModified(System.currentTimeMillis());
                    }
                }
            }
            else
            {
                _logger.warn(_cacheFile.getAbsolutePath() + " doesn't exists, cannot rename");
                newBytes = 0;
            }
        }

        return newBytes;
    }

    /**
     * Copies the data from the given file in to the cached file
     * @param in file to be copied
     * @return number of bytes copied
     * @exception IOException error reading from in or writing to _cacheFile
     */
    public long copy(File in) throws IOException {
        return copy(in, null);
    }

    /**
     * Copies the data from the given file in to the cached file
     * @param in file to be copied
     * @param firstBytes if != null, will contain the first data.length bytes
     * of the file on exit
     * @return number of bytes copied
     * @exception IOException error reading from in or writing to _cacheFile
     */
    public long copy(File in, byte[] firstBytes) throws IOException {
        long bytes = 0;
        // A readonly file is never written and reports 0 bytes.
        if (!_readOnly) {
            FileInputStream fin = null;
            FileOutputStream fout = null;
            FileChannel inChannel = null;
            FileChannel outChannel = null;
            try {
                fin = new FileInputStream(in);
                fout = new FileOutputStream(_cacheFile);
                inChannel = fin.getChannel();
                outChannel = fout.getChannel();
                // transferTo is called once, and its return value is the count actually
                // transferred, which can be less than in.length().
                bytes = inChannel.transferTo(0, in.length(),
                                             outChannel);
                // transferTo does not move the input channel's position, so this read starts at
                // the beginning of the file.
                if (firstBytes != null) {
                    int bytesRead = fin.read(firstBytes);
                    assert bytesRead == bytes;
                }
            }
            finally {
                // Each close has its own try so that one failure cannot skip the remaining closes.
                if (inChannel != null) {
                    try {
                        inChannel.close();
                    }
                    catch (IOException e) {
                        // ignore
                    }
                }
                if (outChannel != null) {
                    try {
                        outChannel.close();
                    }
                    catch (IOException e) {
                        // ignore
                    }
                }
                if (fin != null) {
                    try {
                        fin.close();
                    }
                    catch (IOException e) {
                        // ignore
                    }
                }
                if (fout != null) {
                    try {
                        fout.close();
                    }
                    catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        return bytes;
    }

    /** Create the mapfile */
    public boolean createMapFile() {
        // Returns true only when a key is set and setReference succeeds; commit relies on this to
        // skip the rename.
        if (_mapfileLookupKey != null) {
            CacheMapFile cacheMapFile = new CacheMapFile(_mapfileLookupKey, _cachePath);
            try {
                cacheMapFile.setReference(_cacheFile.getName());
                return true;
            }
            catch (NotFoundException nfe) {
                // Following shouldnt happen!
                _logger.warn("Unable to create mapfile for " + _cacheFile.toString(), nfe);
            }
        }
        return false;
    }

    /** Deletes cached file if it exists */
    public void delete() {
        // Readonly files are never deleted.
        if (_cacheFile.exists() && !_readOnly) {
            // When a mapfile key is set, the mapfile holds this file
            if (_mapfileLookupKey == null) {
                if (!_cacheFile.delete()) {
                    _logger.debug("Unable to delete file " + _cacheFile.getName());
                }
            }
        }
    }

    /**
     * Get the file
     * @return the file
     */
    public File getFile() {
        return _cacheFile;
    }

    /**
     * Get the read-only status of this cached file.
     * @return true if readonly
     */
    public boolean getReadOnly() {
        return _readOnly;
    }

    /**
     * Set the mapfile lookup key
     * @param mapfileLookupKey must be unique identifier for object's name within MoboData repository
     *                         eg " /data/accountname/caCurName.responsemapfile" *WITH* absolute pathname
     * @param tentativeCacheFilename name of tentative body caching file (*WITHOUT* absolute path)
     * @exception AlreadyExistsException if a unique filename cannot be made
     */
    public void setMapFileKey(String mapfileLookupKey,
                              String tentativeCacheFilename)
        throws AlreadyExistsException {

        // The key is stored before any rename attempt, so it is set even if all five attempts
        // fail. In that case _cacheFile keeps its old name.
        _mapfileLookupKey = mapfileLookupKey;
        File pattern = new File(_cachePath, tentativeCacheFilename);
        for (int i = 0; i < 5; ++i) {
            UniqueFilename uniquefilename = new UniqueFilename(pattern.toString());
            File newfile = new File(uniquefilename.toString());
            // no file yet, or "rename" success
            if (!_cacheFile.exists() || _cacheFile.renameTo(newfile)) {
                _cacheFile = newfile;
                break;
            }
        }
    }

    /**
     * Writes the data in dataBuf to the cached file.
     * @param dataBuf the data to write
     * @param append whether to append to the existing write
     * @param channel open write channel to an out stream on _cacheFile
     * @return open write channel to out stream on _cacheFile
     */
    public FileChannel write(ByteBuffer dataBuf, boolean append,
                             FileChannel channel) {
        // Readonly returns the given channel unchanged, possibly null. append matters only when a
        // channel is opened here; the caller passes the returned channel back on later calls.
        if (!_readOnly) {
            try {
                if (channel == null) {
                    channel = new FileOutputStream(_cacheFile, append).getChannel();
                }
                channel.write(dataBuf);
            }
            catch (Exception e) {
                _logger.warn(e.getMessage(), e);
            }
        }
        return channel;
    }

    /**
     * Copies the given stream to the cached file.
     * @param iStream the data to write
     * @param append whether to append to the existing file
     */
    public void write(InputStream iStream, boolean append) {
        // Only the output stream is closed here; iStream stays open and remains the caller's.
        if (!_readOnly) {
            OutputStream oStream = null;
            try {
                oStream = getOutputStream(append);
                IOUtils.copy(iStream, oStream);
            }
            catch(Exception e) {
                _logger.warn(e.getMessage(), e);
            }
            finally {
                if (oStream != null) {
                    try {
                        oStream.close();
                    }
                    catch (IOException e) {
                        _logger.error("Error closing stream", e);
                    }
                }
            }
        }
    }

    // Writes the given bytes to the cached file
    public void write(byte[] bytes, boolean append) throws IOException
    {
        if (!_readOnly) {
            OutputStream oStream = null;
            try {
                oStream = getOutputStream(append);
                oStream.write(bytes);
            }
            catch(Exception e){
                _logger.warn(e.getMessage(), e);
            }
            finally {
                if (oStream != null) {
                    oStream.close();
                }
            }
        }
    }

    /**
     * Opens a stream for writing
     * @param append whether to append to the existing file
     * @return stream for writing
     * @exception FileNotFoundException
     */
    private OutputStream getOutputStream(boolean append)
         throws FileNotFoundException {
        // Every call opens a new stream; append false truncates the file.
        return(new BufferedOutputStream(
                   new FileOutputStream(_cacheFile, append)));
    }
}
