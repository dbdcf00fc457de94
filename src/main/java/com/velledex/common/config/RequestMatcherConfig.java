package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * RequestMatcherConfig
 */
public class RequestMatcherConfig implements MoboConfigBase {
  private static final long serialVersionUID = 2053439614325606121L;

  /**
   * @param matcherConfigs
   * @param ignoreCase
   * @param urlString
   * @param headers
   * @param body
   * @return the FIRST matching candidate
   * @throws NotFoundException if no candidate matches
   */
  public static RequestMatcherConfig getFirstMatch(RequestMatcherConfig[] matcherConfigs,
      boolean ignoreCase, String urlString, String headers, String body)
      throws NotFoundException {
    // Candidates are tried in array order and the first match wins. A null array throws just as if
    // nothing had matched.
    if (matcherConfigs != null) {
      for (RequestMatcherConfig matcherConfig : matcherConfigs) {
        if (matcherConfig.isMatch(ignoreCase, urlString, headers, body)) {
          return matcherConfig;
        }
      }
    }

    // The message carries the full url, headers and body, which can be large.
    throw new NotFoundException("No match: url=" + urlString + " headers=" + headers + " body="
        + body);
  }

  /**
   * regex the subpath aspect of the URL must match
   */
  private String subPath;
  private Pattern subPathPattern;

  /**
   * if the URL matches ANY of these, there is no match
   */
  private String[] notSubPathPatterns;

  /**
   * the request headers must match this
   */
  private String headers;
  private Pattern headersPattern;

  /**
   * if the request headers match ANY of these, there is no match
   */
  private String[] notHeaderPatterns;

  /**
   * the response body must match this
   */
  private String body;
  private Pattern bodyPattern;

  /**
   * if the response body matches ANY of these, there is no match
   */
  private String[] notBodyPatterns;

  /**
   * regex that only needs to match the start of the response body; when set it replaces body
   */
  private String bodyStart;

  private boolean isBodyStart = false;

  /**
   * Compiled forms of the exclusion lists. The header and body lists are rebuilt by their setters.
   * The sub path list is filled lazily on first match.
   */
  private List notSubPathPatternsInternal = new LinkedList();
  private List notHeaderPatternsInternal = new LinkedList();
  private List notBodyPatternsInternal = new LinkedList();

  public RequestMatcherConfig() {
  }

  /**
   * @param subPath
   */
  public RequestMatcherConfig(String subPath) {
    this(subPath, null, null);
  }

  /**
   * @param subPath
   * @param headers
   * @param body
   */
  public RequestMatcherConfig(String subPath, String headers, String body) {
    this.setSubPath(subPath);
    this.setHeaders(headers);
    this.setBody(body);
  }

  /**
   * @param subPath
   * @param headers
   * @param body
   * @param notSubPathPatterns
   * @param notHeaderPatterns
   * @param notBodyPatterns
   */
  public RequestMatcherConfig(String subPath, String headers, String body,
      String[] notSubPathPatterns, String[] notHeaderPatterns, String[] notBodyPatterns) {
    this(subPath, headers, body);
    this.setNotSubPathPatterns(notSubPathPatterns);
    this.setNotHeaderPatterns(notHeaderPatterns);
    this.setNotBodyPatterns(notBodyPatterns);
  }

  /**
   * @return this.notSubPathPatternsInternal
   */
  private synchronized List getNotSubPathPatterns(boolean ignoreCase) {
    // Compiled only while the list is empty, so the ignoreCase of the first call fixes case
    // sensitivity for every later call.
    if ((notSubPathPatterns != null) && (notSubPathPatterns.length > 0)) {
      if (notSubPathPatternsInternal.isEmpty()) {
        for (String notString : notSubPathPatterns) {
          notSubPathPatternsInternal.add(ignoreCase ? Pattern.compile(notString,
              Pattern.CASE_INSENSITIVE) : Pattern.compile(notString));
        }
      }
    }

    return notSubPathPatternsInternal;
  }

