/*
 * Gathers static helpers for accounts. Lookups run through an object manager, which is the
 * LocalAccountManager singleton unless one is passed in. An account's app configuration is
 * resolved through a chain of fallbacks that ends at the config's default app, and an app can also
 * be detected from a URL's host or from a response's headers and body. Form-based login requests
 * and responses are recognised through the account's form auth config. New accounts are filled
 * from the global config or from a template. Most methods read the shared config from
 * MoboConfigInstance.get() on each call and turn NotFoundException into false, an empty result or
 * a default.
 */
package com.velledex.common.database.accounts;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.AppConfigId;
import com.velledex.common.config.AppConfigId$AppIdMode;
import com.velledex.common.config.AuthConfig;
import com.velledex.common.config.FormAuthConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.RequestMatcherConfig;
import com.velledex.common.crawl.CrawlRequestMatcher;
import com.velledex.common.database.core.ObjectManagerAPI;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.agent.AccountStore;
import com.velledex.manager.servers.LocalAccountManager;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.dom.DocFactory;
import com.velledex.web.dom.DomHelper;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.HttpHelper;
import com.velledex.web.net.UrlHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import se.fishtank.css.selectors.NodeSelectorException;

public class AccountHelper
{
	static final Logger				LOGGER			= Logger.getLogger(AccountHelper.class);

	/**
	 * Reserved accounts, each with the uid of its ordinal.
	 */
	public enum RESERVED_UID {
		/**
		 * Order matters: isUidReserved treats every uid from the first constant's ordinal to the
		 * last's as reserved (0 to 2 here), so adding or reordering constants changes which uids
		 * getAccount looks up with reserved accounts included.
		 */
		SYNC_PENDING, INTERNAL_URL, NON_MOBOLIZED;

		/**
		 * Runs once per constant, when the enum is initialised, so getAccount always returns the
		 * same instance; ordinal() is already set at this point, which gives SYNC_PENDING uid 0,
		 * INTERNAL_URL uid 1 and NON_MOBOLIZED uid 2.
		 */
		private final Account _account = new Account(ordinal());

		public Account getAccount() {
			return _account;
		}
	}

	private AccountHelper() {		
	}
	
	/**
	 * getFirst signals "no match" by throwing NotFoundException, which maps to false; any other
	 * failure is logged and also gives false, so callers cannot tell a failed lookup from an
	 * absent account.
	 */
	public static boolean accountExistsForDomain(ObjectManagerAPI omapi, String domain) {
		try {
			omapi.getFirst(new AccountManagerMatcher(domain, null));
			return true;
		} catch (NotFoundException nfe) {
			// Do nothing
		} catch (Exception unexpected) {
			LOGGER.warn("Error retrieving account, domain=" + domain, unexpected);
		}
		return false;		
	}
	
	private static boolean compareAppDomain(AppConfigId ident, URL url) 
	{
		try {
			return url.getHost().matches(ident.getDomain());
		} catch (RuntimeException ex) {
			return false;
		}
	}
	
	/**
	 * Prefers the newer list of response matchers; only when that is absent does it fall back to
	 * the single header name/value pair, and it returns false if neither is configured.
	 */
	public static boolean compareAppHeader(AppConfigId ident, HttpResponse response)
	{		
		if (ident.getResponses() != null) {
			return compareAppHeader(ident.getResponses(), response);
		} else if (ident.getName() != null && ident.getValue() != null) {
			return compareAppHeaderOld(ident, response.getHeaders());			
		} else {
			LOGGER.error("Missing header-based app ID");
			return false;
		}
	}
	
	/**
	 * Stops at the first matcher that accepts the response's header string and body string; an
	 * empty array gives false.
	 */
	public static boolean compareAppHeader(RequestMatcherConfig[] responseIdents, HttpResponse response) {
		boolean result = false;
		for (RequestMatcherConfig ident : responseIdents) {
			if (ident.isMatch(true, null, response.getHeadersString(), response.getBodyString())) {
				result = true;				
				break;
			}			
		}
		return result;
	}
	
