/*
 * Implements the process-wide cache engine that sits between an HTTP client and the on-disk cache.
 * openCache matches a request to an account and picks a handler, which leaves a per-handle
 * CachedInfo in CacheRequestHandleMap. writeHeaders, writeBody and addFile stream the server
 * response into temporary files, commitBody moves them into the cache, readHeader and readBody
 * serve cached data back, and closeCache cleans up. Static fields and CacheEngineStatics hold
 * state shared by the whole process, including the manager, lookup and preferences services that
 * initialize sets and that almost every request method depends on. Most steps fan out to
 * registered CacheEngineListener objects through the on* methods, and the usage, index and
 * statistics data gathered along the way are pushed to the manager server by the report methods.
 */
package com.velledex.cache;

import com.velledex.appextenders.moss.vermeer.VermeerParser;
import com.velledex.cache.config.CacheEngineInitializeContext;
import com.velledex.cache.config.Configuration;
import com.velledex.cache.config.LocalCacheEngineInitializeContext;
import com.velledex.cache.protocol.EnvironmentContext;
import com.velledex.cache.protocol.HandleDatafileExtensionResponse;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStatisticsContext;
import com.velledex.cache.statistics.CacheStatisticsTracker;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.cache.tracking.ResponseHashTracker;
import com.velledex.cache.tracking.SessionCacheUtilizationTracker;
import com.velledex.cache.transform.ResponseBodyTransform;
import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.cache.util.CacheHeaderUpdater;
import com.velledex.cache.util.CacheLookupResult;
import com.velledex.cache.util.CacheOptionFlags;
import com.velledex.cache.util.CacheRequestHandleMap;
import com.velledex.cache.util.CacheRequestHandleMap.CachedInfo;
import com.velledex.cache.util.ConnectionFactory;
import com.velledex.cache.util.ConnectivityHelpers;
import com.velledex.cache.util.ConnectivityTestedAccounts;
import com.velledex.cache.util.ErrorLogBackoff;
import com.velledex.cache.util.ExpiredHttpResponse;
import com.velledex.cache.util.FilteredResponseHeaders;
import com.velledex.cache.util.MoboCachedHttpResponse;
import com.velledex.cache.util.MoboCustomHttpResponse;
import com.velledex.cache.util.OpenCacheHandlerFactory;
import com.velledex.cache.util.PreferencesUpdater;
import com.velledex.cache.util.ReadHeaderResponse;
import com.velledex.cache.util.ReloadWindowExtension;
import com.velledex.cache.util.ResponseBodyAPI;
import com.velledex.cache.util.UrlFilename;
import com.velledex.cache.util.Util;
import com.velledex.cache.validation.SessionResourceValidator;
import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.cache.authentication.AccountManagerLookupAPI;
import com.velledex.common.cache.authentication.AppDetectedAccountsAPI;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.cache.authentication.SessionSet;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CachePostConfig;
import com.velledex.common.config.CachedRequestConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.RequestResponseConfig;
import com.velledex.common.config.WriteRequestConfig.ReplacementValuesConfig;
import com.velledex.common.crawl.CrawlHelper;
import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.accounts.AccountHelper.RESERVED_UID;
import com.velledex.common.database.cache.CacheClientCallbackAPI;
import com.velledex.common.database.cache.CacheDir;
import com.velledex.common.database.cache.CacheLookupKey;
import com.velledex.common.database.cache.CacheRequestInfo;
import com.velledex.common.database.cache.CachedFile;
import com.velledex.common.database.cache.Constants;
import com.velledex.common.database.cache.PendingCallbackAPI;
import com.velledex.common.database.cache.SessionUrls;
import com.velledex.common.database.core.LocalObjectServer;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.core.ObjectRegistry;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.database.preferences.Preferences.CacheAccessOptions;
import com.velledex.common.database.preferences.Preferences.CacheFreshnessOptions;
import com.velledex.common.manager.ManagerServerAPI;
import com.velledex.manager.DynamicCacheAllocator;
import com.velledex.rmi.MarshalException;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.RemoteException;
import com.velledex.rmi.UnmarshalException;
import com.velledex.utilities.ConnectionTypeInfo;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.FileAssociations;
import com.velledex.utilities.FileHelper;
import com.velledex.utilities.MobolizeSharedPrefsApi;
import com.velledex.utilities.WifiSecuritySubType;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.logging.MoboLogger$LOGGER_SOURCE;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.utilities.search.DocumentFields.IndexInfo;
import com.velledex.utilities.search.IndexBatch;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpMessage;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.HttpHelper;
import com.velledex.web.net.UrlHelper;
import com.velverex.agent.messaging.model.ConnectionType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Implements both the request API and the event API, so the request methods call the event methods
 * on the same instance to reach the listeners.
 */
public class CacheEngine implements CacheEngineAPI, CacheEngineEventAPI {
    /**
     * Supplies the lookup, preferences, manager and callback services. initialize fills it with
     * LocalCacheEngineInitializeContext when it is still null, and setCacheEngineInitializeContext
     * can replace it beforehand.
     */
    private static CacheEngineInitializeContext _initializeContext = null;
    /**
     * Created by the first getInstance call or replaced by setInstance. Both of those methods
     * synchronize on the class, so they never create two instances at once.
     */
    private static CacheEngineAPI _instance = null;
    /**
     * True only after initialize has wired every service in CacheEngineStatics, and cleared again
     * by uninitialize. getAccountInfo asserts it.
     */
    public static boolean _initialized = false;
    /**
     * Once set, it stays set. getInstance then reruns initialize whenever _initialized is false,
     * for example after an earlier attempt threw or after uninitialize.
     */
    private static boolean _initializeAttempted = false;
    /**
     * A single shared object that is updated in place. Reads and writes of its fields go through
     * _connectionTypeInfoLock.
     */
    private static ConnectionTypeInfo _connectionTypeInfo = new ConnectionTypeInfo();
    private static final Object _connectionTypeInfoLock = new Object();
    /**
     * When true, isResponseCapture turns on hash capture for each response, and
     * onCloseCacheCompleted feeds those hashes to _responseHashTracker.
     */
    private static boolean _duplicateResponseDetectionEnabled = false;
    /**
     * Turns on the extra canary check in openCache. enableChromeDCPCaching cannot set it while the
     * global config disables it.
     */
    private static boolean _enableChromeDCPCaching = false;
    /**
     * Counters for header and body reads and writes and for crawler uncachables. getStats exposes
     * them, and openCache passes them to the request handlers.
     */
    private final CacheStats _stats = new CacheStats();
    /**
     * Maps a lookup key to the IndexInfo queued for search indexing. putIfAbsent keeps the first
     * entry per key until reportUsage drains the map.
     */
    private final ConcurrentMap _cacheIndexInfo = new ConcurrentHashMap();
    /**
     * Maps an account uid to the bytes committed since the last report. Every access synchronizes
     * on the map itself, and reportUsage removes each entry as it reports it.
     */
    private final Map _usageCounts = new HashMap();
    /**
     * Session URLs recorded by startSession, endSession and setPageHtml. Account refresh,
     * reload-pending decisions and the username tracking all check it.
     */
    protected SessionUrls _previousSessionUrls = new SessionUrls();
    /**
     * startSession sets it for a session whose URL is not the account's login URL.
     * prepareResponseCapture reads it and clears it when it handles the next response.
     */
    private boolean _isWatchLoginForm = false;
    /**
     * Decides, per account, whether startSession still needs to run a live connectivity test.
     */
    private final ConnectivityTestedAccounts _testedAccounts = new ConnectivityTestedAccounts();
    /**
     * Maps an account to the last username seen for it in a request. storeAccountUser uses it to
     * detect when the user changes.
     */
    private final ConcurrentHashMap _accountUserMap = new ConcurrentHashMap(new HashMap());
    /**
     * Throttles the failure logging of isMobolized and is reset by each successful call.
     */
    private final ErrorLogBackoff _isMobolizedErrors = new ErrorLogBackoff();
    /**
     * Notified on start session, end session and close cache. Other components reach it through
     * getReloadWindowExtension.
     */
    private final ReloadWindowExtension _reloadWindowExtension = new ReloadWindowExtension();
    /**
     * Optional client hooks. When this is null, checkScoutEnabled always reports true and leaves
     * the CachedInfo untouched.
     */
    private CacheClientCallbackAPI _clientCallbacks = null;
    /**
     * Collects response hashes when duplicate detection is on. reportResponseHashes empties it on
     * each report.
     */
    private ResponseHashTracker _responseHashTracker = new ResponseHashTracker();

    /**
     * Private so that getInstance and setInstance control the single instance.
     */
    private CacheEngine() {
    }

    public static Logger getLogger() {
        return CacheEngine$LoggerWrapper.CACHELOGGER;
    }

    public static int getProcessID() {
        // The pid recorded by the most recent initialize call.
        return CacheEngineStatics.getInstance().getPid();
    }

    /**
     * Creates the instance and registers the statistics and utilization listeners once, on first
     * creation. If an earlier attempt has not left the engine initialized, it reinitializes with
     * the settings stored in CacheEngineStatics.
     */
    public static synchronized CacheEngineAPI getInstance() throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException {
        Logger logger = getLogger();
        if (_instance == null) {
            _instance = new CacheEngine();
            logger.debug("Registering StatisticsManager");
            registerCacheEngineListener(CacheStatisticsTracker.getInstance());
            registerCacheEngineListener(SessionCacheUtilizationTracker.INSTANCE);
        }
        if (!_initialized && _initializeAttempted) {
            // The uid is always null here, so reinitialization takes the non-crawler branch and
            // returns no account info.
            initialize(null, CacheEngineStatics.getInstance().getPid(), CacheEngineStatics.getInstance().getReportCacheUsageRealtime(), CacheEngineStatics.getInstance().checkServerAvailabilityRealtime(), CacheEngineStatics.getInstance().isOfficePlugin(), CacheEngineStatics.getInstance().getInstallDir(), CacheEngineStatics.getInstance().getOperatingMode());
        }
        return _instance;
    }

    public static CacheEngineAPI getInstanceEx(EnvironmentContext context, boolean isService) throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException {
        // Runs getInstance inside an EnvironmentContext. The finally block runs uninitialize
        // whether the call returns or throws.
        try {
            if (isService) {
                // Switches the process into service mode before any initialization, because
                // initialize and the lookups read Util.isService.
                Util.setService();
            }
            context.initialize();
            return getInstance();
        } finally {
            context.uninitialize();
        }
    }

    /**
     * Marks the engine as both attempted and initialized, so getInstance never tries to initialize
     * a substituted engine.
     */
    public static synchronized void setInstance(CacheEngineAPI cacheEngine) {
        _instance = cacheEngine;
        _initializeAttempted = true;
        _initialized = true;
    }

    public static boolean isDuplicateResponseDetectionEnabled() {
        return _duplicateResponseDetectionEnabled;
    }

    public static void enableDuplicateResponseDetection(boolean enable) {
        // A plain static write with no synchronization. Response capture checks the flag once per
        // write.
        _duplicateResponseDetectionEnabled = enable;
    }

    public static void enableChromeDCPCaching(boolean enable) {
        Logger logger = getLogger();
        // The config can only veto the request. For example, enable=true with the config flag off
        // stores false and logs two warnings.
        if (!MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching()) {
            enable = false;
            logger.warn("Chrome DCP caching disabled by config");
        }
        // Logged at warn level in both cases so the effective setting is always recorded.
        logger.warn("Chrome DCP caching enabled=" + enable);
        _enableChromeDCPCaching = enable;
    }

    public static boolean isChromeDCPCachingEnabled() {
        return _enableChromeDCPCaching;
    }

