package com.velledex.web.net;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Helper class to perform bulk of pattern matching needed to match, normalize and manipulate URLs.
 */
public final class UrlHelper {
  /** The default URI encoding. */
  public static final String DEFAULT_ENCODING = "UTF-8";

  /**
   * Replacement characters for query characters, indexed by character. A space marks a character without
   * a replacement; the space character itself is remapped to '+'.
   */
  private static final String remapQueryCharStr =
      "                                +                                                                                                                                                                                                                               ";

  /**
   * String containing printing characters in the path/file segment (excludes space). Note that the string
   * can contain unprintable, single-byte characters, but is not valid for unicode characters.
   */
  private static final String safePathCharStr =
      "                                 !  $ &'()*+,-./0123456789:; = ?@ABCDEFGHIJKLMNOPQRSTUVWXYZ    _ abcdefghijklmnopqrstuvwxyz                                                                                                                                     ";

  /**
   * String containing printing characters in the query string (excludes space). Note that the string can
   * contain unprintable, single-byte characters, but is not valid for unicode characters.
   */
  private static final String safeQueryCharStr =
      "                                     %          0123456789       ABCDEFGHIJKLMNOPQRSTUVWXYZ      abcdefghijklmnopqrstuvwxyz                                                                                                                                     ";

  private static final Logger LOGGER =
      MoboLogger.INSTANCE.getLogger(UrlHelper.class.getName());

  /**
   * Characters allowed unescaped in a query, indexed by character; a space marks a character that is not
   * safe.
   */
  private static final char[] safeQueryChars = safeQueryCharStr.toCharArray();

  /**
   * Maps single characters which represent invalid characters in an unpadded UTF-8 string to valid
   * characters. Note that the array can handle the ASCII 0 to 0xff (one byte) characters.
   */
  private static final char[] remapQueryChars = remapQueryCharStr.toCharArray();
  /**
   * Prefixes checked by isUrlScripted after trimming; the match is case-sensitive.
   */
  private static final String[] SCRIPT_SCHEMES = { "javascript:" };

  /**
   * Characters allowed unescaped in a path, indexed by character; a space marks a character that is not
   * safe.
   */
  private static final char[] safePathChars = safePathCharStr.toCharArray();

  /**
   * Not instantiable.
   */
  private UrlHelper() {
    // Thrown rather than left empty, so even a reflective call to the constructor fails.
    throw new AssertionError();
  }

  /**
   * Take an individual string segment of a query string or the query itself and convert the string to the
   * "canonical" encoded version.
   * 
   * @param input
   *          a valid, unpadded UTF-8 string
   * @return the encoded segment
   * @throws java.io.UnsupportedEncodingException
   */
  public static String encodeUriQuerySegment(String input)
      throws UnsupportedEncodingException {
    // UTF-8 is the only encoding the two-argument form accepts.
    return encodeUriQuerySegment(input, DEFAULT_ENCODING);
  }

  /**
   * Take an individual string segment of a query string or the query itself and convert the string to the
   * "canonical" encoded version. Note that the string is converted as a UTF-8 string and the return value is
   * another UTF-8 string made up of only printable ASCII characters.
   * 
   * @param input
   *          a valid, unpadded UTF-8 string
   * @param encoding
   *          the encoding, which must be UTF-8
   * @return the encoded segment
   * @throws java.io.UnsupportedEncodingException
   */
  public static String encodeUriQuerySegment(String input, String encoding)
      throws UnsupportedEncodingException {
    // The name is only checked, never used for conversion; any name other than UTF-8, in any
    // letter case, throws.
    if (!encoding.equalsIgnoreCase(DEFAULT_ENCODING)) {
      throw new UnsupportedEncodingException("Only works for " + DEFAULT_ENCODING);
    }
    // The input length is a lower bound, since escaped characters expand to several.
    StringBuilder tmp = new StringBuilder(input.length());
    for (int i = 0; i < input.length(); i++) {
      // The code point indexes both tables; values at or beyond the table length always fall
      // through to percent-escaping.
      int cp = input.codePointAt(i);

      if ((cp < safeQueryChars.length) && (safeQueryChars[cp] != ' ')) {
        tmp.append(input.charAt(i));
      } else if ((cp < safeQueryChars.length) && (remapQueryChars[cp] != ' ')) {
        tmp.append(remapQueryChars[cp]);
      } else {
        // Two-digit lowercase hex of each UTF-8 byte, e.g. '/' (0x2f) becomes "%2f".
        for (byte b : new String(Character.toChars(cp)).getBytes(DEFAULT_ENCODING)) {
          tmp.append('%').append(String.format("%02x", b & 0xff));
        }
        i += Character.charCount(cp) - 1;
      }
    }
    return tmp.toString();
  }

