package com.velledex.common.config;

public class DomModeConfig implements MoboConfigBase {

  private static final long serialVersionUID = 2799479499205974503L;

  /**
   * dom mode argument
   */
  private String arg;

  /**
   * selector of the destination element
   */
  private String destSelector;

  /**
   * pattern to match
   */
  private String match;

  /**
   * @return the arg
   */
  public String getArg() {
    return arg;
  }

  /**
   * @return the destSelector
   */
  public String getDestSelector() {
    return destSelector;
  }

  public String getMatch() {
    return match;
  }

  /**
   * @param arg the arg to set
   */
  public void setArg(String arg) {
    this.arg = arg;
  }

  /**
   * @param destSelector the destSelector to set
   */
  public void setDestSelector(String destSelector) {
    this.destSelector = destSelector;
  }

  /**
   * @param match the match to set
   */
  public void setMatch(String match) {
    this.match = match;
  }

  /**
   * Exactly one of match and destSelector must be set. arg is not checked.
   */
  @Override
  public void validate() {
    if (match == null && destSelector == null) {
      throw new IllegalArgumentException("Must specify either match or destSelector");
    } else if (match != null && destSelector != null) {
      throw new IllegalArgumentException("Can't specify both match and destSelector");
    }
  }
}