	@Deprecated
	public static boolean compareAppHeaderOld(AppConfigId ident, HttpHeaders headers)
	{
		// Every value of the named header is tried as a full-string regex match; null values are
		// skipped, and an invalid pattern is logged once per value while the loop goes on, so it
		// ends as false.
		List headerValues = headers.getValues(ident.getName());
		if (headerValues != null) {
			for (String headerValue : (List<String>)headerValues) {
				if (headerValue != null) {
					try {
						if (headerValue.matches(ident.getValue())) {
							return true;
						}
					} catch (PatternSyntaxException pattex) {
						LOGGER.error("Invalid App ID pattern", pattex);
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public static void createAccount(Account account) {
		createAccount(account, LocalAccountManager.getInstance());
	}
	
	/**
	 * Any failure from the object manager is logged and rethrown unchecked, with the original
	 * exception as its cause.
	 */
	public static void createAccount(Account account, ObjectManagerAPI omapi) {
		try {		
			omapi.createObject(account);
		} catch (Exception ex) {
			LOGGER.error("Unexpected error creating account", ex);
			throw new IllegalStateException(ex);
		}
	}

	public static void createAccountForDomain(String domain, boolean isUsageBased, Preferences prefs,
			AccountStore accountStore) throws MalformedURLException {
		Account acct = new Account();
		// Config defaults are applied first; sync depth and test interval are then resolved
		// through the account's app fallbacks and stored on the account itself.
		AccountHelper.setAccountDefaultFromConfigFile(acct);
		acct.setSyncDepth(AccountHelper.getSyncDepth(acct));
		acct.setTestInterval(AccountHelper.getTestInterval(acct, prefs));
		
		acct.setUrl(domain);
		acct.setAutoBaseUrl(true);
		// The usage-based flag is only ever switched on here; false leaves the account's own
		// default in place.
		if (isUsageBased) {
			acct.setUsageBasedAccount(true);
		}
		// The account is handed to the given store rather than passed to createAccount.
		accountStore.add(acct);
	}
	
	public static void deleteAccountPendingRequests(Account account) {
	}
	
	/**
	 * The account's current app is tried first, so while it still matches it wins over apps listed
	 * earlier in the config; only then are all configured apps scanned. An unparsable account URL
	 * is a programming error here and throws IllegalStateException.
	 */
	public static AppConfig detectAppByHeaders(Account account, HttpResponse response) throws NotFoundException
	{
		URL url;
		try {
			url = new URL(account.getUrl());
		} catch (MalformedURLException urlex) {
			throw new IllegalStateException("URL is invalid: " + account.getUrl());
		}
		
		// Special case: check given app first
		try {
			return detectAppByHeaders(url, response, new AppConfig[] { AccountHelper.getApp(account) });
		} catch (NotFoundException appNotFound) {
			// Ignore
			LOGGER.debug("App no longer matches: app=" + AccountHelper.getApp(account).getName() + ": acct=" + account);
		}
		
		return detectAppByHeaders(url, response, MoboConfigInstance.get().getApps());
	}

	/**
	 * Apps are tried in array order and the first match wins. Apps without an id cannot be
	 * auto-discovered, and a NotFoundException raised while checking one app only skips that app.
	 */
	public static AppConfig detectAppByHeaders(URL url, HttpResponse response, AppConfig[] apps) throws NotFoundException
	{
		for (AppConfig app : apps) {
			// If no app ID is found, it means no auto-discovery possible: move on
			if (app.getId() == null) {
				continue;
			}
			
			try {
				// A DOMAIN-mode app needs a host match, plus a response match when it also lists
				// responses. If the host matches but the response check fails, the HEADER branch
				// is not tried and the loop moves on to the next app.
				if (url != null && AppConfigId$AppIdMode.DOMAIN.matches(app.getId().getMode()) && compareAppDomain(app.getId(), url)) {
					if (!app.getId().hasResponses() || compareAppHeader(app.getId(), response)) {
						return app;
					}
				} else if (response != null && AppConfigId$AppIdMode.HEADER.matches(app.getId().getMode())
						&& AccountHelper.compareAppHeader(app.getId(), response)) {
					return app;
				}
			} catch (NotFoundException notInvalidFmt) {
				// Ignore
			}
		}
		
		throw new NotFoundException("No matching App found: url=" + url + " response=" + response);	
	}
	
	/**
	 * Only redirects are examined. The Location target is looked up among the configured auth
	 * entries, and on a hit the auth name is written to the account, logged as either a new
	 * detection or a change; any miss returns false and leaves the account unchanged.
	 */
	public static boolean detectFormAuth(Account acct, HttpResponse response) {
		if (HttpHelper.isRedirect(response.getStatusLine().getStatusCode())) {
			String location = response.getHeaders().getValue(HttpHeaderType.LOCATION);
			try {
				AuthConfig auth = MoboConfigInstance.get().getAuthByUrl(location);

				// Detect form login
				if (acct.getFormAuthName() == null || auth.getName().equals(acct.getFormAuthName())) {
					LOGGER.warn("Form-based login detected: type=" + auth.getName() + " acct=" + acct);
				} else {
					LOGGER.warn("Form-based login changed: prev=" + acct.getFormAuthName()
							+ " new=" + auth.getName() + " acct=" + acct);
				}

				acct.setFormAuthName(auth.getName());
				
				return true;
			} catch (NotFoundException notfound) {
				// Do nothing
			}
		}

		return false;
	}

	public static Account getAccount(int uid) throws NotFoundException {
		try {
			// Reserved uids (0 to 2) are searched with reserved accounts included; all other uids
			// are searched without that flag set.
			AccountManagerMatcher matcher = new AccountManagerMatcher(uid);
			if (isUidReserved(uid)) {
				matcher.setIncludeReservedAccounts(true);
			}
			return (Account) LocalAccountManager.getInstance().getFirst(matcher);
		} catch (NotFoundException nfe) {
			throw nfe;
		} catch (Exception ex) {
			// Wraps any other failure, so callers deal with only one checked exception type.
			throw new NotFoundException(ex);
		}
	}
	
	/**
	 * A lookup failure is logged and gives an empty array, so callers never receive null.
	 */
	public static Account[] getAccounts(String path, String username, String subpath, boolean isUrlSimilar)
	{
		try {
			return LocalAccountManager.getInstance().getAll(
					new AccountManagerMatcher(
							null, 
							username, 
							path, 
							isUrlSimilar, 
							null, 
							subpath));
		} catch (Exception ex) {
			LOGGER.error("Unexpected error retrieving accounts for url: " + path, ex);
			return new Account[] { };
		}			
	}
	
	/**
	 * Resolution order: no account gives the default app; an account with no app config, forced
	 * type or app type also gives the default app straight away; otherwise the account's own
	 * config is tried, then the forced type, then the original type, then the default. It never
	 * throws NotFoundException.
	 */
	public static AppConfig getApp(MoboConfig appConfig, Account acct)
	{				
		if (acct == null) {
			return appConfig.getDefaultApp();
		} else {
			// We need to special case this here, to avoid the "check existence" calls to the config mgr everywhere else
			if (!acct.isAppConfigSet() && acct.getAppTypeForce() == null && ! acct.isAppTypeSet()) {
				return appConfig.getDefaultApp();
			}
			
			// Use current app
			try {
				return acct.getAppConfig();
			} catch (NotFoundException notfound) {
				// Do nothing
			}
			
			// Try reloading current type (in case config has changed)
			try {
				return appConfig.getApp(acct.getAppTypeForce());								
			} catch (NotFoundException notfound) {
				// Do nothing
			}
			
			// Try reloading original type (in case config has changed)
			try {
				return appConfig.getApp(acct.getAppType());								
			} catch (NotFoundException notfound) {
				// Do nothing
			}
		}
		
		// Use default app (as last resort)
		return appConfig.getDefaultApp();
	}
	
	public static AppConfig getApp(Account acct)
	{
		return getApp(MoboConfigInstance.get(), acct);
	}
	
	/**
	 * Candidates are only computed when the config asks to show skipped sync items or the admin or
	 * debug flag is on. App-specific candidates for the subpath come first and the global ones are
	 * the fallback. The empty lists returned are immutable, so callers must not add to them.
	 */
	public static List getCandidateEventables(Account acct, String subpath) {
		if (MoboConfigInstance.get().getGlobal().isSyncShowSkipped() || DebugHelper.IS_ADMIN_MODE || DebugHelper.IS_DEBUG) {
			AppConfig app = AccountHelper.getApp(acct);
		
			try {
				return app.getSync().getEventableCandidatesBySubPath(subpath, app.isUrlIgnoreCase());
			} catch (NotFoundException nfex ) {
				// Do nothing
			}
			try {
				// Fall back to the global candidates
				return MoboConfigInstance.get().getGlobal().getSyncEventableCandidatesBySubPath(subpath, app.isUrlIgnoreCase());
			} catch (NotFoundException nfex ) {
				return Collections.emptyList();
			}		
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * A form auth name stored on the account takes priority; if that name no longer resolves, this
	 * throws instead of falling back to the app's own form auth.
	 */
	public static FormAuthConfig getFormAuth(Account acct) throws NotFoundException {
		// If auth config is set via separate URL, use it
		if (acct.getFormAuthName() != null) {
			return MoboConfigInstance.get().getAuthByName(acct.getFormAuthName()).getFormAuth();
		}
		
		// Fallback to default: "local" login info
		return AccountHelper.getApp(acct).getFormAuth();
	}
	
	public static int getPendingItemsCount(Account acct) {
		return 0;
	}
	
	/**
	 * Includes download and update requests and passes null for the delete flag, unlike the
	 * four-flag overload.
	 */
	public static CrawlRequestMatcher getPendingItemsMatcher(int uid) {
		return getPendingItemsMatcher(uid, Boolean.TRUE, Boolean.TRUE);
	}
	
	public static CrawlRequestMatcher getPendingItemsMatcher(int uid, Boolean downloadRequestsIncluded, Boolean updateRequestsIncluded) {
		return new CrawlRequestMatcher(
				uid, 
				null, 
				null, 
				null, 
				downloadRequestsIncluded,
				updateRequestsIncluded,
				null);
	}
	
	public static CrawlRequestMatcher getPendingItemsMatcher(int uid, Boolean downloadRequestsIncluded, Boolean updateRequestsIncluded, Boolean deleteReqeustsIncluded) {
		return new CrawlRequestMatcher(
				uid, 
				null, 
				null, 
				null, 
				downloadRequestsIncluded,
				updateRequestsIncluded,
				deleteReqeustsIncluded);
	}
	
	/**
	 * Gives "" when the account has no name, so comparisons such as the one in
	 * isMatchingManagedAccount cannot fail; two unnamed accounts therefore compare equal.
	 */
	public static String getSafeName(Account acct)
	{
		try {
			return acct.getName();
		} catch (NotFoundException nofind) {
			return "";
		}
	}
	
	/**
	 * The account's own sync depth wins; if it has none, the sync depth of its resolved app is
	 * used.
	 */
	public static int getSyncDepth(Account acct)
	{
		try {
			return acct.getSyncDepth();
		} catch (NotFoundException notfound) {
			return AccountHelper.getApp(acct).getSync().getDepth();
		}		
	}
	
	/**
	 * Uses the same fallback as getSyncDepth, but for the maximum depth.
	 */
	public static int getSyncDepthMax(Account acct) throws NotFoundException
	{
		try {
			return acct.getSyncDepthMax();
		} catch (NotFoundException notfound) {
			return AccountHelper.getApp(acct).getSync().getDepthMax();
		}		
	}
	
	/**
	 * In auto test mode the app's interval is used, otherwise the account's; the result is then
	 * raised to the global offline minimum, so an interval of 30 with a minimum of 60 gives 60.
	 */
	public static int getTestInterval(Account acct, Preferences appConfig)
	{
		return Math.max(
				(acct.isTestModeAuto() ? AccountHelper.getApp(acct).getTestInterval() : acct.getTestInterval()),
				getTestIntervalMinimum(appConfig));
	}
	
	public static int getTestIntervalMinimum(Preferences appConfig)
	{
		return MoboConfigInstance.get().getGlobal().getTestIntervalMinOffline();
	}

	/**
	 * In auto mode the app timeout is returned as is. Otherwise the account's timeout is
	 * multiplied by 1000, and the app timeout, unscaled, is used when the account has none.
	 */
	public static long getTestTimeout(Account acct) {
		if (acct.isTestModeAuto()) {
			return AccountHelper.getApp(acct).getTestTimeout();
		} else {
			// Use configured timeout value unless not found in which case we use default
			long timeout;
			try {
				timeout = acct.getTestTimeout() * 1000;				
			} catch (NotFoundException notfound) {
				timeout = AccountHelper.getApp(acct).getTestTimeout();				
			}
			
			// Reset timeout value
			if (timeout < 0) {
				timeout = -1;
			}
			
			return timeout;
		}
	}

	/**
	 * Records the app name as the account's app type, then copies the app's settings onto the
	 * account.
	 */
	public static void initAppConfig(Account acct, AppConfig config)
	{
		acct.setAppType(config.getName());
		
		// Should this be re-set every single time?
		if (config.getHostAliases().length > 0) {
			if (acct.getHostAliases().length > 0) {
				LOGGER.warn("Clearing out old host aliases: " + Arrays.toString(acct.getHostAliases()));
			}
			acct.setHostAliases(config.getHostAliases());
		}
		
		// Should this be re-set every single time?
		try {
			acct.setTestType(Account.ConnectTestType.getType(config.getTestType()));
		} catch (NotFoundException nfe) {
			// An unknown test type is only logged, and the account keeps its previous test type.
			LOGGER.error("Invalid test type: app=" + config);
		}
		
		// This flag is only ever switched on here and never back off.
		if (config.isUsernameInLookupKey()) {
			LOGGER.warn("Enabling username-based caching: previous value=" + acct.isUsernameInLookupKey());
			acct.setUsernameInLookupKey(true);
		}
	}
	
	/**
	 * A disabled account matches no URL. An enabled one matches a sub-path of its URL or the same
	 * URL, taking site alias patterns into account, with case sensitivity decided by the account's
	 * app.
	 */
	public static boolean isAccountUrl(Account acct, String url)
	{
		// Must be enabled
		if (acct.isEnabled()) {
			AppConfig app = AccountHelper.getApp(acct);

			// Must be a sub-path URL or match one of the the sub-path aliases, or equal to one of the 
			// site aliases (equivalent to the reverse of isUrlOtherHost)
			return UrlHelper.isSubPath(
					acct.getUrl(), 
					acct.getSiteAliasesPatterns(), 
					url, 
					app.isUrlIgnoreCase()) || UrlHelper.isUrlSame(
							acct.getUrl(), 
							acct.getSiteAliasesPatterns(), 
							url, 
							app.isUrlIgnoreCase(),
							true, // Always trim trailing separator
							false); 			
		}
		
		return false;
	}

	/** Matches on URL and username */
	public static boolean isExisting(String url, String username)
	{
		// Exact URL matching (isUrlSimilar false); because a failed lookup gives an empty array,
		// it also gives false.
		return getAccounts(url, username, null, false).length > 0;
	}
	/** Matches on URL and username (case-insensitive) */
	public static boolean isExisting(String url, String username, Account[] accts)
	{
		// A null array gives false and a null username counts as "". Only the given username is
		// trimmed before the case-insensitive comparison, not the account's stored user.
		if (accts != null) {
			if (username == null) {
				username = "";
			}
			
			for (Account acct : accts) {
				if (UrlHelper.isUrlSame(acct.getUrl(), acct.getSiteAliasesPatterns(), url)) {
					if (acct.getUser().equalsIgnoreCase(username.trim())) {
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if form auth is not disabled for the account and a form auth
	 * configuration can be found for it.
	 */
	public static boolean isFormAuth(Account acct) {
		if (acct.isFormAuthDisabled()) {
			return false;
		} else {
			try {
				// The returned config is discarded; only whether the lookup succeeds matters.
				AccountHelper.getFormAuth(acct);
				return true;
			} catch (NotFoundException notfound) {
				return false;
			}
		}		
	}
	
	/**
	 * Three checks run in order: whether the expected URL equals the login target URL, which comes
	 * from the account or else from the form auth and is resolved against the account URL; whether
	 * it is a login page URL; and whether a POST config matches. An account without form auth
	 * gives false.
	 */
	public static boolean isFormLoginRequest(Account acct, String expectedUrl, String url, String postFormId) {
		try {
			FormAuthConfig formAuth = AccountHelper.getFormAuth(acct);

			// Check if we are dealing with an explicit login request URL
			try {
				String loginTargetUrl;
				
				// Get login target definitions
				try {
					loginTargetUrl = acct.getLoginTargetUrl();
				} catch (NotFoundException notDefinedStrict) {													
					loginTargetUrl = formAuth.getLoginTargetUrl();
				}
			
				// Determine if the requested URL is the same as the login target URL
				if (UrlHelper.isUrlSame(expectedUrl, null, UrlHelper.hrefToUrl(acct.getUrl(), loginTargetUrl), true, true, true)) {
					return true;
				}				
			} catch (NotFoundException notfound) {
				// No login target defined: log and move on to next phase
				LOGGER.info("No login target defined: " + acct + " auth=" + acct.getFormAuthName());
			} catch (MalformedURLException badurl) {
				// A missing or malformed login target is only logged, so the later checks still
				// run.
				LOGGER.error("Bad login URL defined: " + StringUtils.defaultString(badurl.getMessage()));
			}
			
			// Check if we are dealing with a login page URL
			// Post params are ignored here
			if (isLoginUrl(acct, expectedUrl)) {
				return true;
			}
			
			// Check if the post target matches the account target
			try {
				// The POST config found is discarded; a throw means the request is not a login
				// POST.
				formAuth.getRequests().getPostConfig(false, expectedUrl, url, postFormId);
				return true;
			} catch (NotFoundException notfound) {
				LOGGER.debug("Not a cachable POST for login");
				return false;
			}
		} catch (NotFoundException notfound) {
			return false;
		}
	}
	
	/**
	 * A 200 response counts as a login response only if it parses as a document containing the
	 * form picked out by the configured CSS selector. A 301 or 302 counts only if its Location
	 * points to a login URL. Any other status, or an account without form auth, gives false.
	 */
	public static boolean isFormLoginResponse(Account acct, String expectedUrl, HttpResponse response) {
		try {
			FormAuthConfig formAuth = AccountHelper.getFormAuth(acct);
			
			switch (response.getStatusLine().getStatusCode()) {
			case 200:
				// Needs to be valid XML or HTML																
				Document dom = null;
				try {
					dom = DocFactory.newInstance(response, AccountHelper.getApp(acct).isNamespaceProcessingDisabled());
				} catch (SAXException saxex) {
					return false;
				}
				
				// Needs to have a form that matches the forms we use
				try {
					// The element found is not used; the selector throwing is taken to mean the
					// form is absent.
					DomHelper.getElementByCss(dom, formAuth.getFormSelectors().getForm());
				} catch (NodeSelectorException noform) {
					return false;
				}

				return true; 
				
			case 301:
			case 302:
				// Needs to be a URL we recognize was part of a form
				URL baseUrl;
				try {
					baseUrl = new URL(expectedUrl);
				} catch (MalformedURLException urlex) {
					LOGGER.error("Unable to determine base URL for 302: " + expectedUrl);
					return false;
				}
				
				String location = response.getHeaders().getValue(HttpHeaderType.LOCATION);
				if (location == null) {
					LOGGER.error("No location found for 302: " + response.toString());
					return false;
				}
				
				try {
					return formAuth.isLoginUrl(new URL(baseUrl, location).toString());
				} catch (MalformedURLException urlex) {
					LOGGER.error("Unable to parse location URL: " + location);
					return false;
				}
			}
			
			return false;
		} catch (NotFoundException notfound) {
			return false;
		}
	}
	
	/**
	 * Gives false when the account has no form auth config.
	 */
	public static boolean isLoginUrl(Account acct, String url) {
		try {
			return AccountHelper.getFormAuth(acct).isLoginUrl(url);
		} catch (NotFoundException notfound) {
			return false;
		}
	}
	
	public static boolean isManagedAccount(Account acct) {
		return !AccountHelper.isUnmanagedAccount(acct);
	}

	/**
	 * Needs matching URLs, equal names when the global config requires them, and both accounts
	 * managed.
	 */
	public static boolean isMatchingManagedAccount(Account acct1, Account acct2) {
		return isMatchingManagedUrl(acct1, acct2) &&
			(MoboConfigInstance.get().getGlobal().isManagedAccountNameMatchRequired() ? AccountHelper.getSafeName(acct1).equals(AccountHelper.getSafeName(acct2)) : true) &&
			AccountHelper.isManagedAccount(acct1) &&
			AccountHelper.isManagedAccount(acct2);
	}
	
	/**
	 * Site-config URLs are compared only when both accounts have one; otherwise the main account
	 * URLs are compared.
	 */
	public static boolean isMatchingManagedUrl(Account acct1, Account acct2) 
	{
		// Managed accounts have URLs at the site config level. In case of types not yet using a site config URL we will use the main URL as in the past
		if (acct1.getSiteConfigUrl() == null || acct2.getSiteConfigUrl() == null) {
			return UrlHelper.isUrlSame(acct1.getUrl(), acct2.getUrl());
		} else {
			return UrlHelper.isUrlSame(acct1.getSiteConfigUrl(), acct2.getSiteConfigUrl());
		}
	}
	
	public static boolean isSameSiteConfig(Account acct1, Account acct2)
	{
		// Both oids must be identical and both accounts managed, so two unmanaged accounts never
		// count as sharing a site config.
		return acct1.getServerOid() == acct2.getServerOid() &&
				acct1.getSiteConfigOid() == acct2.getSiteConfigOid() &&
				isManagedAccount(acct1) &&
				isManagedAccount(acct2);
	}
	
	/**
	 * Enum ordinals are contiguous, so this is an inclusive range check; with the three constants
	 * it accepts 0 to 2 and rejects negative uids and 3 or more.
	 */
	public static boolean isUidReserved(int uid) {
		RESERVED_UID[] reserved = RESERVED_UID.values();
		return (uid >= reserved[0].ordinal() && uid <= reserved[reserved.length - 1].ordinal());
	}
	
	public static boolean isUnmanagedAccount(Account acct) {
		// A server oid of 0 marks an unmanaged account; isManagedAccount and isSameSiteConfig both
		// depend on this.
		return acct.getServerOid() == 0;
	}
	
	/**
	 * A null username becomes "", so it only matches an account whose user is empty. Neither side
	 * is trimmed, unlike in isExisting, and the app decides whether case counts.
	 */
	public static boolean isUsernameMatch(AppConfig app, Account acct, String username)
	{
		// Ensure that the username to test against is at least a safe string
		if (username == null) {
			username = "";
		}
		
		return (app.isUsernameIgnoreCase() ? acct.getUser().equalsIgnoreCase(username) : acct.getUser().equals(username));
	}
	
	public static boolean isUsernameMatch(Account acct, String username)
	{
		return isUsernameMatch(AccountHelper.getApp(acct), acct, username);
	}
	
	/**
	 * The username-in-lookup-key setting comes from the default app, not the account's own app;
	 * the cache limit comes from the global default size in MB and the global maximum size.
	 */
	public static void setAccountDefaultFromConfigFile(Account acct) {		
		MoboConfig appConfig = MoboConfigInstance.get();
		
		acct.setAutoBaseUrl(appConfig.getGlobal().getAutoBaseDefault());

		// Set the username-in-lookup-key to the effective value
		acct.setUsernameInLookupKey(appConfig.getDefaultApp().isUsernameInLookupKey());

		acct.setCacheMax(
				appConfig.getGlobal().getDynamicCacheDefaultMaxMB(),
				appConfig.getGlobal().getMaxSize());
	}

	/**
	 * A null template leaves the account unchanged. A template uid is recorded only when the
	 * template is flagged as an account template. The permission, connection test, cache and host
	 * alias settings are copied, and the same account is returned for chaining.
	 */
	public static Account setAccountDefaultFromTemplate(Account acct, Account template) {
		if (template != null) {
			if (template.isAccountTemplate()) acct.setTemplateUid(template.getUid());
			acct.setEnabled(template.isEnabled());
			acct.setUserEditable(template.isUserEditable());
			acct.setUserDisableable(template.isUserDisableable());
			acct.setUserSyncable(template.isUserSyncable());
			acct.setUserCanEditCacheDetails(template.isUserCanEditCacheDetails());
			acct.setUserCanEditConnectivity(template.isUserCanEditConnectivity());
			acct.setUserCanEditLocation(template.isUserCanEditLocation());
			acct.setUserCanEditSyncSchedule(template.isUserCanEditSyncSchedule());
			acct.setUserCanPurgeCache(template.isUserCanPurgeCache());

			acct.setAutoBaseUrl(template.isAutoBaseUrl());
			acct.setPwRequired(template.isPwRequired());
			acct.setIwaEnabled(template.isIwaEnabled());
			acct.setTestModeAuto(template.isTestModeAuto());
			acct.setTestInterval(template.getTestInterval());
			try {
				// A template without a test timeout leaves the account's timeout as it was.
				acct.setTestTimeout(template.getTestTimeout());
			} catch (NotFoundException notfound) {
				// Do nothing
			}
			acct.setTestType(template.getTestType());
			acct.setTestTcpPort(template.getTestTcpPort());
			acct.setTestHttpUrl(template.getTestHttpUrl());

			MoboConfig appConfig = MoboConfigInstance.get();
			GlobalConfig globalConfig = appConfig.getGlobal();

			acct.setCacheMax(
					template.getCacheMax(),
					globalConfig.getMaxSize());

			acct.setHostAliases(template.getHostAliases());
		}
		return acct;
	}	
}
