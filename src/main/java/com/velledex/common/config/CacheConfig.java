package com.velledex.common.config;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Encapsulates the configuration data for determining which content in a tenant should be cached and from where it
 * should be retrieved.
 * 
 */
public class CacheConfig implements MoboConfigBase {
  private static final long serialVersionUID = 8314776763138806012L;
  private AccountMatchConfig[] accountMatch;
  private RequestMatcherConfig[] excludes;
  private CacheGetConfig[] gets;
  private CachePostConfig[] posts;
  private RequestMatcherConfig[] pageNavigations;
  private String excludeSetCookies;
  /**
   * Compiled copy of excludeSetCookies, updated by setExcludeSetCookies. isSetCookieExcluded
   * relies on it being non-null whenever the string is set.
   */
  private Pattern excludeSetCookiesPattern;
  /**
   * Defaults to 60 seconds when not configured.
   */
  private long reloadExtensionWindowSeconds = 60L;
  /**
   * Created eagerly. validate recreates it if a caller set it to null.
   */
  private PendingItemInjectionConfig pendingItemInjection = new PendingItemInjectionConfig();
  private boolean alwaysCommitOnClose = false;
  private CacheLookupConfig cacheLookup;
  private SearchConfig search;
  private boolean onlineOfficeCoAuthoring = false;

  /**
   * Creates a new, default instance of {@link CacheConfig}.
   */
  public CacheConfig() {
  }

  /**
   * Gets the configs for account matching.
   * 
   * @return The configs for account matching.
   */
  public AccountMatchConfig[] getAccountMatch() {
    return accountMatch;
  }

  /**
   * Gets the first config that matches the specified account and request parts.
   * 
   * @param account
   *          The account
   * @param secure
   *          True if the request is SSL; false otherwise.
   * @param requestUrl
   *          The request URL.
   * @param requestHeaders
   *          The request headers.
   * @param requestBody
   *          The request body.
   * @return The first config that matches the specified account and request parts.
   * @throws NotFoundException
   *           if no configuration is available.
   */
  public AccountMatchConfig getAccountMatchConfig(Account account, boolean secure, String requestUrl,
      String requestHeaders, String requestBody) throws NotFoundException {
    // An unset list is reported as NotFoundException, not as a null result. Matching itself is
    // done by AccountMatchConfig.getFirstMatch.
    if (accountMatch == null) {
      throw new NotFoundException("No config");
    }
    return AccountMatchConfig.getFirstMatch(accountMatch, account, secure, requestUrl, requestHeaders, requestBody);
  }

  /**
   * Gets the config for cache look ups.
   * 
   * @return The config for cache look ups.
   */
  public CacheLookupConfig getCacheLookup() {
    return cacheLookup;
  }

  /**
   * Gets the cookie exclusion regular expression.
   * 
   * @return The cookie exclusion regular expression.
   */
  public String getExcludeSetCookies() {
    return excludeSetCookies;
  }

  /**
   * Gets the configured, full-response exclusion configs.
   * 
   * @return The configured, full-response exclusion configs.
   * @throws NotFoundException
   *           If no exclusion configs have been configured.
   */
  public RequestMatcherConfig[] getExcludes() throws NotFoundException {
    if (excludes == null) {
      throw new NotFoundException("No excludes configured");
    }
    return excludes;
  }

  /**
   * Gets the cached GET request config for the specified parameters.
   * 
   * @param secure
   *          True if the request is SSL; false otherwise.
   * @param url
   *          The request URL.
   * @param headers
   *          The request headers.
   * @return The cached GET request config for the specified parameters.
   * @throws NotFoundException
   *           If no caching configuration information is found.
   */
  public CacheGetConfig getGetConfig(boolean secure, String url, String headers) throws NotFoundException {
    // Throws before any URL parsing when no GET configs exist.
    if (gets == null) {
      throw new NotFoundException("No GET configs");
    }
    try {
      URL temp = new URL(url);
      url = temp.getFile();
    } catch (MalformedURLException ignore) {
      // Not an absolute URL; match against it as given
    }
    // Configs are tried in array order and the first match wins, so more specific entries must
    // come first.
    for (CacheGetConfig get : gets) {
      if (get.isMatch(secure, url, headers)) {
        return get;
      }
    }
    throw new NotFoundException("No GET configs match url=" + url + " headers=" + headers);
  }

  /**
   * Gets configuration details for all GET requests.
   * 
   * @return Configuration details for all GET requests.
   */
  public CacheGetConfig[] getGets() {
    return gets;
  }

  /**
   * Gets the configs for tagging page navigations through a Moboed site.
   * 
   * @return The configs for tagging page navigations through a Moboed site.
   */
  public RequestMatcherConfig[] getPageNavigations() {
    return pageNavigations;
  }

  /**
   * Gets the config for pending item injection into this Moboed site.
   * 
   * @return The config for pending item injection into this Moboed site.
   */
  public PendingItemInjectionConfig getPendingItemInjection() {
    return pendingItemInjection;
  }

