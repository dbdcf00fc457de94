package com.velledex.common.config;

import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;

import java.text.ParseException;
import java.util.Arrays;

/**
 * Encapsulates configuration data for a cached POST request.
 * 
 */
public class CachePostConfig extends CachedRequestConfig {
  private static final long serialVersionUID = 7240438988087304063L;
  private String[] filterBodyPatterns;
  @Deprecated
  private CachedRequestFilterConfig.IgnorePatternConfig[] ignoreBodyPatterns;
  /**
   * Off by default. When on, apply reorders the &-separated fields of the body.
   */
  private boolean sortInputs = false;
  private boolean enableScoutNav = true;
  private boolean enableScoutNonnav = false;
  private WriteRequestConfig.WriteResponseConfig cannedResponse;

  /**
   * Creates a new, default instance of {@link CachePostConfig}.
   */
  public CachePostConfig() {
  }

  /**
   * Gets a filtered request based on current config.
   * 
   * @param request
   *          The request to filter.
   * @return The filtered request.
   * @throws ParseException
   *           If an error occurs parsing the request.
   */
  @Override
  public HttpRequest apply(HttpRequest request) throws ParseException {
    // The body is rebuilt from the original request, not from temp, so any body set by super.apply
    // is replaced.
    HttpRequest temp = super.apply(request);
    // Filtering runs before lower-casing, so patterns see the original case. getBytes uses the
    // platform default charset.
    temp.setBody(filterBody(request.getBodyString()).toLowerCase().getBytes());
    // Content-Length is dropped because filtering and sorting change the body length.
    temp.getHeaders().remove(HttpHeaders.HttpHeaderType.CONTENT_LENGTH);
    if (isSortInputs()) {
      // Sorting makes field order irrelevant. Each field keeps a trailing '&', e.g. "b=2&a=1"
      // becomes "a=1&b=2&". An empty body becomes "&".
      String[] bodyParams = temp.getBodyString().split("&");
      Arrays.sort(bodyParams);
      StringBuilder newBody = new StringBuilder();
      for (String s : bodyParams) {
        newBody.append(s).append('&');
      }
      temp.setBody(newBody.toString().getBytes());
    }
    return temp;
  }

  /**
   * Filters the specified body using this config's filterBodyPatterns and ignoreBodyPatterns (if any).
   * 
   * @param body
   *          The body to filter.
   * @return The filtered body.
   */
  public String filterBody(String body) {
    // The filter patterns run first, then the deprecated ignore patterns. Every match of each
    // regex is removed, and a null body is returned as null.
    if (filterBodyPatterns != null && body != null) {
      for (int i = 0; i < filterBodyPatterns.length; ++i) {
        body = body.replaceAll(filterBodyPatterns[i], "");
      }
    }

    if (ignoreBodyPatterns != null && body != null) {
      for (int i = 0; i < ignoreBodyPatterns.length; ++i) {
        body = body.replaceAll(ignoreBodyPatterns[i].getValue(), "");
      }
    }
    return body;
  }

  /**
   * Gets the response given for this request while its server is down, if one is configured.
   */
  public WriteRequestConfig.WriteResponseConfig getCannedResponse() {
    return cannedResponse;
  }

  /**
   * Gets the patterns to replace with an empty string in the entity body.
   * 
   * @return The patterns to replace with an empty string in the entity body.
   */
  public String[] getFilterBodyPatterns() {
    return filterBodyPatterns;
  }

  /**
   * Gets the patterns to remove from the entity body.
   * 
   * @return The patterns to remove from the entity body.
   */
  @Deprecated
  public CachedRequestFilterConfig.IgnorePatternConfig[] getIgnoreBodyPatterns() {
    return ignoreBodyPatterns;
  }

  /**
   * Gets a value indicating whether automated navigation Scouts are enabled for this request.
   * 
   * @return True if automated navigation Scouts are enabled for this request; false otherwise.
   */
  public boolean isEnableScoutNav() {
    return enableScoutNav;
  }

  /**
   * Gets a value indicating whether automated non-navigation Scouts are enabled for this request.
   * 
   * @return True if automated non-navigation Scouts are enabled for this request; false otherwise.
   */
  public boolean isEnableScoutNonnav() {
    return enableScoutNonnav;
  }

  /**
   * Gets a value indicating whether the attributes in the body of this request should be sorted.
   * 
   * @return True if the attributes in the body of this request should be sorted; false otherwise.
   */
  public boolean isSortInputs() {
    return sortInputs;
  }

  public void setCannedResponse(WriteRequestConfig.WriteResponseConfig cannedResponse) {
    this.cannedResponse = cannedResponse;
  }

  /**
   * Sets a value indicating whether automated navigation Scouts are enabled for this request.
   * 
   * @param enabled
   *          True if automated navigation Scouts are enabled for this request; false otherwise.
   */
  public void setEnableScoutNav(boolean enabled) {
    this.enableScoutNav = enabled;
  }

  /**
   * Sets a value indicating whether automated non-navigation Scouts are enabled for this request.
   * 
   * @param enabled
   *          True if automated non-navigation Scouts are enabled for this request; false otherwise.
   */
  public void setEnableScoutNonnav(boolean enabled) {
    this.enableScoutNonnav = enabled;
  }

  /**
   * Sets the patterns to replace with an empty string in the entity body.
   * 
   * @param filterBodyPatterns
   *          The patterns to replace with an empty string in the entity body.
   */
  public void setFilterBodyPatterns(String[] filterBodyPatterns) {
    this.filterBodyPatterns = filterBodyPatterns;
  }

  /**
   * Sets the patterns to remove from the entity body.
   * 
   * @param ignoreBodyPatterns
   *          The patterns to remove from the entity body.
   */
  @Deprecated
  public void setIgnoreBodyPatterns(CachedRequestFilterConfig.IgnorePatternConfig[] ignoreBodyPatterns) {
    this.ignoreBodyPatterns = ignoreBodyPatterns;
  }

  /**
   * Sets a value indicating whether the attributes in the body of this request should be sorted.
   * 
   * @param sortInputs
   *          True if the attributes in the body of this request should be sorted; false otherwise.
   */
  public void setSortInputs(boolean sortInputs) {
    this.sortInputs = sortInputs;
  }

  /**
   * Gets a string representation of this config.
   * 
   * 
   * @return A string representation of this config.
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return super.toString() + "filter=" + Arrays.toString(filterBodyPatterns);
  }
}
