package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Application ID mode determines how the app ID is picked up from the incoming request.
 */
public enum AppConfigId$AppIdMode {
  /** The application ID is determined by the domain name */
  DOMAIN("domain"),
  /** The application ID is determined by the value of the request header with this name. */
  HEADER("header");

  /**
   * Gets the {@link AppConfigId$AppIdMode} that matches the specified name.
   * 
   * @param name
   *          The mode name.
   * @return The {@link AppConfigId$AppIdMode} that matches the specified name
   * @throws NotFoundException
   *           If the specified mode name doesn't match any of the known modes.
   */
  public static AppConfigId$AppIdMode getMode(String name) throws NotFoundException {
    // Returns the first mode whose configured name equals the argument, ignoring case, so "HEADER"
    // and "header" both give HEADER. Null matches none and throws.
    for (AppConfigId$AppIdMode mode : AppConfigId$AppIdMode.values()) {
      if (mode.matches(name)) {
        return mode;
      }
    }
    throw new NotFoundException("Invalid app ID mode: " + name);
  }

  /**
   * The lower-case configured name. It differs from name(), which returns the constant name such
   * as "DOMAIN".
   */
  private final String name;

  /**
   * Creates a new {@link AppConfigId$AppIdMode} identified with the specified configured name.
   * 
   * @param name
   *          The name of this mode.
   */
  private AppConfigId$AppIdMode(String name) {
    this.name = name;
  }

  /**
   * Gets the configured name of this {@link AppConfigId$AppIdMode}.
   * 
   * @return The configured name of this {@link AppConfigId$AppIdMode}
   */
  public String getName() {
    return name;
  }

  /**
   * Gets a value indicating whether this {@link AppConfigId$AppIdMode} instance matches the candidate name.
   * 
   * @param candidate
   *          The candidate value.
   * @return True if this {@link AppConfigId$AppIdMode} instance matches the candidate name; false otherwise.
   */
  public boolean matches(String candidate) {
    // equalsIgnoreCase returns false for null, so a null candidate never matches.
    return name.equalsIgnoreCase(candidate);
  }
}
