package com.velledex.common.config;

/**
 * Encapsulates the form auth config to pass to the browser node to login a user.
 * 
 */
public class AuthConfig implements MoboConfigBase {
  private static final long serialVersionUID = -3868794082321431992L;
  private FormAuthConfig formAuth;
  private String name;

  /**
   * Creates a new, default instance of {@link AuthConfig}.
   */
  public AuthConfig() {
  }

  /**
   * Gets the login config for the browser node.
   * 
   * @return The login config for the browser node.
   */
  public FormAuthConfig getFormAuth() {
    return formAuth;
  }

  /**
   * Gets the configured name.
   * 
   * @return The configured name.
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the login config for the browser node.
   * 
   * @param formAuth
   *          The login config for the browser node.
   */
  public void setFormAuth(FormAuthConfig formAuth) {
    this.formAuth = formAuth;
  }

  /**
   * Sets the configured name for this auth config.
   * 
   * @param name
   *          The name for this auth config.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Performs validation on this config.
   * 
   * @throws IllegalArgumentException
   *           if this object has invalid properties.
   * 
   * @see com.velledex.common.config.MoboConfigBase#validate()
   */
  @Override
  public void validate() {
    // Checks run in this order, so a missing name is reported before a missing form auth config.
    // The nested config is validated only when both are present.
    if (name == null) {
      throw new IllegalArgumentException("A unique name must be provided");
    }
    if (formAuth == null) {
      throw new IllegalArgumentException("Form auth config must be provided");
    }
    // Exceptions from the nested config reach the caller unchanged.
    formAuth.validate();
  }
}
