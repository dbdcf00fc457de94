/*
 * Singleton cache-engine listener that measures how often requests in a browser session are served
 * from cache. onStartSession opens a session keyed by browser handle, and onOpenCacheMobilized
 * queues each request as open. onWriteHeaders marks a queued request as cache-served on a 304, and
 * onCloseCache moves it to the closed list with its size. onEndSession attaches the closed
 * requests to the finished session and files it in a bounded set that getSessionCacheUtilization
 * searches by URL. Requests carry no browser handle, so a session that ends receives every closed
 * request gathered since the lists were last cleared.
 */
package com.velledex.cache.tracking;

import com.velledex.cache.CacheEngineListener;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.UrlHelper;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Analyzes how well the cache is utilized during a session.
 */
public enum SessionCacheUtilizationTracker implements CacheEngineListener {
    INSTANCE;

    /**
     * Caps per set. On overflow pollFirst drops the entry with the earliest start time, so an 11th
     * open session removes whichever of the 11 started first.
     */
    private final static int MAX_CLOSED_SESSIONS = 20;
    private final static int MAX_OPEN_SESSIONS = 10;

    /**
     * Sessions begun but not yet ended, ordered by start time and guarded by their own monitor.
     */
    private final Set _openSessions;
    /**
     * Finished sessions ordered by start time, read by getSessionCacheUtilization.
     */
    private final Set _closedSessions;
    /**
     * Requests opened but not yet closed, searched linearly by request handle.
     */
    private final List _openSessionRequests;
    /**
     * Closed requests waiting to be attached to the next session that ends.
     */
    private final List _closedSessionRequests;

    private SessionCacheUtilizationTracker() {
        _openSessions = new TreeSet();
        _closedSessions = new TreeSet();
        _openSessionRequests = new LinkedList();
        _closedSessionRequests = new LinkedList();
    }

    /**
     * Scans closed sessions from earliest to latest start and returns the first whose start or end
     * URL matches per UrlHelper.isUrlSame, so when two stored sessions both match, the older one
     * wins. With no match it throws NotFoundException after the lock is released.
     */
    public SessionCacheUtilization getSessionCacheUtilization(String url) throws NotFoundException {
        synchronized(_closedSessions) {
            for(Iterator it = _closedSessions.iterator(); it.hasNext();) {
                SessionCacheUtilization utilization = (SessionCacheUtilization) it.next();

                if(UrlHelper.isUrlSame(url, utilization.getStartUrl()) ||
                        UrlHelper.isUrlSame(url, utilization.getEndUrl())) {
                    return utilization;
                }
            }
        }
        
        throw new NotFoundException("No session for url=" + url);
    }
    
    /*
     * @see com.velledex.cache.CacheEngineListener#onAddFileCommitted(long, long)
     */
    public void onAddFileCommitted(long requestHandle, long fileSize) { }

    /*
     * @see com.velledex.cache.CacheEngineListener#onCloseCache(long, long, boolean, boolean, boolean)
     */
    public void onCloseCache(long requestHandle, long objectSize, boolean modified, boolean onDisk, boolean cached) {
        SessionRequest openRequest = null;

        synchronized(_openSessionRequests) {
            for(int i = 0; i < _openSessionRequests.size(); i++) {
                SessionRequest request = (SessionRequest) _openSessionRequests.get(i);

                if(request.getRequestHandle() == requestHandle) {
                    // The loop breaks right after removing, so the shifted indices are never read.
                    openRequest = (SessionRequest) _openSessionRequests.get(i);
                    _openSessionRequests.remove(i);

                    break;
                }
            }
        }

        // A handle that was never opened, was already closed, or was cleared by onEndSession is
        // ignored.
        if(null != openRequest) {
            // A zero size keeps the queued record, which already holds size 0; any other size
            // builds a copy. For example, handle 7 closing with 2048 bytes is stored with size
            // 2048 and its URL and cache flag unchanged.
            SessionRequest closedRequest = (objectSize == 0) ? openRequest :
                new SessionRequest(openRequest.getUrl(), openRequest.getRequestHandle(), openRequest.getUsedCache(), objectSize);

            synchronized(_closedSessionRequests) {
                _closedSessionRequests.add(closedRequest);
            }
        }
    }

    /*
     * @see com.velledex.cache.CacheEngineListener#onEndSession(java.lang.Long, java.lang.String, com.velledex.common.database.accounts.Account, java.lang.Boolean, java.lang.Boolean, java.lang.String, java.lang.String, java.lang.String, boolean, boolean, com.velverex.agent.messaging.model.ConnectionType)
     */
    public void onEndSession(Long browserHandle, String endUrl, Account acct, Boolean isSsl, Boolean overflow,
            String httpMethod, String httpHost, String httpUri, boolean mustRevalidate, boolean isOffline, ConnectionType connType) {
        List sessionRequests = new ArrayList();
        SessionCacheUtilization startedSession = null;

        synchronized(_openSessions) {
            for(Iterator it = _openSessions.iterator(); it.hasNext();) {
                SessionCacheUtilization utilization = (SessionCacheUtilization) it.next();

                // Compares handle values rather than Long identity; the first match is removed and
                // the loop stops before the iterator is used again.
                if(utilization.getBrowserHandle().longValue() == browserHandle.longValue()) {
                    startedSession = utilization;
                    _openSessions.remove(utilization);
                    break;
                }
            }

            // Pending requests are only cleared once no session remains open.
            boolean clearOpenSessionRequests = _openSessions.isEmpty();

            synchronized(_closedSessionRequests) {
                // Closed requests are copied even when they are kept. With two sessions open,
                // ending the first copies the list without clearing it, and ending the second
                // copies the same requests again before clearing.
                sessionRequests.addAll(_closedSessionRequests);

                if(clearOpenSessionRequests) {
                    _closedSessionRequests.clear();
                }
            }

            // Open requests are also discarded once no session remains, so a request still in
            // flight at that moment is never recorded as closed.
            if(clearOpenSessionRequests) {
                synchronized(_openSessionRequests) {
                    _openSessionRequests.clear();
                }
            }
        }

        // If no open session had this handle (never started, or evicted by the open cap), the
        // gathered requests go nowhere, though the closed list may already have been cleared.
        if(null != startedSession) {
            // A new object is built because the open one has no end URL or end time and its fields
            // are final; the end time is taken now.
            SessionCacheUtilization closedSession = new SessionCacheUtilization(startedSession.getStartUrl(), endUrl, browserHandle,
                    startedSession.getSessionStartTime(), System.currentTimeMillis());
            closedSession.getSessionRequests().addAll(sessionRequests);
            synchronized(_closedSessions) {
                _closedSessions.add(closedSession);
                if(_closedSessions.size() > MAX_CLOSED_SESSIONS) {
                    ((TreeSet) _closedSessions).pollFirst();
                }
            }
        }
    }

