/*
 * Declares the operations a cache engine offers its callers: starting and ending sessions,
 * connecting to and opening cache entries, reading and writing headers and bodies, and committing
 * and closing entries. It also covers account, statistics and callback lookups. The long handles
 * returned by connectCache, or carried in an OpenCacheResponse, are the keys that later calls such
 * as readBody, writeHeaders, closeCache and disconnectCache take, so a caller keeps each handle
 * and passes it on. Several methods take single-slot arrays, which an implementation can write
 * into to return more than one value.
 */
package com.velledex.cache;

import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.cache.util.CacheRequestHandleMap.CachedInfo;
import com.velledex.cache.util.ReloadWindowExtension;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.CacheClientCallbackAPI;
import com.velledex.common.database.cache.SessionUrls;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.RemoteException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

/**
 * API for the cache engine
 */
public interface CacheEngineAPI
{
    void addCacheHandleIgnoredThreads(String file);

    void cancelDownload(long cacheHandle) throws NotFoundException;

    void cancelDownload(String url) throws NotFoundException;

    /**
     * checks to see if the account is scout enabled
     */
    boolean checkScoutEnabled(Account acct,
                              String url,
                              HttpRequest request,
                              CachedInfo cachedRequestInfo);

    void closeCache(long hinternet, long objectSize, boolean httpConnectionError, boolean requestCancelled, boolean keepAlive);

    void commitBody(long hinternet);

    /**
     * hasMatch and enableNonMoboStats are arrays, so the implementation can set their elements as
     * extra results beside the returned connection handle.
     */
    long connectCache(String hostname, int port, boolean [] hasMatch, boolean [] enableNonMoboStats);

    void disconnectCache(long hconnect);

    void endSession(Long sessionId, String user, String url, String method, boolean clearCache, boolean muteSystem);

    SessionUrls getPreviousSessionUrls();

    /////////////////////////////////////////////////////////////////////////
    // New CacheEngine APIs
    /////////////////////////////////////////////////////////////////////////

    ReloadWindowExtension getReloadWindowExtension();

    CacheStats getStats();

    /**
     * The seven trailing arrays give the implementation writable slots for a last-updated time,
     * account status, read and write cache modes and a local-accounts flag, returned alongside the
     * Account.
     */
    Account isMobolized(String url, String user, long [] lastUpdated, boolean [] accountStatus, int [] readCacheMode, int [] writeCacheMode, boolean [] allowLocalAccounts)
        throws ObjectManagerException, NotBoundException, RemoteException, NotFoundException, FileNotFoundException;

    /**
     * Checks if there is a no store header in the response
     * @param httpResponse the response object
     * @return if the response has a no store header
     */
    boolean isNoStoreResponse(HttpResponse httpResponse);

    /////////////////////////////////////////////////////////////////////////
    // CacheEngine APIs
    /////////////////////////////////////////////////////////////////////////

    OpenCacheResponse openCache(OpenCacheRequest ocReq) throws NotFoundException, IOException, NoSuchAlgorithmException;

    /**
     * Both reads fill a ByteBuffer the caller supplies rather than one the engine allocates, and
     * report through a ReadBuffer.
     */
    ReadBuffer readBody(long handle, int offset, ByteBuffer bbuf);

    ReadBuffer readHeader(long handle, String name, ByteBuffer bbuf, int index);

    void reportActivity();

    void setClientCallbacks(CacheClientCallbackAPI cb);

    boolean startSession(Long sessionId, String url, String method, String user) throws NotFoundException, MalformedURLException;

    void uninitialize(int errorCode);

    boolean waitQuiesced(long handle);

    /**
     * eof marks the final chunk when a body is written to the same handle in several calls.
     */
    int writeBody(long handle, ByteBuffer bbuf, boolean eof);

    WriteHeadersResponse writeHeaders(long handle, String headers, String ifModSince, String ifRes);
}
