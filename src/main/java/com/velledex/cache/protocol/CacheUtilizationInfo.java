package com.velledex.cache.protocol;

import com.velledex.cache.tracking.SessionCacheUtilization;
import com.velledex.cache.tracking.SessionRequest;

import java.util.Iterator;

/**
 * Provides cache utilization for a single webpage view
 *
 */
public class CacheUtilizationInfo 
{    
    // the number of bytes retrieved from the cache
    private final long _cacheBytes;
    // the number of total bytes for the request
    private final long _totalBytes;

    /** 
     * Constructor
     * 
     * @param cacheBytes the number of bytes retrieved from the cache
     * @param totalBytes the number of total bytes for the request
     */
    public CacheUtilizationInfo(long cacheBytes, long totalBytes)
    {
        _cacheBytes = cacheBytes;
        _totalBytes = totalBytes;
    }

    /**
     * static factory method to create a CacheUtilizationInfo object given an
     * SessionCacheUtilization object 
     * 
     * @param cacheUtil the SessionCacheUtilization object
     * @return a CacheUtilizationInfo object or null if conversion was not
     * possible
     */
    public static CacheUtilizationInfo makeCacheUtilizationInfo
    (SessionCacheUtilization cacheUtil)
    {
        CacheUtilizationInfo retval = null;
        
        // A null argument or an empty request list gives null rather than a zero-byte object, so
        // callers must handle null.
        if (cacheUtil != null && !cacheUtil.getSessionRequests().isEmpty())
        {
            long cacheBytes = 0;
            long totalBytes = 0;
            for (Iterator i = cacheUtil.getSessionRequests().iterator();
                 i.hasNext();)
            {
                SessionRequest sesreq = (SessionRequest)i.next();
                // Every request counts toward the total; only cache-served ones count toward
                // cacheBytes. Example: 100 bytes from cache plus 300 bytes not cached gives
                // cacheBytes=100, totalBytes=400.
                totalBytes += sesreq.getObjectSize();
                cacheBytes =
                    (sesreq.getUsedCache() ?
                         (sesreq.getObjectSize() + cacheBytes) : cacheBytes);
            }
            retval = new CacheUtilizationInfo(cacheBytes, totalBytes);
        }
        
        return retval;
    }    
    
    /**
     * getter method for the cache bytes
     * 
     * @return the number of bytes retrieved from the cache
     */
    public long getCacheBytes()
    {
        return _cacheBytes;
    }
    
    /**
     * getter method for the total bytes
     * 
     * @return the number of total bytes for the request
     */
    public long getTotalBytes()
    {
        return _totalBytes;
    }    

    /**
     * String value of object, used for debugging & logging
     *
     * @return the String value of this CacheUtilizationInfo 
     */
    public String toString()
    {
        return "CacheUtilizationInfo: cacheBytes=" + _cacheBytes +
               " totalBytes=" + _totalBytes;
    }
}