  /**
   * Escape path.
   * 
   * @param path
   *          the path
   * @return the string
   * @throws java.io.UnsupportedEncodingException
   *           the unsupported encoding exception
   */
  public static String escapePath(String path) throws UnsupportedEncodingException {
    return escapePath(path, DEFAULT_ENCODING);
  }

  /**
   * Escape path.
   * 
   * @param path
   *          the path
   * @param encoding
   *          the encoding
   * @return the string
   * @throws java.io.UnsupportedEncodingException
   *           the unsupported encoding exception
   */
  public static String escapePath(String path, String encoding)
      throws UnsupportedEncodingException {
    if (!encoding.equalsIgnoreCase(DEFAULT_ENCODING)) {
      throw new UnsupportedEncodingException("Only works for " + DEFAULT_ENCODING);
    }
    // Only the text before the first '?' is escaped; the query part is appended as is.
    final int queryIndex = path.indexOf('?');
    final int pathEnd = (queryIndex < 0) ? path.length() : queryIndex;

    StringBuilder tmp = new StringBuilder(path.length());
    for (int i = 0; i < pathEnd; i++) {
      int cp = path.codePointAt(i);

      // A space (0x20) is not in the safe table, so "a b" becomes "a%20b".
      if (((cp < safePathChars.length) && (safePathChars[cp] != ' ')) || (cp == '%')
          || (cp == '#')) {
        tmp.append(path.charAt(i));
      } else {
        for (byte b : new String(Character.toChars(cp)).getBytes(DEFAULT_ENCODING)) {
          tmp.append('%').append(String.format("%02x", b & 0xff));
        }
        i += Character.charCount(cp) - 1;
      }
    }
    // Copies everything from the '?' onward, the '?' included.
    if (pathEnd < path.length()) {
      tmp.append(path.substring(pathEnd));
    }

    return tmp.toString();
  }

  /**
   * Strip off the first component of the domain, unless the domain has fewer than two dots or the rest
   * would be too short (such as "com.au").
   * 
   * @param domain
   *          the domain
   * @return the string
   */
  public static String findDomainSubstring(String domain) {
    int firstDot = domain.indexOf('.');
    if (firstDot != -1) {
      int secondDot = domain.indexOf('.', firstDot + 1);
      if ((secondDot != -1) && (secondDot < domain.length() - 3)) {
        domain = domain.substring(firstDot + 1);
      }
    }
    return domain;
  }

  /**
   * Gets the next file parent.
   * 
   * @param fileName
   *          the file name
   * @return the next file parent
   */
  public static String getNextFileParent(String fileName) {
    String nextParent = null;
    // An empty name has no parent and gives null.
    if (fileName.length() >= 1) {
      int fileEnd = fileName.length() - 1;
      // A trailing slash is skipped, so "/dir/proj/" yields "/dir/" rather than itself.
      if (fileName.charAt(fileEnd) == '/') {
        fileEnd--;
      }
      int slash = fileEnd;
      // Only "/" brings fileEnd to -1; a name without any slash makes lastIndexOf return -1. Both
      // give null.
      if (slash >= 0) {
        slash = fileName.lastIndexOf('/', slash);
      }
      if ((slash >= 0) && (slash < fileName.length())) {
        // The parent keeps its trailing slash.
        nextParent = fileName.substring(0, slash + 1);
      }
    }
    return nextParent;
  }

