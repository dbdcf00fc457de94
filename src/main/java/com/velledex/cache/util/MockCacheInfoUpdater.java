/*
 * No-op CacheInfoUpdaterAPI: updateLastModified ignores its url and does nothing.
 */
package com.velledex.cache.util;

public class MockCacheInfoUpdater
    implements CacheInfoUpdaterAPI
{

    public void updateLastModified(String url)
    {
        // nothing
    }

}
