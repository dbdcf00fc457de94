package com.velledex.cache;

import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.util.CacheRequestHandleMap.CachedInfo;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.database.preferences.Preferences.CacheFreshnessOptions;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

/**
 * All events exposed by CacheEngine
 *
 */
public interface CacheEngineEventAPI
{
    void onAddFileCommitted(long handle, long fileSize);

    void onCloseCache(long handle, long status, boolean needsRefresh, boolean isCachable, boolean partialBodyNeedsRefresh);

    /**
     * Unlike onCloseCache, this variant also receives the cached entry info and the preferences in
     * effect.
     */
    void onCloseCacheCompleted(long handle, long status, boolean needsRefresh, boolean isCachable, boolean partialBodyNeedsRefresh, CachedInfo cachedInfo, Preferences prefs);

    /**
     * Carries the cached entry info and preferences along with the committed byte count.
     */
    void onCommitBody(long handle, CachedInfo cachedInfo, Preferences prefs, long byteWritten);

    /**
     * sessionId, comScore and moboOnly are boxed types, so implementations must handle null for
     * each.
     */
    void onEndSession(Long sessionId, String host, Account acct, Boolean comScore, Boolean moboOnly, String method, boolean clearCache, boolean muteSystem);

    /**
     * both cache hit, cache miss, and tunnel traffic
     *
     * this gets called on all unmobolized traffic after it's been mobolized via a com mapping
     */
    void onOpenCacheMobilized(Account acct,
                              boolean isFiftyFifty,
                              boolean isCachableUrl,
                              long handle,
                              String url,
                              CacheFreshnessOptions cacheFreshnessOptions,
                              HttpRequest request);

    // this gets called for non-com mapping traffic (including a 404 for a convert url with com mapping)
    void onOpenCacheNonMobilized(long handle, String url, CacheFreshnessOptions cacheFreshnessOptions, HttpRequest request);

    /**
     * The requested count is an int while the count actually read is a long; the two may differ.
     */
    void onReadBody(long handle, int offset, int numBytesToRead, long numBytesRead, CachedInfo cachedInfo);

    void onReadDataComplete(long handle, long bytesRead, boolean needsRefresh, boolean isCacheable, boolean partialBodyNeedsRefresh);

    void onReadHeader(long handle, String header, HttpResponse httpResponse);

    /**
     * Receives the raw header text, whereas CacheEngineListener receives a parsed HttpResponse.
     */
    void onReceivedResponse(long handle, String responseHeaders);

    /**
     * Called when a request is handled by an OpenCacheHandler, for example the
     * built-in requests CROSSDOMAIN, CLIENTACCESSPOLICY, internal URL's and LOOKUPKEY.
     * 
     * @param acct - Account information
     * @param request - OpenCacheRequest information
     * @param response - OpenCacheResponse information 
     */
    void onRequestHandled(Account acct, OpenCacheRequest request, OpenCacheResponse response);

    void onStartSession(Long sessionId, String url);

    void onWriteBody(long handle, boolean eof);

    void onWriteHeaders(long handle, HttpResponse httpResponse);
}
