/*
 * Forwards the same way as CacheEngineNoncachedUrlApi: add passes each URL to the
 * CacheEngineStatics singleton, so URLs added through either adapter end up in one place. The held
 * engine is not used here.
 */
package com.velledex.cache;

import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.common.database.cache.NoncachedUrlAPI;

class CacheEngineNoncachedUrlApiSecond implements NoncachedUrlAPI
{
    final CacheEngine engine;

    CacheEngineNoncachedUrlApiSecond(CacheEngine engine)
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