  /**
   * Gets the parent of a URL. For example, for http://site.example/dir/proj/ the function would return
   * http://site.example/dir/. This method uses getNextParent(URL) to calculate.
   * 
   * @param url
   *          the child
   * @return the parent, or null if there is none
   * @throws java.net.MalformedURLException
   *           the malformed url exception
   */
  public static String getNextParent(String url) throws MalformedURLException {
    // A malformed input throws; a missing parent gives null instead.
    final URL pUrl = new URL(url);

    String parentUrl = null;
    try {
      parentUrl = UrlHelper.getNextParent(pUrl).toString();
    } catch (NotFoundException nf) {
      // no parent; null is returned
    }
    return parentUrl;
  }

  /**
   * Gets the next parent.
   * 
   * @param purl
   *          the purl
   * @return the next parent
   * @throws com.velledex.utilities.exceptions.NotFoundException
   *           the not found exception
   * @throws java.net.MalformedURLException
   *           the malformed URL exception
   */
  public static URL getNextParent(URL purl) throws NotFoundException,
      MalformedURLException {
    String fileName = getNextFileParent(purl.getFile());
    if (fileName == null) {
      throw new NotFoundException("No parent found: " + purl);
    }
    // Relative resolution replaces only the file part, keeping protocol, host and port of purl.
    return new URL(purl, fileName);
  }

  /**
   * Gets the sub path.
   * 
   * @param base
   *          the base
   * @param url
   *          the url
   * @return the sub path
   * @throws com.velledex.utilities.exceptions.NotFoundException
   *           the not found exception
   */
  public static String getSubPath(String base, String url)
      throws NotFoundException {
    try {
      URL uUrl = new URL(url);
      URL uBase = new URL(base);
      String sUrl = uUrl.toString();
      String sBase = uBase.toString();
      if (sUrl.indexOf(sBase) == 0) {
        sUrl = sUrl.substring(sBase.length(), sUrl.length());
        return sUrl;
      }
    } catch (MalformedURLException ex) {
      // Parse failures are turned into NotFoundException, so callers handle a single exception
      // type.
      throw new NotFoundException("Bad URLs: base=" + base + " current=" + url);
    }
    throw new NotFoundException("No subpath match: base=" + base + " current=" + url);
  }

  /**
   * Link to file.
   * 
   * @param href
   *          the href
   * @return the string
   */
  public static String hrefToFile(String href) {
    String file = href;
    try {
      URL u = new URL(href);
      // The file is path plus query, without the fragment; an unparseable href is returned
      // unchanged.
      file = u.getFile();
    } catch (MalformedURLException ignore) {
    }

    return file;
  }

  /**
   * Take an href and return an absolute URL. This uses the rules of the URL class to properly calculate the
   * absolute URL.
   * 
   * @param base
   *          the base
   * @param link
   *          the link
   * @return the absolute URL.
   * @throws java.net.MalformedURLException
   *           if the result link does not have a valid element
   */
  public static String hrefToUrl(String base, String link)
      throws MalformedURLException {
    return new URL(new URL(base), link).toString();
  }

  /**
   * Checks if is domain match.
   * 
   * @param url
   *          the url
   * @param domain
   *          the domain
   * @return true, if is domain match
   */
  public static boolean isDomainMatch(String url, String domain) {
    boolean isDomain = false;
    try {
      isDomain = isDomainMatch(new URL(url), domain);
    } catch (MalformedURLException ignore) {
    }
    return isDomain;
  }

  /**
   * Checks if is domain match.
   * 
   * @param pUrl
   *          the url
   * @param domain
   *          the domain
   * @return true, if is domain match
   */
  public static boolean isDomainMatch(URL pUrl, String domain) {
    boolean isDomain = false;
    try {
      // The domain must be a full URL with a protocol; a bare host name fails to parse and gives
      // false.
      isDomain = isDomainMatch(pUrl, new URL(domain));
    } catch (MalformedURLException ignore) {
    }
    return isDomain;
  }

