/*
 * Holds one application's configuration, loaded from YAML in an HTTP response body, and answers
 * per-request questions against it. newInstance builds the object through SnakeYAML's bean
 * setters, runs validate, and then stamps it with the response's ETag or Last-Modified value so
 * later isModified checks can compare against it. Request-matching methods take a URL, headers and
 * body and search the cache, pendingWrites, refreshOnRequest and ignorePostBodyDuringLookup rule
 * arrays in order, returning the first match. Several lookups fall back from the newer cache
 * section to the deprecated cachedPosts array. isUrlIgnoreCase is passed to every matcher, so it
 * governs URL comparison throughout.
 */
package com.velledex.common.config;

import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpDate;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpMessage;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.SiteAliasPatterns;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.yaml.snakeyaml.Yaml;

public class AppConfig implements  
		MoboConfigBase {
	/**
	 * Literal prefix the response body must start with before YAML parsing is attempted, so a
	 * config document has to open with its name key.
	 */
	private static final String PREAMBLE = "name";

	private static final long serialVersionUID = 1324270371654563950L;

	/**
	 * Each constant carries a display string returned by getName, which can differ from the
	 * constant's own name, e.g. MSOPORTAL gives "MSOPortal".
	 */
	public enum AppConfigName {
		GENERIC("Generic"),
		MOSS2007("MOSS2007"),
		MOSS2010("MOSS2010"),
		MOSS2003("MOSS2003"),
		MSOPORTAL("MSOPortal"),
		MSOWA("MSOWA"),
		SALESFORCE("Salesforce"),
		MSCRM("MSCRM"),
		GOOGLEMAPS("GoogleMaps"),
		GOOGLEDOCS("GoogleDocs"),
		TECHCRUNCH("TechCrunch"),
		LATIMES("LATimes"),
		NYTIMES("NYTimes"),
		BING("Bing"),
		YMAPS("Ymaps"),
		CSOD("CSOD"),
		PULSE("Pulse");
	
		private final String name;
		
		private AppConfigName(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
	}

	  /**
	   * Under JavaBean naming, the setter setImport makes the YAML key "import" fill importName,
	   * while the getter exposes it as importName.
	   */
	  public static class ExtenderConfig implements Serializable {
		private static final long serialVersionUID = -713452593989283248L;
		private String importName;
	 
	    public String getImportName() {
	      return importName;
	    }
	    public void setImport(String importName) {
	      this.importName = importName;
	    }
	  }
	
	private String name; // MOSS2010
	
	private String browser = "IE";  

	private String testObj = null;
	
	private int testInterval = 300;
	
	private int offlineTestInterval = 10;
	
	private int testAttempts = 3;
	
	private int cacheEngineTestInterval = 300;
	  
	/**
	 * 1000 * 20 gives a default of 20000.
	 */
	private long testTimeout = 1000 * 20;
	   
	private String testType = "HTTP";
	
	private long minFreshTime = 0;

	/**
	 * Starts non-null, so validate checks it unless a caller sets it to null.
	 */
	private AppConfigId id = new AppConfigId();
	
	private CrawlConfig sync = new CrawlConfig();
	
	/**
	 * Defaults to an empty array so validate's loop and getHostAliases never meet null unless
	 * setHostAliases stores one with assertions disabled.
	 */
	private String[] hostAliases = new String[] {};
	
	private boolean isUrlIgnoreCase = true;

	private boolean includeSubdomains = false;
	
	/**
	 * Defaults to the construction time formatted by HttpDate, so a config that was never stamped
	 * compares as modified against almost any stored value.
	 */
	private String lastMod = new HttpDate(new Date().getTime()).toString();
	
	private boolean pendingWritesEnabled = true;
	
	/**
	 * Stays true until setPendingWritesEnabled is called, and while true a debug build reports
	 * pending writes as enabled regardless of pendingWritesEnabled.
	 */
	private boolean pendingWritesEnabledUseDefaultValue = true;
	
	private boolean isDetectConfig = false;
	
	private boolean autoRestart = true;
	
	private boolean usernameInLookupKey = false;

    /**
     * Compared with exact, case-sensitive equality in isWhitelistedVerb, so "get" does not match
     * "GET".
     */
    private String[] whitelistedVerbs = {"GET", "HEAD", "PROPFIND", "GETLIB"};
    
    private boolean isUsernameIgnoreCase = true;
    
    private WriteRequestConfig[] pendingWrites;
    
    private RefreshConfig[] refreshOnRequest;
  
  private ExtenderConfig extender;

	private CacheConfig cache;
	
	private FormAuthConfig formAuth;
	
	/**
	 * 1000 * 60 * 2 gives a default of 120000.
	 */
	private long autoSyncIdleTime = 1000l * 60l * 2;
	
	private long wizardSyncIdleTime = 0;
	
	private boolean forceServerAuthOnline = false;

	private boolean forceServerAuthDuringFreshTime = true;
	
	private boolean reauthenticateAllRequests = false;	
	
	private boolean isScoutEnabledForCrawler = true;
	
	 private boolean isScoutEnabledForUser = true;
	
	 private boolean namespaceProcessingDisabled = false;
	
	 private boolean allowHostPortInLookupKey = true;
	 
	 private boolean allowHostPortInLookupKeySiteRoot = true;
	
	@Deprecated
	private AccountMatchConfig[] accountMatch;

	@Deprecated
	private CachedPostsConfig[] cachedPosts;
	
	/**
	 * Null means no request has its POST body ignored during lookup.
	 */
	private RequestMatcherConfig[] ignorePostBodyDuringLookup;
	
	public AppConfig() {
		super();

	}

	@Deprecated
	public AccountMatchConfig[] getAccountMatch() {
		return accountMatch;
	}

	public long getAutoSyncIdleTime() {
		return autoSyncIdleTime;
	}

	public String getBrowser() {
		return browser;
	}

	/**
	 * Unlike the field, this getter never returns null; callers must handle NotFoundException when
	 * no cache section was loaded.
	 */
	public CacheConfig getCache() throws NotFoundException {
		if (this.cache == null) {
			throw new NotFoundException("No cache config defined: " + this.name);
		}
		return cache;
	}

	public int getCacheEngineTestInterval() {
		return cacheEngineTestInterval;
	}
	
	/**
	 * Any NotFoundException from the cache's own lookup is passed on unchanged, so both "no cache"
	 * and "no match" reach the caller the same way.
	 */
	public CachePostConfig getCachePostConfig(String url, String headers, String body) throws NotFoundException {
		
		if (this.cache == null) {
			throw new NotFoundException("No CachedPosts configured");
		}
		return this.cache.getPostConfig(isUrlIgnoreCase, url, headers, body);
	}

	@Deprecated
	public CachedPostsConfig getCachedPostConfig(String url, String headers, String body) throws NotFoundException {
		
		if (this.cachedPosts == null) {
			throw new NotFoundException("No POST configs");
		}
		
		for (CachedPostsConfig postConfig : this.cachedPosts) {
			if (postConfig.isMatch(this.isUrlIgnoreCase, url, headers, body)) {
				return postConfig;
			}
		}
		throw new NotFoundException("No POST configs match url=" + url + " headers=" + headers + " body=" + body);
	}
	
	@Deprecated
	public CachedPostsConfig[] getCachedPosts() {
		return cachedPosts;
	}
	
	/**
	 * Fails early only when the cache is missing or has neither GET nor POST rules; a cache with
	 * rules of only one kind still reaches the lookup below, which may throw NotFoundException
	 * itself.
	 */
	public CachedRequestConfig getCachedRequestConfig(String url, String headers, String body) throws NotFoundException, ParseException {
		if (this.cache == null || (this.cache.getGets() == null && this.cache.getPosts() == null)) {
			throw new NotFoundException("No Cache config for app: " + this.name);				
		}
		// The header string is parsed solely to learn the request method, and a malformed request
		// line surfaces as ParseException.
		HttpRequest request = new HttpRequest(headers);

		String method = request.getRequestLine().getMethod();
						
		// Only the exact string "GET" selects the GET rules; every other method, for example
		// "HEAD" or "PUT", is looked up among the POST rules with the body.
		return  method.equals("GET")? this.cache.getGetConfig(isUrlIgnoreCase, url, headers) :  this.cache.getPostConfig(isUrlIgnoreCase, url, headers, body) ;	
	}
	
	/**
	 * Returns null rather than throwing when no POST rule matches or the matched rule has no
	 * canned response, logging the miss to standard error.
	 */
	public WriteRequestConfig.WriteResponseConfig getCannedPostConfig(String url, String headers, String body)  {
		
		WriteRequestConfig.WriteResponseConfig cannedPostConfig = null;
		
		try {
			cannedPostConfig = this.cache.getPostConfig(isUrlIgnoreCase, url, headers, body).getCannedResponse();
		} catch (NotFoundException e) {
			
			System.err.println("Canned post config not found for: " + url);
		}
		return cannedPostConfig;
	}
		
	public ExtenderConfig getExtender() {
		return extender;
	}

	public FormAuthConfig getFormAuth() throws NotFoundException {
		if (this.formAuth == null) {
			throw new NotFoundException("Form auth is not specified.");
		}
		return formAuth;
	}

	public String[] getHostAliases() {
		assert hostAliases != null;
		return hostAliases;
	}

	public AppConfigId getId() {
		return id;
	}

	public RequestMatcherConfig[] getIgnorePostBodyDuringLookup() {
		return ignorePostBodyDuringLookup;
	}

	public boolean getIncludeSubdomains() {
		return includeSubdomains;
	}

	public long getMinFreshTime() {
		return minFreshTime;
	}

	public String getName() {
		return name;
	}

	public int getOfflineTestInterval() {
		return offlineTestInterval;
	}

	public WriteRequestConfig[] getPendingWrites() {
		return pendingWrites;
	}

	/**
	 * With DebugHelper.IS_DEBUG true and no explicit setter call this returns true; once
	 * setPendingWritesEnabled(false) has run it returns false even in debug.
	 */
	public boolean getPendingWritesEnabled() {
		return (DebugHelper.IS_DEBUG && pendingWritesEnabledUseDefaultValue)? true: this.pendingWritesEnabled;
	}

	public RefreshConfig getRefreshConfig(String url, String headerLine, String contentType, byte[] body) throws ParseException {
		HttpRequest request = new HttpRequest(url, headerLine, contentType, body);
		return getRefreshConfig(headerLine, request.getHeadersString(), request.getBody());
	}
	
	/**
	 * Linear scan returning the first matching rule, so when several rules match a request, their
	 * order in refreshOnRequest decides the result; null when the array is null or nothing
	 * matches.
	 */
	public RefreshConfig getRefreshConfig(String url, String headers, byte[] body) {
		
		RefreshConfig found = null;
		
		if (this.refreshOnRequest != null) {
			
			// The body is converted once before the loop so each rule compares against the same
			// string; a null body stays null rather than becoming empty.
			String bodyAsString = (body != null)? HttpMessage.bodyToString(body): null;
			
			for (RefreshConfig refreshConfig : this.refreshOnRequest) {
				if (refreshConfig.isMatch(this.isUrlIgnoreCase, url, headers, bodyAsString)) {
					found = refreshConfig;
					break;
				}
			}
		}
		return found;
	}

	public RefreshConfig[] getRefreshOnRequest() {
		return refreshOnRequest;
	}

	/**
	 * Goes through getCachedRequestConfig, so a request whose method is not "GET" uses the POST
	 * rule's replacements, and every failure of that lookup propagates.
	 */
	public WriteRequestConfig.ReplacementValuesConfig[] getReplacementValuesConfig(String url, HttpRequest request) throws NotFoundException, ParseException {
		return getCachedRequestConfig(url, request.getHeadersString(), request.getBodyString()).getReplacements();
	}

	public CrawlConfig getSync() {
		return sync;
	}

	public int getTestAttempts() {
		return testAttempts;
	}
	
	public int getTestInterval() {
		return testInterval;
	}
	
	/**
	 * With no explicit test object, detect mode borrows MoboConfigInstance.getName(); otherwise
	 * the absence is reported as NotFoundException.
	 */
	public String getTestObj() throws NotFoundException {
		if (this.testObj == null) {
			if (this.isDetectConfig) {
				return MoboConfigInstance.getName();
			} else {
				throw new NotFoundException("No test object specified.");
			}
		} else {
			return this.testObj;
		}
	}

	public long getTestTimeout() {
		return testTimeout;
	}
	
	public String getTestType() throws NotFoundException {
		if (this.testType == null) {
			throw new NotFoundException("No test type set for: " + this.name);
		}
		return testType;
	}

	/**
	 * Returns a copy so callers cannot alter the list this config checks against.
	 */
	public String[] getWhitelistedVerbs() {
		return whitelistedVerbs.clone();
	}
	public long getWizardSyncIdleTime() {
		return wizardSyncIdleTime;
	}
	
	/**
	 * Delegates to the three-argument overload using the request's full header string and raw
	 * body.
	 */
	public WriteRequestConfig getWriteRequestConfig(String url, HttpRequest request) {
		return getWriteRequestConfig(url, request.getHeadersString(), request.getBody());
	}

	public WriteRequestConfig getWriteRequestConfig(String url, String headerLine, String contentType, byte[] body) throws ParseException {
		
		WriteRequestConfig writeConfig = null;
		
		if (this.pendingWrites != null) {
			HttpRequest request = new HttpRequest(url, headerLine, contentType, body);
			writeConfig = getWriteRequestConfig(headerLine, request.getHeadersString(), request.getBody());
		}
		return writeConfig;
	}

	/**
	 * Same first-match scan as getRefreshConfig but over pendingWrites; null means the request is
	 * not a pending write.
	 */
	public WriteRequestConfig getWriteRequestConfig(String url, String headerLine, byte[] body) {
		
		WriteRequestConfig found = null;
		
		if (this.pendingWrites != null) {			
			String bodyAsString = (body != null)? HttpMessage.bodyToString(body): null;
			
			for (WriteRequestConfig writeConfig : this.pendingWrites) {
				if (writeConfig.isMatch(this.isUrlIgnoreCase, url, headerLine, bodyAsString)) {
					found = writeConfig;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * True when any configured matcher accepts the request; contentType is accepted but not
	 * consulted here.
	 */
	public boolean ignorePostBodyDuringLookup(String url, String headers, String body, String contentType) {

		boolean ignore = false;
		
		if (this.ignorePostBodyDuringLookup != null) {
		 
			for (RequestMatcherConfig matcher : this.ignorePostBodyDuringLookup) {
				if (matcher.isMatch(this.isUrlIgnoreCase, url, headers, body)) {
					ignore = true;
					break;
				}
			}
		}
		return ignore;
	}

	public boolean isAllowHostPortInLookupKey() {
		return allowHostPortInLookupKey;
	}

	public boolean isAllowHostPortInLookupKeySiteRoot() {
		return allowHostPortInLookupKeySiteRoot;
	}

	public boolean isAutoRestart() {
		return autoRestart;
	}

	/**
	 * pCachePostConfig_SetOnly is an out-parameter: when a cache POST rule matches and the array
	 * has at least one slot, slot 0 receives that rule.
	 */
	public boolean isCachedPost(String url, HttpRequest request, CachePostConfig[] pCachePostConfig_SetOnly) {

		return isCachedPost(url, request.getHeadersString(), request.getBodyString(), pCachePostConfig_SetOnly);
	}

	public boolean isCachedPost(String url, String headerLine, String body) {
		return isCachedPost(url, headerLine, body, null);
	}

	public boolean isCachedPost(String url, String headerLine, String body,
			CachePostConfig[] pCachePostConfig_SetOnly) {

		boolean isCachedPost;
		
		// Without a cache section only the deprecated cachedPosts list can answer.
		if (this.cache == null) {
			isCachedPost = isCachedPostOld(url, headerLine, body);
		} else {
			try {
				CachePostConfig cachePostConfig = this.cache.getPostConfig(isUrlIgnoreCase, url, headerLine, body);
				// The slot is written only on a match in the cache section; a fallback match
				// through isCachedPostOld leaves it untouched, so callers cannot assume it was
				// filled.
				if (pCachePostConfig_SetOnly != null && pCachePostConfig_SetOnly.length > 0) {
					pCachePostConfig_SetOnly[0] = cachePostConfig;
				}
				assert cachePostConfig != null;
				isCachedPost = true;
			} catch (NotFoundException e) {
				// A miss in the cache section still gets a second chance against the deprecated
				// cachedPosts list.
				isCachedPost = isCachedPostOld(url, headerLine, body);
			}
		}
		return isCachedPost;
	}

	/**
	 * Turns getCachedPostConfig's exceptions into a boolean: false when cachedPosts is null or no
	 * entry matches.
	 */
	public boolean isCachedPostOld(String url, String headers, String body) {

		CachedPostsConfig postConfig = null;
		
		try {
			postConfig = getCachedPostConfig(url,  headers, body);
		} catch (NotFoundException e) {
			// ignore since we are just probing
		}	
		
		return postConfig != null;
	}

	/**
	 * A POST counts as canned only if a cache rule matches and that rule's canned response names a
	 * handler; a missing cache or no match gives false.
	 */
	public boolean isCannedPost(String url, String headers, String body) {

		boolean isCannedPost = false;
		try {			
			if (this.cache == null) {
				isCannedPost = false;			
			} else {
				WriteRequestConfig.WriteResponseConfig cannedResponse = this.cache.getPostConfig(isUrlIgnoreCase, url, headers, body).getCannedResponse();
				isCannedPost = cannedResponse != null && cannedResponse.getHandler() != null;				
			}
		} catch (NotFoundException e) {
			// ignore since we are just probing 
		}
		
		return isCannedPost;
	}

	public boolean isDetectConfig() {
		return isDetectConfig;
	}

	/**
	 * Any of the three flags forces this, so enabling reauthenticateAllRequests or
	 * forceServerAuthOnline also turns it on.
	 */
	public boolean isForceServerAuthDuringFreshTime() {
		return this.forceServerAuthDuringFreshTime || 
				this.forceServerAuthOnline ||
				this.reauthenticateAllRequests;
	}

	/**
	 * reauthenticateAllRequests alone is enough to force server auth online.
	 */
	public boolean isForceServerAuthOnline() {
		return this.forceServerAuthOnline || 
				this.reauthenticateAllRequests;
	}

	/**
	 * Checks run in order cache, pending writes, refresh rules and finally the verb whitelist,
	 * returning true on the first hit; a request matching no rule is still accepted if its method
	 * is whitelisted, e.g. "PROPFIND" by default.
	 */
	public boolean isMobolized(String method, String url, String body) {
		if (this.cache != null && this.cache.isMobolized(isUrlIgnoreCase, url, body)) {
			return true;
		}
		
		if (this.pendingWrites != null) {
			for (WriteRequestConfig writeRequest : this.pendingWrites) {
				// This five-argument isMatch is called with the body in the position the header
				// string takes in the four-argument form used by getWriteRequestConfig, and with
				// null last.
				if (writeRequest.isMatch(true, this.isUrlIgnoreCase, url, body, null)) {
					return true;
				}
			}
		}
		
		if (this.refreshOnRequest != null) {
			for (RefreshConfig refreshConfig : this.refreshOnRequest) {
				if (refreshConfig.isMatch(true, this.isUrlIgnoreCase, url, body, null)) {
					return true;
				}
			}
		}
		 
		return isWhitelistedVerb(method);
	}

	/**
	 * Plain string comparison against the stored value, so the argument must be in the same
	 * textual form that setLastModified stored; any difference counts as modified.
	 */
	public boolean isModified(HttpDate lastMod) {
		return (!this.lastMod.equals(lastMod.toString()));
	}
	
	public boolean isModified(String lastMod) {
		return (!this.lastMod.equals(lastMod));
	}
	public boolean isNamespaceProcessingDisabled() {
		return namespaceProcessingDisabled;
	}

	/**
	 * Without a cache section nothing is treated as page navigation.
	 */
	public boolean isPageNavigation(String url) {	
		return (this.cache != null)? this.cache.isPageNavigation(url, this.isUrlIgnoreCase): false;
	}

	public boolean isReauthenticateAllRequests() {
		return reauthenticateAllRequests;
	}
		
	/**
	 * Chooses the crawler or user flag by caller type; both default to true.
	 */
	public boolean isScoutEnabled(boolean forCrawler) {
		return forCrawler?this.isScoutEnabledForCrawler:this.isScoutEnabledForUser;
	}
	
	public boolean isScoutEnabledForCrawler() {
		return isScoutEnabledForCrawler;
	}
	
	public boolean isScoutEnabledForUser() {
		return isScoutEnabledForUser;
	}
	
	public boolean isUrlIgnoreCase() {
		return isUrlIgnoreCase;
	}

	public boolean isUsernameIgnoreCase() {
		return isUsernameIgnoreCase;
	}
	
	public boolean isUsernameInLookupKey() {
		return usernameInLookupKey;
	}
	
	@Deprecated
	public void setAccountMatch(AccountMatchConfig[] pAccountMatch) {
		this.accountMatch = pAccountMatch;
	}	
	
	public void setAllowHostPortInLookupKey(boolean allowHostPortInLookupKey) {
		this.allowHostPortInLookupKey = allowHostPortInLookupKey;
	}

	public void setAllowHostPortInLookupKeySiteRoot(
			boolean allowHostPortInLookupKeySiteRoot) {
		this.allowHostPortInLookupKeySiteRoot = allowHostPortInLookupKeySiteRoot;
	}

	public void setAutoRestart(boolean autoRestart) {
		this.autoRestart = autoRestart;
	}

	public void setAutoSyncIdleTime(long syncIdleTime) {
		this.autoSyncIdleTime = syncIdleTime;
	}

	public void setBrowser(String browser) {
		this.browser = browser;
	}

	public void setCache(CacheConfig cache) {
		this.cache = cache;
	}

	public void setCacheEngineTestInterval(int cacheEngineTestInterval) {
		this.cacheEngineTestInterval = cacheEngineTestInterval;
	}

	@Deprecated
	public void setCachedPosts(CachedPostsConfig[] cachedPosts) {
		this.cachedPosts = cachedPosts;
	}

	public void setDetectConfig(boolean isDetectConfig) {
		this.isDetectConfig = isDetectConfig;
	}

	public void setExtender(ExtenderConfig extnd) {
		this.extender = extnd;
	}

	public void setForceServerAuthDuringFreshTime(
			boolean forceServerAuthDuringFreshTime) {
		this.forceServerAuthDuringFreshTime = forceServerAuthDuringFreshTime;
	}

	public void setForceServerAuthOnline(boolean forceServerAuthOnline) {
		this.forceServerAuthOnline = forceServerAuthOnline;
	}
	
	public void setFormAuth(FormAuthConfig formAuth) {
		this.formAuth = formAuth;
	}

	/**
	 * The assert runs only with assertions enabled; otherwise a null is stored and validate's loop
	 * over hostAliases will throw NullPointerException.
	 */
	public void setHostAliases(String[] pHostAliases) {
		assert pHostAliases != null;
		this.hostAliases = pHostAliases;
	}

	public void setId(AppConfigId pId) {
		this.id = pId;
	}

	public void setIgnorePostBodyDuringLookup(RequestMatcherConfig[] ignorePostBodyDuringLookup) {
		this.ignorePostBodyDuringLookup = ignorePostBodyDuringLookup;
	}

	public void setIncludeSubdomains(boolean ncldSubDomains) {
		this.includeSubdomains = ncldSubDomains;
	}

	/**
	 * Stores the formatted string, keeping lastMod comparable through isModified(String).
	 */
	public void setLastModified(HttpDate lastMod) {
		this.lastMod = lastMod.toString();
	}

	public void setLastModified(String lastMod) {
		this.lastMod = lastMod;
	}

	public void setMinFreshTime(long minFreshTime) {
		this.minFreshTime = minFreshTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNamespaceProcessingDisabled(boolean namespaceProcessingDisabled) {
		this.namespaceProcessingDisabled = namespaceProcessingDisabled;
	}

	public void setOfflineTestInterval(int offlineTestInterval) {
		this.offlineTestInterval = offlineTestInterval;
	}

	/**
	 * Keeps a copy of the array, so later changes to the caller's array do not reach this config;
	 * the elements themselves are shared, and a null argument throws NullPointerException.
	 */
	public void setPendingWrites(WriteRequestConfig[] pendingWrites) {
		this.pendingWrites = pendingWrites.clone();
	}

	/**
	 * Clearing the use-default flag makes the explicit value win over the debug-build override in
	 * getPendingWritesEnabled.
	 */
	public void setPendingWritesEnabled(boolean pendingWrites) {
		this.pendingWritesEnabledUseDefaultValue = false;
		this.pendingWritesEnabled = pendingWrites;
	}

	public void setReauthenticateAllRequests(boolean pReauthenticateAllRequests) {
		this.reauthenticateAllRequests = pReauthenticateAllRequests;
	}

	/**
	 * Copies the array like setPendingWrites, with the same null behaviour and shared elements.
	 */
	public void setRefreshOnRequest(RefreshConfig[] refreshOnRequest) {
		this.refreshOnRequest = refreshOnRequest.clone();
	}

	public void setScoutEnabledForCrawler(boolean enabled) {
		this.isScoutEnabledForCrawler = enabled;
	}

	public void setScoutEnabledForUser(boolean enabled) {
		this.isScoutEnabledForUser = enabled;
	}

	public void setSync(CrawlConfig sync) {
		this.sync = sync;
	}

	public void setTestAttempts(int testAttempts) {
		this.testAttempts = testAttempts;
	}

	public void setTestInterval(int pTestInterval) {
		this.testInterval = pTestInterval;
	}

	public void setTestObj(String pTestObj) {
		this.testObj = pTestObj;
	}

	public void setTestTimeout(long pTestTimeout) {
		this.testTimeout = pTestTimeout;
	}
	public void setTestType(String testType) {
		this.testType = testType;
	}
	public void setUrlIgnoreCase(boolean isUrlIgnoreCase) {
		this.isUrlIgnoreCase = isUrlIgnoreCase;
	}
	
	public void setUsernameIgnoreCase(boolean usernameIgnoreCase) {
		this.isUsernameIgnoreCase = usernameIgnoreCase;
	}
	public void setUsernameInLookupKey(boolean usernameInLookupKey) {
		this.usernameInLookupKey = usernameInLookupKey;
	}

	/**
	 * Copies the caller's array so later changes to it cannot alter which verbs isWhitelistedVerb
	 * accepts.
	 */
	public void setWhitelistedVerbs(String[] whitelistedVerbs) {
		this.whitelistedVerbs = whitelistedVerbs.clone();
	}

	public void setWizardSyncIdleTime(long wizardSyncIdleTime) {
		this.wizardSyncIdleTime = wizardSyncIdleTime;
	}
	
	/**
	 * Stops at the first problem by throwing IllegalArgumentException; name and sync are required,
	 * while id, cache and formAuth are checked only when present.
	 */
	@Override
	public void validate() {
		if (name == null) {
			throw new IllegalArgumentException("Name is not set: app=" + name);
		}
		
		if (id != null) {
			id.validate();
		}
		
		if (sync == null) {
			throw new IllegalArgumentException( "Crawl data is not set: app=" + name);
		}
		sync.validate();
		
		if (cache != null) {
			cache.validate();
		}
		
		if (this.formAuth != null) {
			this.formAuth.validate();
		}
		// Each alias must satisfy SiteAliasPatterns.validateAlias; an empty array passes without
		// checks.
		for (String host : hostAliases) {
			if (!SiteAliasPatterns.validateAlias(host)) {
				throw new IllegalArgumentException( "Invalid host alias: " + host + " app=" + name);
			}
		}
		
		// Every pending-write rule is validated individually, so one bad rule rejects the whole
		// config.
		if (this.pendingWrites != null) {
			
			for (WriteRequestConfig writeRequestConfig : this.pendingWrites) {
				writeRequestConfig.validate();
			}
		}
	}
    
    /**
     * Rejects, with NotFoundException, a response with no body or one not starting with PREAMBLE,
     * before any YAML parsing happens.
     */
    public static AppConfig newInstance(HttpResponse httpResponse) throws NotFoundException, ParseException {
        
    	if (httpResponse.getBody() == null) {
    		throw new NotFoundException("No response body");
    	}
    	String body = httpResponse.getBodyString();

    	if (!body.startsWith(PREAMBLE)) {
    		throw new NotFoundException("Not an app config.");
    	}
        Yaml tmpYaml = new Yaml();
        
        try {
        	// SnakeYAML builds the object through the no-argument constructor and the bean
        	// setters, so field defaults remain for keys the document omits and setters such as
        	// setPendingWrites apply their copying.
        	AppConfig pAppConfig =  tmpYaml.loadAs(body, AppConfig.class);
        	pAppConfig.validate();
        	// The ETag is preferred; Last-Modified is used only when no ETag is present, and with
        	// neither the construction-time default stays in lastMod.
        	if (httpResponse.getHeaders().getValue(HttpHeaderType.ETAG) != null) {
                pAppConfig.setLastModified(httpResponse.getHeaders().getHeaderLine(HttpHeaderType.ETAG));
            }
            else if (httpResponse.getHeaders().getValue(HttpHeaderType.LAST_MODIFIED) != null) {
                pAppConfig.setLastModified(httpResponse.getHeaders().getHeaderLine(HttpHeaderType.LAST_MODIFIED));
            }
        
        	return pAppConfig;
        	
        } catch (IllegalArgumentException iae) {
        	
        	// Validation failures are reported as ParseException with offset 0, so callers handle
        	// a bad config the same way as unparsable input.
        	throw new ParseException("Config validation failed: " + iae.getMessage(), 0);
        }
    }
	
	  /**
	   * Null method or null whitelist both give false; otherwise the method must equal one entry
	   * exactly, including case.
	   */
	  private boolean isWhitelistedVerb(String method) {
			boolean isWhiteListed = false;
		  		  
		  if (method != null && this.whitelistedVerbs != null) {
			  for (String whitelistedVerb : this.whitelistedVerbs) {
				  if (method.equals(whitelistedVerb)) {
					  isWhiteListed = true;
			  		break;			
				  }
			  }
		  }
		  		
		  return isWhiteListed;
	  }
	
}
