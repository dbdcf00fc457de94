/*
 * Holds the program's global settings as mutable fields with built-in defaults, read and written
 * through plain getters and setters, plus a few lookups that test a request against configured
 * matchers and return the first that fits. After values are set, validate() rejects out-of-range
 * sizes and percentages, installs default sub-configurations and canned responses wherever a field
 * is still null, and merges the intercept module blacklist with a built-in list. Many getters
 * throw NotFoundException instead of returning null or a non-positive interval, so an unset or
 * disabled option reaches callers as an exception. getDataCompressionProxyForwardingConfig returns
 * one of three held forwarding objects after rewriting fields on it, so those objects are state
 * shared across calls.
 */
package com.velledex.common.config;

import com.velledex.utilities.DcpServerRegion;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velverex.agent.messaging.model.ConnectionType;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * No member of this class uses locking or volatile fields; the lazily cached URI and the
 * forwarding objects that getDataCompressionProxyForwardingConfig rewrites sit in ordinary fields
 * shared by every user of the same instance. Sub-configurations such as db, ipc, setupWizard,
 * cacheSearch and the three forwarding objects are created with the instance, while cacheLookup,
 * the canned responses, the canary stub and the process map stay null until a setter or validate()
 * supplies them.
 */
public class GlobalConfig implements MoboConfigBase {

	/**
	 * Used by Java serialization when instances are serialized; altering the value makes streams
	 * written with the old value fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 622529076741920047L;
	/**
	 * The DATATYPE values are distinct powers of two (1, 2, 4), so they can be combined with
	 * bitwise OR; DATATYPE_ALL is 255, all eight low bits set, so it contains each of them.
	 */
	public static final int DATATYPE_CELLULAR = 1;
	public static final int DATATYPE_WIFI = 2;
	public static final int DATATYPE_OTHER = 4;
	public static final int DATATYPE_ALL = 255;
	/**
	 * validate() rejects any maxSize above this bound and reports both numbers with MB as the
	 * unit, so the bound is 1000000 MB.
	 */
	public static final int CACHE_MAX = 1000000; // 1000 GB sane maximum
	
