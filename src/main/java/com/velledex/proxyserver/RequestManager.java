/*
 * Hands out pooled handlers for the proxy: a ClientHandler per accepted socket and, per HTTP
 * request, one of four request-handler kinds chosen from a cache-engine lookup and the static
 * debug mode. Each kind has its own queue; the get methods poll that queue or build a new handler,
 * and the recycle methods put it back. The same object decides whether a request may be forwarded
 * to the DCP, combining settings, a byte quota reloaded from preferences about once a day, and an
 * error backoff with a trial re-enable. It also keeps an alternate-connect host whitelist,
 * persisted in SharedPreferences, and a blacklist that overrides it.
 */
package com.velledex.proxyserver;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.velledex.cache.CacheEngine;
import com.velledex.cache.CacheEngineAPI;
import com.velledex.cache.OpenCacheResponse;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.util.CacheRequestHandleMap;
import com.velledex.cache.util.ConnectionFactory;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.manager.DataCompressionProxyAccessibilityTest;
import com.velledex.cacheengine.manager.DataCompressionProxyAccessibilityTestResults;
import com.velledex.cacheengine.manager.DataCompressionProxyNotificationState;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.channelserver.ChannelFactory;
import com.velledex.channelserver.ChannelHandler;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.datausage.Utils;
import com.velledex.proxyserver.stats.ProcReader;
import com.velledex.proxyserver.stats.StatisticHandler;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.RemoteException;
import com.velledex.utilities.DcpServerRegion;
import com.velledex.utilities.DebugMode;
import com.velledex.utilities.exceptions.DataCompressionProxyException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velverex.agent.messaging.model.ConnectionType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Manages the creation of the deployedRequestHandlers and recycling of
 * the deployedRequestHandlers used by the Proxy Server.
 * Also keeps track of the running tunnels.
 */
