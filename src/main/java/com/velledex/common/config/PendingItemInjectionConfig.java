package com.velledex.common.config;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.Constants;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PendingItemInjection
 */
public class PendingItemInjectionConfig implements MoboConfigBase {
  /**
   * Each placeholder is filled with replaceFirst, so only its first occurrence is substituted. The
   * %% markers have no regex meaning, so the names match literally as patterns.
   */
  private static final String ACCT_UID_VAR = "%%ACCT_UID%%";
  private static final String DEFAULT_SCRIPT_JS = "/libs/js/pending_items_popup.js";
  private static final String HOST_VAR = "%%SCRIPT_URL_HOST%%";
  private static final String INJECTION_POINT_VAR = "%%INJECTION_POINT%%";
  private static final String INTERNAL_URLBASE_VAR = "%%INTERNAL_URLBASE_VAR%%";
  private static final String PAGE_URL_VAR = "%%PAGE_URL%%";
  private static final String PENDING_ITEM_URL_VAR = "%%PENDING_ITEM_URL%%";
  private static final String PROTOCOL_VAR = "%%SCRIPT_URL_PROTOCOL%%";
  private static final String SCRIPT_URL_VAR = "%%SCRIPT_URL%%";

  private static final long serialVersionUID = 7197262494367542491L;

  /**
   * Returns the last capture group of the injection point regex. The regex must match the whole
   * body because matches() is used, not find(). With the default regex the result is the closing
   * body and html tags plus the text between them. Throws NotFoundException when no pattern is
   * compiled, the body doesn't match, or that group took no part in the match.
   */
  private String getInjectionPointValue(String body) throws NotFoundException {
    String result = null;
    if (injectionPointPattern != null) {
      Matcher injectionPointMatcher = injectionPointPattern.matcher(body);
      if (injectionPointMatcher.matches()) {
        // groupCount() is the index of the last group. A regex with no groups gives 0, which
        // inserts the whole body.
        result = injectionPointMatcher.group(injectionPointMatcher.groupCount());
      }
    }
    if (result == null) {
      throw new NotFoundException("Injection point not found");
    }

    return result;
  }

  /** matching parameters for requests to inject pending items into responses */
  private RequestMatcherConfig[] injectInto;

  /**
   * regex for the injection point in web pages where injection text is to be injected
   */
  private String injectionPoint = "(?is).*(</body>[^<]*</html>).*";
  /** Pattern for injection point */
  private Pattern injectionPointPattern;

  /**
   * text that is injected into web pages. Can contain %%SCRIPT_URL%% (replaced by full url of the
   * pending items script) and %%INJECTION_POINT%% (replaced by the value of the injection point)
   */
  private String injectionText =
      "<script type=\"text/javascript\" src=\"" + SCRIPT_URL_VAR + "?acct=" + ACCT_UID_VAR
          + "&url=" + PAGE_URL_VAR + "&pending_item_url=" + PENDING_ITEM_URL_VAR
          + "&internal_url_base=" + "%%INTERNAL_URLBASE_VAR%%" + "\"></script>"
          + INJECTION_POINT_VAR;

  /**
   * url of pending items javascript. Can contain %%SCRIPT_URL_PROTOCOL%% (replaced by value of
   * pageURL protocol for request being modified), %%SCRIPT_URL_HOST%% (replaced by
   * Constants.INTERNALURL_DOMAIN)
   */
  private String scriptUrl = PROTOCOL_VAR + "://" + HOST_VAR + "" + DEFAULT_SCRIPT_JS;

  /**
   * whether or not to display pending items that have been marked as "done"
   */
  @Deprecated
  private boolean includeDoneItems = false;

  /** responses with content type contained in this list will be injected */
  private String[] supportedContentTypes = new String[] {"text/html"};

  public RequestMatcherConfig[] getInjectInto() {
    return injectInto;
  }

  public String getInjectionPoint() {
    return injectionPoint;
  }

  /**
   * @return this.injectionPointPattern
   * @throws NotFoundException
   */
  public Pattern getInjectionPointPattern() throws NotFoundException {
    // The pattern is compiled only by setInjectionPoint or validate(). Before either runs this
    // throws, even though injectionPoint has a default regex.
    if (injectionPointPattern == null) {
      throw new NotFoundException("No injection point pattern defined");
    }

    return injectionPointPattern;
  }

  public String getInjectionText() {
    return injectionText;
  }

  public String getScriptUrl() {
    return scriptUrl;
  }

  public String[] getSupportedContentTypes() {
    return supportedContentTypes;
  }

  /**
   * @return this.includeDoneItems
   */
  @Deprecated
  public boolean isIncludeDoneItems() {
    return includeDoneItems;
  }

