package com.velledex.cache.postprocess;

import com.velledex.cache.util.CacheRequestHandleMap.CachedInfo;
import com.velledex.common.database.preferences.Preferences;

/**
 * Post-processor for VermeerGetDocumentResponse objects.
 *
 * No action takes place in response to the close cache handle event.
 *
 */
public class VermeerGetDocumentPostProcessor extends CloseCachePostProcessor
{
    /**
     * constructor
     * 
     * @param cachedInfo the CachedInfo object
     * @param prefs The client preferences
     */
    public VermeerGetDocumentPostProcessor
    (CachedInfo cachedInfo, Preferences prefs)
    {
        // The base class stores both values; this class adds no state of its own.
        super(cachedInfo, prefs);
    }
    
    /**
     * Deliberately takes no action on the close cache handle event, as the class comment states.
     */
    public void postProcess()
    {
    }
}
