package com.velledex.common.config;

import com.velledex.web.http.HttpHeaders;

/**
 * Encapsulates Moboed cached item lookup configuration data, including the header names filtered during cache
 * lookups.
 * 
 */
public class CacheLookupConfig implements MoboConfigBase {
  private static final long serialVersionUID = -7849806664191771515L;
  /**
   * Names may be given in any case, because validate lower-cases them. The last two entries are
   * plain literals, not header type constants.
   */
  private String[] _filteredHeaders = new String[] { HttpHeaders.HttpHeaderType.USER_AGENT.toString(),
      HttpHeaders.HttpHeaderType.HOST.toString(), HttpHeaders.HttpHeaderType.CONNECTION.toString(),
      HttpHeaders.HttpHeaderType.KEEP_ALIVE.toString(), HttpHeaders.HttpHeaderType.PROXY_AUTHENTICATE.toString(),
      HttpHeaders.HttpHeaderType.PROXY_AUTHORIZATION.toString(), HttpHeaders.HttpHeaderType.TE.toString(),
      HttpHeaders.HttpHeaderType.TRAILERS.toString(), HttpHeaders.HttpHeaderType.TRANSFER_ENCODING.toString(),
      HttpHeaders.HttpHeaderType.UPGRADE.toString(), HttpHeaders.HttpHeaderType.CACHE_CONTROL.toString(),
      HttpHeaders.HttpHeaderType.COOKIE.toString(), HttpHeaders.HttpHeaderType.DATE.toString(),
      HttpHeaders.HttpHeaderType.REFERER.toString(), HttpHeaders.HttpHeaderType.IF_MODIFIED_SINCE.toString(),
      HttpHeaders.HttpHeaderType.IF_NONE_MATCH.toString(), HttpHeaders.HttpHeaderType.TRANSLATE.toString(),
      HttpHeaders.HttpHeaderType.WWW_AUTHENTICATE.toString(), HttpHeaders.HttpHeaderType.AUTHORIZATION.toString(),
      HttpHeaders.HttpHeaderType.X_OFFICE_VERSION.toString(), HttpHeaders.HttpHeaderType.DNT.toString(),
      "x-requested-with", "cookie2" };

  /**
   * Creates a new, default instance of {@link CacheLookupConfig}.
   */
  public CacheLookupConfig() {
  }

  /**
   * Gets the header names filtered during cache lookups.
   * 
   * @return The header names filtered during cache lookups.
   */
  public String[] getFilteredHeaders() {
    return _filteredHeaders;
  }

  /**
   * Sets the header names filtered during cache lookups.
   * 
   * @param filteredHeaders
   *          The header names filtered during cache lookups.
   * @see #getFilteredHeaders()
   */
  public void setFilteredHeaders(String[] filteredHeaders) {
    // The array is kept by reference, so validate also lower-cases the caller's array.
    _filteredHeaders = filteredHeaders;
  }

  /**
   * Performs validity checks on this instance and lower-cases the filtered header names.
   * 
   * @throws IllegalArgumentException
   *           if a check fails.
   */
  @Override
  public void validate() {
    // Lower-cases entries in place and leaves a null list null. Every element must be non-null, or
    // toLowerCase throws.
    if (_filteredHeaders != null) {
      for (int i = 0; i < _filteredHeaders.length; i++) {
        _filteredHeaders[i] = _filteredHeaders[i].toLowerCase();
      }
    }
  }
}
