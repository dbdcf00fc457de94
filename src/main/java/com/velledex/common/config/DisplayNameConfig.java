package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;

import java.util.regex.Matcher;

public class DisplayNameConfig implements MoboConfigBase {
  private static final String DELIM = "%%";
  private static final long serialVersionUID = -2083675159665995780L;

  /**
   * Configuration to determine how the metadata of the file/folder should be parsed.
   */
  private DisplayMetadataConfig displayMetadata;

  /**
   * The display name of a file/folder. This name can contain variables of the form
   * %%name%% that are replaced by the values parsed by the configured vars.
   */
  private String name;

  /**
   * Optional prefix for the display name.
   */
  private String displayPrefix = null;

  /**
   * The variables to use to fill in the display name.
   */
  private ParsedRequestValue[] vars;

  /**
   * @return the displayMetadata
   */
  public DisplayMetadataConfig getDisplayMetadata() {
    return displayMetadata;
  }

  /**
   * @return the displayPrefix
   */
  public String getDisplayPrefix() {
    return displayPrefix;
  }

  /**
   * @return name
   */
  public String getName() {
    return name;
  }

  /**
   * @return vars
   */
  public ParsedRequestValue[] getVars() {
    return vars;
  }

  /**
   * Fills the %%var%% placeholders in name, using the vars in array order. Example: name
   * "%%a%%.txt" with var a parsing "x" gives "x.txt".
   */
  public String parse(String book, HttpRequest request, int itemNumber)
      throws NotFoundException {
    // A missing name is an error even when vars are set.
    if (name == null) {
      throw new NotFoundException("No display name configured");
    }

    String displayName = name;

    if (vars != null) {
      for (ParsedRequestValue var : vars) {
        Object value = var.parse(book, request, itemNumber);
        // Non-String results, such as binary values, are skipped, so their placeholders stay in
        // the result.
        if (value instanceof String) {
          // The var name becomes part of a regular expression, so characters such as . or * in it
          // act as regex syntax. quoteReplacement keeps $ and \ in the value literal. A value
          // containing another %%var%% can be replaced by a later var.
          displayName = displayName.replaceAll(DELIM + var.getName() + DELIM, Matcher.quoteReplacement((String) value));
        }
      }
    }

    return displayName;
  }

  /**
   * @param displayMetadata the displayMetadata to set
   */
  public void setDisplayMetadata(DisplayMetadataConfig displayMetadata) {
    this.displayMetadata = displayMetadata;
  }

  /**
   * @param displayPrefix the displayPrefix to set
   */
  public void setDisplayPrefix(String displayPrefix) {
    this.displayPrefix = displayPrefix;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @param vars the vars to set
   */
  public void setVars(ParsedRequestValue[] vars) {
    // The array is copied, so the argument must not be null.
    this.vars = vars.clone();
  }

  @Override
  public void validate() {
    if (this.vars != null) {
      for (ParsedRequestValue var : vars) {
        var.validate();
      }
    }

    if (displayMetadata != null) {
      displayMetadata.validate();
    }
  }
}
