package com.velledex.cache;

import com.velledex.common.database.accounts.Account;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velverex.agent.messaging.model.ConnectionType;

/**
 * All events exposed by CacheEngine
 *
 */
public interface CacheEngineListener
{

    void onAddFileCommitted(long handle, long fileSize);

    void onCloseCache(long handle, long status, boolean needsRefresh, boolean isCachable, boolean partialBodyNeedsRefresh);

    /**
     * sessionId, comScore and moboOnly are boxed types, so listeners must handle null. Unlike the
     * event API, this also passes url, realm and connection type.
     */
    void onEndSession(Long sessionId, String host, Account acct, Boolean comScore, Boolean moboOnly, String url, String realm, String method, boolean clearCache, boolean muteSystem, ConnectionType connectionType);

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
                              String host,
                              String realm,
                              String method,
                              HttpRequest request,
                              ConnectionType connectionType);

    /**
     * this gets called for non-com mapping traffic (including a 404 for a convert url with com mapping)
     */
    void onOpenCacheNonMobilized(long handle,
                                 String url,
                                 String host,
                                 String realm,
                                 String method,
                                 HttpRequest request,
                                 ConnectionType connectionType);

    /**
     * The requested count is an int while the count actually read is a long.
     */
    void onReadBody(long handle, int offset, int numBytesToRead, long numBytesRead);

    /**
     * when the cache engine is done reading the body
     * @param handle cache handle
     */
    void onReadBodyComplete(long handle);

    void onReadDataComplete(long handle, long numBytesRead, boolean freshResponseExpected, boolean isUrlCachable, boolean partialBodyRequested);

    void onReadHeader(long handle, String header, HttpResponse httpResponse);

    /**
     * Receives a parsed response, whereas CacheEngineEventAPI.onReceivedResponse receives the raw
     * header text.
     */
    void onReceivedResponse(long handle, HttpResponse httpResponse);

    void onStartSession(Long sessionId, String url);

    void onWriteBody(long handle, boolean eof);

    void onWriteHeaders(long handle, HttpResponse httpResponse);
}
