/*
 * Serves a cached response body from a file that is opened read-only once, at construction, and
 * then read at any offset. If the file is missing at that point, the handle stays null and read
 * does nothing. exists, getLength and the other queries still ask the file system on each call.
 */
package com.velledex.cache.util;

import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

public class ResponseBodyFile implements ResponseBodyAPI {

    private final Logger LOGGER = MoboLogger.INSTANCE
    .getLogger(ResponseBodyFile.class.getName());
    
    private final File _file;

    private final RandomAccessFile _rafile;

    public ResponseBodyFile(final File file) {
        assert file != null;
        _file = file;
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(_file, "r");
        } catch (FileNotFoundException e) {
            //ignore - file does not exist
        } finally {
            // Assigned in finally so the final field is set on both paths, and is null when
            // opening failed.
            _rafile = f;
        }
    }
    
    /** (non-Javadoc)
     * @see com.velledex.cache.util.ResponseBodyAPI#close()
     */
    @Override
    public void close() {
        if (_rafile != null) {
            try {
                _rafile.close();
            } catch (IOException e) {
                LOGGER.warn(e);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.velledex.cache.util.ResponseBodyAPI#exists()
     */
    @Override
    public boolean exists() {
        return _file.exists();
    }

    /* (non-Javadoc)
     * @see com.velledex.cache.util.ResponseBodyAPI#getAbsolutePath()
     */
    @Override
    public String getAbsolutePath() {
        return _file.getAbsolutePath();
    }

    public long getLastModified() {
        return _file.lastModified();
    }

    @Override
    public long getLength() {
        return _file.length();
    }

    /* (non-Javadoc)
     * @see com.velledex.cache.util.ResponseBodyAPI#getName()
     */
    @Override
    public String getName() {
        return _file.getName();
    }
    
    /* (non-Javadoc)
     * @see com.velledex.cache.util.ResponseBodyAPI#read(java.nio.ByteBuffer, int)
     */
    @Override
    public void read(final ByteBuffer buffer, final int offset) {
        // Nothing is read when the offset is at or past the current file length.
        if (_file.length() > offset && _rafile != null) {
            final FileChannel channel = _rafile.getChannel();
            try {
                // A positional read: it fills at most buffer.remaining() bytes starting at offset
                // and does not move the file pointer, so reads at different offsets do not disturb
                // each other. I/O errors are logged, not thrown.
                channel.read(buffer, offset);
            } catch (IOException e) {
               LOGGER.warn(e);
            }
        }
    }
}
