package com.velledex.common.database.cache;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ODBObject;
import com.velledex.common.manager.MoboMmcLogger;
import com.velledex.common.manager.MoboMmcLoggerFactory;
import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Represents a Mobo Account Data file.
 * An AccountDataFile holds account data in a file in the account's cache directory.
 */

public class AccountDataFile extends ODBObject implements Serializable,
        Cloneable
{
    /**
     * The sub-directory for account data files.
     */
    public static final String DIRECTORY_EXTENSION = "pending_write";

    /**
     * The file extension used by AccountDataFile.
     * 
     * Thus "<directory>/<hash>.AccountData".
     */
    private static final String EXTENSION = ".AccountData";

    private static final long serialVersionUID = 1503355413998195242L;

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(AccountDataFile.class.getName());
    private static final MoboMmcLogger MMC = MoboMmcLoggerFactory.getLogger(AccountDataFile.class);
    
    // -------------------------------------------------------------------------
    // - Instance Fields
    // -------------------------------------------------------------------------
    
    private int _acctUid;
    private int _ownerUid;
    /**
     * Random per instance, so two objects with the same owner and account uids still use different
     * file names. It is the basis of hashCode and of equals.
     */
    private final int _uid = UUID.randomUUID().hashCode();
    /**
     * Held only for the in-memory form; getLocalData hands it out once.
     */
    private byte[] localData;
    
    // -------------------------------------------------------------------------
    // - Constructors
    // -------------------------------------------------------------------------

    public AccountDataFile(final int ownerUid, final int acctUid)
    {
        super();
        
        this._ownerUid = ownerUid;
        this._acctUid = acctUid;
    }
    
    /**
     * Constructor which reads the data bytes from an InputStream
     * and saves them to the file system as a AccountData cache file.
     * @param ownerUid int uid associated with the data.
     * @param acctUid int uid of the account associated with the data.
     * @param data java.io.InputStream
     * @throws IOException if there was a problem reading from the input stream
     * or writing to the file system.
     */
    public AccountDataFile(final int ownerUid, final int acctUid, final InputStream data)
        throws IOException
    {
        this(ownerUid, acctUid);
        
        // The file is written during construction; a null stream writes no file.
        saveAccountData(data);
    }
    
    /**
     * Constructor
     * @param ownerUid the owner's uid
     * @param acctUid the uid of the account associated with the data
     * @param data the content to store
     * @throws IOException if an I/O error occurs
     */
    public AccountDataFile(final int ownerUid, final int acctUid, final byte[] data)
        throws IOException
    {
        this(ownerUid, acctUid);
        
        saveAccountData(data);
    }

    /**
     * Create an AccountDataFile containing locally available data.
     * No file is written.
     */
    public AccountDataFile(final int ownerUid, final int acctUid, final byte[] data, final boolean isLocal)
    {
        this(ownerUid, acctUid);
        
        // No file is written; the bytes stay in memory until getLocalData takes them.
        this.localData = data;
    }

    // -------------------------------------------------------------------------
    // - Static Methods
    // -------------------------------------------------------------------------
    
    static public String getAccountDataFileDirectory(final int acctUid)
    {
        final StringBuilder fileName = new StringBuilder();
        
        fileName.append(CacheDir.getAcctCacheDir(acctUid));
        fileName.append(DIRECTORY_EXTENSION);
        return(fileName.toString());
    }

    // -------------------------------------------------------------------------
    // - Ad-hoc Methods
    // -------------------------------------------------------------------------

    public static int purgeCacheDir(final Account account, final boolean purgeAll) throws IllegalAccessException
    {
        // Works on the account's pending_write directory, the same directory
        // getAccountDataFileName writes into.
        return CacheDir.purgeCacheDir(new File(getAccountDataFileDirectory(account.getUid())), account, purgeAll);
    }

    // -------------------------------------------------------------------------
    // - Private Methods
    // -------------------------------------------------------------------------

    /**
     * Reads the account data from the incoming InputStream and
     * writes the data to the file system as an AccountData cache file.
     * @param data A java.io.InputStream
     * @throws IOException If there was a problem reading from the
     * input stream or writing to the file system.
     */
    private void saveAccountData(final InputStream data)
    	throws IOException
    {
        if (data != null)
        {
            // Getting the name creates the directory if needed and throws IOException when it
            // cannot.
            final String fileName = getAccountDataFileName();
            final File file = new File(fileName);
            // FileOutputStream replaces any existing file of that name.
            final OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
    
            try
            {
                LOGGER.info("Creating account data file: " + fileName);
                
    			// The caller keeps ownership of the input stream; it is not closed here.
    			// IOUtils.copy returns -1 for more than 2 GB, so the logged count can be -1.
    			final int bytesWritten = IOUtils.copy(data, fos);
    			if (LOGGER.isDebugEnabled())
    				LOGGER.debug("Wrote " + bytesWritten + " bytes to " + fileName);
            }
            finally
            {
                // Cannot leave the file or the stream open because it will prevent deletion of the file
                fos.close();
            }
        }
    }

    /**
     * Writes the account data to the file system as an AccountData cache file.
     * The cache file gets cleaned up when cleanup() is called.
     * @param data
     * @throws IOException If there was a problem writing to the file
     */
    private void saveAccountData(final byte[] data)
    	throws IOException
    {
        if (data != null)
        {
            final String fileName = getAccountDataFileName();
            final File file = new File(fileName);
            final OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
            
            try
            {
                LOGGER.info("Creating account data file: " + fileName);
                
                // An empty array creates an empty file; a null array writes no file.
                fos.write(data);
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Wrote " + data.length + " bytes to " + fileName);
            }
            finally
            {
                // Cannot leave the file or the stream open because it will prevent deletion of the file
                fos.close();
            }
        }
    }

    // -------------------------------------------------------------------------
    // - Instance Methods
    // -------------------------------------------------------------------------

    public void cleanup()
    {
        try
        {
    	    // Getting the name can create the cache directory. A failure to create it is logged
    	    // here, not thrown.
    	    final String fileName = getAccountDataFileName();
        
            final File file = new File(fileName);
            if (file.exists())
            {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Deleting account data file: " + fileName);

                // A failed delete is only logged; the file stays, and cleanup can be called again.
                boolean result = file.delete();
                if (!result)
                    LOGGER.warn("Unable to delete file: " + fileName);
    			
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Deleted account data file: " + fileName);
            }
        }
        catch (IOException e)
        {
            LOGGER.warn(e);
        }
    }
    
    public Object clone()
    {
        try 
        {
            return(super.clone());
        }
        catch(CloneNotSupportedException e)
        {
            // Reached only if a superclass refuses cloning; this class declares Cloneable.
            throw(new AssertionError());
        }
    }

    /**
     * Objects with equal _uid are equal; otherwise ODBObject's equals decides.
     */
    public boolean equals(Object obj)
    {
        // Currently ODB classes compare by UID
        return((obj instanceof AccountDataFile && ((AccountDataFile)obj)._uid == _uid) ? true : super.equals(obj));
    }

    /**
     * Returns the file name used to save the AccountDataFile object.
     * @return String file name
     * @throws IOException if the cache directory can not be created
     */
    public String getAccountDataFileName()
        throws IOException
    {
        StringBuilder s = new StringBuilder();
        
        // Generate a (near) unique name for the file
        HashCodeBuilder hcb = new HashCodeBuilder(17, 37);
        // HashCodeBuilder(17, 37) folds in each value as total * 37 + value, with int overflow.
        // For _uid 1, owner 2 and account 3: 17*37+1 = 630, 630*37+2 = 23312, 23312*37+3 = 862547,
        // giving "862547.AccountData".
        hcb.append(_uid)
           .append(_ownerUid)
           .append(_acctUid);

        s.append(getAccountDataFileDirectory(_acctUid));
        
        File f = new File(s.toString());
        
        // mkdirs returns false when the directory already exists, so exists() separates that case
        // from a real failure.
        if (!f.mkdirs() && !f.exists())
        {
            LOGGER.error("getAccountDataFileName: unable to create directory " + s.toString());
            MMC.log("getAccountDataFileName: unable to create directory " + s.toString());
            throw(new IOException("Unable to create cache dir: " + f.getAbsolutePath()));
        }
        
        s.append('/');
        s.append(hcb.toHashCode());
        s.append(EXTENSION);
        
        return(s.toString());
    }
    
    /**
     * Reads the contents of the AccountDataFile from the file system into a byte array
     * and returns the byte array.
     * @return A byte array containing the AccountDataFile's data,
     * or null if the file does not exist.
     * @throws IOException if there was an error reading from the file.
     */
    public byte[] getBytes()
        throws IOException
    {
        byte[] result = null;
        
        final String filename = getAccountDataFileName();
        final File file = new File(filename);
        
        // If there's no such file, the object doesn't have data and return null;
        if (file.exists())
        {
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
    
            try
            {
                long length = file.length();
        
                // Calculate the length of the byte array to allocate.  If the length of the
                // file is more than can fit in an int, throw an exception.
                if (length > Integer.MAX_VALUE)
                    throw(new IOException("File too large to read (length=" + length + ")"));
                result = new byte[(int)length];
                
                // Read in the data from the file.  They may get data in increments, so repeatedly
                // call read until either all the data has been read or there are no more bytes
                // to be read.
                int offset = 0;
                for (;offset < result.length;)
                {
                    int bytesRead = fis.read(result, offset, result.length - offset);
                    if (bytesRead < 0)
                        break;
                    offset += bytesRead;
                }
                // If there aren't as many bytes as appeared to exist in the file, throw an IOException
                if (offset < result.length)
                    throw(new IOException("Could not completely read file " + file.getName()));
            }
            finally
            {
                try
                {
                    // A close failure is only logged, so the bytes already read are still
                    // returned.
                    fis.close();
                }
                catch (IOException e)
                {
                    // Unlikely failure
                    LOGGER.warn("Error closing stream", e);
                }
            }
        }
        // Null when no file exists; an empty file gives a zero-length array.
        return result;
    }
    
    public byte[] getLocalData()
    {
        // Hands the bytes out once. A second call returns null until loadLocalData or the
        // constructor sets them again.
        final byte[] data = this.localData;
        this.localData = null;
        return data;
    }

    /**
     * Matches equals for objects with the same _uid.
     */
    public int hashCode()
    {
        // Currently ODB classes compare by UID
        return(_uid);
    }

    public void loadLocalData() throws IOException
    {
        // Null when no file exists. An IOException from reading propagates and leaves localData
        // unchanged.
        this.localData = getBytes();
    }

    /**
     * Updates this object from another AccountDataFile with the same uid.
     */
    public void update(Object obj)
    {
        // Null and other types are rejected with IllegalArgumentException.
        if (obj instanceof AccountDataFile == false)
            throw(new IllegalArgumentException("Object is not an AccountDataFile"));
    
        AccountDataFile that = (AccountDataFile)obj;
        
        // Verify they have the same uid
        assert(this._uid == that._uid);
        
        super.update(obj);
    }

}
