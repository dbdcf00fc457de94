package com.velledex.cache.protocol;

/**
 * PageInfo provides the information needed for rendering webpage information in
 * the Vermeer UI.
 *
 */
public class PageInfo 
{
    /**
     * May be null, since makeCacheUtilizationInfo can return null; toString then prints "null".
     */
    private final CacheUtilizationInfo _cacheUtilization;
    private final long _lastUpdated;
    private final boolean _isPinned;

    /**
     * PageInfo constructor
     * 
     * @param pinned true if the page is pinned, false otherwise
     * @param cacheUtil CacheUtilizationInfo object for the page
     * @param lastUpdated the time the page was last updated, specified in epoc
     * time (long)
     */
    public PageInfo
    (boolean pinned, CacheUtilizationInfo cacheUtil, long lastUpdated)
    {
        // Values are stored unchecked; lastUpdated is kept in the units the caller provides.
        _isPinned = pinned;
        _cacheUtilization = cacheUtil;
        _lastUpdated = lastUpdated;
    }
    
    /**
     * indicates whether this page is a pinned page
     * @return true if the page is pinned, false otherwise 
     */
    public boolean isPinned()
    {
        return _isPinned;
    }

    /**
     * get the cache utilization
     *
     * @return the CacheUtilizationInfo object for this page
     */
    public CacheUtilizationInfo getCacheUtilization()
    {
        return _cacheUtilization;
    }

    /**
     * get time this page was last updated
     *
     * @return the time the page was last updated, specified in epoc
     * time (long)
     */
    public long getLastUpdated()
    {
        return _lastUpdated;
    }

    /**
     * String value of object, used for debugging & logging
     *
     * @return the String value of this PageInfo 
     */
    public String toString()
    {
        return "PageInfo: isPinned=" + _isPinned +
               " cacheUtilization=" + _cacheUtilization +
               " lastUpdated=" + _lastUpdated;
    }
}
