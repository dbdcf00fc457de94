/*
 * Holds the cache engine's shared runtime state behind one instance that getInstance creates on
 * first use, plus a static executable name read from the running module. Components store API
 * handles, flags and counters through setters and read them back through getters; most of these
 * are plain fields with no locking. Diagnostic lines enter a shared list through queueCacheInfo
 * and addNoncachedUrl while holding that list's lock. flushCacheInfos swaps them out under the
 * same lock and logs them. Account modification times and per-process file access sets live in
 * maps keyed by id.
 */
package com.velledex.cache.util;

import com.velledex.cache.CacheEngine;
import com.velledex.cache.OpenCacheResponse;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStatisticsReporter;
import com.velledex.common.cache.authentication.AccountManagerLookupAPI;
import com.velledex.common.cache.authentication.AppDetectedAccountsAPI;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.AccountPendingRequestsAPI;
import com.velledex.common.database.cache.PendingCallbackAPI;
import com.velledex.common.database.cache.PreferencesCacheAPI;
import com.velledex.common.manager.ManagerServerAPI;
import com.velledex.common.manager.MoboMmcLogger;
import com.velledex.common.manager.MoboMmcLoggerFactory;
import com.velledex.nativelib.windows.apis.Kernel32;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.StringHelper;
import com.velledex.utilities.TimeHelper;
import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 *
 * <p>
 * CacheEngineStatics provides access to CacheEngine's global static variables.
 * </p>
 */
public class CacheEngineStatics implements CacheEngineContext {

    /**
     * Created on the first getInstance call and typed as the interface, so callers depend only on
     * CacheEngineContext.
     */
    private static CacheEngineContext INSTANCE = null;
    public static final MoboMmcLogger MMC = MoboMmcLoggerFactory.getLogger(CacheEngine.class);
    /**
     * Empty until setExeName finds a module path, and getExeName asserts it is non-empty. With
     * assertions enabled, a call made before setExeName fails.
     */
    private static String _exeName = "";

    /**
     * Returns the basename of the exe image file.
     *
     * @return Returns the exeName.
     */
    public static String getExeName() {
        assert _exeName != null && _exeName.length() > 0;
        return _exeName;
    }

    /**
     * Gets the singleton instance, creating it on first use.
     *
     * @return The shared context instance.
     */
    public static synchronized CacheEngineContext getInstance() {
        // getInstance is synchronized, so concurrent first calls cannot create two instances;
        // later calls return the stored one.
        if (null == INSTANCE) {
            INSTANCE = new CacheEngineStatics();
        }

        return INSTANCE;
    }

    /**
     * Sets the basename of the exe image file from the current module file name.
     */
    public static void setExeName() {
        // Only the final name element of the module path is kept. When no path is returned, the
        // previous name, possibly still empty, stays and nothing is logged.
        String exeImagePath = Kernel32.getModuleFileName();
        if (exeImagePath != null) {
            CacheEngineStatics._exeName = new File(exeImagePath).getName();

            CacheEngine.getLogger().warn("Setting exe: " + _exeName);
        }
    }
    /**
     * Seeded once with the creation time; every caller of getRandomizer shares this one generator.
     */
    private final Random RANDOMIZER = new Random(System.currentTimeMillis());
    /**Instance for the Mobolizer Configuration Manager server api*/
    private ManagerServerAPI _mgr;
    private AccountManagerLookupAPI _acctMgrLookup;
    private PendingCallbackAPI _callbackSvr;
    private ManagerMonitorAPI _mgrMonitor;
    private PreferencesCacheAPI _preferencesCache;
    private int _pid = 0;
    private int _isMgrCommErrors = 0;
    /**
     * Maps an autoboxed process id to a LinkedHashSet of unique names in access order.
     * updateFileAccesses changes it only while holding this map's lock.
     */
    private final HashMap _accessList = new HashMap();
    private boolean _checkServerAvailabilityRealtime = false;
    private boolean _isService = false;
    /**
     * Stays -1 until setCrawlerStartTime is called.
     */
    private long _crawlerStartTime = -1;
    private final List _cacheEngineListeners = new ArrayList();
    /**Stores account id -> last modified time*/
    private final Map _serverModifiedTime = new HashMap();