  /**
   * Gets the cached POST request config for the specified parameters.
   * 
   * @param secure
   *          True if the request is SSL; false otherwise.
   * @param url
   *          The request URL.
   * @param headers
   *          The request headers.
   * @param body
   *          The request body.
   * @return The cached POST request config for the specified parameters.
   * @throws NotFoundException
   *           If no config is found for the specified parameters.
   */
  public CachePostConfig getPostConfig(boolean secure, String url, String headers, String body)
      throws NotFoundException {
    // Same URL reduction as getGetConfig. Here it runs before the null check, which does not
    // change the result.
    try {
      URL temp = new URL(url);
      url = temp.getFile();
    } catch (MalformedURLException ignore) {
      // Not an absolute URL; match against it as given
    }
    if (posts == null) {
      throw new NotFoundException("No POST configs");
    }
    // The first matching POST config in array order wins.
    for (CachePostConfig post : posts) {
      if (post.isMatch(secure, url, headers, body)) {
        return post;
      }
    }
    throw new NotFoundException("No POST configs match url=" + url + " headers=" + headers + " body=" + body);
  }

  /**
   * Gets detailed config data for cached POST requests.
   * 
   * @return Detailed config data for cached POST requests.
   */
  public CachePostConfig[] getPosts() {
    return posts;
  }

  /**
   * Gets the reload extension window, in seconds.
   * 
   * @return The configured extension value.
   */
  public long getReloadExtensionWindowSeconds() {
    return reloadExtensionWindowSeconds;
  }

  /**
   * Gets the search configuration, if specified.
   * 
   * @return The search configuration, if specified.
   * @throws NotFoundException
   *           If no search configuration has been specified.
   */
  public SearchConfig getSearch() throws NotFoundException {
    if (search == null) {
      throw new NotFoundException("No search configuration specified");
    }
    return search;
  }

  /**
   * Gets a value indicating whether to always commit on close.
   * 
   * @return True to always commit on close; false otherwise.
   */
  public boolean isAlwaysCommitOnClose() {
    return alwaysCommitOnClose;
  }

