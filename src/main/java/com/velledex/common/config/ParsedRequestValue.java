package com.velledex.common.config;

import com.velledex.common.database.cache.FileBackedByteArray;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.UrlHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * ParsedRequestValue represents a piece of data you can retrieve from a request by a request parser.
 */
public class ParsedRequestValue
extends StringTranscoderConfig {
  public static final String VAR_DELIM = "%%";
  private static final long serialVersionUID = 4485094736906791738L;

  private String binary;
  private String body;
  private Pattern bodyPattern;
  private String cachedSource;
  private Integer group;
  private String headers;
  private Pattern headersPattern;
  private String operation;
  private String prefixedBinary;
  private String source;
  private String subPath;
  private Pattern subPathPattern;
  @Deprecated
  private String transcode;
  /**
   * Mode flags. isBinary selects parseBinary and isPrefixedBinary selects parsePrefixedBinary;
   * otherwise the value is parsed as a string. isBinary is checked first.
   */
  private boolean isBinary = false;
  private boolean checkUrl = false;
  private boolean isCachedSource = false;
  private boolean isPrefixedBinary = false;
  /**
   * Added to the number read from the prefix to give the byte offset.
   */
  private long offsetConstantDecimal = 0;
  private boolean offsetHex = false;
  private boolean optional = false;
  @Deprecated
  private boolean encoded = false;
  private boolean encodeToArg = false;
  private boolean decodeToUrl = false;

  private String name;
  private String value;

  /**
   * The default constructor
   */
  public ParsedRequestValue() {}

  /**
   * Another constructor with a name and value
   */
  public ParsedRequestValue(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * Constructor taking another value; nothing is copied from it.
   *
   * @param other - the other object
   */
  public ParsedRequestValue(ParsedRequestValue other) {

  }

  /**
   * Use this to parse a binary value from the body bytes.
   * The part of the body matched by the body pattern is dropped from the result.
   * @param folder
   * @param headers
   * @param body
   * @param itemNumber
   * @return an array of bytes extracted from "body"
   * @throws NotFoundException if the pattern couldn't be found in body
   */
  private FileBackedByteArray parseBinary(String folder, String headers, byte[] body, int itemNumber)
      throws NotFoundException {
    FileBackedByteArray result = new FileBackedByteArray(5242880,
                                                         body, itemNumber);

    // bodyPattern only has to match at the start of the bytes (lookingAt), not all of them.
    // Everything up to the end of the match is dropped. Example: pattern "HDR;" on "HDR;DATA"
    // leaves "DATA".
    if(this.bodyPattern != null && body != null) {
    Matcher matcher = this.bodyPattern.matcher(new String(result.getBytesInMemory()));
      if (matcher.lookingAt()) {
        int startIndex = new String(result.getBytesInMemory()).substring(0, matcher.end()).getBytes().length;
        byte [] bytesWithoutHeader = new byte[result.getBytesInMemory().length - startIndex];
        System.arraycopy(result.getBytesInMemory(), startIndex, bytesWithoutHeader, 0, bytesWithoutHeader.length);
        result.overwriteFragment(bytesWithoutHeader);
        return result;
      }
    }
    // Thrown when there is no body pattern, the body is null, or the pattern does not match at the
    // start.
    throw new NotFoundException("Unable to find " + body + ", url=" + folder + " input(bytes)=" + (body != null ? body.length : 0));
  }

  private FileBackedByteArray parsePrefixedBinary(String folder, String headers, byte[] body, int itemNumber)
      throws NotFoundException {
    FileBackedByteArray result = new FileBackedByteArray(5242880, body, itemNumber);

    // The prefix number is read with the same rules as a string value. A subPath or headers
    // pattern takes precedence over the body pattern.
    String prefixStr = parseString(folder, headers, new String(result.getBytesInMemory()));
    // The prefix is read in base 16 when offsetHex is set, else base 10. Example: prefix "1A",
    // offsetHex true and constant 4 give 26 + 4 = 30 bytes dropped. A non-numeric prefix throws
    // NumberFormatException, which optional does not catch.
    long offset = offsetConstantDecimal + Long.parseLong(prefixStr, offsetHex ? 16 : 10);
    // An out-of-range offset leaves the bytes unchanged, and they are still returned. body must
    // not be null here.
    if (offset >= 0 && offset < body.length && offset <= result.getBytesInMemory().length) {
      byte[] bytesWithoutHeader = new byte[result.getBytesInMemory().length - (int) offset];
      System.arraycopy(result.getBytesInMemory(), (int) offset, bytesWithoutHeader, 0, bytesWithoutHeader.length);
      result.overwriteFragment(bytesWithoutHeader);
    }
    return result;
  }

  /**
   * Given a string, parses out the value using the subPath, headers or body pattern.
   * @param folder
   * @param headers
   * @param sourceString
   */
  private String parseString(String folder, String headers, String sourceString)
      throws NotFoundException {
    String value = null;
    Matcher matcher = null;

    // Only the first configured pattern is tried, in the order subPath, headers, body. The fixed
    // value is the fallback.
    if (this.subPathPattern != null) {
      matcher = this.subPathPattern.matcher(folder);
    } else if (this.headersPattern != null) {
      matcher = this.headersPattern.matcher(headers);
    } else if (this.bodyPattern != null && sourceString != null) {
      matcher = this.bodyPattern.matcher(sourceString);
    }
    // matches() requires the whole input to match. With no group set, the last group is used; with
    // no groups at all, that is group 0, the whole match. A group beyond groupCount falls back to
    // value.
    if ( (matcher != null) && matcher.matches() &&
        ((this.group == null) || (this.group <= matcher.groupCount()))) {
      value = matcher.group(this.group == null ? matcher.groupCount() : this.group);
    } else if (this.value != null) {
      value = this.value;
    }

    // Reached when no pattern matched and no fixed value is set.
    if (value == null) {
      throw new NotFoundException("Unable to find " + name + ", url=" + folder +
          " headers=" + headers +
          " body=" + sourceString);
    }

    try {
      // The encodings are exclusive, in this order. Any %20 produced by query encoding becomes +.
      // Example for decodeToUrl: "a+b%2F" decodes to "a b/" and ends as "a%20b/".
      if (this.encoded || this.encodeToArg) {
        value = UrlHelper.encodeUriQuerySegment(value).replaceAll("%20", "+");
      } else if (this.decodeToUrl) {
        value = URLDecoder.decode(value, "UTF-8").replaceAll(" ", "%20");
      } else if (!StringUtils.isEmpty(this.transcode)) {
        try {
          value = StringTranscoder.transcode(value, this.transcode);
        } catch (IllegalArgumentException e) {
          // An unknown transcoder name is only reported, and the value is kept as it was.
          System.err.println("Unknown string transcoder: " + this.transcode);
        }
      }
      // The superclass transcodings are always applied last, after any of the steps above.
      value = transcode(value);
    } catch (UnsupportedEncodingException e) {
      // ignore
    }
    return value;
  }

  /**
   * Replaces %%name%% in the given string with this value.
   */
  public String applyVariable(String url) throws NotFoundException {
    // Both name and value must be set. The name is used as part of a regex, while the value is
    // inserted literally.
    if ((value == null) || (name == null)) {
      throw new NotFoundException("No value set for variable named " + name);
    }
    return url.replaceAll(VAR_DELIM + name + VAR_DELIM,
                          Matcher.quoteReplacement(value));
  }

  /**
   * @return the binary
   */
  public String getBinary() {
    // setBinary stores its argument in name, and this getter reads name.
    return name;
  }

  /**
   * @return the body
   */
  public String getBody() {
    return body;
  }

  /**
   * @return the bodyPattern
   */
  public Pattern getBodyPattern() {
    return bodyPattern;
  }

  /**
   * @return the cached source
   */
  public String getCachedSource() {
    // Returns the source only if it was set through setCachedSource. A source set with setSource
    // alone is not returned.
    return this.isCachedSource ? this.source : null;
  }

  public boolean getCheckUrl() {
    return checkUrl;
  }

  public boolean getEncodeToArg() {
    return this.encodeToArg;
  }

  public boolean getEncoded() {
    return encoded;
  }

  /**
   * Returns 0 when unset, although parsing then uses the last group, not group 0.
   */
  public int getGroup() {
    return this.group == null ? 0 : this.group;
  }

  /**
   * @return the headers
   */
  public String getHeaders() {
    return headers;
  }

  /**
   * @return the headersPattern
   */
  public Pattern getHeadersPattern() {
    return headersPattern;
  }

  /**
   * @return the name
   */
  public String getName() {
    return this.name;
  }

  public long getOffsetConstantDecimal() {
    return this.offsetConstantDecimal;
  }

  public boolean getOffsetHex() {
    return this.offsetHex;
  }

  /**
   * @return the operation
   */
  public String getOperation() {
    return this.operation;
  }

  public boolean getOptional() {
    return this.optional;
  }

  /**
   * setPrefixedBinary stores its argument in name, and this getter reads name.
   */
  public String getPrefixedBinary() {
    return this.name;
  }

  /**
   * @return the source
   */
  public String getSource() {
    return this.source;
  }

  /**
   * @return the subPath
   */
  public String getSubPath() {
    return subPath;
  }

  /**
   * @return the subPathPattern
   */
  public Pattern getSubPathPattern() {
    return subPathPattern;
  }

  /**
   * @return the transcode
   */
  @Deprecated
  public String getTranscode() {
    return transcode;
  }

  /**
   * @return the value
   */
  public String getValue() {
    return this.value;
  }

  public boolean isDecodeToUrl() {
    return decodeToUrl;
  }

  /**
   * Returns a FileBackedByteArray in the binary modes and a String otherwise. If optional, a
   * NotFoundException yields "". Other exceptions always propagate.
   */
  public Object parse(String folder, HttpRequest request, int itemNumber) throws NotFoundException {
    try {
      return this.isBinary ? parseBinary(folder, request.getHeadersString(), request.getBody(), itemNumber) :
        this.isPrefixedBinary ? parsePrefixedBinary(folder, request.getHeadersString(), request.getBody(), itemNumber) :
          parseString(folder, request.getHeadersString(), request.getBodyString());
    } catch (NotFoundException e) {
      if (!optional) {
        throw e;
      }
    }
    return "";
  }

  public Object parse(String folder, HttpResponse response, int itemNumber) throws NotFoundException {
    // This check only runs when assertions are enabled.
    assert(response != null);
    try {
      return this.isBinary ? parseBinary(folder, response.getHeadersString(), response.getBody(), itemNumber) :
        this.isPrefixedBinary ? parsePrefixedBinary(folder, response.getHeadersString(), response.getBody(), itemNumber) :
          parseString(folder, response.getHeadersString(), response.getBodyString());
    } catch (NotFoundException e) {
      if (!optional) {
        throw e;
      }
    }
    return "";
  }

  /**
   * Given a sourceString, parses out the value using the configured patterns.
   *
   * @param sourceString
   * @return the value extracted from sourceString, or "" if optional and not found
   * @throws NotFoundException if the value couldn't be found and is not optional
   */
  public String parse(String sourceString) throws NotFoundException {
    // folder and headers are empty, so subPath and headers patterns are matched against "". The
    // binary modes are ignored here.
    try {
      return parseString("", "", sourceString);
    } catch (NotFoundException e) {
      if (!optional) {
        throw e;
      }
    }
    return "";
  }

  /**
   * @param binary the binary to set
   */
  public void setBinary(String binary) {
    // Also stores the argument in name. The flag is never cleared, and it wins over prefixedBinary
    // if both are set.
    this.name = binary;
    this.isBinary = true;
  }

  /**
   * @param body the body to set
   */
  public void setBody(String body) {
    this.body = body;
    // The pattern is compiled now, so an invalid regex fails when the config is set, not when it
    // is parsed.
    this.bodyPattern = Pattern.compile(body);
  }

  /**
   * @param source the cached source to set
   */
  public void setCachedSource(String source) {
    this.isCachedSource = true;
    this.source = source;
  }

  public void setCheckUrl(boolean checkUrl) {
    this.checkUrl = checkUrl;
  }

  public void setDecodeToUrl(boolean decodeToUrl) {
    this.decodeToUrl = decodeToUrl;
  }

  public void setEncodeToArg(boolean encodeToArg) {
    this.encodeToArg = encodeToArg;
  }

  public void setEncoded(boolean encoded) {
    this.encoded = encoded;
  }

  /**
   * @param group the group to set
   */
  public void setGroup(int group) {
    this.group = group;
  }

  /**
   * @param headers the headers to set
   */
  public void setHeaders(String headers) {
    this.headers = headers;
    this.headersPattern = Pattern.compile(headers);
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setOffsetConstantDecimal(long offsetConstantDecimal) {
    this.offsetConstantDecimal = offsetConstantDecimal;
  }

  public void setOffsetHex(boolean offsetHex) {
    this.offsetHex = offsetHex;
  }

  /**
   * @param operation the operation to set
   */
  public void setOperation(String operation) {
    this.operation = operation;
  }

  public void setOptional(boolean optional) {
    this.optional = optional;
  }

  public void setPrefixedBinary(String prefixedBinary) {
    // Also stores the argument in name. The flag is never cleared, and isBinary takes precedence
    // over it.
    this.name = prefixedBinary;
    this.isPrefixedBinary = true;

  }

  /**
   * @param source the source to set
   */
  public void setSource(String source) {
    this.source = source;
  }

  /**
   * @param subPath the subPath to set
   */
  public void setSubPath(String subPath) {
    this.subPath = subPath;
    // The pattern is compiled now. When set, this pattern is tried before the headers and body
    // patterns.
    this.subPathPattern = Pattern.compile(subPath);
  }

  @Deprecated
  public void setTranscode(String transcode) {
    this.transcode = transcode;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public HttpRequest updateRequest(HttpRequest request) {
    return request;
  }

  public HttpResponse updateResponse(String sourceString, HttpResponse response) {
    return response;
  }

  @Override
  public void validate() {
    super.validate();
    // The deprecated transcode and the superclass transcodings cannot both be set.
    if (this.getTranscodings() != null && this.transcode != null) {
      throw new IllegalArgumentException("Multiple transcode configurations unsupported:  " +
          "transcode=" + this.transcode + " transcodings=" + Arrays.toString(this.getTranscodings()));
    }
  }
}
