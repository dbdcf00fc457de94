package com.velledex.common.database.cache;

import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.log4j.Logger;

/** 
 * <p>
 * This is a holder for a byte array used for bodies. You can set the number
 * of bytes to be held in memory, and the rest will be saved in a file. 
 * </p><p>
 * If a body is null, will not give you input stream (ie, return null)
 * </p><p>
 * Call cleanup() to remove the file.
 * </p>
 */
public class FileBackedByteArray {
    private static final Logger LOGGER =
        MoboLogger.INSTANCE.getLogger(FileBackedByteArray.class.getName());
    private final int _acctUid;
    
    /*
     * Until overwriteFragment is called _originalBytes is the full byte array
     * and _dataFile is null. After overwriteFragment is called, _originalBytes
     * is null and _dataFile contains the entire body. These master members
     * allow the class to be responsible for making the consistent views for
     * each of the public members. 
     */
    private final int _bytesInMemory;
    private byte[] _originalBytes;
    private boolean _fragmentOverwritten = false;
    private AccountDataFile _dataFile;
    
    private final int _uid;
    private int _newBodyLength = 0;

    /**
     * Construct a FileBackedByteArray from a complete byte array.
     * 
     * @param bytesInMemory number of bytes to be held in memory.
     * @param body byte array, must not be null
     * @param acctUid account uid
     */
    public FileBackedByteArray(int bytesInMemory, 
                               byte[] body, 
                               int acctUid) {
        assert(body != null);
        
        // A negative count keeps the whole body in memory, and the count is clamped to the body
        // length. For a 100-byte body, 40 gives 40, -1 gives 100 and 500 gives 100.
        _bytesInMemory = Math.min(bytesInMemory < 0 ? body.length : 
                                  bytesInMemory, body.length);
        _originalBytes = body;
        _acctUid = acctUid;
        // Create a relatively unique (i.e. probability of collision is low)
        // identifier for the temp file based on the UUID hashcode
        _uid = UUID.randomUUID().hashCode();
        // The length stays the original length until overwriteFragment succeeds.
        _newBodyLength = body.length;
    }
    
    /**
     * Removes the backing file used for holding the array; you probably want
     * to call this whenever you're done with the array.
     */
    public void cleanup() {
        // _dataFile is not cleared, so finalize calls _dataFile.cleanup() again after an explicit
        // cleanup.
        if (_dataFile != null) {
            _dataFile.cleanup();
        }
    }
    
    /**
     * Removes the temp file used to hold the byte array if this is garbage
     * collected.
     */
    protected void finalize() throws Throwable {
        try {
            cleanup();
        }
        finally {
            super.finalize();
        }
    }

    public int getAcctUid() {
        return _acctUid;
    }
    
    /**
     * Gets all the bytes in the array (provided the array isn't null)
     * @return inputstream holding the data in the array.
     */
    public InputStream getBytes() {
        // Before an overwrite, the original array is served from memory. After one, the backing
        // file is read. Returns null when neither is available or the file cannot be opened.
        if (!_fragmentOverwritten && _originalBytes != null) {
            return new BufferedInputStream(new ByteArrayInputStream(_originalBytes));
        }
        else if (_dataFile != null) {
            try {
                return new BufferedInputStream(
                    new FileInputStream(_dataFile.getAccountDataFileName()));
            }
            catch (FileNotFoundException e) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Data file doesn't exist", e);
            }
            catch (Exception e) {
                LOGGER.error("Error reading body", e);
            }
        }
        
        return null;
    }

    public byte[] getBytesInMemory() {
        byte[] inmemory;
        // When every byte is in memory, the same array is returned, not a copy. Otherwise the
        // prefix is copied, e.g. 40 of 100 bytes gives a new 40-byte array.
        if (_originalBytes != null && _bytesInMemory == _originalBytes.length) {
            inmemory = _originalBytes;
        }
        else {
            inmemory = new byte[_bytesInMemory];
            System.arraycopy(_originalBytes, 0, inmemory, 0, _bytesInMemory);
        }
        return inmemory;
    }

    public int getNewBodyLength() {
        return _newBodyLength;
    }

    /**
     * Replaces the in-memory bytes with the given fragment and writes the
     * whole body to the backing file.
     * @param fragment new in-memory part of the body, must not be null
     */
    public void overwriteFragment(byte[] fragment) {
        assert(fragment != null);
        // Any earlier backing file is removed first. The new file reuses the same _uid and
        // account.
        if (_dataFile != null) {
            cleanup();
        }

        _dataFile = new AccountDataFile(_uid, _acctUid);

        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(
            		new FileOutputStream(
            				new File(_dataFile.getAccountDataFileName())));
            // The file holds the fragment followed by the original tail beyond _bytesInMemory. For
            // an original of 100 bytes with 40 in memory and a 25-byte fragment, that is 25 + 60 =
            // 85 bytes, and _newBodyLength becomes 85.
            out.write(fragment);
            if (_originalBytes != null) {
                if (_bytesInMemory < _originalBytes.length) {
                    out.write(_originalBytes, 
                              _bytesInMemory, 
                              (_originalBytes.length - _bytesInMemory));
                }
            }
            // These fields change only after both writes succeed. After an exception getBytes
            // still serves the original array.
            _fragmentOverwritten = true;
            _newBodyLength = fragment.length +
                (_originalBytes.length - _bytesInMemory);
            _originalBytes = null;
        }
        catch (Exception e) {
            LOGGER.error("Error updating request body", e);
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    LOGGER.error("Error closing output stream", e);
                }
            }
        }
    }
}
