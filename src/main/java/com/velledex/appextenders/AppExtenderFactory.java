/*
 * Loads AppExtender subclasses by fully qualified class name and caches one shared instance per
 * name in a static map.
 */
package com.velledex.appextenders;

import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Responsible for loading a particular instance of an appExtender.
 */
public final class AppExtenderFactory {

  public final static String DEFAULT_PACKAGE = "com.velledex.appextenders.moss";
  private static Logger LOGGER = MoboLogger.INSTANCE.getLogger(AppExtender.class.getName());
  private static Map _extenders = new HashMap();

  private AppExtenderFactory() {
  }

  /**
   * Synchronized so the HashMap lookup and insert act as one step, giving every caller for a name
   * the same instance. The class needs an accessible no-argument constructor.
   */
  public static synchronized AppExtender getInstance(String appPackage)
      throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    AppExtender extender = (AppExtender) _extenders.get(appPackage);
    if (extender == null) {
      LOGGER.debug("Loading app extender: " + appPackage);
      try {
        extender =
            Class.forName(appPackage).asSubclass(AppExtender.class).newInstance();
        // Only successful loads are cached, so a failing name is retried and logged on every call.
        _extenders.put(appPackage, extender);
      } catch (Exception ex) {
        LOGGER.error(ex, ex);
        throw ex;
      }
    }
    if (extender == null) {
      LOGGER.error("No plugin loaded: " + appPackage);
    }
    return extender;
  }
}
