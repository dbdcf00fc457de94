package com.velledex.cache.protocol;

/**
 * Immutable holder for a site's cache utilization. The value may be null when
 * makeCacheUtilizationInfo had no requests.
 */
public class SiteInfo 
{
    private final CacheUtilizationInfo _cacheUtilization;

    /**
     * SiteInfo constructor
     * 
     * @param cacheUtil CacheUtilizationInfo object for the site
     */
    public SiteInfo(CacheUtilizationInfo cacheUtil)
    {
        _cacheUtilization = cacheUtil;
    }
    
    /**
     * get the cache utilization for the site
     * 
     * @return CacheUtilizationInfo object for the site 
     */
    public CacheUtilizationInfo getCacheUtilization()
    {
        return _cacheUtilization;
    }

    /**
     * String value of object, used for debugging & logging
     *
     * @return the String value of this SiteInfo 
     */
    public String toString()
    {
        return "SiteInfo: cacheUtilization=" + _cacheUtilization;
    }
}