    /**
     * Handed out by getMinFreshTime; nothing in this class reads or writes its entries.
     */
    private final Map _minFreshTime = new HashMap();
    private final StartSessionRequests _startSessionRequests = new StartSessionRequests();
    /**
     * Shared queue of diagnostic lines. Adds, the drain in flushCacheInfos and the copy in
     * getPageCacheInfo depend on callers locking on this list object.
     */
    private final List _sessionCacheInfos = new LinkedList();
    private String _installDir = null;
    private Account _nonMobolizedAcct;
    private boolean _isOfficePlugin = false;
    private AppDetectedAccountsAPI _appDetectedAccounts;
    private String operatingMode;
    /**
     * Replaced by startStatsReporter when the current reporter cannot be started again.
     */
    private CacheStatisticsReporter _statsReporter = new CacheStatisticsReporter();
    private AccountPendingRequestsAPI _accountPendingRequestsAPI;

    /**
     * Recalls if the server is modified within the last maxAge millis
     *
     * @return true if the account was marked modified within the last maxAge millis
     */
    public boolean isServerModified(int accid, long maxAge) {
        // The int id is autoboxed to Integer, matching the key type that setServerModified stores,
        // so lookups find the entry.
        final Long val = (Long) _serverModifiedTime.get(accid);

        // Example: marked at 10,000 ms, now 12,000, maxAge 5,000 gives 10,000 > 7,000, so true;
        // with maxAge 1,000 it is 10,000 > 11,000, so false. The test is strict, so an age exactly
        // equal to maxAge counts as not modified.
        return (val == null) ? false : val.longValue() > System.currentTimeMillis() - maxAge;
    }

    /**
     * Records the current time as the last modification time of the account.
     */
    public void setServerModified(int accid) {
        // Overwrites any earlier time for the account, so only the latest mark counts.
        _serverModifiedTime.put(accid, System.currentTimeMillis());
    }

    public Random getRandomizer() {
        return RANDOMIZER;
    }

    /**
     * Flag that determines if cache usage should be reported to manager when connections are closed.
     */
    public boolean getReportCacheUsageRealtime() {
        return false;
    }

    public void setReportCacheUsageRealtime(boolean value) {
        // does nothing
    }

    /**
     * Realtime flag turns on checking with server for account modifications.
     */
    public boolean checkServerAvailabilityRealtime() {
        return _checkServerAvailabilityRealtime;
    }

    public void setCheckServerAvailabilityRealtime(boolean value) {
        _checkServerAvailabilityRealtime = value;
    }

    //set Pid
    public void setPid(int pid) {
        _pid = pid;
    }

    public int getPid() {
        return _pid;
    }

    public void setManagerServerAPI(ManagerServerAPI mgr) {
        _mgr = mgr;
    }

    public ManagerServerAPI getManagerServerAPI() {
        return _mgr;
    }

    public void setAccountManagerLookupAPI(AccountManagerLookupAPI acctMgrLookup) {
        _acctMgrLookup = acctMgrLookup;
    }

    public AccountManagerLookupAPI getAccountManagerLookupAPI() {
        return _acctMgrLookup;
    }

    public void setPendingCallbackServer(PendingCallbackAPI callbackSvr) {
        _callbackSvr = callbackSvr;
    }

    public CacheLookupAPI getCacheLookup() {
        return _cacheLookup;
    }
    private CacheLookupAPI _cacheLookup;

    public PendingCallbackAPI getPendingCallbackServer() {
        return _callbackSvr;
    }

    public void setCacheLookup(CacheLookupAPI _cacheLookup) {
        this._cacheLookup = _cacheLookup;
    }

    public ManagerMonitorAPI getManagerMonitorAPI() {
        return _mgrMonitor;
    }

    public void setManagerMonitorAPI(ManagerMonitorAPI mm) {
        this._mgrMonitor = mm;
    }

    public boolean isService() {
        return _isService;
    }

    public void setService(boolean val) {
        this._isService = val;
    }

    /**
     * The live map is returned, not a copy; readers should lock on it the way updateFileAccesses
     * does.
     */
    public HashMap getAccessList() {
        return _accessList;
    }

    public void updateFileAccesses(int pid, String uniqueName) {
        // update list of unique access names
        synchronized (_accessList) {
            // The cast holds because updateFileAccesses only ever stores LinkedHashSet values.
            LinkedHashSet accessList = (LinkedHashSet) _accessList.get(pid);

            if (accessList == null) {
                accessList = new LinkedHashSet();
                _accessList.put(pid, accessList);
            } else {
                // LinkedHashSet keeps first-insertion order and a plain re-add would not move the
                // name, so it is removed first. Example: set [a, b, c] with a new access to a
                // becomes [b, c, a].
                accessList.remove(uniqueName);      // remove entry if it previously existed
            }

            boolean added = accessList.add(uniqueName); // append it, so the most recent access comes last
            // Holds because the name was just removed or the set is new, so add always inserts.
            assert added;
        }
    }

