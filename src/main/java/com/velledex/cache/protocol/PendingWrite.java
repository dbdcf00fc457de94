package com.velledex.cache.protocol;

import com.velledex.common.database.cache.WriteRequestMetaInfo;

/**
 * PendingWrite containing the metaInfo for a pending item as well as the
 * pending item url.
 */
public class PendingWrite
{
    /** The pendingItemAccessUrl of the pendingWrite */
    private final String _pendingItemAccessUrl;
    
    /** The WriteRequestMetaInfo object */
    private final WriteRequestMetaInfo _writeRequestMetaInfo;
    
    /**
     * PendingWrite constructor
     * 
     * @param pendingItemAccessUrl The pendingItemAccessUrl of the pendingWrite
     * @param writeRequestMetaInfo The WriteRequestMetaInfo object
     */
    public PendingWrite
    (String pendingItemAccessUrl, WriteRequestMetaInfo writeRequestMetaInfo)
    {
        // Both values are stored as given, nulls included, and are never changed afterwards.
        _pendingItemAccessUrl = pendingItemAccessUrl;
        _writeRequestMetaInfo = writeRequestMetaInfo;
    }

    /**
     * Returns the stored references directly.
     */
    public String getPendingItemAccessUrl() { return _pendingItemAccessUrl; } 
    public WriteRequestMetaInfo getWriteRequestMetaInfo()
    {
        return _writeRequestMetaInfo;
    }
}