  /**
   * @return this.subPathPattern
   */
  private synchronized Pattern getSubPathPattern(boolean ignoreCase) {
    // Cached on first use. Later calls with a different ignoreCase reuse the pattern compiled on
    // that first call.
    if ((subPathPattern == null) && (subPath != null)) {
      subPathPattern = ignoreCase ? Pattern.compile(subPath, Pattern.CASE_INSENSITIVE) : Pattern.compile(subPath);
    }

    return subPathPattern;
  }

  /**
   * @return this.body
   */
  public String getBody() {
    return body;
  }

  /**
   * @return the body start
   */
  public String getBodyStart() {
    return bodyStart;
  }

  /**
   * @return this.headers
   */
  public String getHeaders() {
    return headers;
  }

  /**
   * @return this.headersPattern
   */
  public synchronized Pattern getHeadersPattern() {
    // Compiled without flags, so header matching is case-sensitive whatever ignoreCase says. The
    // same holds for body and the header and body exclusion lists.
    if (headersPattern == null) {
      if (headers == null) {
        headersPattern = null;
      }
      else {
        headersPattern = Pattern.compile(headers);
      }
    }

    return headersPattern;
  }

  /**
   * @return this.notBodyPatterns
   */
  public String[] getNotBodyPatterns() {
    if ((notBodyPatternsInternal == null) && (notBodyPatterns != null)) {
      setNotBodyPatterns(notBodyPatterns);
    }

    return notBodyPatterns;
  }

  /**
   * @return this.notHeaderPatterns
   */
  public String[] getNotHeaderPatterns() {
    if ((notHeaderPatternsInternal == null) && (notHeaderPatterns != null)) {
      setNotHeaderPatterns(notHeaderPatterns);
    }

    return notHeaderPatterns;
  }

  /**
   * @return this.notSubPathPatterns
   */
  public String[] getNotSubPathPatterns() {
    return notSubPathPatterns;
  }

  /**
   * @return this.subPath
   */
  public String getSubPath() {
    return subPath;
  }

  /**
   * @param ignoreCase
   * @param urlString
   * @param headers
   * @param body
   * @return true if the request/response matches this configuration, false otherwise
   */
  public boolean isMatch(boolean ignoreCase, String urlString, String headers, String body) {
    // Strict form: a null url, headers or body fails any part of the config that constrains it.
    return isMatch(false, ignoreCase, urlString, headers, body);
  }

  /**
   * @param ignoreBodyMismatch whether a missing url, headers or body still allows a match
   * @param ignoreCase
   * @param urlString
   * @param headers
   * @param body
   * @return true if the request/response matches this configuration, false otherwise
   */
  public boolean isMatch(boolean ignoreBodyMismatch, boolean ignoreCase, String urlString, String headers, String body) {
    // Checks run in order (url, url exclusions, headers, header exclusions, body, body
    // exclusions). Each one runs only while result is still true.
    boolean result = true;

    if (subPath != null) {
      // With ignoreBodyMismatch set, a null input skips the positive check instead of failing it.
      if ((urlString == null) && !ignoreBodyMismatch) {
        result = false;
      }
      else if ((urlString != null) && !getSubPathPattern(ignoreCase).matcher(urlString).matches()) {
        result = false;
      }
    }
    // Exclusion lists are applied only to non-null input.
    if ((result == true) && (urlString != null)) {
      for (Iterator patternIter = getNotSubPathPatterns(ignoreCase).iterator(); patternIter.hasNext();) {
        Pattern notPattern = (Pattern) patternIter.next();
        if (notPattern.matcher(urlString).matches()) {
          result = false;
          break;
        }
      }
    }

    if ((result == true) && (this.headers != null)) {
      if ((headers == null) && !ignoreBodyMismatch) {
        result = false;
      }
      else if ((headers != null) && (getHeadersPattern() != null) && !getHeadersPattern().matcher(headers).matches()) {
        result = false;
      }
    }
    if ((result == true) && (headers != null)) {
      // Reads the list compiled by setNotHeaderPatterns, not the raw notHeaderPatterns array.
      for (Iterator patternIter = notHeaderPatternsInternal.iterator(); patternIter.hasNext();) {
        Pattern notPattern = (Pattern) patternIter.next();
        if (notPattern.matcher(headers).matches()) {
          result = false;
          break;
        }
      }
    }

    // if only matching the start of the body, force lookingAt() semantics with bodyStart as the body
    if ((result == true) && (bodyStart != null)) {
      // This overwrites body and bodyPattern with bodyStart and sets isBodyStart, so once
      // bodyStart is set any configured body regex is replaced. The call changes this config
      // during matching.
      setBodyStart(bodyStart);
    }

    if ((result == true) && (this.body != null)) {
      if ((body == null) && !ignoreBodyMismatch) {
        result = false;
      }
      else if ((body != null) && isBodyStart && !bodyPattern.matcher(body).lookingAt()) {
        result = false;
      }
      else if ((body != null) && !isBodyStart && !bodyPattern.matcher(body).matches()) {
        result = false;
      }
    }
    if ((result == true) && (body != null)) {
      for (Iterator patternIter = notBodyPatternsInternal.iterator(); patternIter.hasNext();) {
        Pattern notPattern = (Pattern) patternIter.next();
        // Exclusions use matches(), so a pattern must cover the whole string, for example
        // ".*error.*" rather than "error".
        if (notPattern.matcher(body).matches()) {
          result = false;
          break;
        }
      }
    }

    return result;
  }