    public long getCrawlerStartTime() {
        return _crawlerStartTime;
    }

    public void setCrawlerStartTime(long val) {
        this._crawlerStartTime = val;
    }

    public List getCacheEngineListeners() {
        return this._cacheEngineListeners;
    }

    /**
     * @return Returns the minFreshTime.
     */
    public Map getMinFreshTime() {
        return _minFreshTime;
    }

    public String getInstallDir() {
        return this._installDir;
    }

    public void setInstallDir(String val) {
        this._installDir = val;
    }

    public Account getNonMobolizedAccount() {
        return _nonMobolizedAcct;
    }

    public void setNonMobolizedAccount(Account nonMobolizedAcct) {
        this._nonMobolizedAcct = nonMobolizedAcct;
    }

    public int getMgrCommErrors() {
        return this._isMgrCommErrors;
    }

    public void setMgrCommErrors(int val) {
        this._isMgrCommErrors = val;
    }

    /**
     * Adds one to the same counter that getMgrCommErrors reads and setMgrCommErrors resets.
     */
    public void incrementMgrCommErrors() {
        this._isMgrCommErrors++;
    }

    public boolean isOfficePlugin() {
        return this._isOfficePlugin;
    }

    public void setOfficePlugin(boolean isOfficePlugin) {
        this._isOfficePlugin = isOfficePlugin;
    }

    public void setAppDetectedAccounts(AppDetectedAccountsAPI appDetectedAccounts) {
        this._appDetectedAccounts = appDetectedAccounts;
    }

    public AppDetectedAccountsAPI getAppDetectedAccounts() {
        return _appDetectedAccounts;
    }

    public void setAccountAppDetected(Account acct) {
        // Does nothing when either the account or the detected-accounts API is null; otherwise
        // marks the account by its uid.
        if (acct != null && _appDetectedAccounts != null) {
            _appDetectedAccounts.setAccountChecked(acct.getUid());
        }
    }

    public boolean isAccountAppDetected(Account acct) {
        final AppDetectedAccountsAPI appDetectedAccounts = this.getAppDetectedAccounts();
        // A missing API or account is reported as not detected rather than throwing.
        return (appDetectedAccounts != null && acct != null) ? appDetectedAccounts.isAccountChecked(acct.getUid()) : false;
    }

    public void setPreferencesCacheAPI(PreferencesCacheAPI _preferencesCache) {
        this._preferencesCache = _preferencesCache;
    }

    public PreferencesCacheAPI getPreferencesCache() {
        return _preferencesCache;
    }

    public void addNoncachedUrl(final String line) {
        // Lines are queued only when the debug build flag or the engine logger's debug level is
        // on; otherwise the call returns without work.
        if (DebugHelper.IS_DEBUG || CacheEngine.getLogger().isDebugEnabled()) {
            synchronized (_sessionCacheInfos) {
                // Line shape: time of day, the word NONCACHED, then the URL line passed through
                // StringHelper.truncate with a limit of 512.
                _sessionCacheInfos.add(
                        // timestamp
                        TimeHelper.formatMillis(System.currentTimeMillis(), "hh:mm:ss")
                        // action
                        + " NONCACHED "
                        // url
                        + StringHelper.truncate(line, 512));
            }
        }
    }

    public StartSessionRequests getStartSessionRequests() {
        return _startSessionRequests;
    }