  /**
   * Checks if is domain match.
   * 
   * @param pUrl
   *          the url
   * @param pDomain
   *          the domain
   * @return true, if is domain match
   */
  public static boolean isDomainMatch(URL pUrl, URL pDomain) {
    String tail = findDomainSubstring(pDomain.getHost());
    // A plain suffix test, case-sensitive.
    return pUrl.getHost().endsWith(tail);
  }

  /**
   * Checks if is email.
   * 
   * @param url
   *          the url
   * @return true, if is email
   */
  public static boolean isEmail(String url) {
    Pattern pat = Pattern.compile("mailto:.+@.+\\.[a-z]+");
    Matcher m = pat.matcher(url);
    return m.matches();
  }

  /**
   * Compare two URLs.
   * 
   * @param url1
   *          First URL
   * @param url2
   *          Second URL
   * @return true if the two objects are the same, false otherwise. Ignore minor differences in host name
   *         representation. An attempt is made to convert the string to a URL. If that fails, then a warning
   *         is sent to the log and false is returned.
   */
  public static boolean isSameDoc(String url1, String url2) {
    // With assertions on, both inputs must carry no surrounding whitespace.
    assert url1.trim().equals(url1);
    assert url2.trim().equals(url2);
    try {
      // Tested before parsing, so two blank pages match without building URL objects.
      if (url1.equals("about:blank") && url2.equals("about:blank")) {
        return true;
      }
      URL u1 = new URL(url1);
      URL u2 = new URL(url2);
      int port1 = u1.getPort();
      if (port1 == -1) {
        port1 = u1.getDefaultPort();
      }
      int port2 = u2.getPort();
      if (port2 == -1) {
        port2 = u2.getDefaultPort();
      }
      // Protocol and host ignore case; the file, which includes the query, is compared exactly.
      if (u1.getProtocol().equalsIgnoreCase(u2.getProtocol())
          && u1.getHost().equalsIgnoreCase(u2.getHost()) && (port1 == port2)
          && u1.getFile().equals(u2.getFile())) {
        return true;
      }
    } catch (MalformedURLException ex) {
      LOGGER.warn("Bad URL, no match: url1=" + url1 + " url2=" + url2);
    }
    return false;
  }

  /**
   * Checks if is same host.
   * 
   * @param url
   *          the url
   * @param aliases
   *          the aliases
   * @param otherUrl
   *          the other url
   * @return true, if is same host
   */
  public static boolean isSameHost(String url, List<SiteAliasPatterns> aliases,
      String otherUrl) {
    return isSameHost(url, aliases, otherUrl, false);
  }

  /**
   * Checks if is same host.
   * 
   * @param url1
   *          the url1
   * @param aliases
   *          the aliases
   * @param url2
   *          the url2
   * @param ignorePort
   *          the ignore port
   * @return true, if is same host
   */
  public static boolean isSameHost(String url1, List<SiteAliasPatterns> aliases,
      String url2, boolean ignorePort) {
    try {
      if (url1.equals("about:blank") && url2.equals("about:blank")) {
        return true;
      }

      URL u1 = new URL(url1);
      URL u2 = new URL(url2);
      // A null port tells matchHostPort to skip all port checks.
      Integer port = null;
      if (!ignorePort) {
        // Only url2's port is resolved here; url1's is resolved inside matchHostPort.
        port = u2.getPort() == -1 ? u2.getDefaultPort() : u2.getPort();
      }
      return matchHostPort(u1, aliases, u2.getHost(), port);
    } catch (MalformedURLException ex) {
      LOGGER.warn("Bad URL, no match: url1=" + url1 + " url2=" + url2);
      return false;
    }
  }

  /**
   * Checks if is sub path.
   * 
   * @param pCrawlRoot
   *          the crawl root
   * @param siteAliases
   *          the site aliases
   * @param pCurrentUrl
   *          the current URL
   * @param ignoreCase
   *          true to compare the paths ignoring case
   * @return true, if is sub path
   */
  public static boolean isSubPath(String pCrawlRoot,
      List<SiteAliasPatterns> siteAliases, String pCurrentUrl, boolean ignoreCase) {
    boolean retVal;
    try {
      retVal =
          isSubPath(new URL(pCrawlRoot), siteAliases, new URL(pCurrentUrl),
              ignoreCase);
    } catch (MalformedURLException ex) {
      // Ignore javascript/about variations
      if ((pCurrentUrl.length() > 0) && !pCurrentUrl.startsWith("about:")
          && !pCurrentUrl.startsWith("javascript:")) {
        LOGGER.warn("Invalid url: base=" + pCrawlRoot + " url=" + pCurrentUrl);
      }
      retVal = false;
    }
    return retVal;
  }

