/*
 * Adapts NoncachedUrlAPI to the cache engine: add forwards every URL to the shared
 * CacheEngineStatics singleton. The stored engine reference is not used by add.
 */
package com.velledex.cache;

import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.common.database.cache.NoncachedUrlAPI;

class CacheEngineNoncachedUrlApi implements NoncachedUrlAPI
{
    final CacheEngine engine;

    CacheEngineNoncachedUrlApi(CacheEngine engine)
    {
        this.engine = engine;
    }

    /////////////////////////////////////////////////////////////////////////
    // NoncachedUrlAPI
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void add(String noncachedUrl)
    {
        CacheEngineStatics.getInstance().addNoncachedUrl(noncachedUrl);
    }
}