  /**
   * @param body
   */
  public void setBody(String body) {
    // The regex is compiled immediately, so a syntax error throws PatternSyntaxException here.
    // isBodyStart is not reset.
    this.body = body;
    if (this.body == null) {
      bodyPattern = null;
    }
    else {
      bodyPattern = Pattern.compile(body);
    }
  }

  /**
   * @param bodyStart
   */
  public void setBodyStart(String bodyStart) {
    this.bodyStart = bodyStart;

    // override any other body
    this.body = bodyStart;
    this.isBodyStart = true;

    // compile that body pattern and force use within isMatch()
    this.bodyPattern = Pattern.compile(bodyStart);
  }

  /**
   * @param headers
   */
  public void setHeaders(String headers) {
    this.headers = headers;
    if (this.headers == null) {
      headersPattern = null;
    }
    else {
      headersPattern = Pattern.compile(headers);
    }
  }

  /**
   * @param notBodyPatterns
   */
  public void setNotBodyPatterns(String[] notBodyPatterns) {
    this.notBodyPatterns = notBodyPatterns;

    // The previous compiled list is dropped. A null array leaves no header or body exclusions.
    notBodyPatternsInternal.clear();
    if (this.notBodyPatterns != null) {
      for (String notString : this.notBodyPatterns) {
        notBodyPatternsInternal.add(Pattern.compile(notString));
      }

    }
  }

  /**
   * @param notHeaderPatterns
   */
  public void setNotHeaderPatterns(String[] notHeaderPatterns) {
    this.notHeaderPatterns = notHeaderPatterns;

    notHeaderPatternsInternal.clear();
    if (this.notHeaderPatterns != null) {
      for (String notString : this.notHeaderPatterns) {
        notHeaderPatternsInternal.add(Pattern.compile(notString));
      }

    }
  }

  /**
   * @param notSubPathPatterns
   */
  public void setNotSubPathPatterns(String[] notSubPathPatterns) {
    // Only the raw array is stored. Once the compiled list has been built on first match, it is
    // not cleared here.
    this.notSubPathPatterns = notSubPathPatterns;
  }

  /**
   * @param subPath
   */
  public void setSubPath(String subPath) {
    // The cached subPathPattern is not reset here, so it keeps the regex compiled on first use.
    this.subPath = subPath;
  }

  @Override
  public String toString() {
    return "[subpath=\"" + subPath + "\" headers=\"" + headers + "\" body=\"" + body + "\"";
  }

  /**
   * @throws IllegalArgumentException if the configuration itself is illegal, such as having all
   *         fields be null
   */
  @Override
  public void validate() {
    // Recompiling here makes a bad headers regex throw during validation. A bodyStart set through
    // setBodyStart counts as a body, since that setter also fills body.
    setHeaders(headers); // cause eager evaluation so patterns are compiled
    if ((subPath == null) && (headers == null) && (body == null)) {
      throw new IllegalArgumentException("At least one request component must be set");
    }
  }
}