    /**
     * Fields whose argument is null or empty keep their old values. The security type comes from
     * networkSecurityType only for WIFI. Any other type, including a null type, forces
     * NOT_APPLICABLE.
     */
    public static void setConnectionTypeInfo(ConnectionType connectionType, String subType, WifiSecuritySubType networkSecurityType, MobolizeSharedPrefsApi sharedPrefs) {
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("setConnectionTypeInfo: ConnectionType=" + connectionType + " connectionSubType=" + subType + " wifiConnectionSecurityType=" + networkSecurityType);
        }
        synchronized (_connectionTypeInfoLock) {
            // A null connectionType keeps the previous type. The check further down still resets
            // the security type, because null is not WIFI.
            if (connectionType != null) {
                _connectionTypeInfo.setConnectionType(connectionType);
            }
            if (subType != null && !subType.isEmpty()) {
                _connectionTypeInfo.setConnectionSubType(subType);
            }
            if (networkSecurityType != null && connectionType != null && connectionType == ConnectionType.WIFI) {
                _connectionTypeInfo.setConnectionSecurityType(networkSecurityType.toString());
            }
            if (connectionType != ConnectionType.WIFI) {
                _connectionTypeInfo.setConnectionSecurityType(WifiSecuritySubType.NOT_APPLICABLE.toString());
            }
        }
        // The change notification runs outside the lock and receives the shared object itself.
        MoboConfigInstance.onConnectionTypeChanged(_connectionTypeInfo, sharedPrefs);
    }

    /**
     * Returns the shared mutable object, not a copy. The lock only orders the read of the
     * reference.
     */
    public static ConnectionTypeInfo getConnectionTypeInfo() {
        ConnectionTypeInfo connectionTypeInfo;
        synchronized (_connectionTypeInfoLock) {
            connectionTypeInfo = _connectionTypeInfo;
        }
        return connectionTypeInfo;
    }

    public static void registerCacheEngineListener(CacheEngineListener listener) {
        // The listeners live in CacheEngineStatics. Every on* method iterates over that list.
        CacheEngineStatics.getInstance().getCacheEngineListeners().add(listener);
    }

    public static void unregisterCacheEngineListener(CacheEngineListener listener) {
        CacheEngineStatics.getInstance().getCacheEngineListeners().remove(listener);
    }

    /**
     * Synchronized on the class. It stores the process settings in CacheEngineStatics on every
     * call, even when already initialized, and wires the services only when _initialized is false.
     * A non-null uid marks a crawler, and the returned response then carries that account's
     * credentials.
     */
    public static synchronized InitializeCacheResponse initialize(Integer uid, int pid, boolean reportUsageRealtime, boolean checkServerAvailabilityRealtime, boolean isOfficePlugin, String installDir, String operatingMode) throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException {
        Logger logger = getLogger();
        logger.debug("initialize: initialized=" + _initialized + " uid=" + (uid == null ? "(null)" : uid));
        // Falls back to the local context when no context was injected before the first call.
        if (_initializeContext == null) {
            _initializeContext = new LocalCacheEngineInitializeContext();
        }
        // Set before wiring begins so that getInstance retries if this attempt fails.
        _initializeAttempted = true;
        CacheEngineStatics.getInstance().setPid(pid);
        CacheEngineStatics.getInstance().setReportCacheUsageRealtime(reportUsageRealtime);
        CacheEngineStatics.getInstance().setCheckServerAvailabilityRealtime(checkServerAvailabilityRealtime);
        CacheEngineStatics.getInstance().setOfficePlugin(isOfficePlugin);
        CacheEngineStatics.getInstance().setInstallDir(installDir);
        CacheEngineStatics.getInstance().setManagerMonitorAPI(_initializeContext.getManagerMonitor());
        CacheEngineStatics.getInstance().setOperatingMode(operatingMode);
        InitializeCacheResponse response = null;
        boolean retry;
        // Repeats only after a RemoteException while the manager process is still alive. There is
        // no delay between passes.
        do {
            retry = false;
            if (!_initialized) {
                // A null uid is the browser or client side. The log file suffix includes the pid
                // only in debug builds.
                if (uid == null) {
                    if (DebugHelper.IS_DEBUG) {
                        MoboLogger moboLogger = MoboLogger.INSTANCE;
                        moboLogger.setSuffix("cache_pid" + Integer.toString(CacheEngineStatics.getInstance().getPid()));
                    } else {
                        MoboLogger.INSTANCE.setSuffix("cache");
                    }
                }
                logger.debug("initialize entered");
                logger.debug("mobo_runtime_dir=" + MoboPaths.BIN_DIR);
                // The executable name is recorded only outside service mode.
                if (!Util.isService()) {
                    CacheEngineStatics.setExeName();
                }
                // The cache directory must exist before any lookup service or handler touches
                // account cache folders.
                CacheDir.createCacheDir();
                logger.warn("CacheDir = " + CacheDir.getCacheDir());
                try {
                    CacheEngineStatics.getInstance().setCacheLookup(_initializeContext.getCacheLookup());
                    CacheEngineStatics.getInstance().setPreferencesCacheAPI(_initializeContext.getPreferencesCache());
                    CacheEngineStatics.getInstance().setAccountPendingRequestsAPI(_initializeContext.getAccountPendingRequestsAPI());
                    CacheEngineStatics.getInstance().setNonMobolizedAccount(_initializeContext.getNonMobolizeAccount());
                    CacheEngineStatics.getInstance().setAccountManagerLookupAPI(_initializeContext.getAccountManagerLookup());
                    ManagerServerAPI managerServer = _initializeContext.getManagerServer();
                    CacheEngineStatics.getInstance().setManagerServerAPI(managerServer);
                    PendingCallbackAPI pendingCallback = _initializeContext.getLocalPendingCallbackServer(managerServer);
                    ((LocalObjectServer) pendingCallback).start();
                    CacheEngineStatics.getInstance().setPendingCallbackServer(pendingCallback);
                    AppDetectedAccountsAPI appDetectedAccounts = _initializeContext.getAppDetectedAccounts();
                    // The app-detected-accounts service is optional. When it is present, the
                    // config instance is also bound to it.
                    if (appDetectedAccounts != null) {
                        CacheEngineStatics.getInstance().setAppDetectedAccounts(_initializeContext.getAppDetectedAccounts());
                        MoboConfigInstance.get(appDetectedAccounts);
                    }
                    // Set before the uid branch, so getAccountInfo's assertion on _initialized
                    // holds.
                    _initialized = true;
                    if (uid != null) {
                        response = getAccountInfo(uid.intValue());
                        assert Util.isCrawler();
                        // Sync statistics are collected for crawlers when the config asks for
                        // them, or in admin or debug builds.
                        CacheStatisticsTracker.getInstance().setEnabled(MoboConfigInstance.get().getGlobal().isReportSyncStats() || DebugHelper.IS_ADMIN_MODE || DebugHelper.IS_DEBUG);
                    } else {
                        assert !Util.isCrawler();
                        // The manager decides whether browser-side logging is raised to DEBUG.
                        if (CacheEngineStatics.getInstance().getManagerServerAPI().isLoggingEnabled(MoboLogger$LOGGER_SOURCE.BROWSER)) {
                            MoboLogger.INSTANCE.setLoggingLevel(Level.DEBUG);
                        }
                    }
                } catch (RemoteException e) {
                    // Each failure adds to the communication error count. More than three errors
                    // makes openCache, isMobolizeCandidate and isMobolized stop using the manager.
                    logger.warn(e, e);
                    CacheEngineStatics.getInstance().incrementMgrCommErrors();
                    if (!CacheEngineStatics.getInstance().getManagerMonitorAPI().checkMgrProcess()) {
                        throw e;
                    }
                    // the manager process is still running, so try again
                    retry = true;
                } catch (ObjectManagerException e3) {
                    // Object-manager and binding failures are not retried. They are logged and
                    // rethrown at once.
                    logger.warn(e3, e3);
                    throw e3;
                } catch (NotBoundException e4) {
                    logger.warn(e4, e4);
                    throw e4;
                }
            }
            // Runs on every pass, including already-initialized calls and passes that are about to
            // retry.
            CacheEngineStatics.getInstance().startStatsReporter();
        } while (retry);
        // Null unless a uid was passed and an account with that uid was found.
        return response;
    }

    public static CacheEngineInitializeContext getCacheEngineInitializeContext() throws NotFoundException {
        // Throws instead of returning null, so callers must handle the case where initialize has
        // not run yet.
        if (_initializeContext != null) {
            return _initializeContext;
        }
        throw new NotFoundException("CacheEngineInitializeContext not set");
    }

    public static void setCacheEngineInitializeContext(CacheEngineInitializeContext initializeContext) {
        // Must be set before the first initialize. Otherwise the local default context is created
        // and kept.
        _initializeContext = initializeContext;
    }

    /**
     * Decides how a newly opened request is served: uncachable, stubbed, internal, or through an
     * account-specific handler. Every path except disableAll then reports to the listeners,
     * records the handle in CacheRequestInfo and rethrows any failure that was captured.
     */
    @Override
    public OpenCacheResponse openCache(OpenCacheRequest request) throws NotFoundException, IOException, NoSuchAlgorithmException {
        request.log();
        Preferences prefs = CacheEngineStatics.getInstance().getPreferencesCache().getPreferences();
        // With everything disabled, it returns an empty response before any statistics or
        // CacheRequestInfo bookkeeping.
        if (prefs.isDisableAll()) {
            return new OpenCacheResponse();
        }
        assert request.getUrl().startsWith("http");
        Logger logger = getLogger();
        OpenCacheResponse response = null;
        // set when the request is answered before any account lookup; used for the statistics only
        OpenCacheResponse unmatchedResponse = null;
        boolean isMobolized = false;
        Account bestMatch = null;
        CacheFreshnessOptions readCacheMode = CacheFreshnessOptions.INTELLIGENTLY_FRESH;
        // Exceptions are parked here so the bookkeeping after the try block still runs.
        // sneakyThrow rethrows them at the end.
        Throwable failure = null;
        try {
            // After more than three manager communication errors, it returns uncachable without
            // contacting the manager. For example, a fourth error makes every later request take
            // this path.
            if (CacheEngineStatics.getInstance().getMgrCommErrors() > 3) {
                if (logger.isDebugEnabled()) {
                    logger.debug("cacheOpen: returning uncachable (mgrCommErrors=" + CacheEngineStatics.getInstance().getMgrCommErrors() + ")");
                }
                response = new OpenCacheResponse();
                unmatchedResponse = new OpenCacheResponse();
            } else {
                RequestResponseConfig stubConfig = null;
                // The canary check runs only when DCP caching is enabled. The general stub check
                // runs when that check finds nothing.
                if (_enableChromeDCPCaching) {
                    stubConfig = StubbedRequest.isChromeDCPCanaryRequest(request);
                }
                if (stubConfig == null) {
                    stubConfig = StubbedRequest.isStubbedRequest(request);
                }
                if (stubConfig != null) {
                    response = StubbedRequest.handleStubbedRequest(request, stubConfig, prefs);
                    // Statistics use the stub's response, or an empty one when the stub handler
                    // returned null.
                    unmatchedResponse = response == null ? new OpenCacheResponse() : response;
                } else {
                    AccountManagerLookupAPI accountLookup = CacheEngineStatics.getInstance().getAccountManagerLookupAPI();
                    long connectionHandle = request.getConnectionHandle();
                    String username = request.getCredentials().getUsername();
                    String url = request.getUrl();
                    HttpRequest httpRequest = request.getHttpRequest();
                    boolean checkServerAvailabilityRealtime = CacheEngineStatics.getInstance().checkServerAvailabilityRealtime();
                    // Accounts are refreshed only when the request flags ask for it and the URL
                    // was already seen as a session URL.
                    boolean refreshAccounts = new CacheOptionFlags(request.getCacheOptionFlags()).refreshAccounts() && _previousSessionUrls.isPreviousSessionUrl(request.getUrl(), request.hasPostBody());
                    bestMatch = accountLookup.getBestMatch(connectionHandle, username, url, httpRequest, checkServerAvailabilityRealtime, refreshAccounts, _previousSessionUrls, prefs, Util.isService(), new CacheEngineNoncachedUrlApi(this));
                    OpenCacheHandler internalHandler = null;
                    // Internal URLs are served only outside service mode. Their handler receives
                    // no stats and no account.
                    if (!Util.isService()) {
                        internalHandler = InternalUrl.getHandler(request, null, this);
                    }
                    if (internalHandler != null) {
                        response = internalHandler.handleRequest(null, null, prefs);
                    } else if (bestMatch == null) {
                        // No matching account: the URL is remembered as noncached, and the empty
                        // response built after the try block is returned.
                        CacheEngineStatics.getInstance().addNoncachedUrl(request.getUrl());
                    } else {
                        readCacheMode = prefs.getReadCacheMode();
                        // A matched account that is not enabled under the preferences leaves
                        // isMobolized false, so the request is reported as non-mobolized.
                        isMobolized = Util.isAccountEnabled(bestMatch, prefs);
                        if (isMobolized) {
                            // The factory picks the handler type. getReloadPendingItems decides
                            // whether pending reload items are included.
                            OpenCacheHandler handler = OpenCacheHandlerFactory.getHandler(this, bestMatch, request, getReloadPendingItems(request), prefs);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Handler: type=" + handler.getClass().getSimpleName() + " url=" + request.getUrl() + " handle=" + Long.toHexString(request.getHinternetHandle()));
                            }
                            // An excluded request still gets its handler created but returns an
                            // empty response. Clearing isMobolized makes it count as
                            // non-mobolized.
                            if (isExcludedRequest(bestMatch, request)) {
                                response = new OpenCacheResponse();
                                isMobolized = false;
                            } else {
                                response = handler.handleRequest(this._stats, bestMatch, prefs);
                            }
                            if (logger.isDebugEnabled() && response.getCacheResponseExists() && response.getCacheResponseBodyFile() != null) {
                                logger.debug("cacheHandle: " + Long.toHexString(response.getCacheHandle()) + " URL: " + request.getUrl() + " body file: " + response.getCacheResponseBodyFile());
                            }
                            // These flags are copied from the preferences onto every mobolized
                            // response, excluded ones included.
                            response.setOfflineEnabled(prefs.isOfflineEnabled());
                            response.setDisableServiceInterruptionProtection(!prefs.isSIPenabled());
                            response.setAlwaysCommitOnClose(Util.isAlwaysCommitOnClose(bestMatch, request));
                            try {
                                // Co-authoring applies only to cachable requests for online
                                // accounts. An app without a cache section throws
                                // NotFoundException, which is ignored.
                                if (response.getIsRequestCachable() && response.getIsAccountOnline()) {
                                    response.setOnlineOfficeCoAuthoring(AccountHelper.getApp(bestMatch).getCache().isOnlineOfficeCoAuthoring());
                                }
                            } catch (NotFoundException e) {
                            }
                            // Runs for every mobolized request, so preference updates and
                            // replacement configs are attached to the handle.
                            onRequestHandled(bestMatch, request, response);
                        }
                    }
                }
            }
        } catch (AuthenticationFailedException e) {
            try {
                response = new OpenCacheResponse(request, e.isServerUp());
                if (Util.isCrawler()) {
                    response.setIsRequestCachable(false);
                    logger.info("AuthenticationFailedException occurred during crawl, setting Cachable = FALSE");
                } else {
                    response.setIsRequestCachable(true);
                    CannedResponse.setCannedResponse(e.getAccount(), request.getHttpRequest(), response, Configuration.CannedResponse.CANNED_RESPONSE_NOTAUTHORIZED, request.getUrl(), prefs);
                    logger.info("Authentication failed, forcing 401 response");
                    if (e.getAuthenticateToServer() && e.isServerUp()) {
                        response.setCacheNeedsRefresh(true);
                    }
                }
            } catch (Throwable th) {
                failure = th;
            }
        } catch (RemoteException e) {
            // Counts toward the more-than-three threshold used at the top of this method.
            CacheEngineStatics.getInstance().incrementMgrCommErrors();
            logger.warn(e, e);
            failure = e;
        } catch (Throwable e) {
            logger.warn("Unexpected error", e);
            failure = e;
        }
        // unmatchedResponse wins when it is set. Otherwise response is used, and created empty
        // when null, so the bookkeeping below always has an object.
        OpenCacheResponse finishedResponse = unmatchedResponse;
        if (finishedResponse == null) {
            if (response == null) {
                response = new OpenCacheResponse();
            }
            finishedResponse = response;
        }
        // A mobolized request reports read_cachable as cachable and not needing refresh. For
        // example, cachable=true with needsRefresh=true reports false. storeCacheConfig and
        // storeAccountUser rely on the CachedInfo the handler created.
        if (isMobolized) {
            assert bestMatch != null;
            finishedResponse.setAccountUid(bestMatch.getUid());
            onOpenCacheMobilized(bestMatch, finishedResponse.getIsRequestCachable() && !finishedResponse.getCacheNeedsRefresh(), finishedResponse.getIsAccountOnline(), request.getHinternetHandle(), request.getUrl(), readCacheMode, request.getHttpRequest());
            storeCacheConfig(bestMatch, request);
            storeAccountUser(bestMatch, request);
        } else {
            // Non-mobolized statistics are off unless the config enables them. The cache handle is
            // then set to the request handle so later callbacks can be matched.
            if (MoboConfigInstance.get().getGlobal().isEnableNonMoboStats()) {
                finishedResponse.setCacheHandle(request.getHinternetHandle());
                onOpenCacheNonMobilized(request.getHinternetHandle(), request.getUrl(), readCacheMode, request.getHttpRequest());
            }
            // bestMatch may be null here, for example when no account matched.
            DynamicCacheAllocator.getInstance().enableIfRoom(bestMatch);
        }
        if (Util.isCrawler() && !finishedResponse.getIsRequestCachable()) {
            logger.warn("openCache: Crawler got uncachable: " + request);
            this._stats.uncachables.incrementAndGet();
        }
        // Records the handle with its account, possibly null. onCloseCache removes the entry
        // again.
        CacheRequestInfo.INSTANCE.add(request.getHinternetHandle(), bestMatch);
        if (logger.isDebugEnabled()) {
            logger.debug("EXIT openCache");
        }
        if (failure != null) {
            // Rethrows the parked exception unchanged, checked types included, so no response is
            // returned on failure.
            throw sneakyThrow(failure);
        }
        return response;
    }

    /**
     * Same context bracket as the other *Ex methods: uninitialize always runs after openCache.
     */
    public OpenCacheResponse openCacheEx(EnvironmentContext context, OpenCacheRequest request) throws ObjectManagerException, NotBoundException, NotFoundException, IOException, NoSuchAlgorithmException {
        try {
            context.initialize();
            return openCache(request);
        } finally {
            context.uninitialize();
        }
    }

    /**
     * Ends a request: listeners first, then header updates, temp-file cleanup, completion hooks
     * and removal of the handle. An unknown handle skips everything after the listeners without an
     * error.
     */
    @Override
    public void closeCache(long hinternet, long objectSize, boolean httpConnectionError, boolean requestCancelled, boolean keepAlive) {
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("ENTER closeCache: handle=" + Long.toHexString(hinternet) + " objectSize=" + objectSize);
        }
        // The reload window is notified before anything else, even for handles that are not found.
        this._reloadWindowExtension.onCloseCache();
        ResponseBodyAPI bodyFile = null;
        try {
            onCloseCache(hinternet, objectSize, httpConnectionError, requestCancelled, keepAlive);
            CachedInfo cacheInfo = CacheRequestHandleMap.getInstance().getCachedInfo(hinternet);
            bodyFile = cacheInfo.getBodyFile();
            // Header updates collected on the CachedInfo are applied before the temp files are
            // deleted.
            cacheInfo.applyHeaderUpdates();
            // Deletes whatever temporary header or body data was not committed during the request.
            cleanupTempFiles(hinternet);
            try {
                // Errors from the completion hook are only logged, so the handle is still removed.
                onCloseCacheCompleted(hinternet, objectSize, httpConnectionError, requestCancelled, keepAlive, cacheInfo, CacheEngineStatics.getInstance().getPreferencesCache().getPreferences());
            } catch (Exception e) {
                logger.error("Error getting preferences", e);
            }
            // Removed last so that the cleanup and completion steps above can still look the entry
            // up.
            CacheRequestHandleMap.getInstance().removeCacheRequestHandle(hinternet);
        } catch (NotFoundException e) {
        } finally {
            // The body file is closed in finally, even when a later step threw.
            if (bodyFile != null) {
                bodyFile.close();
            }
        }
        // When realtime reporting is on, statistics are flushed after each close instead of
        // waiting for reportActivity.
        if (CacheEngineStatics.getInstance().getReportCacheUsageRealtime()) {
            reportPerformanceStatistics();
        }
        if (logger.isDebugEnabled()) {
            logger.trace("EXIT closeCache: handle=" + Long.toHexString(hinternet));
        }
    }

    public void closeCacheEx(EnvironmentContext context, long hinternet, long objectSize, boolean httpConnectionError, boolean requestCancelled, boolean keepAlive) throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException {
        try {
            context.initialize();
            closeCache(hinternet, objectSize, httpConnectionError, requestCancelled, keepAlive);
        } finally {
            context.uninitialize();
        }
    }

    /**
     * Public entry for committing by handle. A missing handle or an I/O failure is logged, not
     * thrown.
     */
    @Override
    public void commitBody(long hinternet) {
        Logger logger = getLogger();
        try {
            CachedInfo cacheInfo = CacheRequestHandleMap.getInstance().getCachedInfo(hinternet);
            if (logger.isDebugEnabled()) {
                logger.debug("commitBody: handle=" + hinternet + " method=" + cacheInfo.getMethod() + " url=" + cacheInfo.getUrl());
            }
            commitBody(hinternet, cacheInfo);
        } catch (NotFoundException e) {
            logger.warn("Handle not found: cacheHandle=" + hinternet, e);
        } catch (IOException e2) {
            logger.warn("Error committing body for cacheHandle=" + hinternet, e2);
        }
    }

    /**
     * Moves the temporary body and header files into their cached names when the response was
     * marked for commit. Otherwise it discards the temporary body.
     */
    private void commitBody(long hinternet, CachedInfo cacheInfo) throws IOException {
        Logger logger = getLogger();
        // An invalid handle is only logged. The method still continues with the supplied
        // CachedInfo.
        if (Util.isInvalidCacheHandle(hinternet)) {
            logger.error("commitBody: invalid cacheHandle=" + Long.toHexString(hinternet));
        }
        CacheLookupResult lookupResult = cacheInfo.getLookupResult();
        // The write channel left open by writeBody is closed first so the temp file is complete.
        // The null is stored back so a later write opens a new channel.
        if (cacheInfo.getResponseBodyFileChannel() != null) {
            cacheInfo.getResponseBodyFileChannel().close();
            cacheInfo.setResponseBodyFileChannel(null);
            CacheRequestHandleMap.getInstance().updateCachedInfo(hinternet, cacheInfo);
        }
        // Both a lookup result, which gives the target names, and a temp body are needed.
        // Otherwise nothing is moved.
        if (lookupResult != null && cacheInfo.getTempBodyFile() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("commitBody:  src=" + cacheInfo.getTempBodyFile().getFile().getAbsolutePath() + " dst=" + lookupResult.getCachedBodyFile().getName());
            }
            // The currently open cached body is closed before the temp file is committed under its
            // name.
            if (cacheInfo.getBodyFile() != null) {
                cacheInfo.getBodyFile().close();
            }
            Account acct;
            try {
                acct = cacheInfo.getAcct();
            } catch (NotFoundException e) {
                assert false;
                throw new IllegalStateException("Unexpected missing account");
            }
            // processResponseCapture runs first so that a detected login form can mark the handle
            // as not needing a commit.
            if (cacheInfo.getResponseHeadersNeedCommit()) {
                processResponseCapture(acct, cacheInfo);
                // commit returns a byte delta. Any nonzero value is added to the account's pending
                // usage for the next report.
                long addBytes = cacheInfo.getTempBodyFile().commit(lookupResult.getCachedBodyFile().getName(), true);
                if (addBytes != 0L) {
                    updateDiskUsage(acct.getUid(), addBytes);
                }
                updateCacheIndex(cacheInfo);
                // Usage is reported right away only in realtime mode, and only when bytes changed
                // or the request was a GET.
                if ((addBytes != 0L || cacheInfo.getMethod() != null && cacheInfo.getMethod().equals("GET")) && CacheEngineStatics.getInstance().getReportCacheUsageRealtime()) {
                    reportUsage();
                }
                // The header file is committed after the body, under the cached header file's
                // name.
                cacheInfo.getTempResponseHeadersFile().commit(lookupResult.getCachedHeaderFile().getName(), true);
                // Clearing the flag means a later commit for the same handle takes the else branch
                // and deletes the temp body instead of committing again.
                cacheInfo.setResponseHeadersNeedCommit(false);
                CacheRequestHandleMap.getInstance().updateCachedInfo(hinternet, cacheInfo);
                try {
                    onCommitBody(hinternet, cacheInfo, CacheEngineStatics.getInstance().getPreferencesCache().getPreferences(), addBytes);
                } catch (Exception e) {
                    logger.error("Error getting preferences", e);
                }
            } else {
                // Taken after cancelDownload, or when no headers were written. The downloaded body
                // is dropped.
                cacheInfo.getTempBodyFile().delete();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.trace("EXIT commitBody: handle" + Long.toHexString(hinternet));
        }
    }

    /**
     * Copies an already downloaded file into the temp body. It commits when the copy is complete:
     * the copied bytes equal a positive contentLength, or contentLength is 0 and anything was
     * copied. For example, contentLength=500 with 500 copied commits, while 400 copied does not.
     * Returns true only when a commit happened.
     */
    public boolean addFile(long cacheHandle, String sourceFile, long contentLength) {
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("addFile: cacheHandle=" + Long.toHexString(cacheHandle) + " sourceFile=" + sourceFile + " contentLength=" + contentLength);
        }
        if (Util.isInvalidCacheHandle(cacheHandle)) {
            logger.error("addFile: invalid cacheHandle=" + Long.toHexString(cacheHandle));
        }
        boolean committed = false;
        try {
            CachedInfo cacheInfo = CacheRequestHandleMap.getInstance().getCachedInfo(cacheHandle);
            if (cacheInfo.getTempBodyFile() != null) {
                File file = new File(sourceFile);
                long copied;
                // only files below 10 MB are captured in memory
                if (isResponseCapture(cacheInfo) && file.length() < CachedInfo.MAX_CAPTURE_LEN) {
                    // Sized from the file length. The capture buffer receives the same bytes as
                    // the temp file.
                    byte[] captured = new byte[(int) file.length()];
                    copied = cacheInfo.getTempBodyFile().copy(file, captured);
                    cacheInfo.appendResponseCapture(captured);
                } else {
                    copied = cacheInfo.getTempBodyFile().copy(file);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("addFile: copied=" + copied);
                }
                // A contentLength of 0 means the length is unknown, so any nonzero copy counts as
                // complete.
                if (contentLength > 0L && copied == contentLength || contentLength == 0L && copied > 0L) {
                    commitBody(cacheHandle, cacheInfo);
                    committed = true;
                    onAddFileCommitted(cacheHandle, copied);
                }
                // Nothing copied: the source path is kept as a locked file on the handle instead.
                if (copied == 0L) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Opening handle to file: " + sourceFile);
                    }
                    cacheInfo.setLockedFile(sourceFile);
                    CacheRequestHandleMap.getInstance().updateCachedInfo(cacheHandle, cacheInfo);
                }
            }
        } catch (NotFoundException e) {
            logger.error(e, e);
        } catch (IOException e2) {
            logger.error(e2, e2);
        }
        return committed;
    }

    /**
     * Clears the commit flag so the next commitBody deletes the temp body instead of caching it.
     */
    @Override
    public void cancelDownload(long cacheHandle) throws NotFoundException {
        CacheRequestHandleMap.getInstance().getCachedInfo(cacheHandle).setResponseHeadersNeedCommit(false);
    }

    @Override
    public void cancelDownload(String url) throws NotFoundException {
        // Resolves the URL to its handle. NotFoundException propagates when no handle is
        // registered for it.
        cancelDownload(CacheRequestHandleMap.getInstance().lookupHandle(url));
    }

    /**
     * Wraps onReceivedResponse in the context bracket so listeners see the raw response.
     */
    public void receivedResponse(EnvironmentContext context, long hinternet, String rawResponse) throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException {
        try {
            context.initialize();
            onReceivedResponse(hinternet, rawResponse);
        } finally {
            context.uninitialize();
        }
    }

    public String getSearchUrl() {
        return Constants.INTERNALURL_SEARCH_URL;
    }

    /**
     * Lookup goes through the account manager, scoped by service mode.
     */
    public Account[] getServerAccounts(String url) {
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("getServerAccounts(" + url + ")");
        }
        return CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getServerAccounts(url, Util.isService());
    }

    /**
     * Crawler-only: returns the user, password and URL for the crawled account. The password is
     * decrypted with the preferences key and is null when the account has none. An unknown uid
     * returns null instead of throwing.
     */
    public static InitializeCacheResponse getAccountInfo(int uid) throws ObjectManagerException, NotBoundException, RemoteException {
        String password;
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("getAccountInfo uid=" + uid);
        }
        assert _initialized;
        // The crawler start time is set before the lookup, even when the account is then not
        // found.
        Util.setCrawlerStartTime();
        try {
            Account account = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getAccountByUid(uid, Util.isService());
            Preferences prefs = CacheEngineStatics.getInstance().getPreferencesCache().getPreferences();
            try {
                password = account.getPw(prefs.getKey());
            } catch (NotFoundException e) {
                password = null;
            }
            return new InitializeCacheResponse(account.getUser(), password, account.getUrl(), null, MoboConfigInstance.get().getGlobal().getMuteDuringSync());
        } catch (NotFoundException e2) {
            logger.info("No account found for uid=" + uid);
            return null;
        } catch (RemoteException e3) {
            logger.warn(e3, e3);
            throw e3;
        } catch (ObjectManagerException e4) {
            logger.warn(e4, e4);
            throw e4;
        } catch (NotBoundException e5) {
            logger.warn(e5, e5);
            throw e5;
        }
    }

    public void addCacheRequestHandle(long hinternet, CachedInfo cachedInfo, Preferences preferences) {
        CacheRequestHandleMap.getInstance().addCacheRequestHandle(hinternet, cachedInfo, preferences);
    }

    /**
     * Marks the account behind the handle as offline. An unknown handle or any other error is only
     * logged.
     */
    public void notifyOffline(long cacheHandle) {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("notifyOffline entered: cacheHandle=" + Long.toHexString(cacheHandle));
        }
        try {
            CachedInfo cacheInfo = CacheRequestHandleMap.getInstance().getCachedInfo(cacheHandle);
            try {
                CacheEngineStatics.getInstance().getAccountManagerLookupAPI().putAccountStatus(cacheInfo.getAcct(), false);
            } catch (NotFoundException e) {
                assert false;
                throw new IllegalStateException("Unexpected missing account");
            }
        } catch (NotFoundException e2) {
            getLogger().warn("Cache handle " + cacheHandle + " not found");
        } catch (Throwable e3) {
            getLogger().warn("Error testing connectivity for cacheHandle " + cacheHandle);
        }
    }

    /**
     * Two header lines describing the columns and flags come first, followed by the queued
     * entries.
     */
    public String[] getPageCacheInfo() {
        List ret = new LinkedList();
        ret.add(0, "COLUMNS: <time> <flags> <GET|POST> <URL> [headers] [body] <size> <lookupkey>");
        ret.add(1, "FLAGS: 1) cachable, 2) exists, 3) refresh, 4) online");
        ret.addAll(CacheEngineStatics.getInstance().getPageCacheInfo());
        return (String[]) ret.toArray(new String[0]);
    }

    @Override
    public ReloadWindowExtension getReloadWindowExtension() {
        return this._reloadWindowExtension;
    }

    /**
     * Ends a page session. If the user is known, it looks up the account, or auto-mobolizes in the
     * browser when none matches. It then notifies listeners, ends the session in the lookup
     * service and updates the session-URL bookkeeping.
     */
    @Override
    public void endSession(Long pageid, String url, String user, String password, boolean measureOnly, boolean endSessionCancelled) {
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("endSession(" + url + ")");
        }
        this._reloadWindowExtension.onEndSession();
        // Without a manager it returns after notifying the reload window, with no listeners and no
        // session bookkeeping.
        if (CacheEngineStatics.getInstance().getManagerServerAPI() == null) {
            return;
        }
        String sessionUrl;
        try {
            Preferences prefs = CacheEngineStatics.getInstance().getPreferencesCache().getPreferences();
            Account bestMatch = null;
            // Defaults for the listeners when no account matches: status online, not enabled.
            Boolean accountStatus = Boolean.TRUE;
            Boolean accountEnabled = Boolean.FALSE;
            String readMode = prefs.getReadCacheMode().toString();
            if (user != null) {
                try {
                    try {
                        bestMatch = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getBestMatch(user, url, prefs, Util.isService());
                        if (bestMatch != null) {
                            logger.warn("endSession: acct=" + bestMatch);
                            accountStatus = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getAccountStatus(bestMatch, CacheEngineStatics.getInstance().checkServerAvailabilityRealtime());
                            accountEnabled = bestMatch.isEnabled();
                        }
                    } catch (NotFoundException e) {
                        // Only the browser creates accounts automatically. The referring URL comes
                        // from the session set for this page id.
                        if (Util.isBrowser()) {
                            autoMobolize(url, SessionSet.getInstance().getSessionUrl(pageid), user, password);
                        }
                    }
                } catch (RemoteException e2) {
                    logger.warn(e2, e2);
                } catch (ObjectManagerException e3) {
                    logger.warn(e3, e3);
                }
            }
            onEndSession(pageid, url, bestMatch, accountEnabled, accountStatus, readMode, measureOnly, endSessionCancelled);
            // The lookup service returns the session's starting URL, or null. The statistics
            // reporter is woken to report promptly.
            sessionUrl = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().endSession(pageid, url);
            CacheEngineStatics.getInstance().getStatsReporter().interrupt();
        } catch (RuntimeException e4) {
            logger.warn(e4, e4);
            throw e4;
        } catch (Exception e5) {
            throw new IllegalStateException(e5);
        }
        // When the session started at a different URL, for example after a redirect, the ending
        // URL is also recorded as a previous session URL without a post body.
        if (sessionUrl != null) {
            CacheEngineStatics.getInstance().getStartSessionRequests().removeStartSessionRequest(sessionUrl);
            if (!sessionUrl.equals(url)) {
                _previousSessionUrls.addSessionUrl(pageid, url, false, null);
            }
        }
    }

    /**
     * Walks the templates in order. For each one it tries the URL first and then the referring
     * URL, and mobolizes on the first match only, as an exact, noninteractive account.
     */
    private void autoMobolize(String url, String referringUrl, String user, String password) {
        Logger logger = getLogger();
        try {
            Account[] accountTemplates = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getAccountTemplates();
            if (accountTemplates == null) {
                return;
            }
            for (Account acct : accountTemplates) {
                try {
                    if (acct.matchTemplate(url)) {
                        logger.warn("AutoMobolizing url: " + url + " using template: " + acct);
                        mobolizeUrl(acct, url, user, password, true, false);
                        return;
                    } else if (referringUrl != null && acct.matchTemplate(referringUrl)) {
                        logger.warn("AutoMobolizing url: " + referringUrl + " using template: " + acct);
                        mobolizeUrl(acct, referringUrl, user, password, true, false);
                        return;
                    }
                } catch (NotFoundException e) {
                    assert false;
                }
            }
        } catch (RemoteException e2) {
            logger.warn("Error retrieving account templates: " + e2.getMessage(), e2);
        } catch (ObjectManagerException e3) {
            logger.warn("Error retrieving account templates: " + e3.getMessage(), e3);
        }
    }

    /**
     * Honors no-store only while offline support is off. With offline enabled, or with null
     * preferences, such responses are still treated as storable. Errors yield false.
     */
    @Override
    public boolean isNoStoreResponse(HttpResponse headers) {
        boolean retval = false;
        Logger logger = getLogger();
        try {
            Preferences prefs = CacheEngineStatics.getInstance().getPreferencesCache().getPreferences();
            if (!(prefs == null || prefs.isOfflineEnabled())) {
                retval = HttpHelper.hasNoStoreHeader(headers);
                if (retval && logger.isDebugEnabled()) {
                    logger.debug("Response has no-store header: " + headers);
                }
            }
        } catch (Throwable e) {
            logger.warn("Error retrieving preferences: " + e.getMessage(), e);
        }
        return retval;
    }

    /**
     * Flushes queued page info and then sends usage, performance statistics and response hashes,
     * in that order.
     */
    @Override
    public void reportActivity() {
        CacheEngineStatics.getInstance().flushCacheInfos();
        reportUsage();
        reportPerformanceStatistics();
        reportResponseHashes();
    }

    private void reportResponseHashes() {
        Logger logger = getLogger();
        // getAndClear empties the tracker before sending, so hashes collected during the call wait
        // for the next report.
        List reportHashes = this._responseHashTracker.getAndClear();
        try {
            if (!reportHashes.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Reporting response hashes, count=" + reportHashes.size());
                }
                CacheEngineStatics.getInstance().getManagerServerAPI().reportResponseHashes(reportHashes);
            }
        } catch (RemoteException e) {
            logger.error("Error reporting response hashes", e);
        }
    }

    /**
     * First drains the indexing queue in batches until the map is empty, which depends on
     * dequeueIndexBatch removing entries. Then it reports file accesses per account together with
     * the bytes added since the last report.
     */
    private void reportUsage() {
        Logger logger = getLogger();
        try {
            while (this._cacheIndexInfo.size() > 0) {
                IndexBatch batch = new IndexBatch();
                batch.dequeueIndexBatch(this._cacheIndexInfo);
            }
        } catch (Exception exc) {
            logger.error(exc, exc);
            CacheEngineStatics.MMC.log(exc.getMessage(), exc);
        }
        Map bulkNotifies = null;
        // The access list is copied and cleared under its own lock, so accesses recorded during
        // the report go into the fresh list.
        synchronized (CacheEngineStatics.getInstance().getAccessList()) {
            if (CacheEngineStatics.getInstance().getAccessList().size() > 0) {
                bulkNotifies = new HashMap(CacheEngineStatics.getInstance().getAccessList());
                CacheEngineStatics.getInstance().getAccessList().clear();
            }
        }
        if (bulkNotifies != null) {
            for (Map.Entry entry : (Set<Map.Entry>) bulkNotifies.entrySet()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Notify file accesses: acct=" + entry.getKey() + " nfiles=" + ((LinkedHashSet) entry.getValue()).size());
                }
                Long sizeObj;
                // Each reported account's byte count is removed. An account with accesses but no
                // bytes reports 0.
                synchronized (this._usageCounts) {
                    sizeObj = (Long) this._usageCounts.remove(entry.getKey());
                }
                try {
                    CacheEngineStatics.getInstance().getManagerServerAPI().reportCacheUsage((Integer) entry.getKey(), (Set) entry.getValue(), sizeObj == null ? 0L : sizeObj.longValue());
                } catch (RemoteException ex) {
                    logger.error(ex, ex);
                    CacheEngineStatics.MMC.log(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Fetch-and-clear: the map is emptied by the fetch. In debug builds, marshalling errors are
     * logged at warn without a stack trace.
     */
    private void reportPerformanceStatistics() {
        Logger logger = getLogger();
        Map performanceStatisticsMap = CacheStatisticsTracker.getInstance().fetchClearStatisticsMap();
        if (performanceStatisticsMap.size() != 0 && CacheEngineStatics.getInstance().getManagerServerAPI() != null) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Reporting performance statistics, mapSize: " + performanceStatisticsMap.size());
                }
                CacheEngineStatics.getInstance().getManagerServerAPI().reportPerformanceStatistics(performanceStatisticsMap);
            } catch (RemoteException e) {
                if (DebugHelper.IS_DEBUG && ((e instanceof MarshalException) || (e instanceof UnmarshalException) || (e.getCause() instanceof UnmarshalException))) {
                    logger.warn("Manager communication error: " + e.getMessage());
                } else {
                    logger.error("Error reporting performance statistics: " + e.getMessage(), e);
                }
                CacheEngineStatics.MMC.log("Error reporting performance statistics: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Deletes the handle's temporary header and body files if present. An unknown handle is
     * silently ignored.
     */
    protected static void cleanupTempFiles(long hinternet) {
        Logger logger = getLogger();
        CachedInfo cacheInfo = null;
        try {
            cacheInfo = CacheRequestHandleMap.getInstance().getCachedInfo(hinternet);
        } catch (NotFoundException e) {
            if (logger.isDebugEnabled()) {
                logger.trace(e, e);
            }
        }
        if (cacheInfo != null) {
            if (cacheInfo.getTempResponseHeadersFile() != null) {
                cacheInfo.getTempResponseHeadersFile().delete();
            }
            if (cacheInfo.getTempBodyFile() != null) {
                cacheInfo.getTempBodyFile().delete();
            }
        }
    }

    /**
     * Queues a committed GET body for search indexing when indexing is enabled for this process
     * type, crawler or browser. Internal account URLs are skipped.
     */
    private void updateCacheIndex(CachedInfo cacheInfo) {
        boolean indexingEnabled = Util.isCrawler() ? MoboConfigInstance.get().getGlobal().getCacheSearch().getEnableCrawlerIndexing() : MoboConfigInstance.get().getGlobal().getCacheSearch().getEnableBrowserIndexing();
        if (indexingEnabled && cacheInfo.getMethod() != null && cacheInfo.getMethod().equals("GET")) {
            Logger logger = getLogger();
            if (cacheInfo != null && cacheInfo.getUrl() != null && !Util.isInternalAccountUrl(cacheInfo.getUrl()) && cacheInfo.getBodyFile() != null && cacheInfo.getBodyFile().getAbsolutePath() != null) {
                try {
                    String url = cacheInfo.getUrl();
                    String filePath = cacheInfo.getBodyFile().getAbsolutePath();
                    Integer uid = cacheInfo.getAcct().getUid();
                    // Stays empty when the account has no name. Indexing still proceeds.
                    String acctName = "";
                    try {
                        acctName = cacheInfo.getAcct().getName();
                    } catch (NotFoundException e) {
                    }
                    String acctUrl = cacheInfo.getAcct().getUrl();
                    // Without response headers the content type defaults to text/html.
                    String contentType = cacheInfo.getHttpResponse() != null && cacheInfo.getHttpResponse().getHeaders() != null ? cacheInfo.getHttpResponse().getHeaders().getValue(HttpHeaderType.CONTENT_TYPE) : "text/html";
                    // putIfAbsent keeps the first queued entry for a lookup key until reportUsage
                    // drains it.
                    this._cacheIndexInfo.putIfAbsent(cacheInfo.getLookupKey(), new IndexInfo(cacheInfo.getLookupKey(), filePath, url, contentType, uid, acctName, acctUrl));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Cache Index for " + url + " updated: file queued for indexing: " + filePath);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Accumulates bytes per uid. For example, 1000 pending plus addBytes 250 stores 1250.
     */
    private void updateDiskUsage(int uid, long addBytes) {
        Logger logger = getLogger();
        synchronized (this._usageCounts) {
            Long current = (Long) this._usageCounts.get(uid);
            Long updated = current == null ? Long.valueOf(addBytes) : Long.valueOf(current.longValue() + addBytes);
            this._usageCounts.put(uid, updated);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Cache usage updated: acct=" + uid + " size=" + addBytes);
        }
    }

    /**
     * True only when the account's configured invalid-response pattern matches this response and
     * the preferences enable the option read by isSIPenabled. writeHeaders then reports a 304 so
     * the cached copy is served.
     */
    private boolean useCacheFallback(CachedInfo cacheInfo, Preferences prefs, HttpResponse responseHeaders) {
        Logger logger = getLogger();
        if (cacheInfo == null) {
            return false;
        }
        try {
            if (cacheInfo.getAcct() == null) {
                return false;
            }
            if (cacheInfo.getHttpResponse() == null) {
                return false;
            }
        } catch (NotFoundException e) {
            assert false;
            throw new IllegalStateException("Unexpected missing account");
        }
        try {
            AppConfig app = cacheInfo.getAppConfig();
            if (cacheInfo.getCachedRequestConfig().isResponseMatch(app.isUrlIgnoreCase(), responseHeaders.getHeadersString(), responseHeaders.getBodyString())) {
                try {
                    // Null preferences are loaded fresh. A failure to load them falls through to
                    // false.
                    boolean sipEnabled = (prefs == null ? CacheEngineStatics.getInstance().getPreferencesCache().getPreferences() : prefs).isSIPenabled();
                    if (sipEnabled) {
                        logger.warn("Using cached response for invalid response:  url=" + cacheInfo.getUrl() + " responseHeaders=" + responseHeaders.getHeadersString());
                    }
                    return sipEnabled;
                } catch (Throwable e) {
                    logger.warn("Error retrieving preferences: " + e.getMessage(), e);
                }
            }
        } catch (NotFoundException e) {
        }
        return false;
    }

    /**
     * Uses the app's exclusion rules on URL, headers and body. An app without a cache section
     * never excludes.
     */
    private boolean isExcludedRequest(Account acct, OpenCacheRequest request) {
        Logger logger = getLogger();
        AppConfig app = AccountHelper.getApp(acct);
        boolean excluded;
        try {
            excluded = app.getCache().isRequestExcluded(app.isUrlIgnoreCase(), request.getUrl(), request.getHeaders(), request.getHttpRequest().getBodyString());
            if (excluded) {
                logger.warn("Request excluded: " + request);
            }
        } catch (NotFoundException e) {
            excluded = false;
        }
        return excluded;
    }

    public static boolean isMeasureOnlyMode(Preferences prefs) {
        // The NEVER read mode is measure-only. writeHeaders and writeBody then report success
        // without storing anything.
        return prefs.getReadCacheMode() == CacheFreshnessOptions.NEVER;
    }

    public static CacheLookupResult lookup(Account acct, String lookupKey, String url) {
        // The lookup is resolved inside the account's own cache directory.
        return CacheEngineStatics.getInstance().getCacheLookup().lookup(acct, lookupKey, url, CacheDir.getAcctCacheDir(acct));
    }

    /**
     * Copies one header value, or a pseudo-header, from the handle's cached response into the
     * caller's buffer. Status, Status-Text, All_raw_CRLF and All_raw are special names. Any other
     * name selects the index-th value of that header. Failures leave the buffer empty.
     */
    @Override
    public ReadBuffer readHeader(long cacheHandle, String header, ByteBuffer responseByteBuffer, int index) {
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("ENTER readHeader: handle=" + Long.toHexString(cacheHandle) + " header=" + header + " buffer.limit = " + responseByteBuffer.limit() + " index=" + index);
        }
        if (Util.isInvalidCacheHandle(cacheHandle)) {
            logger.error("readHeader: invalid cacheHandle=" + Long.toHexString(cacheHandle));
        }
        this._stats.headerReads.incrementAndGet();
        ReadHeaderResponse response = new ReadHeaderResponse(responseByteBuffer);
        HttpResponse responseHeaders = null;
        try {
            CachedInfo cacheInfo = CacheRequestHandleMap.getInstance().getCachedInfo(cacheHandle);
            responseHeaders = cacheInfo.getHttpResponse();
            if (responseHeaders == null) {
                logger.warn("No cached responseHeaders (cacheHandle=" + Long.toHexString(cacheHandle) + ")");
            } else {
                // In the browser the cached response can be wrapped so it presents as not
                // modified, as the config requests.
                if (MoboConfigInstance.get().getGlobal().isMoboCachedResponseAsNotModified() && Util.isBrowser()) {
                    responseHeaders = new MoboCachedHttpResponse(responseHeaders);
                }
                // The chunked transfer header is removed because the cached body is served whole.
                if (MoboConfigInstance.get().getGlobal().isRemoveChunkedTransferEncodingHeader() && HttpMessage.isBodyChunked(responseHeaders.getHeaders())) {
                    responseHeaders.getHeaders().remove(HttpHeaderType.TRANSFER_ENCODING);
                }
                if (MoboConfigInstance.get().getGlobal().isAddContentLengthResponseHeader() && responseHeaders.getHeaders().getValue(HttpHeaderType.CONTENT_LENGTH) == null) {
                    // The length comes from the committed cached body file. A missing file gives
                    // 0, and then no header is added.
                    long bodyLength = getBodyLength(cacheInfo);
                    if (bodyLength > 0) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Added Content Length Header: handle=" + Long.toHexString(cacheHandle) + " header=" + header + " buffer.limit = " + responseByteBuffer.limit() + " index=" + index + " content length: " + bodyLength);
                        }
                        responseHeaders.getHeaders().addValue(HttpHeaderType.CONTENT_LENGTH, Long.toString(bodyLength));
                    } else if (logger.isDebugEnabled()) {
                        logger.debug("Content Length Header missing: handle=" + Long.toHexString(cacheHandle) + " header=" + header + " buffer.limit = " + responseByteBuffer.limit() + " index=" + index + " content length: " + bodyLength);
                    }
                }
                if (header.equalsIgnoreCase("Status")) {
                    response.putValue(responseHeaders.getStatusLine().getStatusCode());
                } else if (header.equalsIgnoreCase("Status-Text")) {
                    response.putValue(responseHeaders.getStatusLine().getReasonPhrase(), HttpHeaders.DEFAULT_CHARSET.name());
                } else if (header.equalsIgnoreCase("All_raw_CRLF")) {
                    response.putValue(responseHeaders.getHeadersString(), HttpHeaders.DEFAULT_CHARSET.name());
                } else if (header.equalsIgnoreCase("All_raw")) {
                    // All headers with CRLF replaced by NUL. For example, "A: 1\r\nB: 2\r\n"
                    // becomes "A: 1\0B: 2\0".
                    String allHeaders = responseHeaders.getHeadersString().replace("\r\n", "\0");
                    response.putValue(allHeaders, HttpHeaders.DEFAULT_CHARSET.name());
                } else {
                    List values = responseHeaders.getHeaders().getValues(header);
                    if (values != null) {
                        try {
                            // An index past the last value throws IndexOutOfBoundsException, which
                            // is swallowed and leaves the buffer empty.
                            String hdr = (String) values.get(index);
                            if (hdr != null) {
                                response.putValue(hdr, HttpHeaders.DEFAULT_CHARSET.name());
                                if (logger.isDebugEnabled()) {
                                    logger.debug("**** Found header = " + header + " value = " + hdr);
                                }
                            }
                        } catch (IndexOutOfBoundsException e) {
                        }
                    }
                }
            }
        } catch (NotFoundException e2) {
            logger.warn("Handle not found: " + Long.toHexString(cacheHandle));
        } catch (Exception e3) {
            logger.warn(e3.getMessage(), e3);
        }
        if (logger.isDebugEnabled()) {
            logger.trace("EXIT readHeader: handle=" + Long.toHexString(cacheHandle));
        }
        // Listeners are told about every read, even a failed one, with null headers when none were
        // found.
        onReadHeader(cacheHandle, header, responseHeaders);
        return new ReadBuffer(response.getByteBuffer(), response.getResponseSize());
    }

    public ReadBuffer readHeaderEx(EnvironmentContext context, long cacheHandle, String header, ByteBuffer responseByteBuffer, int index) throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException {
        try {
            context.initialize();
            return readHeader(cacheHandle, header, responseByteBuffer, index);
        } finally {
            context.uninitialize();
        }
    }

    /**
     * 0 when there is no lookup result or the cached body file does not exist yet.
     */
    private long getBodyLength(CachedInfo cacheInfo) {
        if (cacheInfo == null || cacheInfo.getLookupResult() == null || cacheInfo.getLookupResult().getCachedBodyFile() == null || !cacheInfo.getLookupResult().getCachedBodyFile().exists()) {
            return 0L;
        }
        return cacheInfo.getLookupResult().getCachedBodyFile().length();
    }

    /**
     * offset is a position in the cached body, not a byte count. The value returned is the
     * buffer position after reading, or the unchanged position when nothing was read.
     */
    @Override
    public ReadBuffer readBody(long cacheHandle, int offset, ByteBuffer bodyBuffer) {
        Logger logger = getLogger();
        // The starting buffer position is kept for the completeness check below.
        int buf_pos = bodyBuffer.position();
        String logEntry = "";
        // Entry logging runs only below WARN. The first read, at offset 0, is logged at info and
        // later reads at debug.
        if (!logger.getEffectiveLevel().isGreaterOrEqual(Level.WARN)) {
            logEntry = "ENTER readBody: handle=" + Long.toHexString(cacheHandle) + " offset=" + offset + " buffer.limit = " + bodyBuffer.limit() + " buffer.position = " + bodyBuffer.position();
            if (offset == 0) {
                logger.info(logEntry);
            } else {
                logger.debug(logEntry);
            }
        }
        if (Util.isInvalidCacheHandle(cacheHandle)) {
            logger.error("readBody: invalid cacheHandle=" + Long.toHexString(cacheHandle));
        }
        this._stats.bodyReads.incrementAndGet();
        CachedInfo cacheInfo = null;
        long bodyLength = 0;
        try {
            cacheInfo = CacheRequestHandleMap.getInstance().getCachedInfo(cacheHandle);
            HttpResponse responseHeaders = cacheInfo.getHttpResponse();
            if (responseHeaders != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Found " + cacheInfo.getLookupKey() + " in cache");
                }
                ResponseBodyAPI bodyFile = cacheInfo.getBodyFile();
                if (bodyFile != null && bodyFile.exists()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found " + bodyFile.getName() + " in cache");
                    }
                    bodyLength = bodyFile.getLength();
                    // Reads only while the offset is inside the body. At or past the end, the body
                    // file is closed instead.
                    if (bodyFile.getLength() > offset) {
                        bodyFile.read(bodyBuffer, offset);
                        // Logs the file path once this read reaches the end. For example, capacity
                        // 4096, offset 8192 and start position 0 give 12288, which is at least a
                        // length of 10000, so it logs.
                        if ((bodyBuffer.capacity() + offset) - buf_pos >= bodyFile.getLength()) {
                            logger.info(logEntry + ", file=" + bodyFile.getAbsolutePath());
                        }
                    } else {
                        bodyFile.close();
                    }
                }
            }
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
        }
        if (logger.isDebugEnabled()) {
            logger.trace("EXIT readBody: handle" + Long.toHexString(cacheHandle));
        }
        // bodyLength is 0 when no body file was found. Listeners receive it as the maximum offset.
        onReadBody(cacheHandle, offset, bodyBuffer.position(), bodyLength, cacheInfo);
        return new ReadBuffer(bodyBuffer, bodyBuffer.position());
    }

    public ReadBuffer readBodyEx(EnvironmentContext context, long cacheHandle, int offset, ByteBuffer bodyBuffer) throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException {
        try {
            context.initialize();
            return readBody(cacheHandle, offset, bodyBuffer);
        } finally {
            context.uninitialize();
        }
    }

    /**
     * Only notifies the listeners. It does not touch the handle map.
     */
    public void readBodyComplete(long cacheHandle) {
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("readBodyComplete entered: cacheHandle=" + Long.toHexString(cacheHandle));
        }
        for (CacheEngineListener listener : (List<CacheEngineListener>) CacheEngineStatics.getInstance().getCacheEngineListeners()) {
            listener.onReadBodyComplete(cacheHandle);
        }
    }

    public void readDataCompleteEx(EnvironmentContext context, long hinternet, long byteCount, boolean success, boolean fileCached, boolean pending) throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException {
        try {
            context.initialize();
            // An invalid handle is logged, but the listeners are still notified.
            if (Util.isInvalidCacheHandle(hinternet)) {
                getLogger().error("readDataComplete: invalid cacheHandle=" + Long.toHexString(hinternet));
            }
            onReadDataComplete(hinternet, byteCount, success, fileCached, pending);
            if (CacheEngineStatics.getInstance().getReportCacheUsageRealtime()) {
                reportPerformanceStatistics();
            }
        } finally {
            context.uninitialize();
        }
    }

    /**
     * Creates a connection handle and registers it with both the account lookup and the
     * preferences cache. The optional one-element arrays act as out parameters for whether an
     * account matches host and port, and whether non-mobolized statistics are on.
     */
    @Override
    public long connectCache(String hostname, int port, boolean[] hasMatch, boolean[] enableNonMoboStats) {
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("ENTER connectCache: " + hostname + ":" + port);
        }
        long createHconnect = ConnectionFactory.INSTANCE.createConnectionHandle();
        CacheEngineStatics.getInstance().getAccountManagerLookupAPI().connect(createHconnect, hostname, port, Util.isService());
        CacheEngineStatics.getInstance().getPreferencesCache().connect(createHconnect);
        if (hasMatch != null && hasMatch.length > 0) {
            hasMatch[0] = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().hasMatchHostPort(createHconnect, hostname, port);
        }
        if (enableNonMoboStats != null && enableNonMoboStats.length > 0) {
            enableNonMoboStats[0] = MoboConfigInstance.get().getGlobal().isEnableNonMoboStats();
        }
        if (logger.isDebugEnabled()) {
            logger.trace("EXIT connectCache: " + hostname + ":" + port + " handle=" + Long.toHexString(createHconnect));
        }
        return createHconnect;
    }

    public long connectCacheEx(EnvironmentContext context, String hostname, int port, boolean[] hasMatch, boolean[] enableNonMoboStats) throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException {
        try {
            context.initialize();
            return connectCache(hostname, port, hasMatch, enableNonMoboStats);
        } finally {
            context.uninitialize();
        }
    }

    /**
     * Undoes connectCache's registrations with both services.
     */
    @Override
    public void disconnectCache(long hconnect) {
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("ENTER disconnectCache: " + Long.toHexString(hconnect));
        }
        CacheEngineStatics.getInstance().getAccountManagerLookupAPI().disconnect(hconnect);
        CacheEngineStatics.getInstance().getPreferencesCache().disconnect(hconnect);
        if (logger.isDebugEnabled()) {
            logger.trace("EXIT disconnectCache: " + Long.toHexString(hconnect));
        }
    }

    public void disconnectCacheEx(EnvironmentContext context, long hconnect) throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException {
        try {
            context.initialize();
            disconnectCache(hconnect);
        } finally {
            context.uninitialize();
        }
    }

    public WriteHeadersResponse writeHeadersEx(EnvironmentContext context, long cacheHandle, String headers, String user, String password) throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException {
        try {
            context.initialize();
            return writeHeaders(cacheHandle, headers, user, password);
        } finally {
            context.uninitialize();
        }
    }

    /**
     * Parses the server's response headers and decides whether they go into the temp header file.
     * It returns the bytes written, the effective status and whether the headers were fully
     * handled. The result is remembered per handle so repeated calls return it unchanged.
     */
    @Override
    public WriteHeadersResponse writeHeaders(long cacheHandle, String headers, String user, String password) {
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("ENTER writeHeaders: handle=" + Long.toHexString(cacheHandle) + " headers:\n" + headers);
        }
        if (Util.isInvalidCacheHandle(cacheHandle)) {
            logger.error("writeHeaders: invalid cacheHandle=" + Long.toHexString(cacheHandle));
        }
        Preferences prefs = null;
        try {
            prefs = CacheEngineStatics.getInstance().getPreferencesCache().getPreferences();
            if (isMeasureOnlyMode(prefs)) {
                // Measure-only mode reports every header byte as written, with status 0 and
                // processed, and stores nothing.
                return new WriteHeadersResponse(headers.length(), 0, true, null, "", false);
            }
        } catch (Throwable ex) {
            logger.warn("Error retrieving preferences: " + ex.getMessage(), ex);
        }
        this._stats.headerWrites.incrementAndGet();
        CachedInfo cacheInfo = null;
        CachedFile tempHeaderFile = null;
        int bytesWritten = 0;
        int statusCode = 0;
        boolean processed = false;
        boolean validated = false;
        String contentLengthString = null;
        String datafileName = "";
        boolean haveNoStoreHeader = false;
        HttpResponse responseHeaders = null;
        try {
            cacheInfo = CacheRequestHandleMap.getInstance().getCachedInfo(cacheHandle);
            Account acct;
            try {
                acct = cacheInfo.getAcct();
            } catch (NotFoundException e) {
                assert false;
                throw new IllegalStateException("Unexpected missing account");
            }
            // A second call for the same handle returns the first stored result without
            // reprocessing.
            WriteHeadersResponse processedHeaders = cacheInfo.getProcessedHeaders();
            if (processedHeaders != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Headers already processed, skipping: handle=" + Long.toHexString(cacheHandle) + " status=" + processedHeaders.getStatusCode() + " bytes=" + processedHeaders.getBytesWritten());
                }
                return processedHeaders;
            }
            // The headers are first filtered for the account, then given expiry handling, then
            // wrapped with the method and CachedInfo.
            responseHeaders = new MoboCustomHttpResponse(cacheInfo.getMethod(), new ExpiredHttpResponse(new FilteredResponseHeaders(acct, headers)), cacheInfo);
            haveNoStoreHeader = isNoStoreResponse(responseHeaders);
            statusCode = responseHeaders.getStatusLine().getStatusCode();
            contentLengthString = responseHeaders.getHeaders().getValue(HttpHeaderType.CONTENT_LENGTH);
            tempHeaderFile = cacheInfo.getTempResponseHeadersFile();
            // Returns true for a detected form-login response, which keeps every branch below from
            // caching it.
            processed = prepareResponseCapture(acct, cacheInfo, responseHeaders);
            GlobalConfig globals = MoboConfigInstance.get().getGlobal();
            try {
                UrlFilename urlFilename = new UrlFilename(cacheInfo.getUrl(), responseHeaders);
                // Names the temp body after the lookup key and a URL-derived filename. Any failure
                // leaves datafileName as "".
                cacheInfo.getTempBodyFile().setMapFileKey(cacheInfo.getLookupKey(), urlFilename.getFilename(globals.getEnableDatafileContentDisposition(), false));
                CacheRequestHandleMap.getInstance().updateCachedInfo(cacheHandle, cacheInfo);
                datafileName = cacheInfo.getTempBodyFile().getFile().getAbsolutePath();
            } catch (Throwable th) {
            }
            if (processed) {
                // a form login response is never cached
            } else if (useCacheFallback(cacheInfo, prefs, responseHeaders)) {
                // Reported as 304 so the client serves its cached copy instead of the invalid
                // response.
                statusCode = 304;
                processed = true;
            } else if (statusCode == 304) {
                cacheInfo.setValidatedAtServer(true);
                // For a conditional request answered 304 with a cached header, only the freshness
                // timestamp is updated.
                if (cacheInfo.getValidator() != null && cacheInfo.getValidator().hasLastModifiedDate() && Util.isMoboHeaderCached(cacheInfo)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Skipping writing headers, received 304 response for if-modified-since request");
                    }
                    if (cacheInfo.updateRecentlyFresh()) {
                        CacheRequestHandleMap.getInstance().updateCachedInfo(cacheHandle, cacheInfo);
                    }
                } else {
                    CacheLookupResult lookupResult = cacheInfo.getLookupResult();
                    // Otherwise the 304 headers are merged into the cached header file through the
                    // temp copy, which must be writable. The merged response replaces the handle's
                    // response.
                    if (lookupResult != null && !tempHeaderFile.getReadOnly()) {
                        try {
                            CacheHeaderUpdater updater = new CacheHeaderUpdater(lookupResult.getCachedHeaderFile(), tempHeaderFile.getFile());
                            bytesWritten = (int) updater.updateHeaders(responseHeaders);
                            cacheInfo.setResponseHeadersNeedCommit(true);
                            HttpResponse mergedResponse = updater.getMergedResponse();
                            if (mergedResponse != null) {
                                cacheInfo.setHttpResponse(mergedResponse);
                            }
                            CacheRequestHandleMap.getInstance().updateCachedInfo(cacheHandle, cacheInfo);
                        } catch (FileNotFoundException e) {
                            logger.warn(e, e);
                        } catch (ParseException e) {
                            logger.warn(e, e);
                        } catch (IOException e) {
                            logger.warn(e, e);
                        }
                    }
                }
                processed = true;
                // A 304 proves the credentials were accepted, so the password is marked as
                // server-validated.
                CacheEngineStatics.getInstance().getAccountManagerLookupAPI().onPasswordServerValidated(acct, user, password, prefs);
                validated = true;
            } else if (statusCode < 200 || statusCode >= 500 || statusCode == 401) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Skipping writeHeaders (HTTP status code = " + statusCode + ")");
                }
                tempHeaderFile.delete();
                processed = true;
            } else {
                if (statusCode >= 300 && statusCode < 400) {
                    String location = responseHeaders.getHeaders().getValue("Location");
                    // A relative Location is resolved against the request URL before comparing.
                    if (!location.startsWith("http")) {
                        location = UrlHelper.hrefToUrl(cacheInfo.getUrl(), location);
                    }
                    String decodedUrl;
                    try {
                        decodedUrl = URLDecoder.decode(cacheInfo.getUrl(), HttpMessage.DEFAULT_CHARSET.name());
                    } catch (UnsupportedEncodingException e) {
                        decodedUrl = cacheInfo.getUrl();
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("statusCode=" + statusCode + " url= " + cacheInfo.getUrl() + " decodedUrl=" + decodedUrl + " location=" + location);
                    }
                    // A redirect to the same URL, raw or decoded, is not cached. For example, a
                    // request for /a%20b redirected to /a b matches after decoding.
                    if (UrlHelper.isUrlSame(cacheInfo.getUrl(), location) || UrlHelper.isUrlSame(decodedUrl, location)) {
                        logger.info("Skipping writeHeaders (HTTP status code = " + statusCode + " url = " + cacheInfo.getUrl() + " location = " + location);
                        processed = true;
                    }
                }
                // Partial content, errors at or above 400, and no-store responses are skipped.
                if (statusCode == 206 || statusCode >= 400 || haveNoStoreHeader) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Skipping writeHeaders (HTTP status code = " + statusCode + ", no-store=" + haveNoStoreHeader);
                    }
                    processed = true;
                } else {
                    // Header pre-processing can itself claim the response. It is still counted as
                    // validated.
                    if (Util.preProcessResponseHeaders(responseHeaders)) {
                        processed = true;
                    }
                    validated = true;
                }
                if (!processed) {
                    // The header bytes go to the temp file, and the commit flag is set so
                    // commitBody moves them into the cache.
                    byte[] cachedResponseHeaders = responseHeaders.getHeadersString().getBytes();
                    tempHeaderFile.write(cachedResponseHeaders, false);
                    cacheInfo.setResponseHeadersNeedCommit(true);
                    cacheInfo.setHttpResponse(responseHeaders);
                    CacheRequestHandleMap.getInstance().updateCachedInfo(cacheHandle, cacheInfo);
                    bytesWritten = cachedResponseHeaders.length;
                    processed = true;
                }
                CacheEngineStatics.getInstance().getAccountManagerLookupAPI().onPasswordServerValidated(acct, user, password, prefs);
            }
            // A resource cached under a heuristic lifetime whose fresh response still carries no
            // validators is recorded as validated for the session.
            if (validated && cacheInfo.getValidator() != null && cacheInfo.getValidator().isUsedHeuristicCacheLifetime() && SessionResourceValidator.noValidatorsPresent(responseHeaders)) {
                SessionResourceValidator.INSTANCE.setValidated(acct, cacheInfo.getUrl());
            }
        } catch (IOException e) {
            logger.warn(e, e);
        } catch (NotFoundException e) {
            logger.warn(e, e);
        } catch (ObjectManagerException e) {
            logger.warn(e, e);
        } catch (ParseException e) {
            logger.warn(e, e);
        } catch (NotBoundException e) {
            logger.warn(e, e);
        } catch (RuntimeException e) {
            logger.warn("Unexpected error", e);
        } finally {
            // nothing was written, drop the temporary header file
            if (bytesWritten == 0 && tempHeaderFile != null && tempHeaderFile.getFile().exists()) {
                tempHeaderFile.delete();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.trace("EXIT writeHeaders: handle" + Long.toHexString(cacheHandle));
        }
        // Listeners run even after errors, but onWriteHeaders skips them when the headers are
        // null.
        onWriteHeaders(cacheHandle, responseHeaders);
        WriteHeadersResponse results = new WriteHeadersResponse(bytesWritten, statusCode, processed, contentLengthString, datafileName, haveNoStoreHeader);
        // Only results that actually wrote bytes and are not 301 or 302 are remembered for
        // repeated calls.
        if (cacheInfo != null && bytesWritten > 0 && statusCode != 301 && statusCode != 302) {
            cacheInfo.setProcessedHeaders(results);
        }
        return results;
    }

    /**
     * Asks the client callbacks whether scouting applies. For a POST with a body and no
     * client-supplied task, it builds a crawl request when the cached-post config enables
     * non-navigation scouting. A failure to save the body turns scouting off.
     */
    @Override
    public boolean checkScoutEnabled(Account acct, String url, HttpRequest httpRequest, CachedInfo cachedInfo) {
        boolean retval = true;
        if (this._clientCallbacks != null) {
            CrawlRequest[] scoutTask = {null};
            retval = this._clientCallbacks.isScoutEnabled(acct, url, httpRequest, scoutTask);
            if (retval) {
                if (scoutTask[0] == null && httpRequest.getBody() != null && httpRequest.getBody().length > 0) {
                    CachePostConfig[] cachePostConfig = {null};
                    if (cachedInfo.getAppConfig().isCachedPost(url, httpRequest, cachePostConfig) && cachePostConfig[0].isEnableScoutNonnav()) {
                        try {
                            scoutTask[0] = CrawlHelper.makeCrawlRequest(acct.getUid(), httpRequest, url);
                        } catch (IOException e) {
                            getLogger().error("Unable to save POST body, skipping scout task");
                            retval = false;
                        }
                    }
                }
                cachedInfo.setScoutTask(scoutTask[0]);
            }
            cachedInfo.setScoutEnabled(retval);
        }
        return retval;
    }

    @Override
    public boolean waitQuiesced(long callbackCount) {
        // Waits at most 2000 ms for the handle map to empty.
        return CacheRequestHandleMap.getInstance().waitEmpty(callbackCount, 2000L);
    }

    /**
     * Sends a final activity report only if initialized, then shuts down the reporter, the lookup,
     * the registry, the handle map and the pending-requests service, in that order. Because
     * _initializeAttempted stays true, a later getInstance initializes again.
     */
    @Override
    public void uninitialize(int errorCode) {
        Logger logger = getLogger();
        logger.debug("uninitialize");
        try {
            if (_initialized) {
                reportActivity();
                CacheEngineStatics.getInstance().getStatsReporter().interrupt();
            }
        } catch (Throwable ex) {
            logger.error("Error reporting final usage statistics: " + ex, ex);
            CacheEngineStatics.MMC.log("Error reporting final usage statistics: " + ex, ex);
        }
        CacheEngineStatics.getInstance().getStatsReporter().terminate(errorCode);
        AccountManagerLookup.uninitialize();
        ObjectRegistry.deinitInstance();
        CacheRequestHandleMap.getInstance().uninitialize();
        if (CacheEngineStatics.getInstance().getAccountPendingRequestsAPI() != null) {
            CacheEngineStatics.getInstance().getAccountPendingRequestsAPI().uninitialize();
        }
        _initialized = false;
    }

    public int writeBodyEx(EnvironmentContext context, long cacheHandle, ByteBuffer bodyBuffer, boolean commit) throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException {
        try {
            context.initialize();
            return writeBody(cacheHandle, bodyBuffer, commit);
        } finally {
            context.uninitialize();
        }
    }

    /**
     * Appends one body chunk, after ResponseBodyTransform, to the temp body and keeps its channel
     * open between calls. It optionally commits on the final chunk. Returns the transformed
     * buffer's capacity, or 0 when nothing was written.
     */
    @Override
    public int writeBody(long cacheHandle, ByteBuffer bodyBuffer, boolean commit) {
        int written = 0;
        Logger logger = getLogger();
        this._stats.bodyWrites.incrementAndGet();
        if (logger.isDebugEnabled()) {
            logger.trace("ENTER writeBody: handle=" + Long.toHexString(cacheHandle) + " buffer.capacity = " + bodyBuffer.capacity());
        }
        if (Util.isInvalidCacheHandle(cacheHandle)) {
            logger.error("writeBody: invalid cacheHandle=" + Long.toHexString(cacheHandle));
        }
        // Listeners are notified before the measure-only check, so measured chunks are still
        // counted.
        onWriteBody(cacheHandle, commit);
        try {
            Preferences prefs = CacheEngineStatics.getInstance().getPreferencesCache().getPreferences();
            if (isMeasureOnlyMode(prefs)) {
                // Measure-only mode reports the whole chunk as written without storing it.
                return bodyBuffer.capacity();
            }
        } catch (Throwable ex) {
            logger.warn("Error retrieving preferences: " + ex.getMessage(), ex);
        }
        try {
            CachedInfo cacheInfo = CacheRequestHandleMap.getInstance().getCachedInfo(cacheHandle);
            try {
                if (cacheInfo.getTempBodyFile() != null) {
                    ResponseBodyTransform transform = new ResponseBodyTransform(cacheInfo, bodyBuffer);
                    cacheInfo.setResponseBodyFileChannel(cacheInfo.getTempBodyFile().write(transform.getBuffer(), true, cacheInfo.getResponseBodyFileChannel()));
                    CacheRequestHandleMap.getInstance().updateCachedInfo(cacheHandle, cacheInfo);
                    if (isResponseCapture(cacheInfo)) {
                        assert !isWatchLoginForm();
                        byte[] captured = new byte[transform.getBuffer().limit()];
                        ((Buffer) transform.getBuffer()).position(0);
                        transform.getBuffer().get(captured);
                        cacheInfo.appendResponseCapture(captured);
                    }
                    if (commit) {
                        commitBody(cacheHandle, cacheInfo);
                    }
                    written = transform.getBuffer().capacity();
                }
            } catch (Exception ex2) {
                logger.warn(ex2.getMessage(), ex2);
            }
        } catch (Exception ex3) {
            logger.error(ex3.getMessage(), ex3);
        }
        if (logger.isDebugEnabled()) {
            logger.trace("EXIT writeBody: handle" + Long.toHexString(cacheHandle));
        }
        return written;
    }

    /**
     * Copies the committed, writable cached body to a sibling file whose name carries the given
     * extension. It returns that name on success, and a null name with false on any failure.
     */
    public HandleDatafileExtensionResponse handleDatafileExtension(long cacheHandle, String extension) {
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("handleDatafileExtension: cacheHandle=" + Long.toHexString(cacheHandle) + " extension=" + extension);
        }
        HandleDatafileExtensionResponse response = null;
        if (Util.isInvalidCacheHandle(cacheHandle)) {
            logger.error("handleDatafileExtension: invalid cacheHandle=" + Long.toHexString(cacheHandle));
        }
        String sourcefileName = null;
        String datafileName = null;
        try {
            CachedInfo cachedInfo = CacheRequestHandleMap.getInstance().getCachedInfo(cacheHandle);
            if (cachedInfo.getLookupResult() != null && cachedInfo.getLookupResult().getCachedBodyFile() != null && cachedInfo.getLookupResult().getCachedBodyFile().exists() && !cachedInfo.getLookupResult().getReadOnly()) {
                try {
                    // The target is built with a backslash separator inside the account's cache
                    // directory.
                    datafileName = CacheDir.getAcctCacheDir(cachedInfo.getAcct()) + "\\" + HandleDatafileExtensionResponse.makeNewDatafileName(cachedInfo.getLookupResult().getCachedBodyFile().getName(), extension);
                    sourcefileName = cachedInfo.getLookupResult().getCachedBodyFile().getAbsolutePath();
                    FileHelper.copyFile(sourcefileName, datafileName);
                    response = new HandleDatafileExtensionResponse(datafileName, true);
                } catch (NotFoundException e) {
                    // without an account no datafile is created
                }
            }
        } catch (NotFoundException nx) {
            logger.warn("handleDatafileExtension: " + nx.getMessage(), nx);
        } catch (IOException iox) {
            logger.error("handleDatafileExtension: " + iox.getMessage() + " sourcefileName=" + sourcefileName + " datafileName=" + datafileName, iox);
        }
        if (response == null) {
            response = new HandleDatafileExtensionResponse(null, false);
        }
        return response;
    }

    /**
     * Refreshes the handle's body file name using the datafile content-disposition and URL
     * options, and returns its path. It throws when there is no lookup result or the result is
     * read-only.
     */
    public String handleDatafileOption(long cacheHandle) throws NotFoundException {
        if (Util.isInvalidCacheHandle(cacheHandle)) {
            Logger logger = getLogger();
            logger.error("handleDatafileOption: invalid cacheHandle=" + Long.toHexString(cacheHandle));
        }
        CachedInfo cachedInfo = CacheRequestHandleMap.getInstance().getCachedInfo(cacheHandle);
        if (cachedInfo.getLookupResult() == null) {
            throw new NotFoundException("No lookup");
        } else if (!cachedInfo.getLookupResult().getReadOnly()) {
            GlobalConfig gconfig = MoboConfigInstance.get().getGlobal();
            try {
                cachedInfo.updateResponseBodyFile(cachedInfo.getLookupKey(), cachedInfo.getAcct(), gconfig.getEnableDatafileContentDisposition(), gconfig.getEnableDatafileUrl());
            } catch (NotFoundException ex) {
                assert false;
                throw new IllegalStateException("Unexpected missing account");
            }
            CacheRequestHandleMap.getInstance().updateCachedInfo(cacheHandle, cachedInfo);
            return cachedInfo.getBodyFile().getAbsolutePath();
        } else {
            throw new NotFoundException("Not updating read-only response");
        }
    }

    public boolean isMobolizeCandidateEx(EnvironmentContext context, String verb, String url, String requestHeaders) throws ObjectManagerException, NotBoundException, RemoteException, NotFoundException, FileNotFoundException {
        try {
            context.initialize();
            return isMobolizeCandidate(verb, url, requestHeaders);
        } finally {
            context.uninitialize();
        }
    }

    /**
     * Returns false early when disabled, unlicensed, past three manager errors, or without a
     * manager. Otherwise the matched app decides from verb, URL and headers. A matched account
     * that still answers false is logged at error level.
     */
    public boolean isMobolizeCandidate(String verb, String url, String requestHeaders) throws NotFoundException {
        boolean retval = false;
        Preferences prefs = CacheEngineStatics.getInstance().getPreferencesCache().getPreferences();
        if (prefs.isDisableAll()) {
            return false;
        }
        if (CacheEngineStatics.getInstance().getManagerServerAPI() != null && !CacheEngineStatics.getInstance().getManagerServerAPI().isValidLicense()) {
            return false;
        }
        if (CacheEngineStatics.getInstance().getMgrCommErrors() > 3) {
            return false;
        }
        if (CacheEngineStatics.getInstance().getManagerServerAPI() == null) {
            return false;
        }
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.trace("isMobolizeCandidate ENTERED: url=" + url + " requestHeaders=" + requestHeaders);
        }
        Account acct = null;
        try {
            acct = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getBestMatch(url, prefs, Util.isService());
            if (acct != null && Util.isAccountEnabled(acct, prefs)) {
                retval = AccountHelper.getApp(acct).isMobolized(verb, url, requestHeaders);
            }
        } catch (Throwable e) {
            logger.info("isMobolizeCandidate error: " + e.getMessage(), e);
        }
        if (!retval && acct != null) {
            logger.error("isMobolizeCandidate: retval=false acct=" + acct + " url=" + url + " requestHeaders=" + requestHeaders);
        }
        if (logger.isDebugEnabled()) {
            logger.trace("isMobolizeCandidate EXITED: retval=" + retval);
        }
        return retval;
    }

    /**
     * The backoff decides which failures are logged, so repeated failures do not flood the log.
     */
    private void isMobolizedFailureLog(Exception ex) {
        if (this._isMobolizedErrors.shouldLogFailure()) {
            getLogger().warn("Error calling isMobolized (failureCount=" + this._isMobolizedErrors.getCount() + ")", ex);
        }
    }

    /**
     * Delegates to isMobolizedImpl. Success resets the failure backoff, and failures are logged
     * through it and rethrown.
     */
    @Override
    public Account isMobolized(String url, String user, long[] lastUpdated, boolean[] accountStatus, int[] readCacheMode, int[] writeCacheMode, boolean[] allowLocalAccounts) throws ObjectManagerException, NotBoundException, RemoteException, NotFoundException, FileNotFoundException {
        try {
            Account acct = isMobolizedImpl(url, user, lastUpdated, accountStatus, readCacheMode, writeCacheMode, allowLocalAccounts);
            this._isMobolizedErrors.reset();
            return acct;
        } catch (RemoteException e) {
            isMobolizedFailureLog(e);
            throw e;
        } catch (ObjectManagerException e2) {
            isMobolizedFailureLog(e2);
            throw e2;
        } catch (NotFoundException e3) {
            isMobolizedFailureLog(e3);
            throw e3;
        }
    }

    /**
     * Fills the optional out parameters and returns the matching account. It returns null without
     * a manager, past three communication errors, or when nothing matches. An internal URL that
     * matches nothing maps to the reserved internal account.
     */
    private Account isMobolizedImpl(String url, String user, long[] lastUpdated, boolean[] accountStatus, int[] readCacheMode, int[] writeCacheMode, boolean[] allowLocalAccounts) throws ObjectManagerException, RemoteException, NotFoundException {
        Account acct;
        Preferences prefs = CacheEngineStatics.getInstance().getPreferencesCache().getPreferences();
        if (prefs.isDisableAll()) {
            throw new NotFoundException("disabled in preferences");
        }
        if (allowLocalAccounts != null && allowLocalAccounts.length > 0) {
            allowLocalAccounts[0] = prefs.isAllowLocalAccounts();
        }
        if (CacheEngineStatics.getInstance().getManagerServerAPI() != null && !CacheEngineStatics.getInstance().getManagerServerAPI().isValidLicense()) {
            throw new NotFoundException("Mobolize is not licensed");
        }
        if (CacheEngineStatics.getInstance().getManagerServerAPI() != null && CacheEngineStatics.getInstance().getMgrCommErrors() <= 3) {
            Logger logger = getLogger();
            try {
                if (readCacheMode != null && readCacheMode.length > 0) {
                    readCacheMode[0] = prefs.getReadCacheMode().ordinal();
                }
                if (writeCacheMode != null && writeCacheMode.length > 0) {
                    writeCacheMode[0] = prefs.getWriteCacheMode().ordinal();
                }
                acct = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getBestMatch(user, url, prefs, Util.isService());
                if (Util.isAccountEnabled(acct, prefs)) {
                    if (lastUpdated != null) {
                        AppConfig app = AccountHelper.getApp(acct);
                        CacheLookupKey lookupKey = new CacheLookupKey(acct, url, new HttpRequest("GET", url, null, null), acct != null ? acct.getUser() : user, app);
                        CacheLookupResult lookupResult = lookup(acct, lookupKey.toString(), url);
                        if (lastUpdated.length > 0 && lookupResult.getCachedHeaderFile().exists()) {
                            // Converted from milliseconds to seconds. For example, 12345678 ms
                            // becomes 12345. It is left unchanged when no cached header file
                            // exists.
                            lastUpdated[0] = lookupResult.getCachedHeaderFile().lastModified() / 1000L;
                        }
                    }
                    if (accountStatus != null && accountStatus.length > 0) {
                        accountStatus[0] = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getAccountStatus(acct, true);
                    }
                }
            } catch (RemoteException e) {
                // Adds to the error count that disables this path after more than three failures.
                CacheEngineStatics.getInstance().incrementMgrCommErrors();
                logger.warn(e, e);
                throw e;
            } catch (ObjectManagerException e2) {
                logger.warn(e2, e2);
                throw e2;
            } catch (NotFoundException e3) {
                acct = Util.isInternalMoboUrl(url) ? RESERVED_UID.INTERNAL_URL.getAccount() : null;
            } catch (NoSuchAlgorithmException e4) {
                assert false;
                throw new NotFoundException("Can't generate lookup key: url=" + url);
            } catch (ParseException e5) {
                assert false;
                throw new NotFoundException("Can't generate lookup key: url=" + url);
            }
        } else {
            acct = null;
        }
        return acct;
    }

    public void mobolizeUrl(String url, String user, String password, boolean exactMatch) {
        // Defaults to a noninteractive add.
        mobolizeUrl(url, user, password, exactMatch, true);
    }

    public void mobolizeUrl(String url, String user, String password, boolean exactMatch, boolean isNoninteractive) {
        // No parent account, so no template is applied from a parent.
        mobolizeUrl(null, url, user, password, exactMatch, isNoninteractive);
    }

    /**
     * Updates the best-matching account, or adds a new one built from config and template defaults
     * when none matches. With exactMatch, a match whose URL differs ignoring case, or whose user
     * differs, counts as no match. The lookup session is cleared afterward.
     */
    public void mobolizeUrl(Account parentAcct, String url, String user, String password, boolean exactMatch, boolean isNoninteractive) {
        if (CacheEngineStatics.getInstance().getManagerServerAPI() != null) {
            Logger logger = getLogger();
            try {
                Preferences prefs = CacheEngineStatics.getInstance().getPreferencesCache().getPreferences();
                try {
                    Account acct = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getBestMatch(user, url, prefs, Util.isService());
                    if (exactMatch && (!url.equalsIgnoreCase(acct.getUrl()) || !AccountHelper.isUsernameMatch(acct, user))) {
                        throw new NotFoundException();
                    }
                    CacheEngineStatics.getInstance().getManagerServerAPI().modifyServer(acct);
                } catch (NotFoundException e) {
                    Account newAcct = new Account();
                    newAcct.setUrl(url);
                    newAcct.setUser(user);
                    AccountHelper.setAccountDefaultFromConfigFile(newAcct);
                    newAcct.setSyncDepth(AccountHelper.getSyncDepth(newAcct));
                    newAcct.setTestInterval(AccountHelper.getTestInterval(newAcct, prefs));
                    Account templatedAcct = AccountHelper.setAccountDefaultFromTemplate(newAcct, parentAcct);
                    // A password is stored only when non-empty, encrypted with the preferences
                    // key.
                    if (password != null && password.length() > 0) {
                        templatedAcct.setPw(password, CacheEngineStatics.getInstance().getPreferencesCache().getPreferences().getKey());
                    }
                    CacheEngineStatics.getInstance().getManagerServerAPI().addServer(templatedAcct, isNoninteractive);
                }
                CacheEngineStatics.getInstance().getAccountManagerLookupAPI().clearSession();
            } catch (RemoteException e2) {
                logger.warn(e2, e2);
            } catch (ObjectManagerException e3) {
                logger.warn(e3, e3);
            } catch (NotBoundException e4) {
                logger.warn(e4, e4);
            } catch (MalformedURLException mux) {
                logger.info(mux, mux);
            } catch (NotFoundException e5) {
                logger.warn(e5, e5);
            }
        }
    }

    @Override
    public boolean startSession(Long sessionId, String url, String requestHeaders, String postBody) throws NotFoundException, MalformedURLException {
        URL urlParser = new URL(url);
        int port = urlParser.getPort();
        int effectivePort = port == -1 ? urlParser.getDefaultPort() : port;
        return startSession(sessionId, url, urlParser.getHost(), effectivePort, requestHeaders, postBody != null, postBody, null, null, null, null, false, null);
    }

    /**
     * Decides whether navigation to a URL may proceed and returns that decision. When the account
     * is offline, a request is allowed only if it can be written offline or served from cache. It
     * also records the session, triggers connectivity tests and fills the optional one-element out
     * parameters.
     */
    public boolean startSession(Long sessionId, String url, String host, int port, String requestHeaders, boolean hasPostBody, String postBody, String referringUrl, boolean[] pending, boolean[] rejectStartSession, int[] readCacheMode, boolean testConnectivity, boolean[] forceConnectedState) throws NotFoundException {
        this._reloadWindowExtension.onStartSession();
        // If the manager process is down, navigation is allowed and nothing is recorded.
        if (!CacheEngineStatics.getInstance().getManagerMonitorAPI().checkMgrProcess()) {
            return true;
        }
        Preferences prefs = CacheEngineStatics.getInstance().getPreferencesCache().getPreferences();
        if (prefs.isDisableAll()) {
            if (rejectStartSession != null && rejectStartSession.length > 0) {
                rejectStartSession[0] = true;
            }
            return true;
        }
        if (rejectStartSession != null && rejectStartSession.length > 0) {
            rejectStartSession[0] = false;
        }
        if (readCacheMode != null && readCacheMode.length > 0) {
            readCacheMode[0] = prefs.getReadCacheMode().ordinal();
        }
        if (forceConnectedState != null && forceConnectedState.length > 0) {
            forceConnectedState[0] = MoboConfigInstance.get().getGlobal().isAlwaysForceInternetConnectedState();
        }
        Logger logger = getLogger();
        // A missing manager or license rejects the session only when the caller passed a reject
        // array.
        if (rejectStartSession != null && (CacheEngineStatics.getInstance().getManagerServerAPI() == null || !CacheEngineStatics.getInstance().getManagerServerAPI().isValidLicense())) {
            rejectStartSession[0] = true;
            return true;
        }
        onStartSession(sessionId, url);
        // Page info queued by the previous session is flushed before this one starts.
        if (CacheEngineStatics.getInstance().getSessionCacheInfos().size() > 0) {
            CacheEngineStatics.getInstance().flushCacheInfos();
        }
        CacheEngineStatics.getInstance().getAccountManagerLookupAPI().startSession(host, port, sessionId, url, Util.isService());
        if (prefs.isOfflineEnabled() && Util.isBrowser() && testConnectivity) {
            try {
                CacheEngineStatics.getInstance().getManagerServerAPI().triggerConnectivityTests(CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getMatchesHostPort(0L, host, port));
            } catch (Throwable ex) {
                logger.warn("Error triggering connectivity tests", ex);
            }
        }
        boolean allowNavigation;
        Account acct = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getBestMatch(0L, "", url, new HttpRequest(), CacheEngineStatics.getInstance().checkServerAvailabilityRealtime(), _previousSessionUrls, prefs, Util.isService(), new CacheEngineNoncachedUrlApiSecond(this));
        boolean accountOnline = true;
        AppConfig app = null;
        if (acct != null) {
            logger.warn("startSession(" + host + ":" + port + ", url=" + (logger.getEffectiveLevel().isGreaterOrEqual(Level.INFO) ? "<url>" : url) + ")");
            accountOnline = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getAccountStatus(acct, false);
            app = AccountHelper.getApp(acct);
            // Login-form watching is on for any session URL that is not the account's login URL. A
            // login URL is stored instead. Without form-auth config, NotFoundException leaves
            // watching off.
            setWatchLoginForm(false);
            try {
                if (!AccountHelper.getFormAuth(acct).isLoginUrl(url)) {
                    setWatchLoginForm(true);
                } else {
                    try {
                        CacheEngineStatics.getInstance().getAccountManagerLookupAPI().setFormLoginUrl(acct, url);
                    } catch (Exception ex) {
                        logger.warn("Error storing login form for acct: " + acct + " url: " + url);
                    }
                }
            } catch (NotFoundException e) {
            }
            if (isMeasureOnlyMode(prefs)) {
                logger.debug("allowNavigation=true ReadCacheMode=" + prefs.getReadCacheMode());
                allowNavigation = true;
            } else if (acct.isEnabled() && !accountOnline) {
                allowNavigation = false;
                if (prefs.getWriteCacheMode() != CacheAccessOptions.NEVER && Util.isWriteRequest(url, requestHeaders, hasPostBody, postBody, app, acct)) {
                    allowNavigation = true;
                }
                if (!allowNavigation && Util.isRequestCached(url, requestHeaders, hasPostBody, postBody, app, acct, accountOnline, prefs)) {
                    allowNavigation = true;
                }
            } else {
                allowNavigation = true;
            }
        } else {
            allowNavigation = true;
        }
        // Runs at most once per account, as the tested set decides. A write only triggers the
        // test. An uncached read also rereads the status, which then decides navigation. For
        // example, blocked while offline, then tested online, allows the request.
        if (prefs.isOfflineEnabled() && acct != null && app != null && Util.isBrowser() && ConnectivityHelpers.isSystemConnected() && this._testedAccounts.needConnectivityTest(acct)) {
            if (Util.isWriteRequest(url, requestHeaders, hasPostBody, postBody, app, acct)) {
                ConnectivityHelpers.testConnectivityNow(acct);
            } else if (!Util.isRequestCached(url, requestHeaders, hasPostBody, postBody, app, acct, accountOnline, prefs)) {
                ConnectivityHelpers.testConnectivityNow(acct);
                accountOnline = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getAccountStatus(acct, true);
                if (accountOnline != allowNavigation) {
                    logger.info("Account status updated, acct=" + acct + " allowNavigation=" + accountOnline);
                    allowNavigation = accountOnline;
                }
            }
        }
        if (allowNavigation) {
            CacheEngineStatics.getInstance().getPreferencesCache().loadSessionPreferences();
        } else {
            // A blocked navigation ends the session at once and tells the listeners that
            // navigation was not allowed.
            CacheEngineStatics.getInstance().getAccountManagerLookupAPI().endSession(sessionId, url);
            if (acct != null) {
                onEndSession(sessionId, url, acct, false, accountOnline, prefs.getReadCacheMode().toString(), false, false);
            }
        }
        if (pending != null && pending.length > 0) {
            // Reports true whenever an account matched, regardless of the decision.
            pending[0] = acct != null;
        }
        CacheEngineStatics.getInstance().getStartSessionRequests().addStartSessionRequest(url, acct);
        _previousSessionUrls.addSessionUrl(sessionId, url, hasPostBody, referringUrl);
        // Debug builds never block. The blocked session above has already been recorded.
        if (!allowNavigation && DebugHelper.IS_DEBUG) {
            allowNavigation = true;
            logger.warn("Allowing navigation, DEBUG set, URL=" + url);
        }
        return allowNavigation;
    }

    @Override
    public CacheStats getStats() {
        return this._stats;
    }

    /**
     * Three outcomes: the config always allows, the config always blocks, or the call is blocked
     * only while a mobolized start-session request is in progress.
     */
    public static boolean blockInternetGoOnline() {
        boolean isMobolizedActiveSession = true;
        Logger logger = getLogger();
        if (MoboConfigInstance.get().getGlobal().isAlwaysAllowInternetGoOnline()) {
            logger.warn("Allowing InternetGoOnline");
            return false;
        } else if (!MoboConfigInstance.get().getGlobal().isBlockInternetGoOnlineIfMobolized()) {
            logger.warn("Always blocking InternetGoOnline");
            return true;
        } else {
            if (CacheEngineStatics.getInstance().getStartSessionRequests().isInMobolizedStartSession()) {
                logger.warn("Blocking InternetGoOnline");
            } else {
                isMobolizedActiveSession = false;
            }
            return isMobolizedActiveSession;
        }
    }

    /**
     * Blocked when the config forces it, or while a mobolized start-session request is in
     * progress.
     */
    public static boolean blockInternetAutodial() {
        Logger logger = getLogger();
        if (MoboConfigInstance.get().getGlobal().isAlwaysBlockInternetAutodial()) {
            logger.warn("Blocking InternetAutodial");
            return true;
        }
        boolean isMobolizedActiveSession = CacheEngineStatics.getInstance().getStartSessionRequests().isInMobolizedStartSession();
        if (isMobolizedActiveSession) {
            logger.warn("Blocking InternetAutodial");
        }
        return isMobolizedActiveSession;
    }

    @Override
    public void setClientCallbacks(CacheClientCallbackAPI clientCallbacks) {
        this._clientCallbacks = clientCallbacks;
    }

    @Override
    public void addCacheHandleIgnoredThreads(String threadName) {
        CacheRequestHandleMap.getInstance().addIgnoredThreads(threadName);
    }

    public void setPageHtml(Long sessionId, String url, boolean hasPostBody, String referringUrl) throws NotFoundException {
        // Records the URL only when caching is enabled and a licensed manager is present.
        if (!CacheEngineStatics.getInstance().getPreferencesCache().getPreferences().isDisableAll() && CacheEngineStatics.getInstance().getManagerServerAPI() != null && CacheEngineStatics.getInstance().getManagerServerAPI().isValidLicense()) {
            this._previousSessionUrls.addSessionUrl(sessionId, url, hasPostBody, referringUrl);
        }
    }

    public void setWatchLoginForm(boolean enableCapture) {
        this._isWatchLoginForm = enableCapture;
    }

    public boolean isWatchLoginForm() {
        return this._isWatchLoginForm;
    }

    /**
     * Also switches on hash capture when duplicate detection is enabled, so the capture check
     * includes hashing.
     */
    private static boolean isResponseCapture(CachedInfo cacheInfo) {
        prepareDuplicateResponseCapture(cacheInfo);
        return cacheInfo.isResponseCapture();
    }

    private static void prepareDuplicateResponseCapture(CachedInfo cacheInfo) {
        if (_duplicateResponseDetectionEnabled && !cacheInfo.isResponseCapture()) {
            cacheInfo.setResponseCaptureHash(true);
        }
    }

    /**
     * While watching, it returns true only for a detected form-login response, and in that case
     * leaves watching on for the next response. Any other response stops the watch, and an HTML
     * one is kept in full for the check at commit time.
     */
    private boolean prepareResponseCapture(Account acct, CachedInfo cacheInfo, HttpResponse responseHeaders) {
        Logger logger = getLogger();
        String contentType = responseHeaders.getHeaders().getHeaderLine(HttpHeaderType.CONTENT_TYPE);
        if (isWatchLoginForm()) {
            if (AccountHelper.isFormLoginResponse(acct, cacheInfo.getUrl(), responseHeaders)) {
                logger.warn("Detected form login response, skipping cache update.");
                return true;
            }
            if (contentType != null && contentType.contains("text/html")) {
                cacheInfo.setResponseCaptureFull(responseHeaders);
                cacheInfo.setWatchLoginForm(true);
            }
            setWatchLoginForm(false);
        }
        return false;
    }

    /**
     * At commit time, a captured HTML response that turns out to be a login form clears the commit
     * flag, and its URL is stored as the account's login URL.
     */
    private void processResponseCapture(Account acct, CachedInfo cacheInfo) {
        Logger logger = getLogger();
        if (cacheInfo.isWatchLoginForm()) {
            assert !isWatchLoginForm();
            HttpResponse capturedResponse = cacheInfo.getResponseCaptureFull();
            if (AccountHelper.isFormLoginResponse(acct, cacheInfo.getUrl(), capturedResponse)) {
                logger.warn("Login form detected, don't update cache: " + cacheInfo.getUrl());
                cacheInfo.setResponseHeadersNeedCommit(false);
                try {
                    CacheEngineStatics.getInstance().getAccountManagerLookupAPI().setFormLoginUrl(acct, cacheInfo.getUrl());
                } catch (Exception e) {
                    logger.warn("Unable to set form login URL for acct: " + acct + " loginUrl: " + cacheInfo.getUrl(), e);
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug("Not a login form: " + cacheInfo.getUrl());
            }
        }
    }

    /**
     * Attaches the request's cache config, or the global invalid-response config when the app has
     * none, together with the HTTP method to the handle. Unparseable headers or a missing handle
     * leave nothing stored.
     */
    private void storeCacheConfig(Account acct, OpenCacheRequest openCacheRequest) {
        CachedRequestConfig requestConfig = null;
        assert acct != null && openCacheRequest != null;
        AppConfig app = AccountHelper.getApp(acct);
        try {
            requestConfig = app.getCachedRequestConfig(openCacheRequest.getUrl(), openCacheRequest.getHttpRequest().getHeadersString(), openCacheRequest.getHttpRequest().getBodyString());
        } catch (NotFoundException e) {
            try {
                requestConfig = MoboConfigInstance.get().getGlobal().getInvalidResponseConfig(app.isUrlIgnoreCase(), openCacheRequest.getUrl(), openCacheRequest.getHttpRequest().getHeadersString(), openCacheRequest.getHttpRequest().getBodyString());
            } catch (NotFoundException e2) {
            }
        } catch (ParseException ex) {
            Logger logger = getLogger();
            logger.info("Unparseable request headers: " + openCacheRequest.getHttpRequest().getHeadersString());
        }
        if (requestConfig != null) {
            try {
                CachedInfo cacheInfo = CacheRequestHandleMap.getInstance().getCachedInfo(openCacheRequest.getHinternetHandle());
                cacheInfo.setCachedRequestConfig(requestConfig);
                cacheInfo.setMethod(openCacheRequest.getHttpRequest().getRequestLine().getMethod());
                CacheRequestHandleMap.getInstance().updateCachedInfo(openCacheRequest.getHinternetHandle(), cacheInfo);
            } catch (NotFoundException ex2) {
            }
        }
    }

    /**
     * Acts only for accounts without a stored user, requests with a username, and URLs already
     * seen as session URLs. The first sighting is recorded. A later different username marks the
     * server as modified and replaces the stored one.
     */
    private void storeAccountUser(Account acct, OpenCacheRequest openCacheRequest) {
        assert acct != null && openCacheRequest != null;
        if (openCacheRequest.getCredentials().getUsername() != null && openCacheRequest.getCredentials().getUsername().length() > 0 && acct.getUser().length() == 0 && this._previousSessionUrls.isPreviousSessionUrl(openCacheRequest.getUrl(), openCacheRequest.hasPostBody())) {
            String previousUser = (String) this._accountUserMap.get(acct);
            if (previousUser != null && !previousUser.equals(openCacheRequest.getCredentials().getUsername())) {
                CacheEngineStatics.getInstance().setServerModified(acct.getUid());
                Logger logger = getLogger();
                logger.warn("User for acct: " + acct + " changed from " + previousUser + " to " + openCacheRequest.getCredentials().getUsername() + " setServerModified==true");
            }
            if (previousUser == null || !previousUser.equals(openCacheRequest.getCredentials().getUsername())) {
                this._accountUserMap.put(acct, openCacheRequest.getCredentials().getUsername());
            }
        }
    }

    protected boolean getReloadPendingItems(OpenCacheRequest request) {
        // Office plugin and service processes always reload pending items. The browser reloads
        // them only for previous session URLs.
        return Util.isOfficePlugin() || Util.isService() || this._previousSessionUrls.isPreviousSessionUrl(request.getUrl(), request.hasPostBody());
    }

    @Override
    public SessionUrls getPreviousSessionUrls() {
        return this._previousSessionUrls;
    }

    /**
     * Forwards to every listener together with the statistics source, its version and the current
     * connection type. A null account or empty URL is dropped before the listeners.
     */
    @Override
    public void onOpenCacheMobilized(Account acct, boolean read_cachable, boolean account_online, long hinternet, String url, CacheFreshnessOptions read_cache_mode, HttpRequest httpRequest) {
        Logger logger = getLogger();
        if (acct == null) {
            assert false;
            return;
        }
        if (url == null || url.length() < 1) {
            logger.error("No url for request");
            return;
        }
        for (CacheEngineListener listener : (List<CacheEngineListener>) CacheEngineStatics.getInstance().getCacheEngineListeners()) {
            listener.onOpenCacheMobilized(acct, read_cachable, account_online, hinternet, url, read_cache_mode.toString(), CacheStatisticsContext.getStatSource(), CacheStatisticsContext.getStatSourceVersion(), httpRequest, getConnectionTypeInfo().getConnectionType());
        }
    }

    /**
     * The cache mode is passed to listeners as a string, with the same source and connection
     * details as the mobolized event.
     */
    @Override
    public void onOpenCacheNonMobilized(long handle, String url, CacheFreshnessOptions changeCacheMode, HttpRequest httpRequest) {
        for (CacheEngineListener listener : (List<CacheEngineListener>) CacheEngineStatics.getInstance().getCacheEngineListeners()) {
            listener.onOpenCacheNonMobilized(handle, url, changeCacheMode.toString(), CacheStatisticsContext.getStatSource(), CacheStatisticsContext.getStatSourceVersion(), httpRequest, getConnectionTypeInfo().getConnectionType());
        }
    }

    @Override
    public void onReceivedResponse(long hinternet, String headers) {
        HttpResponse httpResponse = null;
        try {
            // Headers that cannot be parsed reach the listeners as a null response.
            httpResponse = new HttpResponse(headers, HttpHeaders.DEFAULT_CHARSET);
        } catch (ParseException e) {
        }
        for (CacheEngineListener listener : (List<CacheEngineListener>) CacheEngineStatics.getInstance().getCacheEngineListeners()) {
            listener.onReceivedResponse(hinternet, httpResponse);
        }
    }

    @Override
    public void onCloseCache(long hinternet, long byteCount, boolean success, boolean fileCached, boolean pending) {
        try {
            // Removes the CacheRequestInfo entry that openCache added. A missing entry is ignored.
            CacheRequestInfo.INSTANCE.remove(hinternet);
        } catch (NotFoundException e) {
        }
        for (CacheEngineListener listener : (List<CacheEngineListener>) CacheEngineStatics.getInstance().getCacheEngineListeners()) {
            listener.onCloseCache(hinternet, byteCount, success, fileCached, pending);
        }
    }

    @Override
    public void onCloseCacheCompleted(long hinternet, long byteCount, boolean success, boolean fileCached, boolean pending, CachedInfo cacheInfo, Preferences preferences) {
        // Records the response hash and byte count only for handles where hash capture was
        // switched on.
        if (_duplicateResponseDetectionEnabled && cacheInfo.isResponseCaptureHash()) {
            this._responseHashTracker.add(cacheInfo, byteCount);
        }
    }

    @Override
    public void onEndSession(Long pageid, String url, Account acct, Boolean allowNavigation, Boolean accountOnline, String readMode, boolean measureOnly, boolean endSessionCancelled) {
        for (CacheEngineListener listener : (List<CacheEngineListener>) CacheEngineStatics.getInstance().getCacheEngineListeners()) {
            // A null account is replaced by the shared non-mobolized account when non-mobolized
            // statistics are enabled.
            listener.onEndSession(pageid, url, acct == null && MoboConfigInstance.get().getGlobal().isEnableNonMoboStats() ? CacheEngineStatics.getInstance().getNonMobolizedAccount() : acct, allowNavigation, accountOnline, readMode, CacheStatisticsContext.getStatSource(), CacheStatisticsContext.getStatSourceVersion(), measureOnly, endSessionCancelled, getConnectionTypeInfo().getConnectionType());
        }
    }

    @Override
    public void onStartSession(Long pageid, String url) {
        for (CacheEngineListener listener : (List<CacheEngineListener>) CacheEngineStatics.getInstance().getCacheEngineListeners()) {
            listener.onStartSession(pageid, url);
        }
    }

    @Override
    public void onWriteHeaders(long hinternet, HttpResponse headers) {
        // App-type detection and the listeners run only when headers were parsed.
        if (headers != null) {
            Util.detectAppType(hinternet, headers);
            for (CacheEngineListener listener : (List<CacheEngineListener>) CacheEngineStatics.getInstance().getCacheEngineListeners()) {
                listener.onWriteHeaders(hinternet, headers);
            }
        }
    }

    @Override
    public void onReadDataComplete(long hinternet, long byteCount, boolean success, boolean fileCached, boolean pending) {
        for (CacheEngineListener listener : (List<CacheEngineListener>) CacheEngineStatics.getInstance().getCacheEngineListeners()) {
            listener.onReadDataComplete(hinternet, byteCount, success, fileCached, pending);
        }
    }

    @Override
    public void onWriteBody(long hinternet, boolean fileCached) {
        for (CacheEngineListener listener : (List<CacheEngineListener>) CacheEngineStatics.getInstance().getCacheEngineListeners()) {
            listener.onWriteBody(hinternet, fileCached);
        }
    }

    @Override
    public void onCommitBody(long hinternet, CachedInfo cacheInfo, Preferences preferences, long addBytes) {
    }

    @Override
    public void onReadHeader(long hinternet, String headerName, HttpResponse responseHeaders) {
        for (CacheEngineListener listener : (List<CacheEngineListener>) CacheEngineStatics.getInstance().getCacheEngineListeners()) {
            listener.onReadHeader(hinternet, headerName, responseHeaders);
        }
    }

    @Override
    public void onReadBody(long hinternet, int offset, int position, long maxOffset, CachedInfo cacheInfo) {
        for (CacheEngineListener listener : (List<CacheEngineListener>) CacheEngineStatics.getInstance().getCacheEngineListeners()) {
            listener.onReadBody(hinternet, offset, position, maxOffset);
        }
    }

    @Override
    public void onAddFileCommitted(long hinternet, long addBytes) {
        // File-based commits are counted only when the config enables browser-cache statistics.
        // Otherwise they are logged and skipped.
        if (MoboConfigInstance.get().getGlobal().isMoboCacheFromBrowserCacheStats()) {
            for (CacheEngineListener listener : (List<CacheEngineListener>) CacheEngineStatics.getInstance().getCacheEngineListeners()) {
                listener.onAddFileCommitted(hinternet, addBytes);
            }
            return;
        }
        getLogger().warn("Not tracking stats from addFile commit: cacheHandle=" + Long.toHexString(hinternet) + " bytes=" + addBytes);
    }

    /**
     * Runs after a mobolized request has been handled. It updates preferences, attaches any
     * replacement-values config to the handle and marks Office document requests, then queues page
     * info for debugging.
     */
    @Override
    public void onRequestHandled(Account acct, OpenCacheRequest request, OpenCacheResponse response) {
        Logger logger = getLogger();
        PreferencesUpdater.update(acct, request, response);
        boolean isOfficeRequest = false;
        CachedInfo cacheInfo = null;
        try {
            cacheInfo = CacheRequestHandleMap.getInstance().getCachedInfo(response.getCacheHandle());
        } catch (NotFoundException e) {
        }
        if (cacheInfo != null) {
            AppConfig app = cacheInfo.getAppConfig();
            try {
                // A missing replacement config throws NotFoundException, which leaves the handle
                // unchanged.
                ReplacementValuesConfig[] repValuesConfig = app.getReplacementValuesConfig(request.getUrl(), request.getHttpRequest());
                cacheInfo.setReplacementValuesConfig(repValuesConfig);
                logger.warn("Using replacement config, url=" + request.getUrl() + " replacements=" + Arrays.toString(repValuesConfig));
                CacheRequestHandleMap.getInstance().updateCachedInfo(response.getCacheHandle(), cacheInfo);
            } catch (NotFoundException e2) {
            } catch (ParseException pe) {
                logger.warn("Error parsing request, url=" + request.getUrl(), pe);
            }
            // Office plugin requests for online accounts outside the crawler are flagged: a
            // Vermeer getDocument request, or a GET whose path is an Office document.
            if (!Util.isCrawler() && response.getIsAccountOnline() && Util.isOfficePlugin()) {
                boolean commitRequired = false;
                if (VermeerParser.isGetDocumentRequest(request.getHttpRequest())) {
                    cacheInfo.setRequestIsVermeerGetDocument(true);
                    commitRequired = true;
                    if (logger.isDebugEnabled()) {
                        logger.debug("Request is Vermeer getDocument: " + request.getUrl());
                    }
                } else if (request.getHttpRequest().getRequestLine().getMethod().equals("GET")) {
                    try {
                        isOfficeRequest = FileAssociations.isMSOfficeDoc(new URL(request.getUrl()).getPath());
                        if (isOfficeRequest) {
                            commitRequired = true;
                            cacheInfo.setRequestIsOfficeDocGet(true);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Request is Office document: " + request.getUrl());
                            }
                        }
                    } catch (MalformedURLException e3) {
                        logger.error("Error parsing URL: " + request.getUrl(), e3);
                    }
                }
                if (commitRequired) {
                    CacheRequestHandleMap.getInstance().updateCachedInfo(response.getCacheHandle(), cacheInfo);
                }
            }
        }
        // Page cache info is queued only in debug builds or at debug log level.
        if (DebugHelper.IS_DEBUG || logger.isDebugEnabled()) {
            CacheEngineStatics.getInstance().queueCacheInfo(request, response, cacheInfo);
        }
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any checked throwable passes through unwrapped. The
        // RuntimeException return type lets callers write it after throw.
        throw (T) thrown;
    }
}
