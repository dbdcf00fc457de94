package com.velledex.common.config;

/**
 * request matcher with a canned response
 */
public class RequestResponseConfig extends RequestMatcherConfig {
  private static final long serialVersionUID = 6182897001823274257L;

  /** canned response, if this configuration is used in caching */
  private CacheResponseConfig response;

  /**
   * @return this.response
   */
  public CacheResponseConfig getResponse() {
    return response;
  }

  /**
   * @param response
   */
  public void setResponse(CacheResponseConfig response) {
    this.response = response;
  }

  @Override
  public void validate() {
    // The matcher rules are checked first, so a config with no url, headers or body fails even
    // with a valid response. The canned response is optional.
    super.validate();
    if (response != null) {
      response.validate();
    }
  }
}
