package com.velledex.common.config;

import com.velledex.utilities.StringHelper;

/**
 * ProxyConfig
 */
public class ProxyConfig implements MoboConfigBase {
  /**
   * Only the blank line that ends the header block, so the default CONNECT reply carries no header
   * fields and no body.
   */
  private static final String DEFAULT_HEADERS = "\r\n\r\n";
  private static final String FALLBACK_BODY = "OK";
  /**
   * The length of 2 matches the two bytes of FALLBACK_BODY ("OK"). Changing one means changing the
   * other.
   */
  private static final String FALLBACK_HEADERS = "Content-length: 2\r\n\r\n";
  private static final String REASON_STRING = "Connection established";

  private static final long serialVersionUID = 217363675794782546L;

  /**
   * response from the proxy to a CONNECT request. If not configured, validate() fills in a default
   */
  private CacheResponseConfig defaultConnectResponse;

  /**
   * Only stored and returned here. validate() fills in the fallback response even when this is
   * false.
   */
  private boolean allowFallbackConnectResponse = true;

  /**
   * fallback response from the proxy to a CONNECT request. If not configured, validate() fills in
   * the built in default
   */
  private CacheResponseConfig fallbackConnectResponse;

  /**
   * @return this.defaultConnectResponse
   */
  public CacheResponseConfig getDefaultConnectResponse() {
    return defaultConnectResponse;
  }

  /**
   * @return bytes for the default connect response or null if no response is configured
   */
  public byte[] getDefaultConnectResponseBytes() {
    // Returns null only while no default is set; after validate() one always exists. The bytes
    // come from String.getBytes(), which uses the platform default charset.
    byte[] result = null;

    if (defaultConnectResponse != null) {
      String responseString =
          defaultConnectResponse.getResponse().getHeadersString()
              + StringHelper.getSafeString(defaultConnectResponse.getResponse().getBodyString());
      result = responseString.getBytes();
    }

    return result;
  }

  /**
   * @return this.fallbackConnectResponse
   */
  public CacheResponseConfig getFallbackConnectResponse() {
    return fallbackConnectResponse;
  }

  /**
   * @return bytes for the fallback connect response
   */
  public byte[] getFallbackConnectResponseBytes() {
    // Same layout as the default response: headers string followed by the body, or null before
    // validate() has supplied the built-in fallback.
    byte[] result = null;

    if (fallbackConnectResponse != null) {
      String responseString =
          fallbackConnectResponse.getResponse().getHeadersString()
              + StringHelper
                  .getSafeString(fallbackConnectResponse.getResponse().getBodyString());
      result = responseString.getBytes();
    }

    return result;
  }

  /**
   * @return this.allowFallbackConnectResponse
   */
  public boolean isAllowFallbackConnectResponse() {
    return allowFallbackConnectResponse;
  }

  /**
   * @param allowFallbackConnectResponse
   */
  public void setAllowFallbackConnectResponse(boolean allowFallbackConnectResponse) {
    this.allowFallbackConnectResponse = allowFallbackConnectResponse;
  }

  /**
   * @param defaultConnectResponse
   */
  public void setDefaultConnectResponse(CacheResponseConfig defaultConnectResponse) {
    this.defaultConnectResponse = defaultConnectResponse;
  }

  /**
   * @param fallbackConnectResponse
   */
  public void setFallbackConnectResponse(CacheResponseConfig fallbackConnectResponse) {
    this.fallbackConnectResponse = fallbackConnectResponse;
  }

  @Override
  public void validate() {
    // Defaults are filled in before validation, so after validate() both connect responses are
    // non-null.
    if (defaultConnectResponse == null) {
      // fill in the implied default
      this.defaultConnectResponse = new CacheResponseConfig();
      defaultConnectResponse.setStatus(200);
      defaultConnectResponse.setReason(REASON_STRING);
      defaultConnectResponse.setHeaders(DEFAULT_HEADERS);
    }

    defaultConnectResponse.validate();

    if (fallbackConnectResponse == null) {
      // set up builtin default to fixed constants
      this.fallbackConnectResponse = new CacheResponseConfig();
      fallbackConnectResponse.setStatus(200);
      fallbackConnectResponse.setReason(REASON_STRING);
      fallbackConnectResponse.setHeaders(FALLBACK_HEADERS);
      fallbackConnectResponse.setBody(FALLBACK_BODY);
    }

    fallbackConnectResponse.validate();
  }
}
