/*
 * Makes a fixed response serve as a cache hit for one open-cache request by registering a
 * CachedInfo under the response's cache handle and setting the flags a hit needs. One overload
 * takes an in-memory HttpResponse whose body becomes a byte-array body. The other resolves a
 * configured file by name through the cache lookup rooted at the bin directory. When the
 * preferences have SIP disabled, both overloads only mark the response as needing a refresh with
 * no cached response, so callers must handle a miss.
 */
package com.velledex.cache;

import com.velledex.cache.config.Configuration;
import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.cache.util.CacheLookupResult;
import com.velledex.cache.util.CacheRequestHandleMap;
import com.velledex.cache.util.CacheRequestHandleMap.CachedInfo;
import com.velledex.cache.util.ResponseBodyByteArray;
import com.velledex.cache.util.ResponseBodyFile;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

/**
 * Helpers that register canned responses on an OpenCacheResponse
 */
public class CannedResponse
{
    /**
     * Registers the given http response as the canned response for the cache handle.
     */
    public static void setCannedResponse(Account acct, OpenCacheResponse r, HttpResponse h, String url, Preferences prefs)
    {
        // With SIP off, no CachedInfo is registered and the response reports a miss that needs
        // refreshing.
        if (!prefs.isSIPenabled())
        {
            r.setCacheNeedsRefresh(true);
            r.setCacheResponseExists(false);
        }
        else
        {
            // The handle from r is both the map key and a field of the CachedInfo, which ties the
            // entry to this one request.
            CacheRequestHandleMap.getInstance().
                    addCacheRequestHandle(r.getCacheHandle(), new CachedInfo(
                            acct,
                            null,
                            null,
                            h,
                            new ResponseBodyByteArray(url, h.getBody()),
                            CacheEngine.getProcessID(),
                            r.getCacheHandle(),
                            url,
                            null), prefs);

            r.setIsRequestCachable(true);
            r.setCacheNeedsRefresh(false);
            r.setCacheResponseExists(true);

            // A null body gives a size of 0; otherwise the size is the byte count, so a 512-byte
            // body gives 512.
            if(h.getBody() == null)
            {
                r.setCachedObjectSize(0);
            }
            else
            {
                r.setCachedObjectSize(h.getBody().length);
            }

            // Added for canned response support.
            r.setCannedResponse(true);
        }
    }

    /**
     * Registers the configured canned response file for the cache handle.
     */
    public static void setCannedResponse(Account acct, HttpRequest h, OpenCacheResponse r, Configuration.CannedResponse cr, String url, Preferences prefs)
    {
        if (!prefs.isSIPenabled())
        {
            r.setCacheNeedsRefresh(true);
            r.setCacheResponseExists(false);
        }
        else
        {
            // The configured file name is the lookup key, and the lookup is rooted at the bin
            // directory with the other arguments left null.
            String lookupKey = cr.getFileName();

            CacheLookupResult result = CacheEngineStatics.getInstance().getCacheLookup().lookup(null,lookupKey, null, MoboPaths.BIN_DIR.toString());

            // The result is fixed by file name; it must not be modified.
            result.setReadOnly(true);

            CacheRequestHandleMap.getInstance().
                    addCacheRequestHandle(r.getCacheHandle(), new CachedInfo(
                            acct,
                            lookupKey,
                            result,
                            new ResponseBodyFile(result.getCachedBodyFile()),
                            CacheEngineStatics.getInstance().getPid(),
                            r.getCacheHandle(), url, null), prefs);

            r.setIsRequestCachable(true);
            r.setCacheNeedsRefresh(false);
            r.setCacheResponseExists(true);

            // Added for canned response support.
            r.setCannedResponse(true);

            // Size and body path come from the file only when it exists. A missing file leaves
            // size 0 and no body path, while the flags above still report a cached response.
            if((result.getCachedBodyFile()) != null && result.getCachedBodyFile().exists())
            {
                r.setCachedObjectSize(result.getCachedBodyFile().length());
                r.setCacheResponseBodyFile(result.getCachedBodyFile().getAbsolutePath());
            }
            else
            {
                r.setCachedObjectSize(0);
            }
        }
    }
}