  /**
   * @param ignoreCase
   * @param urlString
   * @param headers
   * @param body
   * @return true if any of the injectInto matchers matches the request, false otherwise
   */
  public boolean isRequestToInjectInto(boolean ignoreCase, String urlString, String headers,
      String body) {
    boolean result = false;

    // A null injectInto means no request qualifies. Matchers are tried in order and the first hit
    // ends the loop.
    if (injectInto != null) {
      for (RequestMatcherConfig requestMatcher : injectInto) {
        if (requestMatcher.isMatch(ignoreCase, urlString, headers, body)) {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  /**
   * @param response
   * @return true if this response is for a candidate for pending items injection; false otherwise
   * 
   *         pre: response != null
   */
  public boolean isSupportedContentType(HttpResponse response) {
    boolean result = false;

    List<String> responseContentTypeHeaders =
        response.getHeaders().getValues(HttpHeaderType.CONTENT_TYPE);
    if ((supportedContentTypes != null) && (responseContentTypeHeaders != null)) {
      typeLoop: for (String supportedContentType : supportedContentTypes) {
        for (String contentType : responseContentTypeHeaders) {
          // Case-insensitive substring test, so a header of "text/html; charset=UTF-8" matches
          // "text/html". A response with no Content-Type header is never supported.
          if (contentType.toLowerCase().contains(supportedContentType.toLowerCase())) {
            result = true;
            break typeLoop;
          }
        }
      }
    }

    return result;
  }

  /**
   * @param pageURL
   * @param account
   * @param pendingItemURL
   * @param internalURLBase
   * @param responseBodyString
   * @return the injection text with its variables filled in, or "" if no injection text is set
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public String makeInjectionTextString(String pageURL, Account account, String pendingItemURL,
      String internalURLBase, String responseBodyString)
      throws UnsupportedEncodingException, MalformedURLException {
    // A null injectionText yields "".
    String result = "";
    if (injectionText != null) {
      // The script URL goes in first so that its own protocol and host placeholders exist in the
      // text for the next two replacements.
      result = injectionText.replaceFirst(SCRIPT_URL_VAR, scriptUrl);
      result = result.replaceFirst(PROTOCOL_VAR, new URL(pageURL).getProtocol());
      result = result.replaceFirst(HOST_VAR, Constants.INTERNALURL_DOMAIN);
      result = result.replaceFirst(ACCT_UID_VAR, String.valueOf(account.getUid()));
      // These three values become query parameter values, so they are URL-encoded with the
      // platform default charset.
      result =
          result.replaceFirst(PAGE_URL_VAR,
              URLEncoder.encode(pageURL, Charset.defaultCharset().name()));
      result =
          result.replaceFirst(PENDING_ITEM_URL_VAR,
              URLEncoder.encode(pendingItemURL, Charset.defaultCharset().name()));
      result =
          result.replaceFirst(INTERNAL_URLBASE_VAR,
              URLEncoder.encode(internalURLBase, Charset.defaultCharset().name()));
      // If the body has no injection point, the error is only printed and the %%INJECTION_POINT%%
      // marker stays in the returned text.
      try {
        result = result.replaceFirst(INJECTION_POINT_VAR, getInjectionPointValue(responseBodyString));
      }
      catch (NotFoundException e) {
        System.err.println("Pending item injection point not found: injectionPoint=" + injectionPoint);
      }
    }

    return result;
  }

  @Deprecated
  public void setIncludeDoneItems(boolean includeDoneItems) {
    this.includeDoneItems = includeDoneItems;
  }

  public void setInjectInto(RequestMatcherConfig[] injectInto) {
    this.injectInto = injectInto;
  }

  /**
   * A null regex keeps whatever pattern was compiled before. A bad regex throws
   * PatternSyntaxException here.
   */
  public void setInjectionPoint(String injectionPointRegex) {
    this.injectionPoint = injectionPointRegex;
    if (injectionPointRegex != null) {
      injectionPointPattern = Pattern.compile(injectionPointRegex);
    }
  }

  public void setInjectionText(String injectionText) {
    this.injectionText = injectionText;
  }

  public void setScriptUrl(String scriptUrl) {
    this.scriptUrl = scriptUrl;
  }

  public void setSupportedContentTypes(String[] candidateContentTypes) {
    this.supportedContentTypes = candidateContentTypes;
  }

  @Override
  public void validate() {
    if (injectInto != null) {
      for (RequestMatcherConfig requestMatcher : injectInto) {
        requestMatcher.validate();
      }
    }
    // This compiles the default regex when no setter was called. It must run before
    // makeInjectionTextString can find an injection point.
    if (injectionPoint != null) {
      injectionPointPattern = Pattern.compile(injectionPoint);
    }
  }
}
