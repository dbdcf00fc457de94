/*
 * Holds the settings for logging in through a web form: the login URL and an optional separate
 * target URL, form selectors, a request cache config, the session key name, crawl actions to run
 * before and after, and matchers that recognise login and logout requests. detectLoginUrl is a
 * regex string that validate() compiles into detectLoginUrlPattern. isLoginUrl and
 * getLoginUrlFromUrl throw NotFoundException until validate() has run with that string set. Most
 * required values surface as NotFoundException from their getters, while the action getters return
 * empty arrays instead of null.
 */
package com.velledex.common.config;

import com.velledex.common.crawl.CrawlPlan.CrawlAction;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FormAuthConfig implements MoboConfigBase {

	private static final long serialVersionUID = -6502178484365432628L;
	private String loginUrl;
	/**
	 * Set only by validate(), so setDetectLoginUrl alone leaves this null or holding the previous
	 * pattern.
	 */
	private Pattern detectLoginUrlPattern;
	public String getDelegate() {
		return delegate;
	}

	public void setDelegate(String delegate) {
		this.delegate = delegate;
	}

	public String getErrorSelector() {
		return errorSelector;
	}

	public void setErrorSelector(String errorSelector) {
		this.errorSelector = errorSelector;
	}

	private String errorSelector, delegate, errorHTML, submitTarget;
	private String loginTargetUrl; // if null, use loginURL
	private FormSelectorsConfig formSelectors;
	private boolean loginAlways = false;
	private String sessionKeyName = "SID";
	private CacheConfig requests;
	private String detectLoginUrl;
	private RequestMatcherConfig[] watchLogins, watchLogouts;
	private CrawlAction[] preActions, postActions;

	public CrawlAction[] getPostActions() {
		// A new empty array for unset actions lets callers loop without a null check; the same
		// holds for getPreActions.
		return this.postActions == null ? new CrawlAction[0] : this.postActions;
	}

	public void setPostActions(CrawlAction[] postActions) {
		this.postActions = postActions;
	}

	public CrawlAction[] getPreActions() {
		return this.preActions == null ? new CrawlAction[0] : this.preActions;
	}

	public void setPreActions(CrawlAction[] preActions) {
		this.preActions = preActions;
	}

	public FormAuthConfig() {

	}

	public FormSelectorsConfig getFormSelectors() throws NotFoundException {
		if (this.formSelectors == null)
			throw new NotFoundException("No form defined.");
		return formSelectors;
	}

	public String getLoginTargetUrl() throws NotFoundException {
		// Falls back to loginUrl, so it throws the same NotFoundException when neither URL is set.
		return (this.loginTargetUrl == null) ? getLoginUrl() : loginTargetUrl;
	}

	public String getLoginUrl() throws NotFoundException {
		if (this.loginUrl == null)
			throw new NotFoundException("No login URL configured.");
		return loginUrl;
	}

	public String getDetectLoginUrl() {
		return this.detectLoginUrl;
	}

	/**
	 * Extracts the login URL from the given URL using the detect login URL pattern.
	 * 
	 * @param url the url to be tested.
	 */
	public String getLoginUrlFromUrl(String url) throws NotFoundException {
		if (detectLoginUrlPattern == null)
			throw new NotFoundException("No login URL pattern configured.");
		Matcher fragMatcher = detectLoginUrlPattern.matcher(url);
		if (!fragMatcher.matches())
			throw new NotFoundException(url + " is not a login form");
		return fragMatcher.group(fragMatcher.groupCount());// The last group

	}

	/**
	 * 
	 * @throws NotFoundException No login URL pattern configured.
	 */
	public boolean isLoginUrl(String url) throws NotFoundException {
		if (detectLoginUrlPattern == null)
			throw new NotFoundException("No login URL pattern configured.");
		return detectLoginUrlPattern.matcher(url).matches();
	}

	public boolean isLoginAlways() {
		return loginAlways;
	}

	/**
	 * True if any login matcher accepts the request; matchers are checked in array order, the loop
	 * stops at the first hit, and a null watchLogins yields false.
	 */
	public boolean isWatchedLogin(boolean formAction, String url, String data, String contentType) {
		boolean result = false;
		RequestMatcherConfig[] watchLogins = this.watchLogins;
		if (watchLogins != null)
			for (RequestMatcherConfig nextGroup : getWatchLogins()) {
				if (nextGroup.isMatch(formAction, url, data, contentType)) {
					result = true;
					break;
				}
			}
		return result;
	}

	public RequestMatcherConfig[] getWatchLogins() {
		return watchLogins;
	}

	/**
	 * Same rule as isWatchedLogin, applied to the logout matchers.
	 */
	public boolean isWatchedLogout(boolean formAction, String url, String data, String contentType) {
		boolean result = false;
		RequestMatcherConfig[] watchLogouts = this.watchLogouts;
		if (watchLogouts != null)
			for (RequestMatcherConfig nextGroup : getWatchLogouts()) {
				if (nextGroup.isMatch(formAction, url, data, contentType)) {
					result = true;
					break;
				}
			}
		return result;
	}

	public RequestMatcherConfig[] getWatchLogouts() {
		return watchLogouts;
	}

	public void setDetectLoginUrl(String loginFormURL) {
		this.detectLoginUrl = loginFormURL;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public void setLoginTargetUrl(String loginTargetUrl) {
		this.loginTargetUrl = loginTargetUrl;
	}

	public void setFormSelectors(FormSelectorsConfig formSelectors) {
		this.formSelectors = formSelectors;
	}

	public void setLoginAlways(boolean loginAlways) {
		this.loginAlways = loginAlways;
	}

	public void setWatchLogins(RequestMatcherConfig[] watchLogins) {
		this.watchLogins = watchLogins;
	}

	public void setWatchLogouts(RequestMatcherConfig[] watchLogouts) {
		this.watchLogouts = watchLogouts;
	}

	public String getErrorHTML() {
		return this.errorHTML;
	}

	public String getSubmitTarget() {
		return this.submitTarget;
	}

	public void setErrorHTML(String errorHTML) {
		this.errorHTML = errorHTML;
	}

	public void setSubmitTarget(String submitTarget) {
		this.submitTarget = submitTarget;
	}

	public String getSessionKeyName() {
		return sessionKeyName;
	}

	public void setSessionKeyName(String sessionKeyName) {
		this.sessionKeyName = sessionKeyName;
	}

	/**
	 * @throws NotFoundException if no request configs are set
	 */
	public CacheConfig getRequests() throws NotFoundException {
		if (this.requests == null)
			throw new NotFoundException("No request configs");
		return this.requests;
	}

	public void setRequests(CacheConfig requests) {
		this.requests = requests;
	}

	@Override
	public void validate() {
		// Recompiles on every call, but a null detectLoginUrl leaves any pattern compiled earlier
		// in place.
		if (this.detectLoginUrl != null) {
			try {
				this.detectLoginUrlPattern = Pattern.compile(this.detectLoginUrl);
			} catch (PatternSyntaxException e) {
				throw new IllegalArgumentException("Invalid login URL pattern: " + detectLoginUrl + " error=" + e.getMessage());
			}
		}
		// Cascades validation to the request cache config when one is set.
		if (this.requests != null) {
			this.requests.validate();
		}
	}

}