  /**
   * Checks if is sub path.
   * 
   * @param pCrawlRoot
   *          the crawl root
   * @param siteAliases
   *          the site aliases
   * @param pCurrentUrl
   *          the current URL
   * @param ignoreCase
   *          true to compare the paths ignoring case
   * @return true, if is sub path
   */
  public static boolean isSubPath(URL pCrawlRoot, List<SiteAliasPatterns> siteAliases,
      URL pCurrentUrl, boolean ignoreCase) {
    boolean retVal = false;
    /*
     * if the base is not an "obvious" path, then make it explicit: For example
     * http://test.example/repository should appear to "contain" http://test.example/repository/projects/*.
     */
    URL crawlRoot = pCrawlRoot;
    // A root such as "/repository/index.html" is widened to "/repository/", so it covers its
    // siblings.
    if ((crawlRoot.getFile().length() > 1) && !crawlRoot.getFile().endsWith("/")) {
      try {
        crawlRoot = getNextParent(crawlRoot);
      } catch (Exception ignore) {
        LOGGER.warn("Unable to normalize base URL: " + crawlRoot);
      }
    }
    // Prefix test over the root's file length; it is false when the current file is shorter.
    if (matchProtocol(crawlRoot, siteAliases, pCurrentUrl)
        && crawlRoot.getFile().regionMatches(ignoreCase, 0, pCurrentUrl.getFile(), 0,
            crawlRoot.getFile().length())) {
      // We have basicly matched, but lets check hosts
      if (crawlRoot.getHost().equalsIgnoreCase(pCurrentUrl.getHost())) {
        retVal = true;
      } else {
        // Check siteAliases
        Integer cPort =
            pCurrentUrl.getPort() == -1 ? pCurrentUrl.getDefaultPort() : pCurrentUrl
                .getPort();
        retVal =
            matchHostPort(crawlRoot, siteAliases, pCurrentUrl.getHost(), cPort);
      }
    }
    return retVal;
  }

  /**
   * Checks if is url same.
   * 
   * @param pUrl1
   *          the url1
   * @param pUrl2
   *          the url2
   * @return true, if is url same
   */
  public static boolean isUrlSame(String pUrl1, String pUrl2) {
    return isUrlSame(pUrl1, null, pUrl2);
  }

  /**
   * Checks if is url same.
   * 
   * @param url1
   *          the url1
   * @param aliases
   *          the aliases
   * @param url2
   *          the url2
   * @return true, if is url same
   */
  public static boolean isUrlSame(String url1, List<SiteAliasPatterns> aliases,
      String url2) {
    // Defaults: ignore case, strip one trailing slash, compare queries too.
    return isUrlSame(url1, aliases, url2, true, true, false);
  }

