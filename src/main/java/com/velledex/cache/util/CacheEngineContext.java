/*
 * Declares the process-wide state and service handles the cache engine shares, and
 * CacheEngineStatics implements it as one lazily created instance. Components install API objects
 * and flags through setters and read them back through getters, so a getter returns null or a
 * default until its setter has run. Alongside plain values it holds per-account modification
 * times, per-process file access sets and a queue of diagnostic lines. Lines enter the queue
 * through queueCacheInfo and addNoncachedUrl and leave through flushCacheInfos.
 */
package com.velledex.cache.util;

import com.velledex.cache.OpenCacheResponse;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStatisticsReporter;
import com.velledex.common.cache.authentication.AccountManagerLookupAPI;
import com.velledex.common.cache.authentication.AppDetectedAccountsAPI;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.AccountPendingRequestsAPI;
import com.velledex.common.database.cache.PendingCallbackAPI;
import com.velledex.common.database.cache.PreferencesCacheAPI;
import com.velledex.common.manager.ManagerServerAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * <p>
 * CacheEngineContext interface for accessing CacheEngine internals through a pluggable API
 * </p>
 */
public interface CacheEngineContext {
	/**
	 * The implementation returns its live map, so every caller reads and changes the same
	 * instance.
	 */
	Map getMinFreshTime();

	void setServerModified(int accid);

	/**
	 * True only if setServerModified was called for accid less than maxAge milliseconds ago; an
	 * account never marked gives false.
	 */
	boolean isServerModified(int accid, long maxAge);
	
	boolean isAccountAppDetected(Account account);

	boolean getReportCacheUsageRealtime();

	void setReportCacheUsageRealtime(boolean value);

	boolean checkServerAvailabilityRealtime();

	void setCheckServerAvailabilityRealtime(boolean value);

	//set/get pid
	void setPid(int pid);
	int getPid();

	//set/get Mmc
	void setManagerServerAPI(ManagerServerAPI mgr);
	ManagerServerAPI getManagerServerAPI();

	//set/get account manager lookup
	void setAccountManagerLookupAPI(AccountManagerLookupAPI acctMgrLookup);
	AccountManagerLookupAPI getAccountManagerLookupAPI();

	// set/get PendingCallbackServer
	void setPendingCallbackServer(PendingCallbackAPI callbackSvr);
	PendingCallbackAPI getPendingCallbackServer();

	//set/get file cache lookup
	public void setCacheLookup(CacheLookupAPI _cacheLookup);
	public CacheLookupAPI getCacheLookup();

	//set/get mgr monitor
	public void setManagerMonitorAPI(ManagerMonitorAPI _mgrMonitor);
	public ManagerMonitorAPI getManagerMonitorAPI();

	public void setService(boolean val);
	public boolean isService();

	//access list for which files were used by this process
	public HashMap getAccessList();
	/**
	 * Records that process pid used uniqueName, moving the name to the end of that process's
	 * ordered set so the latest access comes last.
	 */
	public void updateFileAccesses(int pid, String uniqueName);

	public void setCrawlerStartTime(long val);
	public long getCrawlerStartTime();

	//cache engine startup listeners
	public List getCacheEngineListeners();

	public void setInstallDir(String val);
	public String getInstallDir();

	public void setNonMobolizedAccount(Account _nonMobolizedAcct);
	public Account getNonMobolizedAccount();

	public int getMgrCommErrors();
	public void setMgrCommErrors(int val);
	public void incrementMgrCommErrors();

	public boolean isOfficePlugin();
	public void setOfficePlugin(boolean isOfficePlugin);
	
	public Random getRandomizer();

	/**
	 * Both detected-account calls delegate by account uid to the AppDetectedAccountsAPI set below;
	 * while it is unset they do nothing or report false.
	 */
	public void setAccountAppDetected(Account acct);
	public void setAppDetectedAccounts(AppDetectedAccountsAPI appDetectedAccounts);
	public AppDetectedAccountsAPI getAppDetectedAccounts();

	public void setPreferencesCacheAPI(PreferencesCacheAPI _preferencesCache);
	public PreferencesCacheAPI getPreferencesCache();

	/** Adds additional non-cached urls to capture */
	public void addNoncachedUrl(String line);

	
	// Page Cache Info API calls
	
	public StartSessionRequests getStartSessionRequests();
	
	/**
	 * Appends one formatted line only when cachedInfo has a lookup key; otherwise nothing is
	 * queued.
	 */
	public void queueCacheInfo(OpenCacheRequest req, OpenCacheResponse resp, CacheRequestHandleMap.CachedInfo cachedInfo);

	public List getSessionCacheInfos();

	/**
	 * Drains the queue and writes the lines at debug level to the REQUESTS logger; the drained
	 * lines are dropped when that level is off.
	 */
	public void flushCacheInfos();

	/**
	 * Returns a copy, unlike getSessionCacheInfos, which returns the live list.
	 */
	public List getPageCacheInfo();

	public String getOperatingMode();

	public void setOperatingMode(String operatingMode);

	public CacheStatisticsReporter getStatsReporter();

	public void startStatsReporter();

	public void setAccountPendingRequestsAPI(AccountPendingRequestsAPI _accountPendingRequestsAPI);

	public AccountPendingRequestsAPI getAccountPendingRequestsAPI();

}