public class RequestManager implements DataCompressionProxyForwardingControllerAPI,
        RequestHandlerFactory, TunnelTrackerAPI {
    /**
     * Static, so shared by every instance. getHandler reads it first: PASSTHROUGH_ONLY sends every
     * request to a pass-through handler, and WRITE_TO_CACHE and READ_FROM_CACHE override the
     * normal cache-based choice.
     */
    public static DebugMode myMode = DebugMode.NORMAL;

    /** Instance of the cache engine api */
    private CacheEngineAPI cacheEngine;

    /** Channel Manager */
    private ChannelFactory channelFactory;

    /** Instance of the statistic handler. */
    private StatisticHandler statHandler;

    /**
     * Used only to load and save the alternate-connect whitelist under the key
     * "alternateWhitelist"; the blacklist is never written here.
     */
    private SharedPreferences prefs;
    /**
     * Hosts for which isAlternateConnectHost answers true, unless the same host is also
     * blacklisted. It is a plain HashSet with no locking in this class.
     */
    private HashSet alternateConnectWhitelist = new HashSet();
    /**
     * Replaced as a whole by updateBlacklistHosts and checked before the whitelist, so a host in
     * both sets is treated as not alternate.
     */
    private HashSet alternateConnectBlacklist = new HashSet();

    /** Queue of ClientHandler */
    private Queue clientHandlers = new ConcurrentLinkedQueue();

    /** Queue of ChromeServer HTTP GET/POST pass through handlers */
    private Queue passHandlers = new ConcurrentLinkedQueue();

    /** Queue of Write to Cache (BitCacher) handlers */
    private Queue writeToCacheHandlers = new ConcurrentLinkedQueue();

    /** Queue of Serve from Cache (cached url) handlers */
    private Queue serveFromCacheHandlers = new ConcurrentLinkedQueue();

    /** Queue of Normal handlers (cached url with possible updates) */
    private Queue normalHandlers = new ConcurrentLinkedQueue();

    /**
     * Request handlers handed out by the get*Handler methods and not yet recycled.
     * recycle(RequestHandler) removes them, and getHandler lists them in its debug log.
     */
    private Queue deployedRequestHandlers = new ConcurrentLinkedQueue();

    /**
     * Passed only to each newly constructed ClientHandler.
     */
    private final BitrateManagerAPI bitrateManager;

    /** number of deployed handlers of these types */
    private AtomicInteger clientHandlersCreated = new AtomicInteger();
    /**
     * These counters only grow and count constructions, not handlers in use, so "created" minus
     * the queue size is the number currently out of the pool. The client counter also supplies
     * each new ClientHandler's id.
     */
    private AtomicInteger passHandlersCreated = new AtomicInteger();
    private AtomicInteger writeToCacheHandlersCreated = new AtomicInteger();
    private AtomicInteger serveFromCacheHandlersCreated = new AtomicInteger();
    private AtomicInteger normalHandlersCreated = new AtomicInteger();

    /**
     * Running total of bytes forwarded through the server. incrementBytes adds to it, and
     * updateBytesInOut overwrites it from preferences each time its daily check runs; reachedQuota
     * compares it to the quota.
     */
    private final AtomicLong bytesInOutServer = new AtomicLong(0);

    // The set of foreground applications which are incompatible with the proxy
    private ConcurrentSkipListSet<String> incompatibleForegroundApps = new ConcurrentSkipListSet<>();

    /**
     * Zero means no backoff is active. errorOccurred sets it only when it is zero, and
     * isDCPEnabled sets it back to zero once the time has passed.
     */
    private long dcpDisableUntil = 0; // DCP is disabled until this timestamp.
    /**
     * Monitor held around every read and write of dcpDisableUntil in errorOccurred and
     * isDCPEnabled.
     */
    private Boolean dcpDisableUntilLock = true; // Guards dcpDisableUntil.
    /**
     * Global switch set through setDCPEnabled; isDCPEnabled ANDs it with the backoff state.
     */
    private boolean _dcpGlobalEnable = true;
    /**
     * True only during the trial after a backoff expires. While set, isDCPForwardingAllowed
     * permits forwarding even if the accessibility tests have not passed; the next success or
     * error clears it.
     */
    private AtomicBoolean tryDcpEnable = new AtomicBoolean(false);
    /**
     * Count of DCP errors since the last success; errorOccurred compares it with the configured
     * backoff threshold.
     */
    private AtomicLong consecutiveDcpErrors = new AtomicLong(0);

    // Next time the forwarding quota needs to be checked.
    private long checkMaxQuotaTime = 0;

    /** Handler class logger * */
    private final Logger LOGGER = MoboLogger.INSTANCE.getLogger(getClass().getSimpleName());

    /**
     * Creates an instance of the Handler Manager.
     * @param bitrateManager
     */
    public RequestManager(ChannelFactory cf, StatisticHandler sh, SharedPreferences prefs,
            BitrateManagerAPI bitrateManager) {
        // cacheEngine stays null here; initCacheEngine must run before any cache lookup or before
        // cache-backed handlers are built.
        this.channelFactory = cf;
        this.statHandler = sh;
        this.bitrateManager = bitrateManager;
        this.prefs = prefs;
        // checkMaxQuotaTime is still 0, so this call always runs: it loads the forwarded-byte
        // count from preferences and sets the quota flag, without starting an accessibility test.
        updateBytesInOut(false);
    }

    /**
     * True when validators exist and at least one of ETags or the last-modified date is non-null.
     * getHandler uses it to pick a NormalHandler (revalidate) over a WriteToCacheHandler (fetch
     * and store).
     */
    private boolean hasCacheValidators(OpenCacheResponse openCacheResponse) {
        boolean hasCacheValidators = false;
        if (openCacheResponse.getCacheValidators() != null) {
            if (openCacheResponse.getCacheValidators().getETags() != null) {
                hasCacheValidators = true;
            }
            if (openCacheResponse.getCacheValidators().getLastModifiedDate() != null) {
                hasCacheValidators = true;
            }
        }
        return (hasCacheValidators);
    }

    private String normalizeRequestAddress(String targetAddress) {

        targetAddress = targetAddress.substring(targetAddress.lastIndexOf('/') + 1);
        int idx = targetAddress.lastIndexOf(':');
        if (idx != -1) {
            targetAddress = targetAddress.substring(0, idx);
        }
        return targetAddress;
    }

    /**
     * The lock on the queue makes the contains-then-add check atomic against other recycles and
     * polls on the same queue. A duplicate is logged and dropped, so a handler is never pooled
     * twice and given to two requests at once.
     */
    private void recycle(Queue queue, RequestHandler handler) {
        synchronized (queue) {
            if (queue.contains(handler)) {
                LOGGER.warn("Handler already recycled: " + handler);
            } else {
                queue.add(handler);
            }
        }
    }

    /**
     * Reads the server-forwarding preference; it is one term of the condition in
     * isDCPForwardingAllowed.
     */
    private boolean useChromeDataCompressionProxyForwardingAllowed() {
        return MobolizeSharedPrefs.INSTANCE.isServerForwarding();
    }

    /**
     * Reads the DCP config for the current connection type. When it returns true,
     * isDCPForwardingAllowed refuses forwarding on WIFI.
     */
    private boolean useChromeDataCompressionProxyFowardingCellularOnly() {
        final MobolizeSharedPrefs mobolizeSharedPrefs = MobolizeSharedPrefs.INSTANCE;
        return MoboConfigInstance.getDcpConfig(CacheEngine.getConnectionTypeInfo(),
                mobolizeSharedPrefs).isEnableForwardingCellularOnly();
    }

    /**
     * Adds an app to the set of foreground apps which are incompatible with DCP.
     * @param appName Name of the application
     */
    public void addIncompatibleForegroundApp(String appName) {
        incompatibleForegroundApps.add(appName);
    }

    /**
     * Checks the cache for the request to see if it is in the cache, then it
     * retrieves the OpenCacheResponse from the cache engine.
     *
     * @param request The request used for OpenCache.
     * @return The cache response information.
     * @throws NotFoundException if the data is not found.
     * @throws IOException If error dealing with IO.
     * @throws NoSuchAlgorithmException When unable to find the MD5 algorithm.
     * @throws ParseException If unable to parse the string to a url.
     */
    public OpenCacheResponse checkInCache(HttpRequest request)
            throws NotFoundException,
            IOException,
            NoSuchAlgorithmException,
            ParseException {

        // Fix the URL if it has no domain (standard case)
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("checkInCache() BEGIN: ");
        }
        URL url;
        String origUriString = request.getRequestLine().getUrl();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("checkInCache() URI: " + origUriString);
        }
        try {
            if (origUriString.startsWith("/")) {
                throw new MalformedURLException("Not fully qualified URL");
            }
            url = new URL(origUriString);
        } catch (MalformedURLException e) {
            String host = request.getHeaders().getValue(HttpHeaderType.HOST);
            if (host != null) {
                url = new URL("http://" + host + origUriString);
            } else {
                url = null;
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("targetUrl=" + url);
        }

        // URL.getPort returns -1 when the URL names no port, so the http default of 80 is used
        // instead.
        int port = url.getPort();
        if ( port < 0 ) {
            port = 80;
        }

        // Gets a connection handle for the host and port from the cache engine, which must already
        // be set by initCacheEngine.
        long connectionHandle = cacheEngine.connectCache(
                url.getHost(), port, null, null);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("checkInCache() connectionHandle = " +
                    connectionHandle +
                    " URI: " + url);
        }

        long cacheHandle = ConnectionFactory
                .INSTANCE
                .createConnectionHandle();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("checkInCache() cacheHandle = " +
                    cacheHandle + " URI: " + url);
        }
        // Combines the fresh cache handle and the connection handle with the full URL, the raw
        // header string and the body. The header string is taken here, before getHandler strips
        // the conditional headers.
        OpenCacheRequest openCacheRequest = new OpenCacheRequest(
                cacheHandle, connectionHandle, url.toString(), null, null,
                request.getHeadersString(), request.getBody(), 0);

        OpenCacheResponse openCacheResponse = cacheEngine.openCache(openCacheRequest);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("END: checkInCache");
        }
        return openCacheResponse;
    }

    public void clearIncompatibleForegroundApps() {
        incompatibleForegroundApps.clear();
    }

    @Override
    public void dcpForwardingSucceeded() {
        // Marks the DCP as reachable, ends any trial started by isDCPEnabled, and zeroes the error
        // count, so a new backoff needs a fresh run of errors.
        DataCompressionProxyNotificationState.INSTANCE.onDcpAccessibilityChange(CacheUtilities.getContext(), true);
        if (LOGGER.isDebugEnabled() && tryDcpEnable.get()) {
            LOGGER.debug("tryDcpEnable=false");
        }
        tryDcpEnable.set(false);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Success, clearing consecutiveDcpErrors, was=" + consecutiveDcpErrors.get());
        }
        consecutiveDcpErrors.set(0);
    }

    @Override
    public void errorOccurred(DataCompressionProxyException e) {
        // The config is fetched on every error, so the threshold and backoff length follow the
        // current connection type.
        final MobolizeSharedPrefs mobolizeSharedPrefs = MobolizeSharedPrefs.INSTANCE;
        DataCompressionProxyForwardingConfig dcpConfig = MoboConfigInstance.getDcpConfig(
                CacheEngine.getConnectionTypeInfo(), mobolizeSharedPrefs);

        long newErrorCount = consecutiveDcpErrors.incrementAndGet();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("consecutiveDcpErrors=" + newErrorCount);
        }
        // With a threshold of 3, the fourth error in a row (count 4 > 3) starts a backoff. A
        // backoff does not reset the count, so after it expires a single further error (count 5)
        // starts the next one.
        if (newErrorCount > dcpConfig.getConsecutiveErrorsForBackoff()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Disabling DCP, consecutiveDcpErrors=" + newErrorCount);
            }

            // Set only when no backoff is pending, so errors during a backoff do not extend it; it
            // ends getForwardingErrorBackoffMS after the first error that crossed the threshold.
            synchronized (dcpDisableUntilLock) {
                if (dcpDisableUntil == 0) {
                    dcpDisableUntil = System.currentTimeMillis() + dcpConfig.getForwardingErrorBackoffMS();
                }
            }

            if (LOGGER.isDebugEnabled()) { LOGGER.debug("DCP forwarding disabled until " + dcpDisableUntil); }

            DataCompressionProxyNotificationState.INSTANCE.onDcpAccessibilityChange(CacheUtilities.getContext(), false);
        }
        // Any error ends the trial, whether or not the threshold was crossed.
        tryDcpEnable.set(false);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("tryDcpEnable=false");
        }
    }

    /**
     * Turns any failure in checkInCache, including unchecked errors, into a logged null, which
     * getHandler treats as a reason to pass the request through.
     */
    protected OpenCacheResponse getCacheResponse(HttpRequest httpRequest){

        OpenCacheResponse openCacheResponse = null;
        try {
            openCacheResponse = checkInCache(httpRequest);
        } catch (Throwable e) {
            LOGGER.error(
                    "CheckInCache ERROR Failed for URL " +
                    httpRequest.getRequestLine().getUrl(), e);
        }

        return openCacheResponse;
    }

    @Override
    public ClientHandler getChannelHandler(SocketChannel sc) {
        ClientHandler handler = null;

        // The foreground-app lookup runs only when some app is listed. A listed app in the
        // foreground pauses the proxy, but the socket is still given a handler below.
        if (!incompatibleForegroundApps.isEmpty()) {
            String foregroundApp = ProxyManager.getForegroundApp(CacheUtilities.getContext());
            if (incompatibleForegroundApps.contains(foregroundApp)) {
                ServiceManager.pauseProxy(CacheUtilities.getContext(), foregroundApp);
            }
        }

        // Polling under the queue's lock keeps the take consistent with recycle(ChannelHandler),
        // which checks and adds under the same lock.
        synchronized (clientHandlers) {
            handler = (ClientHandler) clientHandlers.poll();
        }


        if (handler == null) {
            handler = new ClientHandler(clientHandlersCreated.incrementAndGet(), this, this.channelFactory, this,
                    this.bitrateManager);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Created: " + handler);
            }
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Using: " + handler);
            }
        }
        // Runs for both new and reused handlers, so a pooled handler is rebound to the new socket
        // before use.
        handler.init(sc);
        // Inform process stat collector a new client is ready to be queried.
        ProcReader.INSTANCE.queueClient(handler);
        return (handler);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.velledex.proxyserver.DataCompressionProxyForwardingControllerAPI
     * #getDCPSocketAddress(java.lang.String, int)
     */
    @Override
    public SocketAddress getDCPSocketAddress(final String method, final int port)
        throws UnknownHostException {
        // Delegates entirely to the accessibility test results singleton.
        return DataCompressionProxyAccessibilityTestResults.INSTANCE.getDCPSocketAddress(method, port);
    }

    /**
     * Gets the correct HttpRequestHandler for the given HttpRequest. The
     * choices are whether to use the BitCacher, the
     * handler, or the cached data.
     *
     * @param request The request to get the HttpRequestHandler.
     * @return The RequestHandler to be used for the HttpRequest.
     */
    @Override
    public RequestHandler getHandler(HttpRequest request) {
        RequestHandler httpHandler = null;
        // The request is null-checked here only for this debug dump; the same case is handled
        // again below.
        if (LOGGER.isDebugEnabled() && request != null) {
            LOGGER.debug("REQUEST_URL:" +
                    request.getHeaders().getValue(HttpHeaderType.HOST) +
                    request.getRequestLine().getUri());
            CacheRequestHandleMap
                .getInstance()
                .logCacheWaitSet();

            ArrayList strHandlers = new ArrayList();
            for (Object obj : deployedRequestHandlers) {
                RequestHandler handler = (RequestHandler) obj;
                strHandlers.add(handler.getClass().getSimpleName() +
                    Long.toString(handler.getId()));
            }
            LOGGER.debug("passHandlers: created (" + this.passHandlersCreated.get() +
                    ") in Queue (" + this.passHandlers.size() +
                    ")  writeToCacheHandlers: created (" + this.writeToCacheHandlersCreated.get() +
                    ") in Queue (" + this.writeToCacheHandlers.size() +
                    ")  serveFromCacheHandlers: created (" + this.serveFromCacheHandlersCreated.get() +
                    ") in Queue (" + this.serveFromCacheHandlers.size() +
                    ")  normalHandlers: created (" + this.normalHandlersCreated.get() +
                    ") in Queue (" + this.normalHandlers.size() +
                    ")  deployedRequestHandlers: (" + this.deployedRequestHandlers.size() +
                    ")  deployed handlers: " + strHandlers);
        }

        // The order matters: the debug mode is checked first, then a missing request or request
        // line, then CONNECT. Only requests past all three reach the cache engine.
        if (myMode == DebugMode.PASSTHROUGH_ONLY) {
            httpHandler = getPassThroughHandler("DebugMode.PASSTHROUGH_ONLY");
        } else if (request == null  || request.getRequestLine() == null) {
            httpHandler = getPassThroughHandler("DEFAULT return");
        } else if (request.getRequestLine().getMethod().equalsIgnoreCase("CONNECT")) {
            httpHandler = getPassThroughHandler("METHOD_CONNECT");
        } else {
            OpenCacheResponse openCacheResponse = getCacheResponse(request);

            // Removed after the cache lookup has already captured them, so the request given to
            // the chosen handler carries no client validators.
            request.getHeaders().remove(HttpHeaderType.IF_NONE_MATCH);
            request.getHeaders().remove(HttpHeaderType.IF_MODIFIED_SINCE);

            // Decision order: no cache response or a MOBO_NO_STORE header passes through; the
            // debug modes come next; then a fresh cached entry is served, a stale entry with
            // validators goes to NormalHandler, a stale cachable response without validators goes
            // to WriteToCacheHandler, and anything else passes through.
            if (openCacheResponse == null) {
                httpHandler = getPassThroughHandler("openCacheResponse == null");
            } else if (request.getHeaders().getValue(HttpHeaderType.MOBO_NO_STORE) != null) {
                    httpHandler = getPassThroughHandler(
                            "Contains header: " + HttpHeaderType.MOBO_NO_STORE.toString());
            } else if (myMode == DebugMode.WRITE_TO_CACHE) {
                httpHandler = getWriteToCacheHandler();
                ((WriteToCacheHandler) httpHandler).init(openCacheResponse);
            } else if (myMode == DebugMode.READ_FROM_CACHE) {
                if (openCacheResponse.getCacheResponseExists()) {
                    httpHandler = getServeFromCacheHandler();
                    ((ServeFromCacheHandler) httpHandler).init(openCacheResponse);
                } else {
                    httpHandler = getPassThroughHandler("DebugMode.READ_FROM_CACHE & !CacheResponseExists");
                }
            }
            // Is there an existing url cache entry?
            else if (openCacheResponse.getCacheResponseExists() &&
                openCacheResponse.getIsRequestCachable() &&
                !openCacheResponse.getCacheNeedsRefresh()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cache HIT Using ServeFromCacheHandler: "
                        + " cacheHandle: "
                        + Long.toHexString(
                            openCacheResponse.getCacheHandle())
                        + " URL: "
                        + request.getRequestLine().getUrl()
                        + " body file: "
                        + openCacheResponse.getCacheResponseBodyFile());
                }
                httpHandler = getServeFromCacheHandler();
                ((ServeFromCacheHandler) httpHandler).init(openCacheResponse);
            } else if ((openCacheResponse.getCacheResponseExists() &&
                openCacheResponse.getIsRequestCachable() &&
                hasCacheValidators(openCacheResponse) &&
                openCacheResponse.getCacheNeedsRefresh())) {
                if (myMode == DebugMode.READ_FROM_CACHE) {
                    httpHandler =
                        getPassThroughHandler("DebugMode.READ_FROM_CACHE & NormalCacheHandler");
                } else {
                    httpHandler = getNormalHandler();
                    ((NormalHandler) httpHandler).init(openCacheResponse);
                }
            }
            // Cacheable without validators and needs refresh, so cache it
            else if (openCacheResponse.getIsRequestCachable() &&
                (!hasCacheValidators(openCacheResponse) &&
                    openCacheResponse.getCacheNeedsRefresh())) {
                if (myMode == DebugMode.READ_FROM_CACHE) {
                    httpHandler =
                        getPassThroughHandler("DebugMode.READ_FROM_CACHE & WriteToCacheHandler");
                } else {
                    httpHandler = getWriteToCacheHandler();
                    ((WriteToCacheHandler) httpHandler).init(openCacheResponse);
                }
            } else {
                // default to passthrough
                httpHandler = getPassThroughHandler("DEFAULT");
            }
        }

        return (httpHandler);
    }

    /**
     * Polls the pool or builds a new handler around the current cacheEngine, then records it as
     * deployed; init must be called by the caller before use.
     */
    protected NormalHandler getNormalHandler() {
        NormalHandler handler = null;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Using NormalHandler");
        }
        synchronized (normalHandlers) {
            handler = (NormalHandler) normalHandlers.poll();
        }

        if (handler == null) {
            handler = new NormalHandler(this.channelFactory, this.statHandler,
                this.cacheEngine, this, this);
            this.normalHandlersCreated.incrementAndGet();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Created: " + handler);
            }
        }
        // Unlike getWriteToCacheHandler, this adds without checking whether the handler is already
        // listed.
        deployedRequestHandlers.add(handler);
        return (handler);
    }

    /**
     * The message is used only in the log lines.
     */
    protected PassThroughHandler getPassThroughHandler(String message) {
        PassThroughHandler handler = null;

        synchronized (passHandlers) {
            handler = (PassThroughHandler) passHandlers.poll();
        }

        if (handler == null) {
            handler = new PassThroughHandler(this.channelFactory, this.statHandler,
                    this, this);
            this.passHandlersCreated.incrementAndGet();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.info(message + " Created: " + handler);
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.info(message + " Reusing: " + handler);
            }
        }

        // Every pass-through handler is recorded as deployed, so recycle(RequestHandler) can
        // remove it later.
        deployedRequestHandlers.add(handler);
        return (handler);
    }

    protected ServeFromCacheHandler getServeFromCacheHandler() {
        ServeFromCacheHandler handler = null;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Using ServeFromCacheHandler");
        }

        synchronized (serveFromCacheHandlers) {
            handler = (ServeFromCacheHandler) serveFromCacheHandlers.poll();
        }

        if (handler == null) {
            // Built without a channel factory, unlike the other request handler kinds.
            handler = new ServeFromCacheHandler(this.statHandler, this.cacheEngine);
            this.serveFromCacheHandlersCreated.incrementAndGet();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Created: " + handler);
            }
        }

        deployedRequestHandlers.add(handler);
        return (handler);
    }

    protected WriteToCacheHandler getWriteToCacheHandler() {
        WriteToCacheHandler handler = null;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Using WriteToCacheHandler");
        }

        synchronized (writeToCacheHandlers) {
            handler = (WriteToCacheHandler) writeToCacheHandlers.poll();
        }

        if (handler == null) {
            handler =
                new WriteToCacheHandler(this.channelFactory, this.statHandler,
                        this.cacheEngine, this, this);
            this.writeToCacheHandlersCreated.incrementAndGet();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Created: " + handler);
            }
        }

        // A handler already listed as deployed is logged instead of being added again, so
        // deployedRequestHandlers holds it only once.
        if (deployedRequestHandlers.contains(handler)) {
            LOGGER.warn("Request handler (" +
                    handler.getClass().getSimpleName() +
                    Long.toString(handler.getId()) +
                    ") already exists in deployedRequestHandlers");
        } else {
            deployedRequestHandlers.add(handler);
        }

        return (handler);
    }

    @Override
    public long incrementBytes(long bytes) {
        // Returns the new total. Nothing is persisted here, and the next daily check in
        // updateBytesInOut replaces this count with the stored one.
        return bytesInOutServer.addAndGet(bytes);
    }

    public void initCacheEngine() {
        // The whole block runs only while cacheEngine is null. An initialize failure is logged and
        // getInstance is still tried; if that also fails, cacheEngine stays null and the next call
        // retries both steps.
        if (cacheEngine == null)
        {
            try {
                // We only initialize the cache engine once. After that, we simply get an instance.
                CacheEngine.initialize(null, 1, true, true, false,
                        MoboPaths.BIN_DIR.toString(), "PROXY");
            } catch (RemoteException re) {
                LOGGER.error("getCacheEngine (RemoteException) error initializing cacheEngine ", re);
            } catch (FileNotFoundException fnf) {
                LOGGER.error("getCacheEngine (FileNotFoundException) error initializing cacheEngine ",
                        fnf);
            } catch (ObjectManagerException ome) {
                LOGGER.error(
                        "getCacheEngine (ObjectManagerException) error initializing cacheEngine ", ome);
            } catch (NotBoundException nbe) {
                LOGGER.error("getCacheEngine (NotBoundException) error initializing cacheEngine ", nbe);
            } catch (Throwable tt) {
                LOGGER.error("getCacheEngine error initializing cacheEngine", tt);
            }

            try {
                cacheEngine = CacheEngine.getInstance();
            } catch (FileNotFoundException fnf) {
                LOGGER.error("getCacheEngine (FileNotFoundException) error getting cacheEngine ", fnf);
            } catch (RemoteException re) {
                LOGGER.error("getCacheEngine (RemoteException) error getting cacheEngine ", re);
            } catch (ObjectManagerException ome) {
                LOGGER.error("getCacheEngine (ObjectManagerException) error getting cacheEngine ", ome);
            } catch (NotBoundException nbe) {
                LOGGER.error("getCacheEngine (NotBoundException) error getting cacheEngine ", nbe);
            } catch (Throwable tt) {
                LOGGER.error("getCacheEngine error getting cacheEngine", tt);
            }

            // Starts a fresh accessibility test each time the block runs, even when both steps
            // above failed.
            DataCompressionProxyAccessibilityTest accessibilityTest = new DataCompressionProxyAccessibilityTest(
                    CacheUtilities.getContext());
            accessibilityTest.start();
        }
    }

    @Override
    public boolean isAlternateConnectHost(String hostName) {
        // Lookups use the trimmed, lower-cased form (" Example.COM " becomes "example.com"), so
        // only set entries stored in that form can match; a null host is never alternate.
        boolean isHost = false;
        if (hostName != null) {
            hostName = this.normalizeHost(hostName);
            if (!this.alternateConnectBlacklist.contains(hostName)) {
                if (this.alternateConnectWhitelist.contains(hostName)) {
                    isHost = true;
                }
            }
        }
        return isHost;
    }

    @Override
    public boolean isDCPEnabled() {
        // Copies the deadline under the lock, then decides without holding it.
        long myDisabledUntil;
        synchronized (dcpDisableUntilLock) {
            myDisabledUntil = dcpDisableUntil;
        }

        // Enabled unless we are < dcpDisableUntil
        boolean dcpEnabled = myDisabledUntil == 0 || System.currentTimeMillis() > myDisabledUntil;

        // This is the first check after disable has elapsed - and if so, try to enable.
        if (dcpEnabled && myDisabledUntil > 0) {
            synchronized (dcpDisableUntilLock) {
                // If we are still beyond the disable time - reset
                if (System.currentTimeMillis() > dcpDisableUntil) {
                    dcpDisableUntil = 0;
                    tryDcpEnable.set(true);
                    if (LOGGER.isDebugEnabled()) { LOGGER.debug("tryDcpEnable=true"); }
                }
            }
        }

        // The reset above happens even when the global switch is off, in which case this still
        // returns false.
        return _dcpGlobalEnable && dcpEnabled;
    }



    /**
     * isDCPEnabled is called first and unconditionally, so its reset side effect happens on every
     * call. In the condition, numRedirects of 0 is always allowed, while any redirect needs a
     * region other than AUTO. The request null check comes before request.getRequestLine is used,
     * because && stops at the first false.
     */
    @Override
    public boolean isDCPForwardingAllowed(String targetAddress, String host, HttpRequest request,
            String requestAddress, int numRedirects,
            DataCompressionProxyForwardingConfig config) {
        boolean isDCPForwardingAllowed = true;
        ConnectionType connectionType = ServiceManager.getConnectionType();
        boolean isDCPEnabled = this.isDCPEnabled();

        isDCPForwardingAllowed =
                (DataCompressionProxyAccessibilityTestResults.INSTANCE.isTestsPassed() || tryDcpEnable.get())
                && (numRedirects < 1 || MobolizeSharedPrefs.INSTANCE.getServerRegion() != DcpServerRegion.AUTO)
                && config.isEnableForwarding()
                && !reachedQuota(bytesInOutServer.get())
                && targetAddress != null
                && host != null
                && request != null
                && isDCPEnabled
                && this.useChromeDataCompressionProxyForwardingAllowed()
                && (MobolizeSharedPrefs.INSTANCE.isCompressionEnabled()
                    || MobolizeSharedPrefs.INSTANCE.isWifiPrivacyEnabled()
                    || MobolizeSharedPrefs.INSTANCE.getServerRegion() != DcpServerRegion.AUTO)
                && !(useChromeDataCompressionProxyFowardingCellularOnly()
                    && connectionType == ConnectionType.WIFI)
                && !request.getRequestLine().getMethod().equals("CONNECT")
                && !config.requestHasBypassCookie(request);

        // Bypass and exclusion checks run only after every other term passed. The bypass lookup
        // uses the target with its scheme, path prefix and port stripped by
        // normalizeRequestAddress.
        if (isDCPForwardingAllowed) {
            String targetAddr = this.normalizeRequestAddress(targetAddress);
            boolean isBypass = config.isProxyBypassAddress(targetAddr);
            // We only check if the url is excluded if everything else THIS func. returns true for
            boolean isExcluded = config.isExcludedRequest(host, request, requestAddress);
            isDCPForwardingAllowed = !isBypass && !isExcluded;

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("isDCPForwardingAllowed:" +
                        "\n\tisDCPEnabled=" + isDCPEnabled +
                        "\n\tuseChromeDataCompressionProxyForwardingAllowed=" + this.useChromeDataCompressionProxyForwardingAllowed() +
                        "\n\tisCompressionEnabled=" + MobolizeSharedPrefs.INSTANCE.isCompressionEnabled() +
                        "\n\tisWifiPrivacyEnabled=" + MobolizeSharedPrefs.INSTANCE.isWifiPrivacyEnabled() +
                        "\n\tuseChromeDataCompressionProxyForwardingCellularOnly=" + this.useChromeDataCompressionProxyFowardingCellularOnly() +
                        "\n\tconnectionType=" + connectionType +
                        "\n\tisBypass=" + isBypass +
                        "\n\tisExcluded=" + isExcluded +
                        "\n\tisDCPForwardingAllowed=" + isDCPForwardingAllowed);
            }
        } else {
            // The same summary as above, minus the bypass and exclusion values, which were never
            // computed on this path.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("isDCPForwardingAllowed:" +
                            "\n\tisDCPEnabled=" + isDCPEnabled +
                            "\n\tuseChromeDataCompressionProxyForwardingAllowed=" + this.useChromeDataCompressionProxyForwardingAllowed() +
                            "\n\tisCompressionEnabled=" + MobolizeSharedPrefs.INSTANCE.isCompressionEnabled()  +
                            "\n\tisWifiPrivacyEnabled=" + MobolizeSharedPrefs.INSTANCE.isWifiPrivacyEnabled() +
                            "\n\tuseChromeDataCompressionProxyForwardingCellularOnly=" + this.useChromeDataCompressionProxyFowardingCellularOnly() +
                            "\n\tconnectionType=" + connectionType +
                            "\n\tisDCPForwardingAllowed=" + isDCPForwardingAllowed);
            }
        }

        return isDCPForwardingAllowed;
    }

    public void loadAlternateHosts() {
        // Merges the stored set into the whitelist without clearing it first; a missing key adds
        // nothing.
        this.alternateConnectWhitelist.addAll(this.prefs.getStringSet("alternateWhitelist", new HashSet()));
    }

    /**
     * Most hosts are case-insensitive - we want to store a consistent representation.
     * @param str The host
     * @return the normalized host
     */
    @SuppressLint("DefaultLocale")
    public String normalizeHost(String str) {
        // The assert runs only when assertions are enabled; otherwise a null argument fails with a
        // NullPointerException at trim.
        assert(str != null);

        return str.trim().toLowerCase();
    }

    @Override
    public void onClientShuttingDownInput(long connectionId, String hostName, boolean dcpOk) {
        // Only connection id 0 changes the lists. A blacklisted host is left alone; otherwise
        // dcpOk removes the host from the whitelist and its absence adds it. The whitelist is
        // saved even when it did not change.
        if (connectionId == 0) {
            LOGGER.warn("Client closed after connect response: " + hostName);
            if (this.alternateConnectBlacklist.contains(hostName)) {
                LOGGER.warn("Blacklisted: " + hostName);
            } else {
                if (dcpOk) {
                    LOGGER.warn("Removing from whitelist: " + hostName);
                    this.alternateConnectWhitelist.remove(hostName);
                } else {
                    LOGGER.warn("Whitelisting: " + hostName);
                    this.alternateConnectWhitelist.add(hostName);
                }
            }

            saveAlternateHosts();
        }
    }

    @Override
    public boolean reachedQuota(long bytesInOutServer) {
        // Our quota check is entirely in the prefs - its not affected by proxy restarts.
        return MobolizeSharedPrefs.INSTANCE.isServerForwardingQuotaReached(bytesInOutServer);
    }

    @Override
    public void recycle(ChannelHandler handler) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Recycling: " + handler);
        }
        // Assumes the ChannelHandler is a ClientHandler; any other type throws ClassCastException
        // at the cast. A duplicate is dropped as in the queue-based recycle.
        synchronized (clientHandlers) {
            if (clientHandlers.contains(handler)) {
                LOGGER.warn("Handler already recycled: " + handler);
            } else {
                clientHandlers.add((ClientHandler) handler);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                    "ClientHandlers created: %d, queued: %d",
                    this.clientHandlersCreated.intValue(),
                    this.clientHandlers.size()));
        }
    }

    @Override
    public void recycle(RequestHandler handler) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Recycling: " + handler);
        }

        // The first matching instanceof test picks the pool. A null or unknown handler is only
        // logged and still goes through the removal below.
        if (handler instanceof ServeFromCacheHandler) {
            recycle(this.serveFromCacheHandlers, (ServeFromCacheHandler) handler);
        } else if (handler instanceof NormalHandler) {
            recycle(this.normalHandlers, (NormalHandler) handler);
        } else if (handler instanceof WriteToCacheHandler) {
            recycle(this.writeToCacheHandlers, (WriteToCacheHandler) handler);
        } else if (handler instanceof PassThroughHandler) {
            recycle(this.passHandlers, (PassThroughHandler) handler);
        }else if (handler == null) {
            LOGGER.warn("Tried to recycle NULL handler! ");
        } else {
            LOGGER.warn("Tried to recycle UNKNOWN handler: " +
                handler.getClass().getName());
        }
        // Each recycled request handler is a point where the daily quota check can run, and when
        // it does, a new accessibility test is started.
        updateBytesInOut(true);

        // A handler that was never deployed, or was already removed, is only logged.
        if (!this.deployedRequestHandlers.remove(handler) && LOGGER.isInfoEnabled()) {
            LOGGER.info("Unable to remove handler from deployedRequestHandlers: " + handler);
        }
        updateBytesInOut(true);
    }

    public void removeIncompatibleForegroundApp(String appName) {
        incompatibleForegroundApps.remove(appName);
    }

    public void saveAlternateHosts() {
        SharedPreferences.Editor ed = this.prefs.edit();

        // Only the whitelist is stored; commit writes synchronously before returning.
        ed.putStringSet("alternateWhitelist", this.alternateConnectWhitelist);

        ed.commit();

        LOGGER.warn("White: " + this.alternateConnectWhitelist);
        LOGGER.warn("Black: " + this.alternateConnectBlacklist);
    }

    @Override
    public boolean setDCPEnabled(boolean enabled) {
        // Returns the previous value, so a caller can restore it later.
        boolean result = _dcpGlobalEnable;
        _dcpGlobalEnable = enabled;
        return result;
    }

    @Override
    public void updateBlacklistHosts(String[] hosts) {
        boolean dirty = false;
        // The new list replaces the old blacklist entirely. Any listed host is also removed from
        // the whitelist, and the whitelist is saved only if that removed something. Example:
        // whitelist {a, b} with hosts [b, c] gives blacklist {b, c}, whitelist {a}, and one save.
        this.alternateConnectBlacklist.clear();
        LOGGER.warn("Alternate connect blacklist hosts:");
        for (String host : hosts) {
            LOGGER.warn(host);
            this.alternateConnectBlacklist.add(host);
            if (this.alternateConnectWhitelist.contains(host)) { // If we add one to the blacklist, remove it from the whitelist (so it can't linger indefinitely)
                dirty = true;
                this.alternateConnectWhitelist.remove(host);
            }
        }

        if (dirty) {
            saveAlternateHosts();
        }
    }

    /**
     * Update the number of bytes passed through the server.
     * @param executeTest Should the proxy accessibility test be run
     * @return Always false.
     */
    public boolean updateBytesInOut(boolean executeTest) {
        // We only need to check for quota once a day no matter how many times we go through the proxy.
        if (System.currentTimeMillis() >= this.checkMaxQuotaTime) {
            // Replaces the in-memory total with the stored one, so increments counted since the
            // last check are not kept here.
            this.bytesInOutServer.set(MobolizeSharedPrefs.INSTANCE.getBytesInOutForwarded());

            // The quota result is published through a static flag on PassThroughHandler plus a
            // notification, and both are refreshed on every check whether or not the state
            // changed.
            if (this.reachedQuota(bytesInOutServer.get())) {
                PassThroughHandler.setReachedQuotaFlag(true);
                DataCompressionProxyNotificationState.INSTANCE.onMaxQuotaReached(
                        CacheUtilities.getContext());

            } else {
                PassThroughHandler.setReachedQuotaFlag(false);
                DataCompressionProxyNotificationState.INSTANCE.onMaxQuotaCleared(
                        CacheUtilities.getContext());
            }

            // The next check is then scheduled about 24 hours ahead, passed through
            // Utils.normalizeTimestamp, so calls in between return at once.
            if(executeTest) {
                DataCompressionProxyAccessibilityTest accessibilityTest = new DataCompressionProxyAccessibilityTest(
                        CacheUtilities.getContext());
                accessibilityTest.start();
            }

            // Expire in 24 hours
            this.checkMaxQuotaTime = Utils.normalizeTimestamp(System.currentTimeMillis() + 24*60*60*1000);
        }

        // Callers cannot learn from the result whether the check ran.
        return false;
    }

    @Override
    public void updateHosts(String[] hosts) {
        // Adds hosts without clearing the whitelist; Set.add returns true only for new entries, so
        // the set is saved only when something changed. Example: whitelist {a} with [a, b] saves,
        // but [a] alone does not. Blacklisted hosts are still added, yet isAlternateConnectHost
        // ignores them.
        boolean dirty = false;
        LOGGER.warn("Alternate connect hosts:");
        for (String host : hosts) {
            LOGGER.warn(host);
            if (this.alternateConnectWhitelist.add(host)) {
                dirty = true;
            }
        }

        if (dirty) {
            saveAlternateHosts();
        }
    }
}
