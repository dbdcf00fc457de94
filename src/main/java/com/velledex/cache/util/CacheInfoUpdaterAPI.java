/*
 * Declares a single operation, updateLastModified, receiving one URL string.
 */
package com.velledex.cache.util;

public interface CacheInfoUpdaterAPI {
    public abstract void updateLastModified(String url);
}
