/*
 * Immutable pair of cache validators, an entity-tag string and a last-modified date string, each
 * kept exactly as passed, null included.
 */
package com.velledex.cache;

public class CacheValidators
{
    private final String _eTags;
    private final String _lastModifiedDate;

    public CacheValidators(String eTags, String lastModifiedDate)
    {
        _eTags = eTags;
        _lastModifiedDate = lastModifiedDate;
    }

    public String getETags()
    {
        return _eTags;
    }

    public String getLastModifiedDate()
    {
        return _lastModifiedDate;
    }
}
