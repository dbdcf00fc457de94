package com.velledex.common.config;

import com.velledex.javax.naming.ConfigurationException;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Encapsulates configuration information for identifying, matching, and routing requests to an application.
 * 
 */
public class AppConfigId implements MoboConfigBase {
  /**
   * Version id for serialized configs; instances of other versions fail to deserialize.
   */
  private static final long serialVersionUID = 8195549765508803813L;

  private String domain;

  private String mode;

  /** @deprecated The name config param is superseded by responses. */
  @Deprecated
  private String name;

  /** @deprecated The value config param is superseded by responses. */
  @Deprecated
  private String value;

  private RequestMatcherConfig[] responses;

  /** @deprecated The baseObj config param is superseded by baseObjs. */
  @Deprecated
  private String baseObj = "favicon.ico";

  /**
   * Kept apart from the deprecated baseObj, so setting one does not change the other. setBaseObjs
   * ignores null, so this array is never null.
   */
  private String[] baseObjs = { "favicon.ico" };

  private boolean connTestEnabled = true;

  /**
   * Creates a new, default instance of {@link AppConfigId}.
   */
  public AppConfigId() {
  }

  /** @deprecated Use getBaseObjs() to get an array instead. */
  @Deprecated
  public String getBaseObj() {
    return baseObj;
  }

  public String[] getBaseObjs() {
    return baseObjs;
  }

  /**
   * Gets the domain associated with this app ID.
   * 
   * @return The domain associated with this app ID.
   */
  public String getDomain() {
    return domain;
  }

  /**
   * Gets the mode for picking up the app ID from a request.
   * 
   * @return The mode for picking up the app ID from a request.
   * @throws NotFoundException
   *           if no mode has been set.
   */
  public String getMode() throws NotFoundException {
    // validate lets a null mode through, so callers that need a mode get the exception here
    // instead.
    if (mode == null) {
      throw new NotFoundException("No mode specified");
    }
    return mode;
  }

  /**
   * Gets the configured test header name.
   * 
   * @return The configured test header name or null if not set.
   * @deprecated Superseded by responses.
   */
  @Deprecated
  public String getName() {
    return name;
  }

  public RequestMatcherConfig[] getResponses() {
    return responses;
  }

  /**
   * Gets the configured test header value.
   * 
   * @return The configured test header value or null if not set.
   * @deprecated Superseded by responses.
   */
  @Deprecated
  public String getValue() {
    return value;
  }

  /**
   * Gets a value indicating whether this instance is configured with hit test conditions.
   * 
   * @return True if this instance is configured with hit test conditions; false otherwise.
   */
  public boolean hasResponses() {
    // && binds tighter than ||. This is true when responses is set, even to an empty array, or
    // when both deprecated name and value are set.
    return responses != null || name != null && value != null;
  }

  public boolean isConnTestEnabled() {
    return connTestEnabled;
  }

  /** @deprecated Use setBaseObjs() instead. */
  @Deprecated
  public void setBaseObj(String baseObj) {
    this.baseObj = baseObj;
  }

  public void setBaseObjs(String[] baseObjs) {
    // A null argument keeps the current array, whether that is the default or an earlier one.
    if (baseObjs != null) {
      this.baseObjs = baseObjs;
    }
  }

  public void setConnTestEnabled(boolean b) {
    connTestEnabled = b;
  }

  /**
   * Sets the domain associated with this app ID.
   * 
   * @param domain
   *          The domain associated with this app ID.
   */
  public void setDomain(String domain) {
    this.domain = domain;
  }

  /**
   * Sets the mode for picking up the app ID from a request.
   * 
   * @param mode
   *          The mode for picking up the app ID from a request.
   * @throws ConfigurationException
   *           If the specified mode is not supported.
   */
  public void setMode(String mode) throws ConfigurationException {
    // Matching ignores case but the value is stored as given, so "Header" is kept as "Header". A
    // null mode never matches and is rejected.
    if (!validateMode(mode)) {
      throw new ConfigurationException("Unsupported mode: " + mode);
    }
    this.mode = mode;
  }

  /**
   * Sets the name of a configured test header name for this instance.
   * 
   * @param name
   *          The name of a configured test header name for this instance.
   */
  public void setName(String name) {
    this.name = name;
  }

  public void setResponses(RequestMatcherConfig[] responses) {
    this.responses = responses;
  }

  /**
   * Sets the value of a configured test header value for this instance.
   * 
   * @param value
   *          The value of a configured test header value for this instance.
   */
  public void setValue(String value) {
    this.value = value;
  }

  /**
   * Performs validation checks on this object.
   * 
   * @throws IllegalArgumentException
   *           if this object has invalid properties.
   */
  @Override
  public void validate() {
    // Unlike setMode, an unset mode passes here; getMode reports it later.
    if (mode != null && !validateMode(mode)) {
      throw new IllegalArgumentException("Unsupported mode: " + mode);
    }
  }

  /**
   * True when the argument equals the configured name of any AppIdMode, ignoring case. False for
   * null.
   */
  public boolean validateMode(String mode) {
    boolean isOK = false;
    for (AppConfigId$AppIdMode m : AppConfigId$AppIdMode.values()) {
      if (m.matches(mode)) {
        isOK = true;
        break;
      }
    }
    return isOK;
  }

}