    public void queueCacheInfo(OpenCacheRequest req, OpenCacheResponse resp, CacheRequestHandleMap.CachedInfo cachedInfo) {
        // Without a lookup key there is nothing to describe, so only the assertion in the else
        // branch runs.
        if (cachedInfo != null && cachedInfo.getLookupKeyObj() != null) {
            // Line shape: time with milliseconds, then four 0/1 flags for cachable, exists, needs
            // refresh and account online, then method, filtered URL, filtered headers, an optional
            // body, display size and lookup key. Example: flags 1101 mean cachable, present, no
            // refresh, online.
            StringBuilder cacheInfo = new StringBuilder();

            // timestamp
            cacheInfo.append(TimeHelper.formatMillis(System.currentTimeMillis(), "hh:mm:ss,SSS "));

            // cachable, exists, refresh, accountonline
            cacheInfo
                    .append((resp.getIsRequestCachable()) ? '1' : '0')
                    .append((resp.getCacheResponseExists()) ? '1' : '0')
                    .append(((resp.getCacheNeedsRefresh()) ? '1' : '0'))
                    .append(((resp.getIsAccountOnline()) ? '1' : '0'))
                    .append(' ');

            // method, url, headers, body
            cacheInfo
                    .append(req.getHttpRequest().getRequestLine().getMethod())
                    .append(' ')
                    .append(StringHelper.truncate(cachedInfo.getLookupKeyObj().getFilteredUrl(), 512))
                    .append(' ')
                    .append(StringHelper.truncate(cachedInfo.getLookupKeyObj().getFilteredHeaders(), 512));
            // The body and its leading space are appended only when a filtered body exists. Debug
            // builds keep it whole; otherwise it is truncated to the configured maximum cache info
            // length.
            if (cachedInfo.getLookupKeyObj().getFilteredBody() != null) {
                cacheInfo
                        .append(' ')
                        .append(
                        // Don't truncate body information when run in DEBUG mode...
                        (DebugHelper.IS_DEBUG) ? cachedInfo.getLookupKeyObj().getFilteredBody()
                        // ...but truncate during normal operation.
                        : StringHelper.truncate(cachedInfo.getLookupKeyObj().getFilteredBody(), MoboConfigInstance.get().getGlobal().getMaxCacheInfoLength()));
            }

            // response length and lookup key
            cacheInfo
                    .append(' ')
                    .append(FileUtils.byteCountToDisplaySize(resp.getCachedObjectSize()))
                    .append(' ')
                    .append(cachedInfo.getLookupKey());


            // The string is built before locking, so the lock is held only for the append.
            synchronized (_sessionCacheInfos) {
                _sessionCacheInfos.add(cacheInfo.toString());
            }
        }

        else {
            // If the request was cacheable, and it was NOT cached, we've got problems.
            assert !resp.getIsRequestCachable() || resp.isCannedResponse() || resp.isWriteRequest();
        }
    }

    public void flushCacheInfos() {
        // The size is read before locking as a quick skip. Copying and clearing then happen
        // together under the lock, so each queued line lands in exactly one batch.
        if (_sessionCacheInfos.size() > 0) {
            String[] cacheInfos = null;
            synchronized (_sessionCacheInfos) {
                // Copying to an array lets the logging below run without holding the list lock.
                cacheInfos = (String[]) _sessionCacheInfos.toArray(new String[]{});
                _sessionCacheInfos.clear();
            }

            // write out cache info line(s)
            final Logger reqLogger = MoboLogger.INSTANCE.getLogger("REQUESTS");
            // When REQUESTS debug logging is off, the lines already cleared from the queue are
            // discarded.
            if (reqLogger.isDebugEnabled()) {

                for (String line : cacheInfos) {
                    reqLogger.debug(line);
                }
            }
        }
    }

    /**
     * IMPORTANT: Caller is responsible for synchronization
     * 
     * @return Returns the pageCacheInfo.
     */
    public List getPageCacheInfo() {
        // A new list is built, so later queue changes do not show up in the returned copy.
        return new LinkedList(_sessionCacheInfos);
    }

    public List getSessionCacheInfos() {
        return _sessionCacheInfos;
    }

    @Override
    public String getOperatingMode() {
        return this.operatingMode;
    }

    @Override
    public void setOperatingMode(String operatingMode) {
        this.operatingMode = operatingMode;
    }

    @Override
    public void startStatsReporter() {

        // Acts only when the reporter is not alive. A reporter that was started before and has
        // ended throws IllegalThreadStateException from start, and that is handled by creating a
        // fresh reporter.
        if (!_statsReporter.isAlive()) {
            try {
                _statsReporter.start();
            } // thrown if the reporter thread was already started once
            catch (IllegalThreadStateException ise) {
                CacheEngine.getLogger().warn("Starting new CacheStatisticsReporter...");
                final CacheStatisticsReporter localReporter = new CacheStatisticsReporter();
                try {
                    // The field is replaced only after the new reporter has started, so a failure
                    // here leaves the old reporter in place.
                    localReporter.start();

                    // if we're here, then it's safe to overwrite the global statistics reporter.
                    this._statsReporter = localReporter;
                } catch (IllegalThreadStateException ise2) {
                    CacheEngine.getLogger().error("Error starting CacheStatisticsReporter", ise);
                }
            }
	    }
    }

    @Override
    public CacheStatisticsReporter getStatsReporter() {
        return this._statsReporter;
    }

    @Override
    public void setAccountPendingRequestsAPI(AccountPendingRequestsAPI accountPendingRequestsAPI) {
        this._accountPendingRequestsAPI =  accountPendingRequestsAPI;
        
    }

    @Override
    public AccountPendingRequestsAPI getAccountPendingRequestsAPI() {

        return this._accountPendingRequestsAPI;
    }
}