	/**
	 * Together with dupMessageCount this is read only through getters; this class applies no check
	 * to either, so zero or negative values pass validate().
	 */
	private int dupMessageCheckWindowMinutes = 15;
	private int dupMessageCount = 2;
	private String logLevel = "WARN";
	private boolean offlineDisabled = false;
	@Deprecated private int initialPerAccountCacheSize = 500;
	/**
	 * Checked only from above by validate(): 1000000 passes, 1000001 makes validate() throw; no
	 * lower bound is enforced.
	 */
	private int maxSize = 500;
	/**
	 * The dynamic-cache percentages and sizes are plain values with no range check in validate(),
	 * unlike cacheWarnPercent, so a percentage above 100 is accepted here.
	 */
	private int dynamicCacheTotalSizePercentDefault = 50;
	private int dynamicCacheTotalSizePercentMin = 5;
	private int dynamicCacheDefaultMaxMB = 10;
	private int dynamicCacheMinSizeMB = 5;
	private int dynamicCacheMinAccountCount = 5;
	private long dynamicCacheAllocationInterval = 300000; // 5 minutes
	private int dynamicCacheDomainFreshnessHours = 48;
	private int minFreeSpaceMB = 5;
	private boolean visible = false;
	private boolean useProcReader = false;
	/**
	 * The default lists 80 and 443; the getter hands out this array itself, so writing into the
	 * returned array changes the configuration for every reader.
	 */
	private int[] udpIgnorePorts = {80, 443};
	@Deprecated private int updateCheckDays = 7 * 1;
	/**
	 * Read through getUpdateCheckMinutes(), which turns a value of zero or below into a
	 * NotFoundException meaning update checks are off; the default works out to 1440 minutes.
	 */
	private int updateCheckMinutes = 60 * 24; // 1 day
	/**
	 * Same convention as updateCheckMinutes: zero or below disables the problem-report check, and
	 * the default is 120 minutes.
	 */
	private int checkForProblemReportMinutes = 60 * 2; // 2 hours
	private boolean softwareUpdateWifiOnly = true;
	private int pendingArchiveDays = 3;
	private boolean autoBaseDefault = true;
	private boolean blockUncachedNav = true;
	/**
	 * db and ipc are created here and never checked or replaced by validate(), so a null passed to
	 * setDb or setIpc is returned as is by the getters.
	 */
	private DbConfig db = new DbConfig();
	private IpcConfig ipc = new IpcConfig();
	private String genUrl = "file:///C:/generated/";
	@Deprecated private String genDir = null;
	private String licenseServerAddress = "client.appvendor.example";
	private String problemReportServerAddress = "client.appvendor.example";
	/**
	 * Joined with the SSL flag, address and port by getProblemReportServerPostUrl(), which adds no
	 * slash of its own, so this path needs its leading slash.
	 */
	private String problemReportServerPostHandler = "/problem/report";
	private int problemReportServerPort = 443;
	private boolean problemReportSSL = true;
	private boolean useSSL = true;
	private String managementConsoleAddress = "clientmgmt.appvendor.example";
	private int managementConsolePort = 80;
	private int managementConsoleSSLPort = 443;
	private String managementConsoleOwnerGuid = "00000000-0000-0000-0000-000000000000";
	private int managementConsoleAgentVersion = 1611;
	private boolean duplicateResponseDetection = false;
	private long mmcMinIntervalCellular = 60 * 60 * 24; // 1 day
	private long heartbeatScreenOnInterval = 1000 * 2;
	private long heartbeatScreenOffInterval = 1000 * 10;
	@Deprecated private long postDomainStatisticsInterval = 60 * 10; // in seconds
	private String downloadUrl = "http://client.appvendor.example/download/";
	/**
	 * Kept as a complete header line ending in CR LF: setUserAgent() appends the terminator when
	 * missing and getUserAgent() asserts it, so any other way of assigning this field must keep
	 * that ending.
	 */
	private String userAgent = "User-Agent: Mozilla/4.0\r\n";
	private String userDir = null;
	@Deprecated private int testIntervalMinOnline = 60 * 5;
	private int testIntervalMinOffline = 1;
	private boolean isConnTestAsync = true;
	private boolean isConnTestByHeader = true;
	private boolean isConnTestAlwaysReset = false;
	private boolean isConnTestAuthCheck = true;
	private long managementConsoleRequestInterval = 1000 * 60 * 15;
	private int managementConsoleRequestTimeout = 1000 * 40;
	private boolean muteDuringSync = false;
	private boolean enableDatafileContentDisposition = true;
	private boolean enableDatafileUrl = true;
	private boolean useHeuristicCacheLifetime = true;
	/**
	 * One matcher built from the arguments ".*", a dot-all pattern for text beginning with GET or
	 * HEAD, and null; the four-argument getUseHeuristicCacheLifetime returns true when any entry
	 * matches, so an empty array makes it false for every request.
	 */
	private RequestMatcherConfig[] heuristicCacheLifetimeWhitelist = {new RequestMatcherConfig(".*", "(?s)^(GET|HEAD).*", null)};
	private int sessionRevalidationIntervalHours = 12;
	private boolean multiLanguageCache = false;
	private boolean isEnableBhoGpo = false;
	private boolean skipYamlUpdate = false;
	private boolean obfuscateStatUrls = false;
	private boolean addAccountsToInternetZone = false;
	/**
	 * TimeUnit returns a long; the cast to int keeps 30000 unchanged. syncPauseInterval and
	 * syncStartInterval are built the same way, giving 30000 and 4000.
	 */
	private int syncRetryInterval = (int) TimeUnit.SECONDS.toMillis(30);
	private int syncPauseInterval = (int) TimeUnit.SECONDS.toMillis(30);
	private boolean syncAutoRestart = true;
	/**
	 * Computed in int arithmetic: 1024 × 1024 × 500 = 524,288,000, below Integer.MAX_VALUE
	 * (2,147,483,647); problemReportMaxFileSize uses the same product.
	 */
	private int syncMaxMemSize = 1024*1024*500;
	private int syncMaxConcurrentAuto = 2;
	private int syncMaxConcurrentManual = 4;
	private int syncCheckProgressInterval = 5000;
	/**
	 * Null until setSyncEventableCandidates runs; while null, getSyncEventableCandidatesBySubPath
	 * throws NotFoundException, whereas getSyncEventableCandidates simply returns null.
	 */
	private EventableConfig[] syncEventableCandidates = null;
	private int syncHistoryFiles = 5;
	private int syncHistoryInterval = Integer.MAX_VALUE;
	private int syncCheckpointInterval = 60;
	private int syncStartInterval = (int) TimeUnit.SECONDS.toMillis(4);
	private int syncStartRetries = 60;
	private int syncStartupDelay = 60;
	private boolean syncShowSkipped = false;
	/**
	 * Null by default, in which case getInvalidResponseConfig throws NotFoundException for every
	 * request; validate() neither fills nor checks it.
	 */
	private CachedRequestConfig[] invalidResponses = null;
	/**
	 * One day converted to milliseconds is 86,400,000, which fits an int; a millisecond count
	 * above about 24.8 days would exceed this int field's range.
	 */
	private int activeDaysInterval = (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
	private int sqLimit = 5000;
	private String optimizationLevel = "3";
	private String[] oemWhitelist = new String[] {"Samsung", "Sony", "HTC"};
	private int statisticsReportingInterval = 10000;

	private boolean accountFallbackOnlineOnly = true;
	private boolean accountFallbackOfflineEnabled = false;
	private boolean moboCachedResponseAsNotModified = false;
	private boolean moboCacheFromBrowserCacheStats = true;
	private boolean useProcessWatcher = true;
	private int problemReportMaxFileSize = 1024*1024*500;
	private boolean checkBrowserExtensionsEnabled = true;
	private int browserStatsSummaryInterval = 5;
	private String statsDebugFile = null;
	private boolean enableInternalMoboUrls = true;
	private boolean enableNonMoboStats = true;
	private boolean displayNonMoboStats = false;
	private int maxEventLogQueueSize = 10;
	private boolean reportSyncStats = false;
	private int networkCheckIntervalSeconds = 1;
	private int networkHeartbeatIntervalSeconds = 10;
	private long networkHeartbeatTestTimeout = 20000;
	private boolean collectUsername = false;
	private String[] networkHeartbeatServers = new String[] {"www.google.com", "www.microsoft.com", "www.yahoo.com", "www.oracle.com"};
	private String[] alternateConnectHosts = new String[0];
	private String[] alternateConnectBlacklistHosts = new String[] {"api.groupon.com"};
	/**
	 * Entries are regular-expression strings (the dots are escaped and one ends in ".*"), while
	 * incompatibleInstalledApps below holds a plain name with unescaped dots, so each list needs
	 * its own form when edited.
	 */
	private String[] incompatibleApps = new String[] {"android\\.core\\.tests\\.runner", "com\\.android\\.cts\\..*"};
	private String[] incompatibleForegroundApps = new String[0];
	private String[] throttledApps = new String[0];
	private String[] throttledDomains = new String[0];
	private String maxKbps = "1000";
	/**
	 * The trailing comma is legal in an array initializer; the array has exactly one element.
	 */
	private String[] incompatibleInstalledApps = new String[] {"android.core.tests.runner",};
	private String[] browserApps = new String[] {"com.android.chrome","com.android.browser","com.velledex.mobo.browser","com.sec.android.app.sbrowser","com.dolphin.browser.zero", "mobi.mgeek.TunnyBrowser"};
	private double downloadSpeed = 28.8;
	private boolean showHiddenSettings = false;
	private int userStatisticsWeeks = 5;
	private int proxyPort = 8088;
	private String wifiExclusions = "";
	private int udpPort = 8089;
	/**
	 * Boxed Integer elements, so unlike udpIgnorePorts this array can hold null entries.
	 */
	private Integer[] udpRestartPorts = new Integer[0];
	/**
	 * validate() rejects values above 100 but has no lower bound check, so negative values pass.
	 */
	private int cacheWarnPercent = 90;
	private int networkHeartbeatTestPort = 80;
	private int vpnRestartDelay = 20000;
	private String[] preIE8DefaultArguments = new String[0];
	private String[] ieDefaultArguments = new String[] {"-noframemerging",};
	private Boolean postImportSyncAfterOverride = null;
	private boolean returnCachedHeaders = true;
	private SetupWizardConfig setupWizard = new SetupWizardConfig();
	private boolean archiveImportEnabled = true;
	private boolean favoritesImportEnabled = false;
	private CacheSearchConfig cacheSearch = new CacheSearchConfig();
	private long cachedResponseFilesAgeDifferenceThreshold = 60000;  // 60 sec
	private boolean browserCheckResponseFilesAgeDifference = false;
	private boolean syncCheckResponseFilesAgeDifference = false;
	private boolean officeCheckResponseFilesAgeDifference = true;
	private boolean webClientCheckResponseFilesAgeDifference = true; 

	private boolean managedAccountNameMatchRequired = false; 
	private String firstTimeLaunchUrl = null;
	private boolean showToolbarPendingItemsInControlPanel = false;
	private boolean allowWinINetCache = false;
	private int maxCacheInfoLength = 1024;
	private boolean toolbarOpenInNewBrowser = false;
    /**
     * An instance field despite its upper-case name. validate() uses it as the whole
     * interceptModuleBlackList when none is configured and otherwise adds its entries to the
     * configured list; its entries are already lower case, matching the lowercasing done during
     * that merge.
     */
    private String[] DEFAULT_BLACKLIST = {"rapportkoan.dll","rapportutil.dll"};
    private boolean bypassInterceptTest = false;    // bypass normal intercept test
    private boolean alwaysBlockInternetAutodial = true;
    private boolean alwaysForceInternetConnectedState = true;
    private boolean alwaysAllowInternetGoOnline = true;
    private boolean blockInternetGoOnlineIfMobolized = false;
    private boolean asyncBrowserStartIntercept = true;
    private boolean deferredStartIntercept = false;
    private String[] bypassForceReloadProcesses = {"outlook.exe"};
    private String[] interceptInjectionProcesses = {"iexplore.exe", "winword.exe", "excel.exe", "powerpnt.exe"};
    private int dataUsagePostProcessingIntervalMinutes = 60;
    private int dataUsageRepeatBytesThreshold = 512000;
    private int dataUsageAnalysisCacheableRequestThreshold = 50;
    private long dataUsageReportingInterval = 60000;
	private boolean addContentLengthResponseHeader = false;
	private boolean removeChunkedTransferEncodingHeader = true;
	private boolean callMmcOverWiFiOnly = false;
	private boolean postStatsToMmcOverWifiOnly = false;
	private boolean postPhoneNumberToMmc = false;
	private boolean postPhoneNumberToMmcWhenDisabled = true;
	private int dataUsageAggregationScheduledLocalTime = 0;
	private int dataUsageStatisticsCutoffDays = 14;
	private int dataUsageResourceTrackingTopSiteLimit = 50;
	private boolean dataUsageStatsEnabled = true;
	private int homeScreenStatsDataType = DATATYPE_CELLULAR;
	private boolean domainAccountMatchMode = true;
	private boolean postMmcAccountStats = true;
	private int minCacheFreeDiskSpaceMB = 1024;
	private int maxConnectionRetries = 3;
	private boolean enableChromeDataCompressionProxyCaching = true;
	/**
	 * These three objects are the only candidates getDataCompressionProxyForwardingConfig()
	 * returns, and it hands back these same instances after rewriting some of their fields.
	 * validate() replaces any that are null and validates each.
	 */
	private DataCompressionProxyForwardingConfig dcpForwarding = new DataCompressionProxyForwardingConfig();
	private DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate = new DataCompressionProxyForwardingAlternateConfig();
	private WifiPrivacyOnlyProxyFowardingConfig wifiPrivacyForwardingConfig = new WifiPrivacyOnlyProxyFowardingConfig();
	private boolean postUsageStatsDefault = true;
	/**
	 * _captivePortalUrl below caches this string parsed as a URI: it is null until
	 * getCaptivePortalUrl() first parses successfully, and setCaptivePortalUrlStr() clears it so a
	 * new string is parsed on the next read.
	 */
	private String _captivePortalUrlStr = "http://www.gstatic.com/generate_204";
	private URI _captivePortalUrl = null;
	private String EULAText ="EULA sample";
    private String usageStatsText =" Usage stats text";
    private String jsonUrl ="https://updates.appvendor.example/json/updater.json";
    private int eulaBootDelayMs= 1000*60*15;
	private boolean wifiPrivacy =true;
	private boolean showNotificationBar=true;
	private String debugMode ="0";
	/**
	 * Holds the string form of a DcpServerRegion, AUTO by default; the setter stores any string
	 * unchecked, and getDataCompressionProxyForwardingConfig() takes its region as a parameter
	 * rather than reading this field.
	 */
	private String serverRegion = DcpServerRegion.AUTO.toString();
	private boolean perSiteShowing =false;
	private boolean enableOnReboot = true;
	private boolean saveToSdCard = false;
	private long maxServerQuota = Long.MAX_VALUE;
	private int maxServerQuotaRange = 30;
	private boolean wifiVideoThrottling = false;
	private boolean forceVpn = false;
	private boolean send502Response = true;
	private boolean send502ResponseForTunnel = false;
	private long healthCheckDelayMs = 1000;
	private int healthCheckTimeoutMs = 3000;
	private boolean deDupPendingPopup = true;
	/**
	 * Boxed so it can be null, the only case in which getProcessWatcherRmiTimeout() throws;
	 * setProcessWatcherRmiTimeout() takes an int, so that setter always stores a non-null value.
	 */
	private Integer processWatcherRmiTimeout = 60 * 1000;  // 1 min
	private boolean isScoutEnabledForCrawler = true;
	private boolean isScoutEnabledForUser = true;
    /**
     * healthChecks, activationRequestUrl and stubbedRequests have no default anywhere in this
     * class; cacheLookup, chromeDataCompressionProxyCanaryStub, clientAccessPolicy and crossDomain
     * start null, but validate() supplies a default for each.
     */
    private String[] healthChecks;
    private int startupDelay = 0;
    private String activationRequestUrl;
    private CacheLookupConfig cacheLookup;
    private RequestResponseConfig chromeDataCompressionProxyCanaryStub;
    private CacheResponseConfig clientAccessPolicy;
    private CacheResponseConfig crossDomain;
    private RequestResponseConfig[] stubbedRequests;

	 /**
     * Statuses that Scout never treats as valid
     */
    private int[] invalidScoutStatuses;
    /**
     * When non-null this acts as an allow list in isValidScoutStatus(): after a code has passed
     * invalidScoutStatuses, it is accepted only if it appears here; when null, every code not
     * rejected is accepted.
     */
    private int[] validScoutStatuses;
    /**
     * interceptProcessBlackList has no default, so its getter throws until it is set;
     * interceptModuleBlackList is filled or merged with DEFAULT_BLACKLIST by validate().
     */
    private String[] interceptProcessBlackList;
    private String[] interceptModuleBlackList;
    /**
     * Reader system process list
     */
    private Map procReaderSystemProcesses;
	
	/**
	 * Callers must handle NotFoundException when no URL was configured; nothing in this class,
	 * validate() included, assigns a default.
	 */
	public String getActivationRequestUrl() throws NotFoundException {
		if (activationRequestUrl == null)
			throw new NotFoundException("No activationRequestUrl configured");
		return activationRequestUrl;
	}
	public int getActiveDaysInterval() {
		return activeDaysInterval;
	}
	public String[] getAlternateConnectBlacklistHosts() {
		return alternateConnectBlacklistHosts;
	}
	public String[] getAlternateConnectHosts() {
		return alternateConnectHosts;
	}
	public boolean getAutoBaseDefault() {
		return autoBaseDefault;
	}
	public String[] getBrowserApps() {
		return browserApps;
	}
	public int getBrowserStatsSummaryInterval() {
		return browserStatsSummaryInterval;
	}
	/**
	 * Throws only after the list was explicitly set to null, since the field has a one-entry
	 * default. isBypassForceReloadProcess() treats that same null as an empty list and returns
	 * false instead.
	 */
	public String[] getBypassForceReloadProcesses() throws NotFoundException {
		if (bypassForceReloadProcesses == null)
			throw new NotFoundException("No bypass force reload processes configured");
		return bypassForceReloadProcesses;
	}
	public CacheLookupConfig getCacheLookup() {
		return cacheLookup;
	}
    public CacheSearchConfig getCacheSearch() {
		return cacheSearch;
	}
	public int getCacheWarnPercent() {
		return cacheWarnPercent;
	}
	public long getCachedResponseFilesAgeDifferenceThreshold() {
		return cachedResponseFilesAgeDifferenceThreshold;
	}
	/**
	 * Parses _captivePortalUrlStr once and caches the URI, so later calls return the same object
	 * until setCaptivePortalUrlStr() clears the cache. If parsing fails, the URISyntaxException
	 * reaches the caller and nothing is cached, so the next call parses again; a null string makes
	 * the URI constructor throw NullPointerException.
	 */
	public URI getCaptivePortalUrl() throws URISyntaxException {
		if(_captivePortalUrl == null) {
			_captivePortalUrl = new URI(_captivePortalUrlStr);
		}
		return _captivePortalUrl;
	}
	/**
	 * Throws NotFoundException with no message when the string was set to null. The raw string is
	 * returned without parsing, so a malformed value only shows up through getCaptivePortalUrl().
	 */
	public String getCaptivePortalUrlStr() throws NotFoundException {
		if(_captivePortalUrlStr == null)
			throw new NotFoundException();
		return _captivePortalUrlStr;
	}
	/**
	 * Converts minutes to milliseconds: the default 120 gives 120 × 60 × 1000 = 7,200,000. A
	 * disabled check reaches the caller as the NotFoundException thrown by
	 * getCheckForProblemReportMinutes().
	 */
	public long getCheckForProblemReportMillis() throws NotFoundException {
		return getCheckForProblemReportMinutes() * 60 * 1000;
	}
	/**
	 * Zero or negative means problem-report checking is off; callers learn this through the
	 * exception rather than by inspecting the value.
	 */
	public int getCheckForProblemReportMinutes() throws NotFoundException {
		if (checkForProblemReportMinutes <= 0)
			throw new NotFoundException("Problem Report checking is disabled");
		return checkForProblemReportMinutes;
	}
	public RequestResponseConfig getChromeDataCompressionProxyCanaryStub() {
		return chromeDataCompressionProxyCanaryStub;
	}
	
	/**
	 * Returns the canary stub only when one exists and its own isMatch accepts the request. Every
	 * other case, including a call before validate() has installed the default stub, throws
	 * NotFoundException, so callers can tell a request that is not stubbed apart from one with a
	 * canned response.
	 */
	public RequestResponseConfig getChromeDataCompressionProxyCanaryStubConfig(boolean secure, String host, String path, String headers) throws NotFoundException {
		if (chromeDataCompressionProxyCanaryStub != null && chromeDataCompressionProxyCanaryStub.isMatch(secure, host, path, headers)) {
			return chromeDataCompressionProxyCanaryStub;
		}
		throw new NotFoundException("Request not stubbed");
	}
	
	/**
	 * After validate() has run this only throws if the setter was later given null, because
	 * validate() installs a default policy answering with status 200.
	 */
	public CacheResponseConfig getClientAccessPolicy() throws NotFoundException {
		if (clientAccessPolicy == null)
			throw new NotFoundException("No client access policy configured");
		return clientAccessPolicy;
	}
	/**
	 * Same rule as getClientAccessPolicy(): validate() installs a default, so this throws only
	 * before validate() or after the field is set back to null.
	 */
	public CacheResponseConfig getCrossDomain() throws NotFoundException {
		if (crossDomain == null)
			throw new NotFoundException("No cross domain response configured");
		return crossDomain;
	}

	/**
	 * Chooses among the three held forwarding objects from the two user selections and the
	 * request, and returns that same instance after setting its server region (and, for the
	 * wifi-privacy object, its port, SSL flag and forwarding switch). Because the held object is
	 * changed in place, later calls to getWifiPrivacyForwardingConfig() or
	 * getDcpForwardingEnabledDefaultUserSetting() see what the last call wrote. The branches are
	 * tried in order, the first that applies wins, and the final else covers all remaining
	 * combinations, so the result is one of the three held objects.
	 */
	public DataCompressionProxyForwardingConfig getDataCompressionProxyForwardingConfig(
			ConnectionType ct, boolean isSSL, String url, boolean chromeSelectedAltProxy, boolean chromeSelectedWifiOnly, DcpServerRegion selectedServerRegion) {
		DataCompressionProxyForwardingConfig selectedConfig = null;

		// First choice: no alternate proxy, wifi-only selected, and the wifi-privacy matcher
		// accepts this connection type, SSL flag and URL. The shared object is set to port 443
		// with SSL and forwarding on. Example: alt=false, wifiOnly=true, matcher true, any region,
		// gives this branch and port 443.
		if ((!chromeSelectedAltProxy && chromeSelectedWifiOnly) && wifiPrivacyForwardingConfig.isMatch(ct, isSSL, url)) {
			wifiPrivacyForwardingConfig.setServerRegion(selectedServerRegion);
			wifiPrivacyForwardingConfig.setProxyPort(443);
			wifiPrivacyForwardingConfig.setUseSSL(true);
			wifiPrivacyForwardingConfig.setEnableForwarding(true);
			selectedConfig = wifiPrivacyForwardingConfig;
		} else if (chromeSelectedAltProxy && chromeSelectedWifiOnly
				&& dcpForwardingAlternate.isMatch(ct, isSSL, url)) {
			// Second choice: alternate proxy and wifi-only both selected and the alternate matcher
			// accepts the request. Only the region is changed, so the alternate object's port and
			// SSL settings stay as configured.
			dcpForwardingAlternate.setServerRegion(selectedServerRegion);
			selectedConfig = dcpForwardingAlternate;
		} else if (!chromeSelectedAltProxy
				&& (!chromeSelectedWifiOnly || isSSL)) {

			// Third choice: no alternate proxy, and either wifi-only is off or the request is SSL;
			// this includes a wifi-only SSL request that the first matcher rejected. The same
			// wifi-privacy object is rewritten to port 80 without SSL, overwriting whatever the
			// first branch set on an earlier call.
			wifiPrivacyForwardingConfig.setServerRegion(selectedServerRegion);
			// use the normal proxy port without SSL
			wifiPrivacyForwardingConfig.setProxyPort(80);
			wifiPrivacyForwardingConfig.setUseSSL(false);
			//This code : IF AND ELSE block, is to avoid using WiFi-only proxy and configuration when
            // user selects AUTO in the CPN.
			if(selectedServerRegion.toString().equalsIgnoreCase(DcpServerRegion.AUTO.toString()))
				wifiPrivacyForwardingConfig.setEnableForwarding(false);
			else
				wifiPrivacyForwardingConfig.setEnableForwarding(true);
			

			// The AUTO test calls toString() on selectedServerRegion, so the argument must be
			// non-null on this path, and the comparison ignores case. Example: alt=false,
			// wifiOnly=false, region AUTO gives port 80, SSL off and forwarding off; the same call
			// with any other region leaves forwarding on.
			selectedConfig = wifiPrivacyForwardingConfig;
		} else {
			// Fallback: reached, for example, with alt=true when wifi-only or the alternate
			// matcher did not hold, or with alt=false, wifiOnly=true, a non-matching URL and
			// isSSL=false. Only the region of dcpForwarding is changed, so its port and SSL
			// settings stay as configured.
			dcpForwarding.setServerRegion(selectedServerRegion);
			selectedConfig = dcpForwarding;
		} 
		return selectedConfig;
	}
	public int getDataUsageAggregationScheduledLocalTime() {
		return dataUsageAggregationScheduledLocalTime;
	}
	public int getDataUsageAnalysisCacheableRequestThreshold() {
		return dataUsageAnalysisCacheableRequestThreshold;
	}
	public int getDataUsagePostProcessingIntervalMinutes() {
		return dataUsagePostProcessingIntervalMinutes;
	}
	public int getDataUsageRepeatBytesThreshold() {
		return dataUsageRepeatBytesThreshold;
	}
	public long getDataUsageReportingInterval() {
		return dataUsageReportingInterval;
	}
	public int getDataUsageResourceTrackingTopSiteLimit() {
		return dataUsageResourceTrackingTopSiteLimit;
	}
	public int getDataUsageStatisticsCutoffDays() {
		return dataUsageStatisticsCutoffDays;
	}
	public DbConfig getDb() {
		return db;
	}
	public DataCompressionProxyForwardingConfig getDcpForwarding() {
		return dcpForwarding;
	}
	public DataCompressionProxyForwardingAlternateConfig getDcpForwardingAlternate() {
		return dcpForwardingAlternate;
	}
	/**
	 * Reports whether any of the three forwarding objects currently has forwarding on. Because
	 * getDataCompressionProxyForwardingConfig() switches the wifi-privacy object's flag on or off,
	 * the answer can change after that method runs; for instance it becomes true once a call takes
	 * the first branch.
	 */
	public boolean getDcpForwardingEnabledDefaultUserSetting() {
		return getDcpForwarding().isEnableForwarding() || getDcpForwardingAlternate().isEnableForwarding() || getWifiPrivacyForwardingConfig().isEnableForwarding();
	}
	public String getDebugMode(){
		return debugMode;
	}
	public double getDownloadSpeed() {
		return downloadSpeed;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public int getDupMessageCheckWindowMinutes() {
		return dupMessageCheckWindowMinutes;
	}
	public int getDupMessageCount() {
		return dupMessageCount;
	}
	public long getDynamicCacheAllocationInterval() {
		return dynamicCacheAllocationInterval;
	}
	public int getDynamicCacheDefaultMaxMB() {
		return dynamicCacheDefaultMaxMB;
	}
	public int getDynamicCacheDomainFreshnessHours() {
		return dynamicCacheDomainFreshnessHours;
	}
	public int getDynamicCacheMinAccountCount() {
		return dynamicCacheMinAccountCount;
	}
	public int getDynamicCacheMinSizeMB() {
		return dynamicCacheMinSizeMB;
	}
	public int getDynamicCacheTotalSizePercentDefault() {
		return dynamicCacheTotalSizePercentDefault;
	}
	public int getDynamicCacheTotalSizePercentMin() {
		return dynamicCacheTotalSizePercentMin;
	}

	public String getEULAText(){
		return EULAText;
	}
	public boolean getEnableDatafileContentDisposition() {
		return enableDatafileContentDisposition;
	}
	public boolean getEnableDatafileUrl() {
		return enableDatafileUrl;
	}
	public int getEulaBootDelayMs(){
		return eulaBootDelayMs;
	}

	public String getFirstTimeLaunchUrl() throws NotFoundException {
		if (firstTimeLaunchUrl == null)
			throw new NotFoundException("No firstTimeLaunchUrl configured");
		return firstTimeLaunchUrl;
	}
	@Deprecated
	public String getGenDir() {
		return genDir;
	}


	public String getGenUrl() {
		return genUrl;
	}
	public long getHealthCheckDelayMs(){
		return healthCheckDelayMs;
	}
	public int getHealthCheckTimeoutMs(){
		return healthCheckTimeoutMs;
	}
	public String[] getHealthChecks(){
		return healthChecks;
	}
	public long getHeartbeatScreenOffInterval() {
		return heartbeatScreenOffInterval;
	}
	public long getHeartbeatScreenOnInterval() {
		return heartbeatScreenOnInterval;
	}
	public RequestMatcherConfig[] getHeuristicCacheLifetimeWhitelist() {
		return heuristicCacheLifetimeWhitelist;
	}
	public int getHomeScreenStatsDataType() {
		return homeScreenStatsDataType;
	}

	public String[] getIeDefaultArguments() {
		return ieDefaultArguments;
	}
	
	public String[] getIncompatibleApps() {
		return incompatibleApps;
	}
	public String[] getIncompatibleForegroundApps() {
		return incompatibleForegroundApps;
	}
	public String[] getIncompatibleInstalledApps() {
		return incompatibleInstalledApps;
	}

	@Deprecated
	public int getInitialPerAccountCacheSize() {
		return initialPerAccountCacheSize;
	}
	/**
	 * The default names four processes; the exception appears only after the list was explicitly
	 * set to null.
	 */
	public String[] getInterceptInjectionProcesses() throws NotFoundException {
		if (interceptInjectionProcesses == null)
			throw new NotFoundException("No intercept injection processes configured");
		return interceptInjectionProcesses;
	}
    /**
     * Null only until validate() first runs; afterwards it holds the configured names lowercased
     * and merged with DEFAULT_BLACKLIST, or DEFAULT_BLACKLIST itself when none was configured.
     */
    public String[] getInterceptModuleBlackList() throws NotFoundException {
        if (interceptModuleBlackList == null)
            throw new NotFoundException("No Intercept Module Black List configured");
        return interceptModuleBlackList;
    }
    /**
     * No default exists, so this throws until setInterceptProcessBlackList() is given an array.
     */
    public String[] getInterceptProcessBlackList() throws NotFoundException {
        if (interceptProcessBlackList == null)
            throw new NotFoundException("No intercept process blacklist configured");
        return interceptProcessBlackList;
    }
    /**
     * Scans the configured entries in array order and returns the first whose isMatch accepts the
     * request, so a narrower entry must come before a broader one that would also match. A missing
     * array and a failed search both throw NotFoundException, with different messages; the
     * no-match message names only the domain, not the path.
     */
    public CachedRequestConfig getInvalidResponseConfig(boolean secure, String domain, String path, String headers) throws NotFoundException {
        if (invalidResponses == null)
            throw new NotFoundException("No requests configured");
        for(CachedRequestConfig crc : invalidResponses) {
            if (crc.isMatch(secure, domain, path, headers)) {
                return crc;
            }
        }
        throw new NotFoundException("No request found for url: "+domain);
    }
    public CachedRequestConfig[] getInvalidResponses() {
        return invalidResponses;
    }
    public int[] getInvalidScoutStatuses() {
        return invalidScoutStatuses;
    }
    public IpcConfig getIpc() {
        return ipc;
    }
    public String getJsonUrl(){
    	return jsonUrl;
    }

    public String getLicenseServerAddress() {
        return licenseServerAddress;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public String getManagementConsoleAddress() {
    	return managementConsoleAddress;
    }
    public int getManagementConsoleAgentVersion() {
		return managementConsoleAgentVersion;
	}
	public String getManagementConsoleOwnerGuid() {
        return managementConsoleOwnerGuid;
    }

    public int getManagementConsolePort() {
        return managementConsolePort;
    }

	public long getManagementConsoleRequestInterval() {
		return managementConsoleRequestInterval;
	}

	public int getManagementConsoleRequestTimeout() {
		return managementConsoleRequestTimeout;
	}

	public int getManagementConsoleSSLPort() {
		return managementConsoleSSLPort;
	}

	public int getMaxCacheInfoLength() {
		return maxCacheInfoLength;
	}

	public int getMaxConnectionRetries() {
		return maxConnectionRetries;
	}

	public int getMaxEventLogQueueSize() {
		return maxEventLogQueueSize;
	}

	public String getMaxKbps() {
		return maxKbps;
	}

	public long getMaxServerQuota() {
		return maxServerQuota;
	}

	public int getMaxServerQuotaRange() {
		return maxServerQuotaRange;
	}

	public int getMaxSize() {
        return maxSize;
    }

    public int getMinCacheFreeDiskSpaceMB() {
		return minCacheFreeDiskSpaceMB;
	}

    public int getMinFreeSpaceMB() {
        return minFreeSpaceMB;
    }

    public long getMmcMinIntervalCellular() {
		return mmcMinIntervalCellular;
	}

    public boolean getMultiLanguageCache() {
		return multiLanguageCache;
	}

    public boolean getMuteDuringSync() {
		return muteDuringSync;
	}

    public int getNetworkCheckIntervalSeconds() {
		return networkCheckIntervalSeconds;
	}

    public int getNetworkHeartbeatIntervalSeconds() {
		return networkHeartbeatIntervalSeconds;
	}

    public String[] getNetworkHeartbeatServers() {
		return networkHeartbeatServers;
	}

    public int getNetworkHeartbeatTestPort() {
		return networkHeartbeatTestPort;
	}

    public long getNetworkHeartbeatTestTimeout() {
		return networkHeartbeatTestTimeout;
	}

    public String[] getOemWhitelist() {
		return oemWhitelist;
	}

    public String getOptimizationLevel() {
		return optimizationLevel;
	}

    public int getPendingArchiveDays() {
        return pendingArchiveDays;
    }


	public long getPostDomainStatisticsInterval() {
		return postDomainStatisticsInterval;
	}

	/**
     * @return true if forced import sync is enabled via override, false if
     * disabled via override, null if not overridden and default behavior should be used
     */
    public Boolean getPostImportSyncAfterOverride() {
    	return postImportSyncAfterOverride;
    }

    
    public String[] getPreIE8DefaultArguments() {
		return preIE8DefaultArguments;
	}

    public int getProblemReportMaxFileSize() {
		return problemReportMaxFileSize;
	}

    public boolean getProblemReportSSL() {
    	return problemReportSSL;
    }

    public String getProblemReportServerAddress() {
        return problemReportServerAddress;
    }

    public int getProblemReportServerPort() {
        return problemReportServerPort;
    }

    public String getProblemReportServerPostHandler() {
        return problemReportServerPostHandler;
    }

    /**
     * Builds scheme, address, port and handler by plain concatenation, so the port is always
     * written, even when it is the scheme's usual one, and the handler must begin with a slash.
     * Example with the defaults: SSL on gives "https", then the address, ":443" and
     * "/problem/report".
     */
    public String getProblemReportServerPostUrl() {
		String protocol = "http" + (problemReportSSL?"s":"");
		return protocol + "://" + problemReportServerAddress + ":" + problemReportServerPort + problemReportServerPostHandler;
	}

    /**
     * Returns the raw map itself; it is null until validate() fills the built-in defaults or a map
     * is set.
     */
    public Map getProcReaderSystemProcesses() {
        return procReaderSystemProcesses;
    }
    /**
     * The int return unboxes the field, so the null check must come first; without it a null would
     * surface as NullPointerException instead of NotFoundException.
     */
    public int getProcessWatcherRmiTimeout() throws NotFoundException {
        if (processWatcherRmiTimeout == null)
            throw new NotFoundException("No RMI response timeout configured");
        return processWatcherRmiTimeout;
    }

    public int getProxyPort() {
		return proxyPort;
	}

    public boolean getSend502Response() {
		return send502Response;
	}

	public String getServerRegion(){
		return serverRegion;
	}
	public int getSessionRevalidationIntervalHours() {
		return sessionRevalidationIntervalHours;
	}
	public SetupWizardConfig getSetupWizard() {
		return setupWizard;
	}

	public int getSqlimit() {
		return sqLimit;
	}

	public int getStartupDelay() {
		return startupDelay;
	}

	public int getStatisticsReportingInterval() {
		return statisticsReportingInterval;
	}

	public String getStatsDebugFile() {
		return statsDebugFile;
	}

	/**
	 * Scans stubbedRequests in array order and returns the first entry whose isMatch accepts the
	 * request. The cast back to RequestResponseConfig cannot fail because every element was read
	 * from a RequestResponseConfig array. A null array and a failed search end in the same
	 * NotFoundException.
	 */
	public RequestResponseConfig getStubbedRequestConfig(boolean secure, String host, String path, String headers) throws NotFoundException {
        if (stubbedRequests != null) {
            for (RequestMatcherConfig rmc : stubbedRequests) {
                if (rmc.isMatch(secure, host, path, headers))
                    return (RequestResponseConfig) rmc;
            }
        }
        throw new NotFoundException("Request not stubbed");
    }
	public RequestResponseConfig[] getStubbedRequests() {
		return stubbedRequests;
	}
	public int getSyncCheckProgressInterval() {
		return syncCheckProgressInterval;
	}
	public int getSyncCheckpointInterval() {
		return syncCheckpointInterval;
	}
	public EventableConfig[] getSyncEventableCandidates() {
		return syncEventableCandidates;
	}
    /**
     * Only the null check happens here; which candidates match the sub-path, and how case
     * sensitivity is applied, is decided by EventableConfig.getEventablesHelper.
     */
    public List getSyncEventableCandidatesBySubPath(String subPath, boolean caseSensitive) throws NotFoundException {
        if (syncEventableCandidates == null)
            throw new NotFoundException("No candidates configured");
        return EventableConfig.getEventablesHelper(syncEventableCandidates, subPath, caseSensitive);
    }
	public int getSyncHistoryFiles() {
		return syncHistoryFiles;
	}
	public int getSyncHistoryInterval() {
		return syncHistoryInterval;
	}
	public int getSyncMaxConcurrentAuto() {
		return syncMaxConcurrentAuto;
	}
	public int getSyncMaxConcurrentManual() {
		return syncMaxConcurrentManual;
	}
	public int getSyncMaxMemSize() {
		return syncMaxMemSize;
	}
	public int getSyncPauseInterval() {
		return syncPauseInterval;
	}
	public int getSyncRetryInterval() {
		return syncRetryInterval;
	}
	public int getSyncStartInterval() {
		return syncStartInterval;
	}
	public int getSyncStartRetries() {
		return syncStartRetries;
	}
    public int getSyncStartupDelay() {
        return syncStartupDelay;
    }
    public int getTestIntervalMinOffline() {
        return testIntervalMinOffline;
    }
    @Deprecated
    public int getTestIntervalMinOnline() {
        return testIntervalMinOnline;
    }
    public String[] getThrottledApps() {
        return throttledApps;
    }
    public String[] getThrottledDomains() {
        return throttledDomains;
    }
    public int[] getUdpIgnorePorts() {
        return udpIgnorePorts;
    }
    public int getUdpPort() {
		return udpPort;
	}
    public Integer[] getUdpRestartPorts() {
		return udpRestartPorts;
	}
    @Deprecated
    public int getUpdateCheckDays() {
        return updateCheckDays;
    }
    /**
     * Minutes to milliseconds: the default 1440 gives 1440 × 60 × 1000 = 86,400,000. A zero or
     * negative setting surfaces as the NotFoundException from getUpdateCheckMinutes().
     */
    public long getUpdateCheckMillis() throws NotFoundException {
		return getUpdateCheckMinutes() * 60 * 1000;
	}
	/**
	 * A value of zero or below means update checks are off, reported through the exception rather
	 * than the return value.
	 */
	public int getUpdateCheckMinutes() throws NotFoundException {
		if (updateCheckMinutes <= 0)
			throw new NotFoundException("Update checking is disabled");
		return updateCheckMinutes;
	}
	public String getUsageStatsText(){
		return usageStatsText;
	}
	public boolean getUseHeuristicCacheLifetime() {
		return useHeuristicCacheLifetime;
	}
	
	/**
	 * Returns true only when the global switch is on, a whitelist is set, and an entry's isMatch
	 * accepts the request; entries are tried in order and the scan stops at the first match. With
	 * the switch off or the whitelist null it returns false without consulting any matcher, and an
	 * empty whitelist also yields false.
	 */
	public boolean getUseHeuristicCacheLifetime(boolean secure, String host, String path, String headers) {
		if (heuristicCacheLifetimeWhitelist != null && useHeuristicCacheLifetime) {
			for (RequestMatcherConfig rmc : heuristicCacheLifetimeWhitelist) {
				if (rmc.isMatch(secure, host, path, headers)) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	public boolean getUseSSL() {
		return useSSL;
	}

	/**
	 * The assert is evaluated only when the JVM runs with assertions enabled; otherwise the stored
	 * value is returned without the check.
	 */
	public String getUserAgent() {
		assert(userAgent.endsWith("\r\n"));
		return userAgent;
	}

	/**
	 * Throws when no custom directory was set, which is the starting state because the field
	 * begins as null.
	 */
	public String getUserDir() throws NotFoundException {
		if (userDir == null)
			throw new NotFoundException("No custom user dir specified.");
		return userDir;
	}

	public int getUserStatisticsWeeks() {
		return userStatisticsWeeks;
	}

	public int[] getValidScoutStatuses() {
		return validScoutStatuses;
	}

	public int getVpnRestartDelay() {
		return vpnRestartDelay;
	}

	public String getWifiExclusions() {
		return wifiExclusions;
	}

	public WifiPrivacyOnlyProxyFowardingConfig getWifiPrivacyForwardingConfig() {
		return wifiPrivacyForwardingConfig;
	}

	 public boolean isAccountFallbackOfflineEnabled() {
			return accountFallbackOfflineEnabled;
	}

	public boolean isAccountFallbackOnlineOnly() {
		return accountFallbackOnlineOnly;
	}

	public boolean isAddAccountsToInternetZone() {
		return addAccountsToInternetZone;
	}

	public boolean isAddContentLengthResponseHeader() {
		return addContentLengthResponseHeader;
	}

	public boolean isAllowWinINetCache() {
		return allowWinINetCache;
	}

	public boolean isAlwaysAllowInternetGoOnline() {
		return alwaysAllowInternetGoOnline;
	}

	public boolean isAlwaysBlockInternetAutodial() {
		return alwaysBlockInternetAutodial;
	}

	public boolean isAlwaysForceInternetConnectedState() {
		return alwaysForceInternetConnectedState;
	}

	public boolean isArchiveImportEnabled() {
		return archiveImportEnabled;
	}

	public boolean isAsyncBrowserStartIntercept() {
		return asyncBrowserStartIntercept;
	}

	public boolean isBlockInternetGoOnlineIfMobolized() {
		return blockInternetGoOnlineIfMobolized;
	}

	public boolean isBlockUncachedNav() {
		return blockUncachedNav;
	}

	public boolean isBrowserCheckResponseFilesAgeDifference() {
		return browserCheckResponseFilesAgeDifference;
	}

	/**
	 * Compares case-insensitively by lowercasing the given name and each entry, and requires the
	 * whole name to match: "Foo.EXE" matches an entry "foo.exe", but "foo" does not. A null list
	 * gives false; a null name, or a null entry reached before a match, throws
	 * NullPointerException.
	 */
	public boolean isBypassForceReloadProcess(String name) {
		name = name.toLowerCase();
		if (bypassForceReloadProcesses != null) {
			for (String entry : bypassForceReloadProcesses) {
				if (name.equals(entry.toLowerCase()))
					return true;
			}
		}
		return false;
	}

	public boolean isBypassInterceptTest() {
		return bypassInterceptTest;
	}
	public boolean isCallMmcOverWiFiOnly() {
		return callMmcOverWiFiOnly;
	}
	public boolean isCheckBrowserExtensionsEnabled() {
		return checkBrowserExtensionsEnabled;
	}

	public boolean isCollectUsername() {
		return collectUsername;
	}

	public boolean isConnTestAlwaysReset() {
		return isConnTestAlwaysReset;
	}

	public boolean isConnTestAsync() {
		return isConnTestAsync;
	}

	public boolean isConnTestAuthCheck() {
		return isConnTestAuthCheck;
	}

	public boolean isConnTestByHeader() {
		return isConnTestByHeader;
	}

	public boolean isDataUsageStatsEnabled() {
		return dataUsageStatsEnabled;
	}

	public boolean isDeDupPendingPopup(){
		return deDupPendingPopup;
	}
	public boolean isDeferredStartIntercept() {
		return deferredStartIntercept;
	}
	public boolean isDisplayNonMoboStats() {
		return displayNonMoboStats;
	}
	public boolean isDomainAccountMatchMode() {
		return domainAccountMatchMode;
	}
	public boolean isDuplicateResponseDetection() {
		return duplicateResponseDetection;
	}

	public boolean isEnableBhoGpo() {
		return isEnableBhoGpo;
	}

	public boolean isEnableChromeDataCompressionProxyCaching() {
		return enableChromeDataCompressionProxyCaching;
	}

	public boolean isEnableInternalMoboUrls() {
		return enableInternalMoboUrls;
	}

	public boolean isEnableNonMoboStats() {
		return enableNonMoboStats;
	}

	public boolean isEnableOnReboot(){
		return enableOnReboot;
	}

	public boolean isFavoritesImportEnabled() {
		return favoritesImportEnabled;
	}

	public boolean isForceVpn() {
		return forceVpn;
	}
	public boolean isManagedAccountNameMatchRequired() {
		return managedAccountNameMatchRequired;
	}
	public boolean isMoboCacheFromBrowserCacheStats() {
		return moboCacheFromBrowserCacheStats;
	}
	public boolean isMoboCachedResponseAsNotModified() {
		return moboCachedResponseAsNotModified;
	}
	public boolean isObfuscateStatUrls() {
		return obfuscateStatUrls;
	}
	public boolean isOfficeCheckResponseFilesAgeDifference() {
		return officeCheckResponseFilesAgeDifference;
	}

	public boolean isOfflineDisabled() {
		return offlineDisabled; 
	}
	public boolean isPerSiteShowing(){
		return perSiteShowing;
	}
	
	/**
     * Should we post "managed account" stats data to the MMC
     */
	public boolean isPostMmcAccountStats() {
		return postMmcAccountStats;
	}
	public boolean isPostPhoneNumberToMmc() {
		return postPhoneNumberToMmc;
	}
	// Whether to post phone number even when disabled
	public boolean isPostPhoneNumberToMmcWhenDisabled() {
		return postPhoneNumberToMmcWhenDisabled;
	}
	public boolean isPostStatsToMmcOverWifiOnly() {
		return postStatsToMmcOverWifiOnly;
	}
	public boolean isPostUsageStatsDefault(){
		return postUsageStatsDefault;
	}
	public boolean isRemoveChunkedTransferEncodingHeader() {
		return removeChunkedTransferEncodingHeader;
	}
	public boolean isReportSyncStats() {
		return reportSyncStats;
	}
	public boolean isReturnCachedHeaders() {
		return returnCachedHeaders;
	}
	public boolean isSaveToSdCard(){
		return saveToSdCard;
	}
	/**
	 * Picks the crawler or user switch according to the argument; the two dedicated getters below
	 * read the same fields.
	 */
	public boolean isScoutEnabled(boolean isCrawler) {
        return (isCrawler? isScoutEnabledForCrawler: isScoutEnabledForUser) ;
    }	
    public boolean isScoutEnabledForCrawler() {
        return isScoutEnabledForCrawler;
    }
    public boolean isScoutEnabledForUser() {
        return isScoutEnabledForUser;
    }

    public boolean isSend502ResponseForTunnel() {
		return send502ResponseForTunnel;
	}
	public boolean isShowHiddenSettings() {
		return showHiddenSettings;
	}

	public boolean isShowNotificationBar() {
		return showNotificationBar;
	}

	public boolean isShowToolbarPendingItemsInControlPanel() {
		return showToolbarPendingItemsInControlPanel;
	}

	public boolean isSkipYamlUpdate() {
		return skipYamlUpdate;
	}
	public boolean isSoftwareUpdateWifiOnly() {
		return softwareUpdateWifiOnly;
	}
	public boolean isSyncAutoRestart() {
		return syncAutoRestart;
	}
	public boolean isSyncCheckResponseFilesAgeDifference() {
		return syncCheckResponseFilesAgeDifference;
	}
	public boolean isSyncShowSkipped() {
		return syncShowSkipped;
	}

	public boolean isToolbarOpenInNewBrowser() {
		return toolbarOpenInNewBrowser;
	}
	public boolean isUseProcReader() {
        return useProcReader;
    }
	
	public boolean isUseProcessWatcher() {
		return useProcessWatcher;
	}

	/**
	 * Decides in a fixed order: a code in invalidScoutStatuses is rejected first; then, if
	 * validScoutStatuses is set, only codes in it pass; with no allow list every remaining code
	 * passes. Example with invalid {500} and valid {200, 304}: 500 gives false, 304 true, 404
	 * false; with valid null, 404 gives true. An empty allow list rejects every code.
	 */
	public boolean isValidScoutStatus(int httpCode) {
        if (invalidScoutStatuses != null) {
            for (int status : invalidScoutStatuses) {
                if (httpCode == status)
                    return false;
            }
        }
        if (validScoutStatuses != null) {
            for (int status : validScoutStatuses) {
                if (httpCode == status)
                    return true;
            }
            return false;
        }
        return true;
    }

	public boolean isVisible() {
		return visible;
	}

	public boolean isWebClientCheckResponseFilesAgeDifference() {
		return webClientCheckResponseFilesAgeDifference;
	}
    public boolean isWifiPrivacy(){
    	return wifiPrivacy;
    }
    public boolean isWifiVideoThrottlingEnabled() {
		return wifiVideoThrottling;
	}

    public void setAccountFallbackOfflineEnabled(
			boolean accountFallbackOfflineEnabled) {
		this.accountFallbackOfflineEnabled = accountFallbackOfflineEnabled;
	}
    public void setAccountFallbackOnlineOnly(boolean accountFallbackOnlineOnly) {
		this.accountFallbackOnlineOnly = accountFallbackOnlineOnly;
	}
	public void setActivationRequestUrl(String activationRequestUrl) {
		this.activationRequestUrl = activationRequestUrl;
	}
	public void setActiveDaysInterval(int activeDaysInterval) {
		this.activeDaysInterval = activeDaysInterval;
	}
	public void setAddAccountsToInternetZone(boolean addAccountsToInternetZone) {
		this.addAccountsToInternetZone = addAccountsToInternetZone;
	}
	public void setAddContentLengthResponseHeader(boolean addContentLengthResponseHeader) {
		this.addContentLengthResponseHeader = addContentLengthResponseHeader;
	}
	public void setAllowWinINetCache(boolean allowWinINetCache) {
		this.allowWinINetCache = allowWinINetCache;
	}
	public void setAlternateConnectBlacklistHosts(
			String[] alternateConnectBlacklistHosts) {
		this.alternateConnectBlacklistHosts = alternateConnectBlacklistHosts;
	}
	public void setAlternateConnectHosts(
			String[] alternateConnectHosts) {
		this.alternateConnectHosts = alternateConnectHosts;
	}
	public void setAlwaysAllowInternetGoOnline(boolean alwaysAllowInternetGoOnline) {
		this.alwaysAllowInternetGoOnline = alwaysAllowInternetGoOnline;
	}
	public void setAlwaysBlockInternetAutodial(boolean alwaysBlockInternetAutodial) {
		this.alwaysBlockInternetAutodial = alwaysBlockInternetAutodial;
	}

	public void setAlwaysForceInternetConnectedState(
			boolean alwaysForceInternetConnectedState) {
		this.alwaysForceInternetConnectedState = alwaysForceInternetConnectedState;
	}


	public void setArchiveImportEnabled(boolean archiveImportEnabled) {
		this.archiveImportEnabled = archiveImportEnabled;
	}


	public void setAsyncBrowserStartIntercept(boolean asyncBrowserStartIntercept) {
		this.asyncBrowserStartIntercept = asyncBrowserStartIntercept;
	}



	public void setAutoBaseDefault(boolean autoBaseDefault) {
		this.autoBaseDefault = autoBaseDefault;
	}



	public void setBlockInternetGoOnlineIfMobolized(
			boolean blockInternetGoOnlineIfMobolized) {
		this.blockInternetGoOnlineIfMobolized = blockInternetGoOnlineIfMobolized;
	}



	public void setBlockUncachedNav(boolean blockUncachedNav) {
		this.blockUncachedNav = blockUncachedNav;
	}


	/**
	 * Keeps the caller's array itself rather than a copy, so later writes into it show up here;
	 * the same holds for the other array setters except setSyncEventableCandidates().
	 */
	public void setBrowserApps(String[] browserApps) {
		this.browserApps = browserApps;
	}

	public void setBrowserCheckResponseFilesAgeDifference(
			boolean browserCheckResponseFilesAgeDifference) {
		this.browserCheckResponseFilesAgeDifference = browserCheckResponseFilesAgeDifference;
	}

	public void setBrowserStatsSummaryInterval(int browserStatsSummaryInterval) {
		this.browserStatsSummaryInterval = browserStatsSummaryInterval;
	}
	public void setBypassForceReloadProcesses(String[] bypassForceReloadProcesses) {
		this.bypassForceReloadProcesses = bypassForceReloadProcesses;
	}

	public void setBypassInterceptTest(boolean bypassInterceptTest) {
		this.bypassInterceptTest = bypassInterceptTest;
	}




	/**
	 * A null stored here is replaced with a new CacheLookupConfig the next time validate() runs.
	 */
	public void setCacheLookup(CacheLookupConfig cacheLookup) {
		this.cacheLookup = cacheLookup;
	}

    public void setCacheSearch(CacheSearchConfig cacheSearch){
    	this.cacheSearch = cacheSearch;
    }

	public void setCacheWarnPercent(int cacheWarnPercent) {
		this.cacheWarnPercent = cacheWarnPercent;
	}



	public void setCachedResponseFilesAgeDifferenceThreshold(
			long cachedResponseFilesAgeDifferenceThreshold) {
		this.cachedResponseFilesAgeDifferenceThreshold = cachedResponseFilesAgeDifferenceThreshold;
	}


	public void setCallMmcOverWiFiOnly(boolean callMmcOverWiFiOnly) {
		this.callMmcOverWiFiOnly = callMmcOverWiFiOnly;
	}


    /**
     * Clears the cached URI before storing the new string, so the next getCaptivePortalUrl()
     * parses the new value instead of returning the URI of the old one.
     */
    public void setCaptivePortalUrlStr(String url) {
    	this._captivePortalUrl = null;
    	this._captivePortalUrlStr = url;
    }

    public void setCheckBrowserExtensionsEnabled(
			boolean checkBrowserExtensionsEnabled) {
		this.checkBrowserExtensionsEnabled = checkBrowserExtensionsEnabled;
	}

	/**
	 * Zero or a negative value disables problem-report checks, since
	 * getCheckForProblemReportMinutes() then throws.
	 */
	public void setCheckForProblemReportMinutes(int checkForProblemReportMinutes) {
		this.checkForProblemReportMinutes = checkForProblemReportMinutes;
	}
	public void setChromeDataCompressionProxyCanaryStub(
			RequestResponseConfig chromeDataCompressionProxyCanaryStub) {
		this.chromeDataCompressionProxyCanaryStub = chromeDataCompressionProxyCanaryStub;
	}
	
	
	/**
	 * Passing null makes getClientAccessPolicy() throw until validate() installs its default
	 * policy again.
	 */
	public void setClientAccessPolicy(CacheResponseConfig clientAccessPolicy) {
		this.clientAccessPolicy = clientAccessPolicy;
	}
	public void setCollectUsername(boolean collectUsername) {
		this.collectUsername = collectUsername;
	}
	public void setConnTestAlwaysReset(boolean isConnTestAlwaysReset) {
		this.isConnTestAlwaysReset = isConnTestAlwaysReset;
	}
	public void setConnTestAsync(boolean isConnTestAsync) {
		this.isConnTestAsync = isConnTestAsync;
	}

	public void setConnTestAuthCheck(boolean isConnTestAuthCheck) {
		this.isConnTestAuthCheck = isConnTestAuthCheck;
	}
	public void setConnTestByHeader(boolean isConnTestByHeader) {
		this.isConnTestByHeader = isConnTestByHeader;
	}
	/**
	 * Passing null makes getCrossDomain() throw until validate() installs its default response
	 * again.
	 */
	public void setCrossDomain(CacheResponseConfig crossDomain) {
		this.crossDomain = crossDomain;
	}
	public void setDataUsageAggregationScheduledLocalTime(
			int dataUsageAggregationScheduledLocalTime) {
		this.dataUsageAggregationScheduledLocalTime = dataUsageAggregationScheduledLocalTime;
	}
	public void setDataUsageAnalysisCacheableRequestThreshold(
			int dataUsageAnalysisCacheableRequestThreshold) {
		this.dataUsageAnalysisCacheableRequestThreshold = dataUsageAnalysisCacheableRequestThreshold;
	}
	public void setDataUsagePostProcessingIntervalMinutes(
			int dataUsagePostProcessingIntervalMinutes) {
		this.dataUsagePostProcessingIntervalMinutes = dataUsagePostProcessingIntervalMinutes;
	}
	public void setDataUsageRepeatBytesThreshold(int dataUsageRepeatBytesThreshold) {
		this.dataUsageRepeatBytesThreshold = dataUsageRepeatBytesThreshold;
	}

	public void setDataUsageReportingInterval(long dataUsageReportingInterval) {
		this.dataUsageReportingInterval = dataUsageReportingInterval;
	}

	public void setDataUsageResourceTrackingTopSiteLimit(
			int dataUsageResourceTrackingTopSiteLimit) {
		this.dataUsageResourceTrackingTopSiteLimit = dataUsageResourceTrackingTopSiteLimit;
	}

	public void setDataUsageStatisticsCutoffDays(int dataUsageStatisticsCutoffDays) {
		this.dataUsageStatisticsCutoffDays = dataUsageStatisticsCutoffDays;
	}

	public void setDataUsageStatsEnabled(boolean dataUsageStatsEnabled) {
		this.dataUsageStatsEnabled = dataUsageStatsEnabled;
	}
	/**
	 * Unlike the forwarding and lookup configurations, a null db is not restored by validate().
	 */
	public void setDb(DbConfig db) {
        this.db = db;
    }

	/**
	 * A null value here is replaced by a new default object in validate(); until then
	 * getDataCompressionProxyForwardingConfig() and getDcpForwardingEnabledDefaultUserSetting()
	 * need this field to be non-null on the paths that use it.
	 */
	public void setDcpForwarding(DataCompressionProxyForwardingConfig dcpForwarding) {
		this.dcpForwarding = dcpForwarding;
	}
	public void setDcpForwardingAlternate(
			DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate) {
		this.dcpForwardingAlternate = dcpForwardingAlternate;
	}
	public void setDeDupPendingPopup(boolean deDupPendingPopup){
		this.deDupPendingPopup = deDupPendingPopup;
	}
	public void setDebugMode(String debugMode){
		this.debugMode = debugMode;
	}
	public void setDeferredStartIntercept(boolean deferredStartIntercept) {
		this.deferredStartIntercept = deferredStartIntercept;
	}
	public void setDisplayNonMoboStats(boolean displayNonMoboStats) {
		this.displayNonMoboStats = displayNonMoboStats;
	}
	public void setDomainAccountMatchMode(boolean domainAccountMatchMode) {
		this.domainAccountMatchMode = domainAccountMatchMode;
	}
	public void setDownloadSpeed(double downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

	public void setDupMessageCheckWindowMinutes(int dupMessageCheckWindowMinutes) {
		this.dupMessageCheckWindowMinutes = dupMessageCheckWindowMinutes;
	}

	public void setDupMessageCount(int dupMessageCount) {
		this.dupMessageCount = dupMessageCount;
	}
	public void setDuplicateResponseDetection(boolean duplicateResponseDetection) {
		this.duplicateResponseDetection = duplicateResponseDetection;
	}

	public void setDynamicCacheAllocationInterval(
			long dynamicCacheAllocationInterval) {
		this.dynamicCacheAllocationInterval = dynamicCacheAllocationInterval;
	}

	public void setDynamicCacheDefaultMaxMB(int dynamicCacheDefaultMaxMB) {
		this.dynamicCacheDefaultMaxMB = dynamicCacheDefaultMaxMB;
	}

	public void setDynamicCacheDomainFreshnessHours(int dynamicCacheDomainFreshnessHours) {
		this.dynamicCacheDomainFreshnessHours = dynamicCacheDomainFreshnessHours;
	}

	public void setDynamicCacheMinAccountCount(int dynamicCacheMinAccountCount) {
		this.dynamicCacheMinAccountCount = dynamicCacheMinAccountCount;
	}

	public void setDynamicCacheMinSizeMB(int dynamicCacheMinSizeMB) {
		this.dynamicCacheMinSizeMB = dynamicCacheMinSizeMB;
	}

	public void setDynamicCacheTotalSizePercentDefault(
			int dynamicCacheTotalSizePercentDefault) {
		this.dynamicCacheTotalSizePercentDefault = dynamicCacheTotalSizePercentDefault;
	}

	public void setDynamicCacheTotalSizePercentMin(
			int dynamicCacheTotalSizePercentMin) {
		this.dynamicCacheTotalSizePercentMin = dynamicCacheTotalSizePercentMin;
	}

	public void setEULAText(String EULAText){
    	this.EULAText = EULAText;
    }

	public void setEnableBhoGpo(boolean isEnableBhoGpo) {
		this.isEnableBhoGpo = isEnableBhoGpo;
	}

	public void setEnableChromeDataCompressionProxyCaching(
			boolean enableChromeDataCompressionProxyCaching) {
		this.enableChromeDataCompressionProxyCaching = enableChromeDataCompressionProxyCaching;
	}

   public void setEnableDatafileContentDisposition(
			boolean enableDatafileContentDisposition) {
		this.enableDatafileContentDisposition = enableDatafileContentDisposition;
	}

	public void setEnableDatafileUrl(boolean enableDatafileUrl) {
		this.enableDatafileUrl = enableDatafileUrl;
	}


	public void setEnableInternalMoboUrls(boolean enableInternalMoboUrls) {
		this.enableInternalMoboUrls = enableInternalMoboUrls;
	}

	public void setEnableNonMoboStats(boolean enableNonMoboStats) {
		this.enableNonMoboStats = enableNonMoboStats;
	}

	public void setEnableOnReboot(boolean enableOnReboot) {
		this.enableOnReboot = enableOnReboot;
	}
    public void setEulaBootDelayMs(int eulaBootDelayMs){
    	this.eulaBootDelayMs = eulaBootDelayMs;
    }

	public void setFavoritesImportEnabled(boolean favoritesImportEnabled) {
		this.favoritesImportEnabled = favoritesImportEnabled;
	}

    public void setFirstTimeLaunchUrl(String firstTimeLaunchUrl) {
		this.firstTimeLaunchUrl = firstTimeLaunchUrl;
	}

	public void setForceVpn(boolean forceVpn) {
		this.forceVpn = forceVpn;
	}

	@Deprecated
	public void setGenDir(String dir) {
        genDir = dir;
    }

    public void setGenUrl(String url) {
        genUrl = url;
    }

    public void setHealthCheckDelayMs(long healthCheckDelayMs){
    	this.healthCheckDelayMs = Long.valueOf(healthCheckDelayMs);
    }

    public void setHealthCheckTimeoutMs(int healthCheckTimeoutMs){
    	this.healthCheckTimeoutMs = Integer.valueOf(healthCheckTimeoutMs);
    }
    public void setHealthChecks(String[] healthChecks){
    	this.healthChecks = healthChecks;
    }
    public void setHeartbeatScreenOffInterval(long heartbeatScreenOffInterval) {
		this.heartbeatScreenOffInterval = heartbeatScreenOffInterval;
	}
	public void setHeartbeatScreenOnInterval(long heartbeatScreenOnInterval) {
		this.heartbeatScreenOnInterval = heartbeatScreenOnInterval;
	}
	public void setHeuristicCacheLifetimeWhitelist(
			RequestMatcherConfig[] heuristicCacheLifetimeWhitelist) {
		this.heuristicCacheLifetimeWhitelist = heuristicCacheLifetimeWhitelist;
	}
	public void setHomeScreenStatsDataType(int homeScreenStatsDataType) {
		this.homeScreenStatsDataType = homeScreenStatsDataType;
	}

	public void setIeDefaultArguments(String[] ieDefaultArguments) {
		this.ieDefaultArguments = ieDefaultArguments;
	}

	public void setIncompatibleApps(String[] incompatibleApps) {
		this.incompatibleApps = incompatibleApps;
	}
	public void setIncompatibleForegroundApps(String[] incompatibleForegroundApps) {
		this.incompatibleForegroundApps = incompatibleForegroundApps;
	}
	public void setIncompatibleInstalledApps(String[] incompatibleInstalledApps) {
		this.incompatibleInstalledApps = incompatibleInstalledApps;
	}
	@Deprecated
	public void setInitialPerAccountCacheSize(int initialPerAccountCacheSize) {
		this.initialPerAccountCacheSize = initialPerAccountCacheSize;
	}
	public void setInterceptInjectionProcesses(String[] interceptInjectionProcesses) {
		this.interceptInjectionProcesses = interceptInjectionProcesses;
	}
	/**
	 * The array is taken as given; the next validate() lowercases its entries, adds
	 * DEFAULT_BLACKLIST and replaces the field with a new array.
	 */
	public void setInterceptModuleBlackList(String interceptModuleBlackList[]) {
		this.interceptModuleBlackList = interceptModuleBlackList;
	}
	public void setInterceptProcessBlackList(String interceptProcessBlackList[]) {
		this.interceptProcessBlackList = interceptProcessBlackList;
	}

	public void setInvalidResponses(CachedRequestConfig[] invalidResponses) {
        this.invalidResponses = invalidResponses;
    }

    public void setInvalidScoutStatuses(int[] invalidScoutStatuses) {
        this.invalidScoutStatuses = invalidScoutStatuses;
    }

    public void setIpc(IpcConfig ipc) {
        this.ipc = ipc;
    }

	public void setJsonUrl(String jsonUrl){
	    	this.jsonUrl = jsonUrl;
	  }

	public void setLicenseServerAddress(String licenseServerAddress) {
        this.licenseServerAddress = licenseServerAddress;
    }

	public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

	public void setManagedAccountNameMatchRequired(
			boolean managedAccountNameMatchRequired) {
		this.managedAccountNameMatchRequired = managedAccountNameMatchRequired;
	}

	public void setManagementConsoleAddress(String managementConsoleAddress) {
		// StringUtils.defaultString turns null into an empty string, so after this setter the
		// address is never null; setManagementConsoleOwnerGuid() does the same, while the other
		// string setters store null as given.
		this.managementConsoleAddress = StringUtils.defaultString(managementConsoleAddress);
    }
	
	public void setManagementConsoleAgentVersion(
			int managementConsoleAgentVersion) {
		this.managementConsoleAgentVersion = managementConsoleAgentVersion;
	}
	public void setManagementConsoleOwnerGuid(String managementConsoleOwnerGuid) {
        this.managementConsoleOwnerGuid = StringUtils.defaultString(managementConsoleOwnerGuid);
    }

	public void setManagementConsolePort(int managementConsolePort) {
        this.managementConsolePort = managementConsolePort;
    }
	
	public void setManagementConsoleRequestInterval(
			long managementConsoleRequestInterval) {
		this.managementConsoleRequestInterval = managementConsoleRequestInterval;
	}
	public void setManagementConsoleRequestTimeout(
			int managementConsoleRequestTimeout) {
		this.managementConsoleRequestTimeout = managementConsoleRequestTimeout;
	}

	public void setManagementConsoleSSLPort(int managementConsoleSSLPort) {
		this.managementConsoleSSLPort = managementConsoleSSLPort;
	}

    public void setMaxCacheInfoLength(int maxCacheInfoLength) {
		this.maxCacheInfoLength = maxCacheInfoLength;
	}


	public void setMaxConnectionRetries(int maxConnectionRetries) {
		this.maxConnectionRetries = maxConnectionRetries;
	}



	public void setMaxEventLogQueueSize(int maxEventLogQueueSize) {
		this.maxEventLogQueueSize = maxEventLogQueueSize;
	}

	public void setMaxKbps(String maxKbps) {
		this.maxKbps = maxKbps;
	}
	public void setMaxServerQuota(long maxServerQuota){
		this.maxServerQuota = maxServerQuota;
	}
	public void setMaxServerQuotaRange(int maxServerQuotaRange){
		this.maxServerQuotaRange = maxServerQuotaRange;
	}
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setMinCacheFreeDiskSpaceMB(int minCacheFreeDiskSpaceMB) {
		this.minCacheFreeDiskSpaceMB = minCacheFreeDiskSpaceMB;
	}

    public void setMinFreeSpaceMB(int minFreeSpaceMB) {
        this.minFreeSpaceMB = minFreeSpaceMB;
    }

    public void setMmcMinIntervalCellular(long mmcMinIntervalCellular) {
		this.mmcMinIntervalCellular = mmcMinIntervalCellular;
	}

    public void setMoboCacheFromBrowserCacheStats(
			boolean moboCacheFromBrowserCacheStats) {
		this.moboCacheFromBrowserCacheStats = moboCacheFromBrowserCacheStats;
	}

   public void setMoboCachedResponseAsNotModified(
			boolean moboCachedResponseAsNotModified) {
		this.moboCachedResponseAsNotModified = moboCachedResponseAsNotModified;
	}

	public void setMultiLanguageCache(boolean multiLanguageCache) {
		this.multiLanguageCache = multiLanguageCache;
	}

	public void setMuteDuringSync(boolean muteDuringSync) {
		this.muteDuringSync = muteDuringSync;
	}

    public void setNetworkCheckIntervalSeconds(int networkCheckIntervalSeconds) {
		this.networkCheckIntervalSeconds = networkCheckIntervalSeconds;
	}

	public void setNetworkHeartbeatIntervalSeconds(
			int networkHeartbeatIntervalSeconds) {
		this.networkHeartbeatIntervalSeconds = networkHeartbeatIntervalSeconds;
	}

	public void setNetworkHeartbeatServers(String[] networkHeartbeatServers) {
		this.networkHeartbeatServers = networkHeartbeatServers;
	}

	public void setNetworkHeartbeatTestPort(int networkHeartbeatTestPort) {
		this.networkHeartbeatTestPort = networkHeartbeatTestPort;
	}

	public void setNetworkHeartbeatTestTimeout(long networkHeartbeatTestTimeout) {
		this.networkHeartbeatTestTimeout = networkHeartbeatTestTimeout;
	}

    public void setObfuscateStatUrls(boolean obfuscateStatUrls) {
		this.obfuscateStatUrls = obfuscateStatUrls;
	}

	public void setOemWhitelist(String[] oemWhitelist) {
		this.oemWhitelist = oemWhitelist;
	}

	public void setOfficeCheckResponseFilesAgeDifference(
			boolean officeCheckResponseFilesAgeDifference) {
		this.officeCheckResponseFilesAgeDifference = officeCheckResponseFilesAgeDifference;
	}

	public void setOfflineDisabled(boolean offlineDisabled){
		this.offlineDisabled = offlineDisabled;
	}
	public void setOptimizationLevel(String optimizationLevel) {
		this.optimizationLevel = optimizationLevel;
	}

	public void setPendingArchiveDays(int pendingArchiveDays) {
        this.pendingArchiveDays = pendingArchiveDays;
    }
	
	public void setPerSiteShowing(boolean perSiteShowing){
		this.perSiteShowing = perSiteShowing;
	}


	public void setPostDomainStatisticsInterval(long postDomainStatisticsInterval) {
		this.postDomainStatisticsInterval = postDomainStatisticsInterval;
	}

	/**
	 * @param postImportSyncAfterOverride true to force import sync, false to disable, and null for default
	 */
    public void setPostImportSyncAfterOverride(Boolean postImportSyncAfterOverride) {
    	this.postImportSyncAfterOverride = postImportSyncAfterOverride;
    }

	public void setPostMmcAccountStats(boolean postMmcAccountStats) {
		this.postMmcAccountStats = postMmcAccountStats;
	}


	public void setPostPhoneNumberToMmc(boolean postPhoneNumberToMmc) {
		this.postPhoneNumberToMmc = postPhoneNumberToMmc;
	}

	public void setPostPhoneNumberToMmcWhenDisabled(
			boolean postPhoneNumberToMmcWhenDisabled) {
		this.postPhoneNumberToMmcWhenDisabled = postPhoneNumberToMmcWhenDisabled;
	}

	public void setPostStatsToMmcOverWifiOnly(boolean postStatsToMmcOverWifiOnly) {
		this.postStatsToMmcOverWifiOnly = postStatsToMmcOverWifiOnly;
	}
	public void setPostUsageStatsDefault(boolean postUsageStatsDefault){
		this.postUsageStatsDefault = postUsageStatsDefault;
	}


	public void setPreIE8DefaultArguments(String[] preIE8DefaultArguments) {
		this.preIE8DefaultArguments = preIE8DefaultArguments;
	}

	public void setProblemReportMaxFileSize(int problemReportMaxFileSize) {
		this.problemReportMaxFileSize = problemReportMaxFileSize;
	}

   public void setProblemReportSSL(boolean problemReportSSL) {
    	this.problemReportSSL = problemReportSSL;
    }

    public void setProblemReportServerAddress(String problemReportServerAddress) {
        this.problemReportServerAddress = problemReportServerAddress;
    }

    public void setProblemReportServerPort(int problemReportServerPort) {
        this.problemReportServerPort = problemReportServerPort;
    }

    public void setProblemReportServerPostHandler(String problemReportServerPostHandler) {
        this.problemReportServerPostHandler = problemReportServerPostHandler;
    }

    public void setProcReaderSystemProcesses(Map iapiSystemProcesses) {
        this.procReaderSystemProcesses = iapiSystemProcesses;
    }
    
    /**
     * The int is boxed on assignment, so getProcessWatcherRmiTimeout() cannot throw after this
     * setter has run.
     */
    public void setProcessWatcherRmiTimeout(int timeout) {
        this.processWatcherRmiTimeout = timeout;
    }

    public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
    public void setRemoveChunkedTransferEncodingHeader(
			boolean removeChunkedTransferEncodingHeader) {
		this.removeChunkedTransferEncodingHeader = removeChunkedTransferEncodingHeader;
	}
    public void setReportSyncStats(boolean reportSyncStats) {
		this.reportSyncStats = reportSyncStats;
	}

	public void setReturnCachedHeaders(boolean returnCachedHeaders) {
		this.returnCachedHeaders = returnCachedHeaders;
	}
	public void setSaveToSdCard(boolean saveToSdCard){
		this.saveToSdCard = saveToSdCard;
	}

	public void setScoutEnabledForCrawler(boolean isScoutEnabledForCrawler) {
        this.isScoutEnabledForCrawler = isScoutEnabledForCrawler;
    }
    public void setScoutEnabledForUser(boolean isScoutEnabledForUser) {
        this.isScoutEnabledForUser = isScoutEnabledForUser;
    }

    public void setSend502Response(boolean send502Response) {
		this.send502Response = send502Response;
	}

    public void setSend502ResponseForTunnels(boolean isSend502ResponseForTunnel) {
		this.send502ResponseForTunnel = isSend502ResponseForTunnel;
	}

	public void setServerRegion(String serverRegion){
		this.serverRegion = serverRegion;
	}
	public void setSessionRevalidationIntervalHours(
			int sessionRevalidationIntervalHours) {
		this.sessionRevalidationIntervalHours = sessionRevalidationIntervalHours;
	}
	public void setSetupWizard(SetupWizardConfig setupWizard) {
		this.setupWizard = setupWizard;
	}
	public void setShowHiddenSettings(boolean showHiddenSettings) {
		this.showHiddenSettings = showHiddenSettings;
	}
	public void setShowNotificationBar(boolean showNotificationBar) {
		this.showNotificationBar = showNotificationBar;
	}

	public void setShowToolbarPendingItemsInControlPanel(
						boolean showToolbarPendingItemsInControlPanel) {
		this.showToolbarPendingItemsInControlPanel = showToolbarPendingItemsInControlPanel;
	}

	public void setSkipYamlUpdate(boolean skipYamlUpdate) {
		this.skipYamlUpdate = skipYamlUpdate;
	}

	public void setSoftwareUpdateWifiOnly(boolean softwareUpdateWifiOnly) {
		this.softwareUpdateWifiOnly = softwareUpdateWifiOnly;
	}
	
	public void setSqlimit(int sqLimit) {
		this.sqLimit = sqLimit;
	}

	public void setStartupDelay(int startupDelay) {
		this.startupDelay = startupDelay;
	}

	

	public void setStatisticsReportingInterval(int statisticsReportingInterval) {
		this.statisticsReportingInterval = statisticsReportingInterval;
	}
	
	public void setStatsDebugFile(String statsDebugFile) {
		this.statsDebugFile = statsDebugFile;
	}
	/**
	 * Elements must be non-null, since validate() and getStubbedRequestConfig() call methods on
	 * each one in array order.
	 */
	public void setStubbedRequests(RequestResponseConfig[] stubbedRequests) {
		this.stubbedRequests = stubbedRequests;
	}

	public void setSyncAutoRestart(boolean syncAutoRestart) {
		this.syncAutoRestart = syncAutoRestart;
	}

	public void setSyncCheckProgressInterval(int syncCheckProgressInterval) {
		this.syncCheckProgressInterval = syncCheckProgressInterval;
	}

	public void setSyncCheckResponseFilesAgeDifference(
			boolean syncCheckResponseFilesAgeDifference) {
		this.syncCheckResponseFilesAgeDifference = syncCheckResponseFilesAgeDifference;
	}

	public void setSyncCheckpointInterval(int syncCheckpointInterval) {
		this.syncCheckpointInterval = syncCheckpointInterval;
	}
	public void setSyncEventableCandidates(EventableConfig[] syncEventableCandidates) {
		// Stores a copy of the array, so later changes to the caller's array do not reach this
		// config, though the EventableConfig elements are shared; a null argument throws
		// NullPointerException when its length is read.
		this.syncEventableCandidates = Arrays.copyOf(syncEventableCandidates, syncEventableCandidates.length);
	}
	public void setSyncHistoryFiles(int syncHistoryFiles) {
		this.syncHistoryFiles = syncHistoryFiles;
	}
	public void setSyncHistoryInterval(int syncHistoryInterval) {
		this.syncHistoryInterval = syncHistoryInterval;
	}
	
	public void setSyncMaxConcurrentAuto(int syncMaxConcurrentAuto) {
		this.syncMaxConcurrentAuto = syncMaxConcurrentAuto;
	}

	public void setSyncMaxConcurrentManual(int syncMaxConcurrentManual) {
		this.syncMaxConcurrentManual = syncMaxConcurrentManual;
	}

	public void setSyncMaxMemSize(int syncMaxMemSize) {
		this.syncMaxMemSize = syncMaxMemSize;
	}
	public void setSyncPauseInterval(int syncPauseInterval) {
		this.syncPauseInterval = syncPauseInterval;
	}
	public void setSyncRetryInterval(int syncRetryInterval) {
		this.syncRetryInterval = syncRetryInterval;
	}

	public void setSyncShowSkipped(boolean syncShowSkipped) {
		this.syncShowSkipped = syncShowSkipped;
	}

    public void setSyncStartInterval(int syncStartInterval) {
		this.syncStartInterval = syncStartInterval;
	}

	public void setSyncStartRetries(int syncStartRetries) {
		this.syncStartRetries = syncStartRetries;
	}

	public void setSyncStartupDelay(int syncStartupDelay) {
        this.syncStartupDelay = syncStartupDelay;
    }

    public void setTestIntervalMinOffline(int testIntervalMinOffline) {
        this.testIntervalMinOffline = testIntervalMinOffline;
    }
    @Deprecated
    public void setTestIntervalMinOnline(int testIntervalMinOnline) {
        this.testIntervalMinOnline = testIntervalMinOnline;
    }
    public void setThrottledApps(String[] throttledApps) {
        this.throttledApps = throttledApps;
    }
    public void setThrottledDomains(String[] throttledDomains) {
        this.throttledDomains = throttledDomains;
    }

    public void setToolbarOpenInNewBrowser(boolean toolbarOpenInNewBrowser) {
		this.toolbarOpenInNewBrowser = toolbarOpenInNewBrowser;
	}

	public void setUdpIgnorePorts(int[] udpTestPorts) {
        this.udpIgnorePorts = udpTestPorts;
    }

    public void setUdpPort(int udpPort) {
		this.udpPort = udpPort;
	}
    
    public void setUdpRestartPorts(Integer[] udpRestartPorts) {
		this.udpRestartPorts = udpRestartPorts;
	}
    
    @Deprecated
    public void setUpdateCheckDays(int updateCheckDays) {
        this.updateCheckDays = updateCheckDays;
    }
    
    /**
     * Zero or a negative value turns update checks off; getUpdateCheckMinutes() and
     * getUpdateCheckMillis() then throw NotFoundException.
     */
    public void setUpdateCheckMinutes(int updateCheckMinutes) {
		this.updateCheckMinutes = updateCheckMinutes;
	}
    
	public void setUsageStatsText(String usageStatsText){
    	this.usageStatsText = usageStatsText;
    }


	public void setUseHeuristicCacheLifetime(boolean useHeuristicCacheLifetime) {
		this.useHeuristicCacheLifetime = useHeuristicCacheLifetime;
	}

	

	public void setUseProcReader(boolean useProcReader) {
        this.useProcReader = useProcReader;
    }

    public void setUseProcessWatcher(boolean useProcessWatcher) {
		this.useProcessWatcher = useProcessWatcher;
	}

    public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public void setUserAgent(String userAgent) {
		// Appends CR LF only when the value does not already end with it, so "Agent/1.0" is stored
		// as "Agent/1.0" followed by CR LF and a terminated value is kept as is. No "User-Agent: "
		// prefix is added, although the default value carries one, and a null argument throws
		// NullPointerException at endsWith.
		userAgent = userAgent.endsWith("\r\n") ? userAgent : (userAgent + "\r\n");
		this.userAgent = userAgent;
	}

	public void setUserDir(String userDir) {
		this.userDir = userDir;
	}

	public void setUserStatisticsWeeks(int userStatisticsWeeks) {
		this.userStatisticsWeeks = userStatisticsWeeks;
	}
	
	/**
	 * A non-null array turns the scout check into an allow list; an empty array makes
	 * isValidScoutStatus() reject every status code.
	 */
	public void setValidScoutStatuses(int[] validScoutStatuses) {
        this.validScoutStatuses = validScoutStatuses;
    }

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setVpnRestartDelay(int vpnRestartDelay) {
		this.vpnRestartDelay = vpnRestartDelay;
	}

	public void setWebClientCheckResponseFilesAgeDifference(
			boolean webClientCheckResponseFilesAgeDifference) {
		this.webClientCheckResponseFilesAgeDifference = webClientCheckResponseFilesAgeDifference;
	}

	public void setWifiExclusions(String wifiExclusions) {
		this.wifiExclusions = wifiExclusions;
	}

	public void setWifiPrivacy(boolean wifiPrivacy){
		this.wifiPrivacy = wifiPrivacy;
	}
	/**
	 * A null value here is replaced by a new default object in validate(), the same as for the
	 * other two forwarding configurations.
	 */
	public void setWifiPrivacyForwardingConfig(
			WifiPrivacyOnlyProxyFowardingConfig wifiPrivacyForwardingConfig) {
		this.wifiPrivacyForwardingConfig = wifiPrivacyForwardingConfig;
	}
	public void setWifiVideoThrottling(boolean wifiVideoThrottling) {
		this.wifiVideoThrottling = wifiVideoThrottling;
	}

	/**
	 * Checks ranges, cross-field rules and nested configurations, and replaces null
	 * sub-configurations with defaults, changing this object's fields as it goes. The first three
	 * range checks are collected into one message and thrown together before any default is filled
	 * in; later failures throw at once, so a failing call may leave some defaults already
	 * installed. Running it again is harmless for the defaults, since they are created only when
	 * still null and the blacklist merge yields the same entries.
	 */
	@Override
	public void validate() {
        String msg = ""; //$NON-NLS-1$
        // Example: maxSize 1000001 adds "maxSize is too big (1000001 > 1000000 MB); " to the
        // message.
        if (maxSize > CACHE_MAX)
            msg += "maxSize is too big (" + maxSize + " > " + CACHE_MAX + " MB); "; //$NON-NLS-1$ //$NON-NLS-2$

        // Either test interval being negative adds the error; zero is accepted for both.
        if (testIntervalMinOnline < 0 || testIntervalMinOffline < 0)
            msg += "testIntervalMinOffline must be >= 0; "; //$NON-NLS-1
        // Only the upper bound is tested: 100 passes and 101 fails.
        if (cacheWarnPercent > 100)
            msg += "cacheWarnPercent must be <= 100; "; //$NON-NLS-1
        // With several errors, for example maxSize 2000000 and cacheWarnPercent 150, the exception
        // message holds both parts one after another.
        if (msg.length() > 0)
            throw new IllegalArgumentException(msg);
        // setupWizard must be non-null here; unlike cacheSearch below, it is not replaced with a
        // default when null.
        setupWizard.validate();
        // At least one import source must stay enabled; the defaults have archive import on and
        // favorites import off.
        if (!archiveImportEnabled && !favoritesImportEnabled)
        	throw new IllegalArgumentException("Archive and Favorites cannot both be disabled.");
        // cacheSearch is recreated when null so that its validate() call, and later
        // getCacheSearch() callers, always have an object.
        if (cacheSearch == null)
        	cacheSearch = new CacheSearchConfig();
        cacheSearch.validate();

        // Stubbed requests are optional: a null array is skipped, but each present element is
        // validated in array order.
        if (stubbedRequests != null) {
            for (RequestResponseConfig rrc : stubbedRequests) {
                rrc.validate();
            }
        }
        // Filled before validation so that getCacheLookup() returns a validated default rather
        // than null after this method.
        if (cacheLookup == null) {
            cacheLookup = new CacheLookupConfig();
        }
        cacheLookup.validate();
        // Default policy when none is configured: status 200, a header block whose lines end in CR
        // LF and which closes with an empty line, and an XML body granting every domain access to
        // all paths from the root. It is then validated like a configured policy.
        if (clientAccessPolicy == null) {
            clientAccessPolicy = new CacheResponseConfig();
            clientAccessPolicy.setStatus(200);
            clientAccessPolicy.setHeaders("Content-type: text/xml\r\nAccess-Control-Allow-Origin: *\r\n\r\n");
            clientAccessPolicy.setBody("<?xml version=\"1.0\" encoding=\"utf-8\"?><access-policy><cross-domain-access><policy><allow-from><domain uri=\"*\"/></allow-from><grant-to><resource path=\"/\" include-subpaths=\"true\" /></grant-to></policy></cross-domain-access></access-policy>");
        }
        if (clientAccessPolicy != null)
            clientAccessPolicy.validate();
        
        // if not specified, we serve a standard crossdomain.xml that allows access from any domain
        if (crossDomain == null) {
            // Built like the access-policy default above, with status 200 and the same CR
            // LF-terminated header block; its body also permits request headers from any domain.
            crossDomain = new CacheResponseConfig();
            crossDomain.setStatus(200);
            crossDomain.setHeaders("Content-type: text/xml\r\nAccess-Control-Allow-Origin: *\r\n\r\n");
            crossDomain.setBody("<?xml version=\"1.0\" ?><cross-domain-policy><allow-access-from domain=\"*\" /><allow-http-request-headers-from domain=\"*\" headers=\"*\" /></cross-domain-policy>");
        }
        if (crossDomain != null)
            crossDomain.validate();

        // Without a configured list the default array itself is used; otherwise both lists are
        // lowercased into one set. Example: a configured {"Extra.DLL"} becomes "extra.dll" plus
        // the two default names, three entries, in the set's iteration order rather than input
        // order; names differing only by case collapse into one.
        if (interceptModuleBlackList == null) // Use default
            interceptModuleBlackList = DEFAULT_BLACKLIST;
        else { // Merge with default
            Set set = new HashSet();
            for (String entry : interceptModuleBlackList) {
                set.add(entry.toLowerCase());
            }
            for (String entry : DEFAULT_BLACKLIST) {
                set.add(entry.toLowerCase());
            }
            interceptModuleBlackList = (String[]) set.toArray(new String[0]);
        }
        
        // Default canary stub: a case-insensitive sub-path pattern anchored at the start of the
        // given http URL, a header pattern accepting text that begins with GET (case-insensitive,
        // dot matching newlines), and a response whose only setting is status 404.
        // getChromeDataCompressionProxyCanaryStubConfig() then returns this stub for requests its
        // matcher accepts.
        if (chromeDataCompressionProxyCanaryStub == null) {
        	chromeDataCompressionProxyCanaryStub = new RequestResponseConfig();
        	chromeDataCompressionProxyCanaryStub.setSubPath("(?i)^http://check\\.googlezip\\.net/connect");
        	chromeDataCompressionProxyCanaryStub.setHeaders("(?si)^GET.*");
        	CacheResponseConfig response = new CacheResponseConfig();
        	response.setStatus(HttpURLConnection.HTTP_NOT_FOUND);
        	chromeDataCompressionProxyCanaryStub.setResponse(response);
        }
        chromeDataCompressionProxyCanaryStub.validate();
        // Each forwarding object is recreated only when null and then validated, so after
        // validate() getDataCompressionProxyForwardingConfig() and
        // getDcpForwardingEnabledDefaultUserSetting() operate on non-null objects.
        if (dcpForwarding == null) {
        	dcpForwarding = new DataCompressionProxyForwardingConfig();
        }
        dcpForwarding.validate();
        if (dcpForwardingAlternate == null){
        	dcpForwardingAlternate = new DataCompressionProxyForwardingAlternateConfig();
        }
        dcpForwardingAlternate.validate();
        if(wifiPrivacyForwardingConfig == null){
        	wifiPrivacyForwardingConfig = new WifiPrivacyOnlyProxyFowardingConfig();
        	}
        wifiPrivacyForwardingConfig.validate();
        /*
         * Reader system process list
         */
        if (procReaderSystemProcesses == null) {
            // Used only when no map was configured: six entries from Integer keys to string
            // labels, three of which share the BLUETOOTH label. A configured map is kept untouched
            // rather than merged with these defaults as the module blacklist is.
            procReaderSystemProcesses = new HashMap();
            procReaderSystemProcesses.put(Integer.valueOf(1002), "BLUETOOTH");
            procReaderSystemProcesses.put(Integer.valueOf(3001), "BLUETOOTH");
            procReaderSystemProcesses.put(Integer.valueOf(3002), "BLUETOOTH");
            procReaderSystemProcesses.put(Integer.valueOf(1006), "CAMERA");
            procReaderSystemProcesses.put(Integer.valueOf(1012), "INSTALLER");
            procReaderSystemProcesses.put(Integer.valueOf(1013), "MEDIASERVER");
        }

    }
		
}