  /**
   * Checks if is url same. Basic matching rules: URL is split into protocol, host/port, path and query
   * string. Basicly, check each of these pieces against the other.
   * 
   * @param url1
   *          the url1
   * @param aliases
   *          the aliases
   * @param url2
   *          the url2
   * @param ignoreCase
   *          the ignore case
   * @param pTrim
   *          the trim
   * @param compareInFosWithSpecialRealm
   *          true to compare only the paths, without the query strings
   * @return true, if is url same
   */
  public static boolean isUrlSame(String url1, List<SiteAliasPatterns> aliases,
      String url2, boolean ignoreCase, boolean pTrim, boolean compareInFosWithSpecialRealm) {
    try {
      boolean retVal = false;
      // If either side is an about: URL, only an exact string match counts.
      if (url1.startsWith("about:") || url2.startsWith("about:")) {
        return url1.equals(url2);
      }
      if (pTrim) {
        url1 = trimUrl(url1);
        url2 = trimUrl(url2);
      } else {
        url1 = url1.trim();
        url2 = url2.trim();
      }
      URL u1 = new URL(url1);
      URL u2 = new URL(url2);
      if (matchProtocol(u1, aliases, u2)) {
        Integer port2 = u2.getPort() == -1 ? u2.getDefaultPort() : u2.getPort();
        if (matchHostPort(u1, aliases, u2.getHost(), port2)) {
          String file1 = compareInFosWithSpecialRealm ? u1.getPath() : u1.getFile();
          String file2 = compareInFosWithSpecialRealm ? u2.getPath() : u2.getFile();
          // Using the longer length makes regionMatches false whenever the lengths differ, so this
          // is a full equality test.
          retVal =
              file1.regionMatches(ignoreCase, 0, file2, 0,
                Math.max(file1.length(), file2.length()));
        }
      }
      return retVal;
    } catch (MalformedURLException ex) {
      LOGGER.warn("Error parsing URL(s), using simple compare: url1=" + url1
          + " url2=" + url2);
      // By this point url1 and url2 already hold their trimmed forms.
      return url1.equalsIgnoreCase(url2);
    }
  }

  /**
   * Checks if is url same ignore case.
   * 
   * @param pUrl1
   *          the url1
   * @param pUrl2
   *          the url2
   * @return true, if is url same ignore case
   */
  public static boolean isUrlSameIgnoreCase(String pUrl1, String pUrl2) {
    // Same call as isUrlSame(String, String), whose defaults already ignore case.
    return isUrlSame(pUrl1, null, pUrl2);
  }

  /**
   * Is URL scripted.
   * 
   * @param pUrl
   *          the url
   * @return true, if is url scripted
   */
  public static boolean isUrlScripted(String pUrl) {
    boolean retVal = false;
    // Leading whitespace is ignored; the scheme match is case-sensitive.
    String url = pUrl.trim();
    for (String SCRIPT_SCHEME : SCRIPT_SCHEMES) {
      if (url.startsWith(SCRIPT_SCHEME)) {
        retVal = true;
        break;
      }
    }
    return retVal;
  }

  /**
   * Match host.
   * 
   * @param host
   *          the host
   * @param aliases
   *          the aliases
   * @return true, if successful
   */
  private static boolean matchHost(String host, List<SiteAliasPatterns> aliases) {
    // A null or empty alias list never matches.
    if ((aliases == null) || aliases.isEmpty()) {
      return false;
    }
    for (SiteAliasPatterns aliase : aliases) {
      // The pattern must match the whole host.
      if (aliase.getHostAliasPattern().matcher(host).matches()) {
        LOGGER.trace("Matched alias: " + aliase);
        return true;
      }
    }
    return false;
  }

