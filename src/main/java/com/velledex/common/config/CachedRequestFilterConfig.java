package com.velledex.common.config;

import com.velledex.web.http.HttpRequest;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * A request matcher that also filters matching requests before their cache lookup key is built:
 * every match of the filterUrlPatterns is removed from the URL.
 */
public class CachedRequestFilterConfig extends RequestMatcherConfig implements CachedRequestFilterAPI {
  private static final long serialVersionUID = -5307960286616734123L;

  private String[] filterUrlPatterns;

  /**
   * Returns a copy of the request with its URL filtered; the request itself is left alone.
   */
  public HttpRequest apply(HttpRequest request) throws ParseException {
    HttpRequest temp = new HttpRequest(request.getHeadersString());
    temp.setBody(request.getBody());
    temp.setRequestLine(request.getRequestLine().getMethod(), filterUrl(request.getRequestLine().getUrl()),
        request.getRequestLine().getVersion());
    return temp;
  }

  public String filterUrl(String url) {
    if (filterUrlPatterns != null && url != null) {
      for (String pattern : filterUrlPatterns) {
        url = url.replaceAll(pattern, "");
      }
    }
    return url;
  }

  public String[] getFilterUrlPatterns() {
    return filterUrlPatterns;
  }

  public void setFilterUrlPatterns(String[] filterUrlPatterns) {
    this.filterUrlPatterns = filterUrlPatterns;
  }

  @Override
  public String toString() {
    return super.toString() + " filterUrl=" + Arrays.toString(filterUrlPatterns) + " ";
  }

  @Override
  public void validate() {
    super.validate();
    if (filterUrlPatterns != null) {
      for (String pattern : filterUrlPatterns) {
        Pattern.compile(pattern);
      }
    }
  }

  /**
   * A regex whose matches are removed.
   */
  @Deprecated
  public static class IgnorePatternConfig implements Serializable {
    private static final long serialVersionUID = 1187043342318571040L;

    private String value;

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }
}
