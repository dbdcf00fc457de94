package com.velledex.common.config;

/**
 * Encapsulates configuration data for a cached GET request.
 */
public class CacheGetConfig extends CachedRequestConfig {
  private static final long serialVersionUID = -2296475834780121562L;

  /**
   * A GET has no body, so a config that sets a body pattern never matches.
   */
  public boolean isMatch(boolean ignoreCase, String url, String headers) {
    return isMatch(ignoreCase, url, headers, null);
  }
}