  /**
   * Match host port.
   * 
   * @param host
   *          the host
   * @param givenPort
   *          the given port
   * @param urlPort
   *          the url port
   * @param aliases
   *          the aliases
   * @return true, if successful
   */
  private static boolean matchHostPort(final String host, final int givenPort,
      int urlPort, final List<SiteAliasPatterns> aliases) {
    if ((aliases == null) || aliases.isEmpty()) {
      return false;
    }
    for (SiteAliasPatterns aliase : aliases) {
      if (aliase.getHostAliasPattern().matcher(host).matches()) {
        // Without a port pattern, the alias holds only if the two ports are equal. With one,
        // givenPort is tested as a decimal string such as "8080", and urlPort is not used.
        if (((aliase.getPortAliasPattern() == null) && (urlPort == givenPort))
            || ((aliase.getPortAliasPattern() != null) && aliase
                .getPortAliasPattern().matcher(Integer.valueOf(givenPort).toString())
                .matches())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Match host port.
   * 
   * @param url
   *          the url
   * @param aliases
   *          the aliases
   * @param otherHost
   *          the other host
   * @param otherPort
   *          the other port
   * @return true, if successful
   */
  public static boolean matchHostPort(String url, List<SiteAliasPatterns> aliases,
      String otherHost, Integer otherPort) {
    try {
      return matchHostPort(new URL(url), aliases, otherHost, otherPort);
    } catch (MalformedURLException ex) {
      LOGGER.warn("Bad URL, no match: url=" + url + " host=" + otherHost + ":"
          + otherPort);
      return false;
    }
  }

  /**
   * Match host port.
   * 
   * @param pRootUrl
   *          the base
   * @param aliases
   *          the aliases
   * @param otherHost
   *          the other host
   * @param otherPort
   *          the other port
   * @return true, if successful
   */
  public static boolean matchHostPort(URL pRootUrl, List<SiteAliasPatterns> aliases,
      String otherHost, Integer otherPort) {
    // A null otherPort skips every port check.
    if (otherPort != null) {
      int rPort = pRootUrl.getPort();
      if (rPort == -1) {
        rPort = pRootUrl.getDefaultPort();
      }
      int oPort = otherPort;
      if (oPort == -1) {
        // -1 stands for the default port of the root URL's protocol.
        oPort = pRootUrl.getDefaultPort();
      }
      // Aliases are tried first, so an alias with a port pattern can accept a port that differs
      // from the root's.
      if (matchHostPort(otherHost, oPort, rPort, aliases)) {
        return true;
      }
      // Once no alias matches, differing ports reject even an equal host.
      if (rPort != oPort) {
        return false;
      }
    }
    if (pRootUrl.getHost().equalsIgnoreCase(otherHost)) {
      return true;
    }
    // Here the alias host pattern alone decides; port patterns are not consulted.
    return matchHost(otherHost, aliases);
  }

  /**
   * Match protocol.
   * 
   * @param rootUrl
   *          the root url
   * @param aliases
   *          the aliases
   * @param otherUrl
   *          the other url
   * @return true, if successful
   */
  private static boolean matchProtocol(URL rootUrl,
      List<SiteAliasPatterns> aliases, URL otherUrl) {
    if (rootUrl.getProtocol().equalsIgnoreCase(otherUrl.getProtocol())) {
      return true;
    } else if (aliases != null) {
      for (SiteAliasPatterns aliase : aliases) {
        // A protocol alias also needs the other URL's host to match its host pattern; aliases
        // without a protocol pattern are skipped.
        if ((aliase.getProtocolAliasPattern() != null)
            && aliase.getProtocolAliasPattern().matcher(otherUrl.getProtocol())
                .matches()
            && aliase.getHostAliasPattern().matcher(otherUrl.getHost()).matches()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Normalize href.
   * 
   * @param pCurrentUrl
   *          the current url
   * @param pUrl
   *          the url
   * @return the string
   * @throws java.net.MalformedURLException
   *           the malformed url exception
   */
  public static String normalizeHref(String pCurrentUrl, String pUrl)
      throws MalformedURLException {
    // Order: resolve against the current URL, escape spaces, then strip one trailing slash.
    return trimUrl(normalizeUri(hrefToUrl(pCurrentUrl, pUrl)));
  }

  /**
   * Normalize uri.
   * 
   * @param pUri
   *          the uri
   * @return the string
   */
  public static String normalizeUri(String pUri) {
    String uri = pUri;
    // Escapes only when a space occurs after index 0; a string that begins with its only space is
    // returned unchanged.
    if (uri.indexOf(' ') > 0) {
      try {
        uri = escapePath(uri);
      } catch (UnsupportedEncodingException uee) {
        // escapePath with UTF-8 never throws this exception.
        assert false;
      }
    }
    return uri;
  }

  /**
   * Removes the fragment.
   * 
   * @param sUrl
   *          the s url
   * @return the string
   */
  public static String removeFragment(String sUrl) {
    String retVal = sUrl;
    int index = sUrl.indexOf('#');
    // A '#' at index 0 is kept, so "#top" stays as is; "/a#b" becomes "/a".
    if (index > 0) {
      retVal = sUrl.substring(0, index);
    }
    return retVal;
  }

  /**
   * Trim url.
   * 
   * @param pUrl
   *          the url
   * @return the string
   */
  private static String trimUrl(String pUrl) {
    String url = pUrl.trim();
    if (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    return url;
  }
}