    /*
     * @see com.velledex.cache.CacheEngineListener#onOpenCacheMobilized(com.velledex.common.database.accounts.Account, boolean, boolean, long, java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.velledex.web.http.HttpRequest, com.velverex.agent.messaging.model.ConnectionType)
     */
    public void onOpenCacheMobilized(Account acct, boolean usedCache, boolean overflow, long requestHandle, String url,
            String httpHost, String httpPath, String httpQuery, HttpRequest httpRequest, ConnectionType connType) {
        SessionRequest sessionRequest = new SessionRequest(url, requestHandle, usedCache, 0);

        synchronized(_openSessionRequests) {
            _openSessionRequests.add(sessionRequest);
        }
    }

    /*
     * @see com.velledex.cache.CacheEngineListener#onOpenCacheNonMobilized(long, java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.velledex.web.http.HttpRequest, com.velverex.agent.messaging.model.ConnectionType)
     */
    public void onOpenCacheNonMobilized(long requestHandle, String httpMethod, String httpHost, String httpPath, String httpQuery,
            HttpRequest httpRequest, ConnectionType connType) {
    }

    /*
     * @see com.velledex.cache.CacheEngineListener#onReadBody(long, int, int, long)
     */
    public void onReadBody(long requestHandle, int start, int bytesRead , long cl) { }

    /*
     * @see com.velledex.cache.CacheEngineListener#onReadBodyComplete(long)
     */
    public void onReadBodyComplete(long requestHandle) { }

    /*
     * @see com.velledex.cache.CacheEngineListener#onReadDataComplete(long, long, boolean, boolean, boolean)
     */
    public void onReadDataComplete(long requestHandle, long objectSize, boolean modified, boolean onDisk, boolean cached) { }

    /*
     * @see com.velledex.cache.CacheEngineListener#onReadHeader(long, java.lang.String, com.velledex.web.http.HttpResponse)
     */
    public void onReadHeader(long requestHandle, String name, HttpResponse response) { }

    /*
     * @see com.velledex.cache.CacheEngineListener#onReceivedResponse(long, com.velledex.web.http.HttpResponse)
     */
    public void onReceivedResponse(long requestHandle, HttpResponse response) { }

    /*
     * @see com.velledex.cache.CacheEngineListener#onStartSession(java.lang.Long, java.lang.String)
     */
    public void onStartSession(Long browserHandle, String url) {
        synchronized(_openSessions) {
            // The end URL is null and the end time 0 until onEndSession builds the closed copy.
            // Because the set orders by start time, a session started in the same millisecond as
            // an open one is not added.
            _openSessions.add(new SessionCacheUtilization(url, null, browserHandle, System.currentTimeMillis(), 0));

            if(_openSessions.size() > MAX_OPEN_SESSIONS) {
                ((TreeSet) _openSessions).pollFirst();
            }
        }
    }

    /*
     * @see com.velledex.cache.CacheEngineListener#onWriteBody(long, boolean)
     */
    public void onWriteBody(long requestHandle, boolean usedCache) { }

    /*
     * @see com.velledex.cache.CacheEngineListener#onWriteHeaders(long, com.velledex.web.http.HttpResponse)
     */
    public void onWriteHeaders(long requestHandle, HttpResponse httpResponse) {
        // Only a 304 Not Modified response marks the request as served from cache; other statuses
        // leave it queued as it was.
        if(null != httpResponse && httpResponse.getStatusLine().getStatusCode() == 304) {
            SessionRequest usedCacheRequest = null;

            synchronized(_openSessionRequests) {
                for(Iterator it = _openSessionRequests.iterator(); it.hasNext();) {
                    SessionRequest nextRequest = (SessionRequest) it.next();

                    if(nextRequest.getRequestHandle() == requestHandle) {
                        usedCacheRequest = nextRequest;
                        _openSessionRequests.remove(usedCacheRequest);

                        break;
                    }
                }
            }

            if(null != usedCacheRequest) {
                // Records are immutable, so the match is replaced by a copy with usedCache true
                // and size 0, appended to the end of the open list.
                SessionRequest request = new SessionRequest(usedCacheRequest.getUrl(), usedCacheRequest.getRequestHandle(),
                        true, 0);

                synchronized(_openSessionRequests) {
                    _openSessionRequests.add(request);
                }
            }
        }
    }
}
