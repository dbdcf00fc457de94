package com.velledex.web.net;

import com.velledex.utilities.StringHelper;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Methods for dealing with web pages.
 */
public class WebPage {
  /**
   * Format display name.
   *
   * @param page the page
   * @param truncate the truncate
   * @return the formatted page name
   */
  public static String formatDisplayName(final NamedWebPageAPI page,
      final Integer truncate) {
    String retVal;
    try {
      retVal = page.getName();
    } catch (NotFoundException nf) {
      String name;
      try {
        name = page.getDetectedName();
      } catch (NotFoundException ns) {
        name = "";
      }
      // Without a detected name, the URL stands alone, with no separator.
      if (name.length() > 0) {
        name += " - ";
      }
      name += page.getUrl();
      retVal = name;
    }
    if (truncate != null) {
      // Applies to either form of the result; null means no truncation.
      retVal = StringHelper.truncateMiddle(retVal, truncate.intValue());
    }
    return retVal;
  }
}
