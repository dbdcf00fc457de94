/*
 * Holds a configured pair of strings, the text to replace and its replacement; each getter throws
 * NotFoundException while its value is null, so callers handle that exception rather than
 * receiving null.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

/**
 * ReplacementConfig
 */
public class ReplacementConfig implements MoboConfigBase {
  private static final long serialVersionUID = 4133090540735892157L;

  private String replaceWith;

  private String toReplace;

  /**
   * @return this.replaceWith. @throws NotFoundException if none is configured
   */
  public String getReplaceWith() throws NotFoundException {
    if (replaceWith == null) {
      throw new NotFoundException("No replaceWith configured");
    }

    return replaceWith;
  }

  /**
   * @return this.toReplace
   */
  public String getToReplace() throws NotFoundException {
    if (toReplace == null) {
      throw new NotFoundException("No toReplace configured");
    }
    return toReplace;
  }

  public void setReplaceWith(String replaceWith) {
    this.replaceWith = replaceWith;
  }

  public void setToReplace(String toReplace) {
    this.toReplace = toReplace;
  }

  @Override
  public void validate() {
    // No checks run here, so a missing toReplace or replaceWith only surfaces when its getter is
    // called.
    return;
  }
}
