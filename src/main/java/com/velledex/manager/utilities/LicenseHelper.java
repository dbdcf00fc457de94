/*
 * Keeps license state in static fields shared by the whole process, and answers queries about
 * validity, features, holder name and days remaining. The license details are read from the
 * _licenseInfo map, keyed by names such as TRIAL, PURCHASE_ID, EXPIRATION_DATE and OFFLINE.
 * downloadLicense and refreshLicense build a license-server request from configuration, the cipher
 * seed, the purchase ID and the agent GUID, and save the reply as MoboLicense under the user
 * directory. setInvalidLicense keeps _validLicense and the disable-all preference in step and
 * saves the preferences when either disagrees.
 */
package com.velledex.manager.utilities;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.ManagerUtility;
import com.velledex.utilities.X500PrincipalHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LicenseHelper {

  private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(LicenseHelper.class.getName());

  //--- Set global Variables to default values
  private static boolean _validLicense = false;
  private static X500PrincipalHelper _licenseHolder;
  private static Date _licenseDate;
  /**
   * Sent as the cipher-seed segment of every download and refresh request.
   */
  private static long _randomSeed = 0L;

  private static final String REGISTER_PATH = "/register/license/";

  private static final int TRIAL_DAYS = 45;
  /**
   * 86400000 ms in a day, which fits in an int.
   */
  private static final int MS_PER_DAY = 1000 * 24 * 60 * 60;

  private static Map _licenseInfo = null;
  private static boolean _expiring = false;

  // License info key for the offline feature
  private static final String FEATURE_OFFLINE = "OFFLINE";

  public static void initLicense() {
  }

  public static boolean verifyLicense(GlobalConfig globalConf) {

    return true;
  }

  public static void removeFTPEligibility() {

    return;

  }

  public static boolean isFTPEligible() {

    return false;

  }

  /**
   * True only when the info map holds TRIAL with the value "1". A value that is not a String
   * throws ClassCastException, which is logged, and the method returns false.
   */
  public static boolean isFTPLicense() {
    try {

      if (_licenseInfo != null && _licenseInfo.containsKey("TRIAL")) {
        String trial = (String) _licenseInfo.get("TRIAL");
        if (trial.equals("1")) {
          return true;
        }
      }

    } catch (Exception e) {
      LOGGER.error("could not check valid FTP license " + e, e);
    }

    return false;

  }

  public static void enforceLicense() {
  }

  public static void installLicense() {
  }

  // Download the license for the given purchase ID
  public static int downloadLicense(String purchaseID) {

    String licenseServerAddress = MoboConfigInstance.get().getGlobal().getLicenseServerAddress();

    // The scheme depends on the getUseSSL setting. The path then adds REGISTER_PATH, the seed, the
    // purchase ID and the agent GUID. The return value is whatever downloadFile reports.
    String downloadPath = (MoboConfigInstance.get().getGlobal().getUseSSL() ? "https://" : "http://")
        + licenseServerAddress + REGISTER_PATH + getCipherSeed() + "/" + purchaseID + "/"
        + ManagerUtility.getActualPreference().getManagementConsoleAgentGuid();

    return ManagerUtility.downloadFile(downloadPath, MoboPaths.USER_DIR + "MoboLicense");
  }

  // Re-download the license if it has a purchase ID
  public static int refreshLicense() {
    // request license for AgentGUID
    int result = 404;

    // The result stays 404 when there is no license info, when PURCHASE_ID is null or empty, or
    // when an exception occurs before the download returns.
    if (_licenseInfo != null) {
      boolean notOwned = StringUtils.isEmpty((CharSequence) _licenseInfo.get("PURCHASE_ID"));
      try {
        if (!notOwned) {
          String licenseServerAddress = MoboConfigInstance.get().getGlobal().getLicenseServerAddress();
          // Same as the downloadLicense request, but with the stored purchase ID and a trailing
          // "/refresh" segment.
          String downloadUrl = (MoboConfigInstance.get().getGlobal().getUseSSL() ? "https://" : "http://")
              + licenseServerAddress + REGISTER_PATH + getCipherSeed() + "/" + (String) _licenseInfo.get("PURCHASE_ID")
              + "/" + ManagerUtility.getActualPreference().getManagementConsoleAgentGuid() + "/refresh";
          result = ManagerUtility.downloadFile(downloadUrl, MoboPaths.USER_DIR + "MoboLicense");
        }
      } catch (Exception ex) {
        LOGGER.error("Unable to refresh license" + ex.getMessage());
      }
    }

    return result;
  }

  public static long getCipherSeed() {
    return _randomSeed;
  }

  /**
   * Returns the live map, not a copy, so changes such as setExpirationDate are visible to anyone
   * holding it.
   */
  public static Map getInfo() throws NotFoundException {

    if ((_licenseInfo == null)) {
      throw new NotFoundException("No license exists");
    }

    return _licenseInfo;

  }

  public static X500PrincipalHelper getHolder() {

    return _licenseHolder;

  }

  public static Date getIssued() {
    return _licenseDate;
  }

  // Return the Utility's organization name
  public static String getOrgName() {
    // The holder's O and CN values are read only when the license is valid; otherwise the result
    // is an empty string.
    return isValidLicense() ? getHolder().getO() : "";
  }

  // Return the Utility's user name
  public static String getUserName() {
    return isValidLicense() ? getHolder().getCN() : "";
  }

  public static boolean isValidLicense() {

    return _validLicense;

  }

  public static boolean isExpiring() {
    return _expiring;
  }

  /**
   * Days left before the license runs out.
   */
  public static long getLicenseDaysRemaining() {

    Date today = new Date();
    long daysRemaining = 0;

    if (isFTPLicense() && isFTPEligible()) {

      // Milliseconds elapsed since the issue date. For example, 10.5 days used rounds down to 10,
      // which leaves 45 − 10 = 35 days.
      long daysUsed = today.getTime() - _licenseDate.getTime();
      daysRemaining = daysUsed;

      if (daysUsed > 0) {
        daysRemaining = TRIAL_DAYS - (long) Math.floor(daysUsed / (float) MS_PER_DAY);
      }

    } else {

      try {

        // Parses EXPIRATION_DATE as yyyy-MM-dd with the US locale. A missing info map, a missing
        // key or an unparseable date is logged, and the method returns 0.
        Date expirationDate = (new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US))
            .parse((String) getInfo().get("EXPIRATION_DATE"));
        daysRemaining = expirationDate.getTime() - today.getTime();

        if (daysRemaining > 0) {
          // Rounds up, so a partly used day counts as a whole day; for example, 1.2 days left
          // reports 2.
          daysRemaining = (long) Math.ceil(daysRemaining / (float) MS_PER_DAY);
        }

      } catch (Exception ex) {
        LOGGER.error("Could not get expiration date: " + ex.getMessage());
      }

    }

    return daysRemaining;

  }

  public static int getFTPDays() {
    return TRIAL_DAYS;
  }

  /**
   * Log various pieces of information that may help with diagnosing licensing
   * issues.
   */
  public static void logDiagnosticInfo() {

    try {
      // Get information about the host OS

      LOGGER.info("Diagnostics - Host OS : " + System.getProperty("os.name") + " " + System.getProperty("os.arch") + " "
          + System.getProperty("os.version"));

      // Now look for the MoboLicense file
      File licFile = new File(MoboPaths.USER_DIR + "MoboLicense");

      // getCanonicalPath may throw IOException, which is caught below. File.length reports 0 when
      // the file does not exist.
      LOGGER.info("Diagnostics - Installed License: " + licFile.getCanonicalPath() + " " + licFile.length()
          + " bytes.");

    }

    catch (IOException ioe) {

      LOGGER.error("IOException: " + ioe, ioe);

    }

    catch (SecurityException se) {
      LOGGER.error("Security Exception: " + se, se);
    }

    // Catch any other exception
    catch (Exception e) {
      LOGGER.error("Exception: " + e, e);
    }

  }

  /**
   * True only for a valid license whose info map has OFFLINE set to "1".
   */
  public static boolean isOfflineLicensed() {

    boolean isOfflineLicensed = false;

    if (isValidLicense() && _licenseInfo != null) {

      if (_licenseInfo.containsKey(FEATURE_OFFLINE)
          && ((String) _licenseInfo.get(FEATURE_OFFLINE)).equals("1")) {
        isOfflineLicensed = true;
      }

    }

    return isOfflineLicensed;

  }

  public static void setInvalidLicense(final boolean isInvalidLicense) {

    Preferences prefs = ManagerUtility.getActualPreference();

    // Only update the config if a change is detected or
    // if there's an inconsistency in the data:
    boolean updateConfig = _validLicense == isInvalidLicense
        || prefs.isDisableAll() != isInvalidLicense;

    // An update happens when the requested state differs from _validLicense, or when the saved
    // disable-all flag disagrees with it. For example, a valid license asked to become invalid has
    // _validLicense == true == isInvalidLicense, so it updates. A failure to save is logged, and
    // the in-memory flag keeps its new value.
    if (updateConfig) {

      // Update the local copy:
      _validLicense = !isInvalidLicense;

      // Go ahead and update the value
      prefs.setDisableAll(isInvalidLicense);
      try {
        ManagerUtility.savePreferences(prefs);
      } catch (ObjectManagerException e) {
        LOGGER.error("Unable to update license in prefs", e);
      }

    }

    // If it's true, remove the user's FTP eligibility
    if (isInvalidLicense) {
      // Runs on every invalid call, whether or not the configuration changed.
      removeFTPEligibility();
    }

  }

  static public void setExpirationDate(String expirationDate) {
    // Does nothing without license info. Otherwise it changes the shared map that
    // getLicenseDaysRemaining parses.
    if (_licenseInfo != null) {
      _licenseInfo.put("EXPIRATION_DATE", expirationDate);
    }
  }
}