  /**
   * Gets a value indicating whether the request matches any configured GET, POST or page navigation config.
   * 
   * @param secure
   *          True if the request is SSL; false otherwise.
   * @param requestPath
   *          The request path.
   * @param requestHeaders
   *          The request headers as a String.
   * @return True if the request matches any configured GET, POST or page navigation config; false otherwise.
   */
  public boolean isMobolized(boolean secure, String requestPath, String requestHeaders) {
    // Checks GETs, then POSTs, then page navigations, and returns on the first hit. The body
    // argument is always null here.
    if (gets != null) {
      for (CacheGetConfig get : gets) {
        if (get.isMatch(true, secure, requestPath, requestHeaders, null)) {
          return true;
        }
      }
    }
    if (posts != null) {
      for (CachePostConfig post : posts) {
        if (post.isMatch(true, secure, requestPath, requestHeaders, null)) {
          return true;
        }
      }
    }
    if (pageNavigations != null) {
      for (RequestMatcherConfig navigation : pageNavigations) {
        if (navigation.isMatch(true, secure, requestPath, requestHeaders, null)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gets a value indicating whether online Office co-authoring is enabled.
   * 
   * @return True if online Office co-authoring is enabled; false otherwise.
   */
  public boolean isOnlineOfficeCoAuthoring() {
    return onlineOfficeCoAuthoring;
  }

  /**
   * Gets a value indicating whether the request matches a configured page navigation.
   * 
   * @param requestPath
   *          The request path.
   * @param secure
   *          True if the request is SSL; false otherwise.
   * @return True if the request matches a configured page navigation; false otherwise.
   */
  public boolean isPageNavigation(String requestPath, boolean secure) {
    // Only the path and the secure flag are passed; headers and body are passed as null.
    if (pageNavigations != null) {
      for (RequestMatcherConfig navigation : pageNavigations) {
        if (navigation.isMatch(secure, requestPath, null, null)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gets a value indicating whether the request attributes should be excluded from any Moboization.
   * 
   * @param secure
   *          True if the request is SSL; false otherwise.
   * @param requestPath
   *          The request path.
   * @param requestHeaders
   *          The request headers or null if not available.
   * @param requestBody
   *          The request body or null if not available.
   * @return True if the request attributes should be excluded from any Moboization; false otherwise.
   */
  public boolean isRequestExcluded(boolean secure, String requestPath, String requestHeaders, String requestBody) {
    // A null excludes list excludes nothing. Otherwise a match on any single entry excludes the
    // request.
    if (excludes != null) {
      for (RequestMatcherConfig candidate : excludes) {
        if (candidate.isMatch(secure, requestPath, requestHeaders, requestBody)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gets a value indicating whether the provided cookie should not be added to the browser node registry.
   * 
   * @param cookie
   *          The cookie string.
   * @return True if the cookie should be excluded; false otherwise.
   */
  public boolean isSetCookieExcluded(String cookie) {
    // With no pattern, no cookie counts as excluded. With a pattern, a null cookie is not
    // excluded and any other cookie must match the whole string, as matches() requires.
    return excludeSetCookies != null && cookie != null && excludeSetCookiesPattern.matcher(cookie).matches();
  }

  /**
   * Sets the configs for matching requests with accounts.
   * 
   * @param accountMatch
   *          The configs for matching requests with accounts.
   */
  public void setAccountMatch(AccountMatchConfig[] accountMatch) {
    this.accountMatch = accountMatch;
  }

  /**
   * Sets a value indicating whether to always commit on close.
   * 
   * @param alwaysCommitOnClose
   *          True to always commit on close; false otherwise.
   */
  public void setAlwaysCommitOnClose(boolean alwaysCommitOnClose) {
    this.alwaysCommitOnClose = alwaysCommitOnClose;
  }

  /**
   * Sets the config for doing cache look ups.
   * 
   * @param cacheLookup
   *          The config for doing cache look ups.
   */
  public void setCacheLookup(CacheLookupConfig cacheLookup) {
    this.cacheLookup = cacheLookup;
  }

  /**
   * Sets one or more cookie patterns to exclude from the browser node registry.
   * 
   * @param cookie
   *          The cookie pattern.
   */
  public void setExcludeSetCookies(String cookie) {
    // The string and the compiled pattern are updated together. An invalid regex throws
    // PatternSyntaxException here rather than when a cookie is checked.
    this.excludeSetCookies = cookie;
    if (excludeSetCookies == null) {
      excludeSetCookiesPattern = null;
    } else {
      excludeSetCookiesPattern = Pattern.compile(excludeSetCookies);
    }
  }

  /**
   * Sets the configured, full-response exclusion configs.
   * 
   * @param excludes
   *          The configured, full-response exclusion configs.
   */
  public void setExcludes(RequestMatcherConfig[] excludes) {
    this.excludes = excludes;
  }

  /**
   * Sets detailed config data for cached GET requests.
   * 
   * @param gets
   *          Detailed config data for cached GET requests.
   */
  public void setGets(CacheGetConfig[] gets) {
    this.gets = gets;
  }

  /**
   * Sets a value indicating whether online Office co-authoring is enabled.
   * 
   * @param onlineOfficeCoAuthoring
   *          True if online Office co-authoring is enabled; false otherwise.
   */
  public void setOnlineOfficeCoAuthoring(boolean onlineOfficeCoAuthoring) {
    this.onlineOfficeCoAuthoring = onlineOfficeCoAuthoring;
  }

  /**
   * Sets the configs for tagging page navigations through a Moboed site.
   * 
   * @param pageNavigations
   *          The configs for tagging page navigations through a Moboed site.
   */
  public void setPageNavigations(RequestMatcherConfig[] pageNavigations) {
    this.pageNavigations = pageNavigations;
  }

  /**
   * Sets the config for pending item injection into this Moboed site.
   * 
   * @param pendingItemInjection
   *          The config for pending item injection into this Moboed site.
   */
  public void setPendingItemInjection(PendingItemInjectionConfig pendingItemInjection) {
    this.pendingItemInjection = pendingItemInjection;
  }

  /**
   * Sets detailed config data for cached POST requests.
   * 
   * @param posts
   *          Detailed config data for cached POST requests.
   */
  public void setPosts(CachePostConfig[] posts) {
    this.posts = posts;
  }

  /**
   * Sets the reload extension window, in seconds.
   * 
   * @param reloadExtensionWindowSeconds
   *          The extension seconds.
   */
  public void setReloadExtensionWindowSeconds(long reloadExtensionWindowSeconds) {
    this.reloadExtensionWindowSeconds = reloadExtensionWindowSeconds;
  }

  /**
   * Sets the search configuration, if specified.
   * 
   * @param search
   *          The search configuration.
   */
  public void setSearch(SearchConfig search) {
    this.search = search;
  }

  /**
   * Performs validation checks for this config. Validation will be performed on sub-configs (e.g.,
   * {@link CacheGetConfig}).
   * 
   * @throws IllegalArgumentException
   *           if any of the validation checks fail.
   */
  @Override
  public void validate() {
    // Sub-configs are validated in order, so the first invalid GET or POST stops validation with
    // its own exception.
    if (gets != null) {
      for (CacheGetConfig get : gets) {
        get.validate();
      }
    }
    if (posts != null) {
      for (CachePostConfig post : posts) {
        post.validate();
      }
    }
    // Restores the default instance so getPendingItemInjection returns non-null after validation.
    if (pendingItemInjection == null) {
      pendingItemInjection = new PendingItemInjectionConfig();
    }
    pendingItemInjection.validate();
    // Validating the lookup config lower-cases its filtered header names in place.
    if (cacheLookup != null) {
      cacheLookup.validate();
    }
  }
}
