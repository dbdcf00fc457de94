/*
 * Holds one account's settings and runtime state: its URL and credentials, the connectivity test,
 * the sync schedule and depth, cache limits, template matching, user permission flags, and the
 * last and next sync. Many getters throw NotFoundException when a field holds its unset marker
 * (null, empty, non-positive or Integer.MIN_VALUE), which lets callers tell "not set" apart from a
 * real value. The UID is fixed at construction and drives equals, hashCode, both statistics
 * objects, template error messages and the check in update. The password is kept twice, once
 * encrypted under a caller-supplied Key for getPw and once hashed for isPwSame. Host aliases feed
 * a lazily built pattern list that setHostAliases discards.
 */
package com.velledex.common.database.accounts;

import com.velledex.common.config.AppConfig;
import com.velledex.common.crawl.CrawlStatus;
import com.velledex.common.database.core.ODBObject;
import com.velledex.common.manager.statistics.ClientStatistics;
import com.velledex.javax.naming.ConfigurationException;
import com.velledex.utilities.StringHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.security.CryptoHelper;
import com.velledex.web.net.SiteAliasPatterns;
import com.velverex.agent.messaging.model.Day;
import com.velverex.agent.messaging.model.SyncSchedule.Interval;
import com.velverex.agent.messaging.model.SyncSchedule.StartType;
import com.velverex.agent.messaging.model.SyncSchedule.SyncMode;
import com.velverex.agent.messaging.model.TimeOfDay;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class Account extends ODBObject implements Serializable, Cloneable {
  /**
   * Starting value of _syncIntervalHrs; a new account syncs every 24 hours until
   * setSyncIntervalHrs changes it.
   */
  public static final int     DEFAULT_HOURLY_INTERVAL  = 24;

  public static final int     DEFAULT_TEST_INTERVAL    = 10;

  /**
   * Last-resort port in getDefaultPort, used when the account URL cannot be parsed or its protocol
   * reports no default port.
   */
  public static final int     DEFAULT_TEST_PORT        = 80;

  public static final TimeOfDay DEFAULT_DAILY_TOD        = TimeOfDay.from24HourClock(17, 0);
  
  public static final TimeOfDay DEFAULT_WEEKLY_TOD       = TimeOfDay.from24HourClock(17, 0);

  private static final long    serialVersionUID         = 7356425867767818493L;

  private String              _appType;
  private String              _appTypeForce;

  private long                _cacheSize;
  private boolean              _formAuthDisabled;
  private String              _formAuthName;
  private boolean              _isBranchedAccount;
  private boolean              _isCacheDetailsCustomized;
  private boolean              _isConnectivityCustomized;
  private boolean              _isLocationCustomized;

  private Long                _lastSuccessfulFollowedSync;

  private Long                _lastSuccessfulPinnedSync;

  private String              _loginFormUrl;

  private String              _loginTargetUrl;

  /**
   * Encrypted password bytes, written by setPw with CryptoHelper.cipher or copied by updatePw;
   * getPw needs the same Key to decrypt them.
   */
  private byte[]              _pw;

  /**
   * Hash of the password, set alongside _pw; isPwSame compares against it without needing the Key.
   */
  private byte[]              _pwHashed;

  private long _readingListFollowedInterval;
  private ReadingListSyncInterval _readingListFollowedIntervalType;
  private long _readingListPinnedInterval;
  private ReadingListSyncInterval _readingListPinnedIntervalType;

  /**
   * Cache of SiteAliasPatterns built from _hostAliases; null means getSiteAliasesPatterns must
   * rebuild it. Because it is transient it is also null after deserialization and gets rebuilt on
   * first access.
   */
  private transient List      _siteAliasesPatterns;
  private String              _testHttpUrl;
  private Integer             _testTcpPort;
  private String              _url;
  private String              _user;
  private int _viewSeq = 0;
  private boolean _isSyncEnabled = false;
  /**
   * Values of zero or below mean no custom depth, so getSyncDepth throws and validate rejects
   * them.
   */
  private int _syncDepth = 2;
  /**
   * -1 means no maximum: getSyncDepthMax throws while it is negative, and setSyncDepth clamps only
   * when it is positive.
   */
  private int _syncDepthMax = -1;
  private int _syncIntervalHrs = DEFAULT_HOURLY_INTERVAL;
  private int _syncIntervalMins = 0;
  private boolean _isSyncOnlyWhenIdle = true;
  private boolean _isPreSyncPurgeEnabled = false;
  private Interval interval = Interval.HOURLY;
  /**
   * Days are stored as enum name strings; setDaysOfWeek writes them and getDaysOfWeek turns them
   * back into Day values.
   */
  private String[] _daysOfWeekOdb = new String[0];
  private boolean _rescheduleMissedWindow = true;
  
  private boolean onlyWhenIdle = true;
  
  private StartType startType = StartType.RELATIVE;
  
  private SyncMode _syncMode = SyncMode.ALL;
  private boolean _cacheValidForScout = false;
  private boolean _testModeAuto = true;
  private int _testInterval = DEFAULT_TEST_INTERVAL;

  /**
   * Integer.MIN_VALUE marks "no timeout set"; getTestTimeout throws on it and setTestTimeout(null)
   * restores it.
   */
  private int _testTimeout = Integer.MIN_VALUE;
  private ConnectTestType _testType = ConnectTestType.HTTP;
  private int _cacheMax = 500;
  
  private boolean _enabled = true;
  
  /**
   * Only setSyncStatusLast assigns a non-null value; resetSyncStatus clears it together with both
   * sync times.
   */
  private CrawlStatus _syncStatusLast = null;
  private Date _syncTimeLast = null;  
  private Date _syncTimeNext = null;
  private boolean _isIwaEnabled = false;
  
  /**
   * At most one of _appConfig and _appType is meant to be set; setAppConfig clears _appType, and
   * the getters assert the other one is null.
   */
  private transient AppConfig _appConfig = null;
  private boolean _isAutoBaseUrl = false;
  
  private String[] _hostAliases = new String[0];
  private long _siteConfigOid =0;
  private long _serverOid = 0;
  
  private boolean _isUserEditable = true;
  private boolean _isUserDisableable = true;
  
  private boolean _isUserSyncable = true;
  private boolean _isUserCanEditConnectivity = true;
  private boolean _isUserCanEditSyncSchedule = true;
  
  private boolean _isUserCanEditLocation = true;
  
  private boolean _isUserCanEditCacheDetails = true;
  
  private boolean _isUserCanPurgeCache = true;
  
  private boolean _isPwRequired = false;
  private boolean _isAccountTemplate = false;
  private boolean _isUrlRegEx = false;
  private Integer _templateUid = null;
  private String _detectedName = null;
  private String _name = null;
  /**
   * Null means the account did not come from a site config, so isMmcConfirmedSiteConfig throws;
   * setServerOid and setSiteConfigOid set it to true.
   */
  private Boolean _mmcConfirmed = null;
  private boolean _isSyncCustomized = false;
  private String _siteConfigUrl = null;
  
  private boolean _usernameInLookupKey = true;
  
  private boolean _usageBasedAccount = false;
  
  /**
   * Identity of the account; equals, hashCode and both statistics objects are keyed on it.
   */
  private final int _uid;
  
  private ClientStatistics _stats;
  private ClientStatistics _statsSync;

  /**
   * Enumeration of the possible connection test types
   */
  public enum ConnectTestType {

    TCP,
    HTTP;

    /**
     * Matches without regard to case against the constant names, so "tcp" gives TCP and "Http"
     * gives HTTP; any other text throws NotFoundException, and a null argument fails with
     * NullPointerException on the equalsIgnoreCase call.
     */
    public static ConnectTestType getType(String typeString)
        throws NotFoundException {
      ConnectTestType type;

      if (typeString.equalsIgnoreCase(TCP.toString())) {
        type = TCP;
      } else if (typeString
          .equalsIgnoreCase(HTTP.toString())) {
        type = HTTP;
      } else {
        throw new NotFoundException("Unknown test type: " + typeString);
      }

      return type;
    }
  }

  public Account() {
    // Draws UUID hash codes until one is non-negative and not reserved by AccountHelper; for
    // example, a hash of -5 is discarded and another UUID is drawn.
    int id;
    do {
      /* Get new UID. */
      id = UUID.randomUUID().hashCode();

    } while (AccountHelper.isUidReserved(id) || id < 0);

    _uid = id;
    
    // Two separate counter sets share the UID; resetStats clears both.
    _stats = new ClientStatistics(this._uid);
    _statsSync = new ClientStatistics(this._uid);
  }
  
  public Account(int uid) {
    // Takes the UID as given, without the reserved or negative checks the no-argument constructor
    // applies.
    this._uid = uid;
    _stats = new ClientStatistics(this._uid);
    _statsSync = new ClientStatistics(this._uid);
  }
  

  private int getDefaultPort() {
    int port = -1;
    try {
      URL url = new URL(_url);
      port = url.getPort();
      
      if (port == -1) {
        port = url.getDefaultPort();
      }
    } catch (MalformedURLException e) {
    }

    if (port == -1) {
      port = DEFAULT_TEST_PORT;
    }
    return port;
  }
  
  public void addHostAliases(String[] hostAliases) {
    // Merges new aliases into a copy of the current ones, in lower case and skipping entries
    // already present. Existing aliases are not lower-cased. For example, ["a.com"] plus
    // ["A.com","b.com"] gives ["a.com","b.com"]. The result goes through setHostAliases so the
    // pattern cache is dropped.
    List temp = new ArrayList(Arrays.asList(this._hostAliases));

    for (String alias : hostAliases) {
      alias = alias.toLowerCase();

      if (!temp.contains(alias))
        temp.add(alias);
    }

    setHostAliases((String[]) temp.toArray(new String[0]));
  }
  /**
   * Whether this is true depends on this account's IWA setting and PW required setting.
   * IWA = integrated Windows authentication
   *
   * <ul><li>IWA OFF</li><ul>
   * <li>PWR ON: user/PW required TRUE</li>
   * <li>PWR OFF: user/PW required FALSE</li>
   * </ul>
   * <ul><li>IWA ON</li><ul>
   * <li>PWR ON: user/PW required FALSE</li>
   * </ul>
   *
   * @return true if a user name and password are required
   */
  public boolean areCredentialsRequired() {
    // isPwRequired is also true whenever a user name is set, so an account with user "bob" and IWA
    // off needs credentials, while the same account with IWA on does not.
    return isPwRequired() && !this._isIwaEnabled;
  }

  public void clearPw() {
    // Clears both the encrypted and the hashed copy, so getPw then throws and isPwSame compares
    // against null.
    this._pw = null;
    this._pwHashed = null;
  }

  public Object clone() {
    try {
      // Only _daysOfWeekOdb gets its own array here; every other reference field is left as
      // super.clone produced it.
      Account acct = (Account) super.clone();
      acct._daysOfWeekOdb = this._daysOfWeekOdb != null ? this._daysOfWeekOdb.clone() : null;
      return acct;
    } catch (CloneNotSupportedException e) {
      throw new UnsupportedOperationException("Base class is not cloneable", e);
    }
  }

  public boolean equals(Object other) {
    // Two Accounts with the same UID are equal whatever their other fields hold, which matches
    // hashCode returning the UID; anything else falls back to the superclass test.
    return (other instanceof Account && ((Account)other).getUid() == getUid()) || super.equals(other);
  }

  public AppConfig getAppConfig() throws NotFoundException {
    // Throws rather than returning null, so callers that may lack an app config should ask
    // isAppConfigSet first.
    if (this._appConfig == null)
      throw new NotFoundException("App not set");

    assert this._appType == null;
    return this._appConfig;
  }

  public String getAppType() throws NotFoundException {
    // Mirror of getAppConfig; guard it with isAppTypeSet.
    if (this._appType == null)
      throw new NotFoundException("App type not set");

    assert this._appConfig == null;
    return this._appType;
  }

  public String getAppTypeForce() {
    return this._appTypeForce;
  }

  public final int getCacheMax() {
    return this._cacheMax;
  }

  public long getCacheSize() {
    return this._cacheSize;
  }

  public Set getDaysOfWeek() {
    // Builds a new set on every call. Null entries and names Day.valueOf rejects are skipped
    // silently, so bad stored data shrinks the schedule rather than failing.
    Set result = new HashSet();

    if (this._daysOfWeekOdb != null) {
      for (String dayName : this._daysOfWeekOdb) {
        if (dayName != null) {
          Day day = null;

          try {
            day = Day.valueOf(dayName);
          } catch (RuntimeException e) {
            // Day name is malformed.
          }

          if (day != null)
            result.add(day);
        }
      }
    }

    return result;
  }

  public String getDetectedName() throws NotFoundException {
    if (this._detectedName == null) {
      throw new NotFoundException("No name defined");
    }

    return this._detectedName;
  }

  public String getDisplayName() {
    return getDisplayName(null);
  }

  public String getDisplayName(Integer maxLength) {
    String displayName = null;
    try {
      displayName = getName();
    } catch (NotFoundException e) {
      String detectedName;
      try {
        detectedName = getDetectedName();
      } catch (NotFoundException e1) {
        detectedName = "";
      }

      if (detectedName.length() > 0)
        detectedName += " - ";

      displayName = detectedName + getUrl();
    }


    if (maxLength != null) {
      displayName = StringHelper.truncateMiddle(displayName, maxLength);
    }

    return displayName;
  }

  public String getFormAuthName() {
    return this._formAuthName;
  }

  public String[] getHostAliases() {
    return this._hostAliases;
  }

  public Interval getInterval() {
    return this.interval;
  }

  public Long getLastSuccessfulFollowedSync() {
    return this._lastSuccessfulFollowedSync;
  }

  public Long getLastSuccessfulPinnedSync() {
    return this._lastSuccessfulPinnedSync;
  }

  public String getLoginFormUrl() throws NotFoundException {

    // Throws when no form URL is set; getLoginTargetUrl relies on this when it falls back.
    if (this._loginFormUrl == null)
      throw new NotFoundException("Login form not configured");

    return this._loginFormUrl;
  }

  public String getLoginTargetUrl() throws NotFoundException {
    // Throws only when neither a target URL nor a form URL is set.
    if (this._loginTargetUrl == null) {
      // If there is no target URL, use the form URL.
      return getLoginFormUrl();
    }

    return this._loginTargetUrl;
  }

  public String getName() throws NotFoundException {
    // An empty name counts as unset, just like null, so getDisplayName falls back to the detected
    // name and URL for both.
    if (this._name == null || this._name.length() == 0)
      throw new NotFoundException("No name is set");

    return this._name;
  }

  public String getNameRaw() {

    // Returns "" for a null name instead of throwing like getName.
    return StringUtils.defaultString(this._name);
  }

  public final String getPw(Key key) throws NotFoundException {
    // Decrypts with the given Key and builds the String with the platform default charset, the
    // same charset setPw uses to turn the text into bytes.
    if (this._pw == null)
      throw new NotFoundException("No password set");

    return new String(CryptoHelper.cipher(false, key, this._pw));
  }

  public long getReadingListFollowedInterval() {
    return this._readingListFollowedInterval;
  }

  public long getReadingListFollowedInterval(TimeUnit timeUnit) {
    // Returns -1 when no interval type is set; otherwise ReadingListSyncInterval does the
    // conversion of the raw count.
    if(this._readingListFollowedIntervalType != null) return this._readingListFollowedIntervalType.convert(timeUnit, _readingListFollowedInterval);
    return -1;
  }

  public ReadingListSyncInterval getReadingListFollowedIntervalType() {
    return this._readingListFollowedIntervalType;
  }
  
  public long getReadingListPinnedInterval() {
    return this._readingListPinnedInterval;
  }

  public long getReadingListPinnedInterval(TimeUnit timeUnit) {
    // Same rule as the followed variant: -1 when the type is unset.
    if(this._readingListPinnedIntervalType != null) return this._readingListPinnedIntervalType.convert(timeUnit, _readingListPinnedInterval);
    return -1;
  }

  public ReadingListSyncInterval getReadingListPinnedIntervalType() {
    return this._readingListPinnedIntervalType;
  }
  
  
  public long getServerOid() {
    return this._serverOid;
  }

  /**
   * Get the SiteAliasesPatterns
   *
   * @return List of SiteAliasesPattern
   */
  public synchronized List getSiteAliasesPatterns() {
    // Lazy init.
    if (this._siteAliasesPatterns == null) {
      // Runs under the same lock as setHostAliases, so a rebuild cannot interleave with an alias
      // swap; callers receive the cached list itself.
      this._siteAliasesPatterns = new LinkedList<>();
      for (String alias : this._hostAliases) {
        this._siteAliasesPatterns.add(new SiteAliasPatterns(alias));
      }
    }

    return this._siteAliasesPatterns;
  }

  public long getSiteConfigOid() {
    return this._siteConfigOid;
  }

  public String getSiteConfigUrl() {
    return this._siteConfigUrl;
  }

  public StartType getStartType() {

    return this.startType;
  }

  public ClientStatistics getStats() {
    return this._stats;
  }

  public ClientStatistics getStatsSync() {
    return this._statsSync;
  }

  public int getSyncDepth() throws NotFoundException {
    // Zero or a negative depth means none was customized.
    if (this._syncDepth <= 0) {
      throw new NotFoundException("No custom sync depth defined");
    }

    return this._syncDepth;
  }

  public int getSyncDepthMax() throws NotFoundException {
    // Negative means no maximum; zero is returned as a value.
    if (this._syncDepthMax < 0) { throw new NotFoundException("Max sync depth not specified.");
    } else return this._syncDepthMax; }

  public final int getSyncIntervalHrs() {
    return this._syncIntervalHrs;
  }

  public final int getSyncIntervalMins() {

    return this._syncIntervalMins;
  }

  public CrawlStatus getSyncStatusLast() throws NotFoundException {
    if (this._syncStatusLast == null)
      throw new NotFoundException("No status for last sync");

    return this._syncStatusLast;
  }

  public Date getSyncTimeLast() throws NotFoundException {
    if (this._syncTimeLast == null)
      throw new NotFoundException("Last sync time not set");

    return this._syncTimeLast;
  }

  /**
   * Gets the last sync time with the crawl's end time accounted for. If the last crawl has an end
   * time in its status, use it. Otherwise, defer to {@link #getSyncTimeLast}.
   *
   * @throws NotFoundException
   */
  public Date getSyncTimeLastEx() throws NotFoundException {
    // Prefers the end time recorded in the last crawl status, and falls back to _syncTimeLast only
    // when there is no status or it lacks an end time.
    if (this._syncStatusLast != null && this._syncStatusLast.getEndTime() != null)
      return this._syncStatusLast.getEndTime();
    else
      return getSyncTimeLast();
  }

  public Date getSyncTimeNext() throws NotFoundException {

    if(this._syncTimeNext == null) throw new NotFoundException("Next sync time not set");

    return this._syncTimeNext;
  }

  public int getTemplateUid() throws NotFoundException {
    // Null means the account was not created from a template; isAccountCreatedFromTemplate turns
    // this exception into false.
    if (this._templateUid == null)
      throw new NotFoundException("No associated template UID for acct UID=" + this._uid);

    return this._templateUid;
  }

  public final String getTestHttpUrl() {
    // In auto mode the stored test URL is ignored even when set, so switching auto off brings it
    // back into effect.
    if (this._testModeAuto || this._testHttpUrl == null) {
      // When auto mode is enabled or the test URL is unspecified, use the main URL.
      return this._url;
    }

    return this._testHttpUrl;
  }

  public final int getTestInterval() {
    return this._testInterval;
  }

  public final int getTestTcpPort() {
    // In auto mode, or when no port is stored, the port comes from the account URL through
    // getDefaultPort.
    if (this._testModeAuto || this._testTcpPort == null) {
      // When auto mode is enabled or the test port is unspecified, pull the port from the URL.
      return getDefaultPort();
    }

    return this._testTcpPort;
  }

  public int getTestTimeout() throws NotFoundException {
    // The MIN_VALUE marker signals "unset"; getTestTimeoutRaw returns the marker itself instead of
    // throwing.
    if (this._testTimeout == Integer.MIN_VALUE) {
      throw new NotFoundException("No test timeout set");
    }

    return this._testTimeout;
  }

  public int getTestTimeoutRaw() {
    return this._testTimeout;
  }

  public final ConnectTestType getTestType() {

    // Auto mode always tests over HTTP, whatever type is stored.
    return isTestModeAuto() ? ConnectTestType.HTTP : this._testType;
  }

  public int getUid() {

    return this._uid;
  }

  public final String getUrl() {

    return this._url;
  }

  public final String getUser() {

    // Returns "" for a null user so callers never have to check for null.
    return this._user == null ? "" : this._user;
  }

  public int getViewSeq() {
    return this._viewSeq;
  }

  public int hashCode() {

    // Matches equals, which compares UIDs.
    return this._uid;
  }

  public boolean isAccountCreatedFromTemplate() {
    // Returns true only when getTemplateUid does not throw, that is, when a template UID has been
    // set.
    boolean isCreated = false;

    try {
      getTemplateUid();
      isCreated = true;
    } catch (NotFoundException e) {
    }

    return isCreated;
  }

  public boolean isAccountTemplate() {

    return this._isAccountTemplate;
  }

  public boolean isAppConfigSet() {
    return this._appConfig != null;
  }

  public boolean isAppTypeSet() {
    return this._appType != null;
  }

  public boolean isAutoBaseUrl() {
    return this._isAutoBaseUrl;
  }

  public boolean isBranchedAccount() {
    return this._isBranchedAccount;
  }

  public boolean isCacheDetailsCustomized() {
    return this._isCacheDetailsCustomized ;
  }

  public boolean isCacheValidForScout() {
    return this._cacheValidForScout;
  }

  public boolean isConnectivityCustomized() {
    return this._isConnectivityCustomized;
  }

  public final Boolean isEnabled() {
    // The primitive field is boxed on return, so the result is never null.
    return this._enabled;
  }

  public boolean isFormAuthDisabled() {
    return this._formAuthDisabled;
  }

  public boolean isIwaEnabled() {
    return this._isIwaEnabled;
  }

  public boolean isLocationCustomized() {
    return this._isLocationCustomized;
  }

  public boolean isMmcConfirmedSiteConfig() throws NotFoundException {
    // Throws when the account did not come from a site config, and otherwise returns the recorded
    // confirmation.
    if (this._mmcConfirmed == null) {
      throw new NotFoundException("Account not from site config");
    } else {

      return this._mmcConfirmed;
    }
  }

  public boolean isOnlyWhenIdle() {
    return this.onlyWhenIdle;
  }

  public boolean isPreSyncPurgeEnabled() {
    return this._isPreSyncPurgeEnabled;
  }

  public boolean isPwRequired() {
    // A non-empty user name makes a password required even when _isPwRequired is false, so user
    // "bob" gives true while user "" with the flag off gives false.
    return this._isPwRequired || StringUtils.isNotEmpty(this._user);
  }

  public boolean isPwSame(String newPass) {
    // Hashes the candidate and compares the bytes with the stored hash. With no stored password
    // the stored side is null and the result is false unless getHash also returns null. A null
    // argument throws NullPointerException.
    return Arrays.equals(this._pwHashed, CryptoHelper.getHash(newPass.toCharArray()));
  }

  public boolean isRescheduleMissedWindow() {
    return this._rescheduleMissedWindow;
  }

  public boolean isSyncCustomized() {
    return this._isSyncCustomized;
  }

  public boolean isSyncEnabled() {
    return this._isSyncEnabled;
  }

  public boolean isSyncOnlyWhenIdle() {
    return this._isSyncOnlyWhenIdle;
  }

  public boolean isTestModeAuto() {

    return this._testModeAuto;
  }

  public boolean isUrlRegEx() {

    return this._isUrlRegEx;
  }

  public boolean isUsageBasedAccount() {
    return _usageBasedAccount;
  }

  public boolean isUserCanEditCacheDetails() {
    return this._isUserCanEditCacheDetails ;
  }

  public boolean isUserCanEditConnectivity() {
    return this._isUserCanEditConnectivity;
  }

  public boolean isUserCanEditLocation() {
    return this._isUserCanEditLocation;
  }

  public boolean isUserCanEditSyncSchedule() {

    return this._isUserCanEditSyncSchedule;
  }

  public boolean isUserCanPurgeCache() {
    return this._isUserCanPurgeCache;
  }

  public boolean isUserDisableable() {
    return this._isUserDisableable;
  }

  public boolean isUserEditable() {
    return this._isUserEditable;
  }

  public boolean isUserSyncable() {
    return this._isUserSyncable;
  }

  public boolean isUsernameInLookupKey() {
    return this._usernameInLookupKey;
  }

  public boolean matchTemplate(String target) throws NotFoundException {
    // Only template accounts can be matched; any other account throws instead of returning false.
    if (!this._isAccountTemplate) {
      throw new NotFoundException("Account is not a template");
    }

    boolean isMatch= false;

    try {
      if (this._isUrlRegEx) {
        isMatch= target.matches(this._url);
      } else {
        isMatch= target.equalsIgnoreCase(this._url);
      }
    } catch (RuntimeException e) {
      isMatch= false;
    }

    return isMatch;
  }

  public void resetStats() {
    // Clears the counters of both statistics objects but keeps the objects themselves, so
    // references held elsewhere stay valid.
    this._stats.resetCounters();
    this._statsSync.resetCounters();
  }

  public void resetSyncStatus() {
    // Clears all three sync fields together, so the last status, last time and next time are all
    // unset afterwards.
    this._syncStatusLast = null;
    this._syncTimeLast = null;
    this._syncTimeNext = null;
  }

  public void setAccountTemplate(boolean isAccountTemplate) {
    this._isAccountTemplate = isAccountTemplate;
  }

  public void setAppConfig(AppConfig app) {
    // A non-null config clears _appType to keep the two exclusive; passing null leaves _appType as
    // it was.
    this._appConfig = app;

    if (this._appConfig != null)
      this._appType = null;
  }

  public void setAppType(String appType) {
    // The assertion only runs when assertions are enabled; without them both fields can end up
    // set.
    assert this._appConfig == null;
    this._appType = appType;
  }

  public void setAppTypeForce(String appType) {
    this._appTypeForce = appType;
  }

  public void setAutoBaseUrl(boolean isAutoBaseUrl) {
    this._isAutoBaseUrl = isAutoBaseUrl;
  }

  public void setBranchedAccount(boolean isBranchedAccount) {
    this._isBranchedAccount = isBranchedAccount;
  }

  public void setCacheDetailsCustomized(boolean isCacheDetailsCustomized) {
    this._isCacheDetailsCustomized = isCacheDetailsCustomized ;
  }

  public final void setCacheMax(int value, int max) {
    // Stores the smaller of the two arguments, so setCacheMax(800, 500) stores 500.
    this._cacheMax = Math.min(value, max);
  }

  public void setCacheSize(long value) {
    this._cacheSize = value;
  }

  public void setCacheValidForScout(boolean isCacheValid) {
    this._cacheValidForScout = isCacheValid;
  }

  public void setConnectivityCustomized(boolean isConnectivityCustomized) {
    this._isConnectivityCustomized = isConnectivityCustomized;
  }

  public void setDaysOfWeek(Set days) {
    // Stores each day once by its enum name, dropping null entries; a null set clears the
    // schedule. Elements that are not Day values throw ClassCastException.
    Set names = new HashSet();
    if (days != null) {
      for (Iterator iter = days.iterator(); iter.hasNext();) {
        Day day = ((Day)iter.next());

        if (day != null)
          names.add(day.name());
      }
    }
    this._daysOfWeekOdb = (String[]) names.toArray(new String[0]);
  }

  public void setDetectedName(String name) {
    this._detectedName = name;
  }

  public final void setEnabled(Boolean enabled) {
    // The field is a primitive boolean, so a null argument throws NullPointerException when it is
    // unboxed.
    this._enabled = enabled;
  }

  public void setFormAuthDisabled(boolean disableFormAuth) {
    this._formAuthDisabled = disableFormAuth;
  }

  public void setFormAuthName(String formAuthName) {
    this._formAuthName = formAuthName;
  }

  public synchronized void setHostAliases(String[] hostAliases) {
    // Clear this out, so it gets rebuilt on next access.
    this._siteAliasesPatterns = null;

    this._hostAliases = hostAliases;
  }

  public void setInterval(Interval i) {
    this.interval = i;

  }

  public void setIwaEnabled(boolean isIwaEnabled) {
    this._isIwaEnabled = isIwaEnabled;
  }

  public void setLastSuccessfulFollowedSync(Long time) {
    this._lastSuccessfulFollowedSync = time;
  }
  
  public void setLastSuccessfulPinnedSync(Long time) {
    this._lastSuccessfulPinnedSync = time;
  }

  public void setLocationCustomized(boolean isLocationCustomized) {
    this._isLocationCustomized  = isLocationCustomized;
  }

  public void setLoginFormUrl(String loginFormUrl) {
    this._loginFormUrl = loginFormUrl;
  }

  public void setLoginTargetUrl(String loginTargetUrl) {
    this._loginTargetUrl = loginTargetUrl;
  }

  public void setMmcConfirmedSiteConfig(boolean mmcConfirmedSiteConfig) {
    this._mmcConfirmed = mmcConfirmedSiteConfig;
  }

  public void setName(String name) {
    this._name = name;
  }

  public void setOnlyWhenIdle(boolean isIdle) {
    this.onlyWhenIdle = isIdle;
  }

  public void setPreSyncPurgeEnabled(boolean isPreSyncPurgeEnabled) {
    this._isPreSyncPurgeEnabled = isPreSyncPurgeEnabled;
  }

  public final void setPw(String pw, Key key) {
    // Computes both the Key-encrypted copy and the hash from the same text; a null pw throws
    // NullPointerException before either field changes.
    this._pw = CryptoHelper.cipher(true, key, pw.getBytes());
    this._pwHashed = CryptoHelper.getHash(pw.toCharArray());
  }

  public void setPwRequired(boolean isPwRequired) {
    this._isPwRequired = isPwRequired;
  }

  public void setReadingListFollowedInterval(long readingListFollowedInterval) {
    this._readingListFollowedInterval = readingListFollowedInterval;
  }

  public void setReadingListFollowedIntervalType(ReadingListSyncInterval readingListFollowedIntervalType) {
    this._readingListFollowedIntervalType = readingListFollowedIntervalType;
  }

  public void setReadingListPinnedInterval(long readingListPinnedInterval) {
    this._readingListPinnedInterval = readingListPinnedInterval;
  }

  public void setReadingListPinnedIntervalType(ReadingListSyncInterval readingListPinnedIntervalType) {
    this._readingListPinnedIntervalType = readingListPinnedIntervalType;
  }

  public void setRescheduleMissedWindow(boolean isRescheduleMissedWindow) {
    this._rescheduleMissedWindow = isRescheduleMissedWindow;
  }

  public void setServerOid(long id) {
    // Setting a server OID also marks the account as confirmed from a site config.
    this._mmcConfirmed = true;
    this._serverOid = id;
  }

  public void setSiteConfigOid(long id) {
    // Setting a site config OID marks it confirmed in the same way.
    this._mmcConfirmed = true;
    this._siteConfigOid = id;
  }

  public void setSiteConfigUrl(String configUrl) {
    this._siteConfigUrl = configUrl;
  }

  public void setStartType(StartType type) {
    this.startType  = type;
  }

  public void setSyncCustomized(boolean isSyncCustomized) {
    this._isSyncCustomized = isSyncCustomized;
  }

  public void setSyncDepth(int depth) {
    // Clamps only when a positive maximum exists, so with max 5 a depth of 8 becomes 5, and with
    // max -1 the depth of 8 is kept.
    if (this._syncDepthMax > 0)
      this._syncDepth = depth > this._syncDepthMax ? this._syncDepthMax : depth;
    else this._syncDepth = depth;
  }

  public void setSyncDepthMax(int depthMax) {
     // The assertion is checked only when assertions are enabled. Values above 99 are still capped
     // to 99 below, while zero or a negative value is stored as given.
     assert depthMax > 0 && depthMax <= 99;

     // Sync depth is capped at 99.
     this._syncDepthMax = depthMax > 99? 99 : depthMax;

    // Re-applies the clamp to an existing positive depth, so depth 10 followed by
    // setSyncDepthMax(4) leaves depth 4.
    if (this._syncDepth > 0 ) setSyncDepth(this._syncDepth);
  }

  public void setSyncEnabled(boolean isSyncEnabled) {
    this._isSyncEnabled = isSyncEnabled;
  }

  public final void setSyncIntervalHrs(int hours) {
    // Zero is accepted; only negative values throw, and the field then keeps its old value.
    if (hours < 0)
      throw new IllegalArgumentException("Sync interval must be non-negative");

    this._syncIntervalHrs = hours;
  }

  public final void setSyncIntervalMins(int mins) {
    if (mins < 0)
      throw new IllegalArgumentException("Sync interval must be non-negative");

    this._syncIntervalMins = mins;
  }

  public void setSyncOnlyWhenIdle(boolean isSyncOnlyWhenIdle) {
    this._isSyncOnlyWhenIdle = isSyncOnlyWhenIdle;
  }

  public void setSyncStatusLast(CrawlStatus crawlStatus) {
    // The status must carry an end time, which getSyncTimeLastEx depends on; the assertion is only
    // checked when assertions are enabled.
    assert crawlStatus.getEndTime() != null;
    this._syncStatusLast = crawlStatus;
    // Stamps the status with this account's UID, so the stored status object is tied to this
    // account.
    this._syncStatusLast.setCallerId(this._uid);

    /* Set cache validity when the crawl is completed successfully. */
    if (this._syncStatusLast.getProgress() == 100 && !this._syncStatusLast.isError()) {
      // Only a crawl at 100 percent progress without error sets the flag; nothing in this method
      // ever clears it.
      this._cacheValidForScout = true;
    }
  }

  public void setSyncTimeLast(Date syncTimeLast) {
    this._syncTimeLast = syncTimeLast;
  }

  public void setSyncTimeNext(Date nextTime) {

    this._syncTimeNext = nextTime ;
  }

  public void setTemplateUid(int uid) {
    this._templateUid = uid;
  }

  public final void setTestHttpUrl(String url) {
    this._testHttpUrl = url;
  }

  public final void setTestInterval(int value) {
    this._testInterval = value;
  }

  public void setTestModeAuto(boolean value) {
    this._testModeAuto = value;
  }

  public final void setTestTcpPort(int port) {
    this._testTcpPort = port;
  }

  public void setTestTimeout(Integer timeout) {
    // Null restores the MIN_VALUE "unset" marker that getTestTimeout checks.
    if (timeout == null) {
      this._testTimeout = Integer.MIN_VALUE;
    } else {
      this._testTimeout = timeout;
    }
  }

  public final void setTestType(ConnectTestType testType) {
    this._testType = testType;
  }

  public final void setTestType(String testType) throws NotFoundException {
    // getType throws before the assignment, so an unknown name leaves the current type unchanged.
    this._testType = ConnectTestType.getType(testType);
  }

  public final void setUrl(String url) throws MalformedURLException {
    setUrl(false, false, url);
  }

  public final void setUrl(boolean loginAs, boolean isMasterAcct, String url) throws MalformedURLException {
    // A login-as master account stores the text as given, without parsing it and without clearing
    // the detected name.
    if (loginAs && isMasterAcct) {
      this._url = url;
    } else {
      // Malformed input throws here, before any field changes.
      URL newURLobject = new URL(url);
      if (newURLobject.getPath().length() == 0) {
        newURLobject = new URL(newURLobject, "/");
      }

      if (this._url == null || !this._url.equals(newURLobject.toString())) {
        this._url = newURLobject.toString();

        // URL changed so reset the detected name.
        setDetectedName(null);
      }
    }
  }

  public void setUrlRegEx(boolean isUrlRegEx) {
    this._isUrlRegEx = isUrlRegEx;
  }

  public void setUsageBasedAccount(boolean isUsageBasedAccount) {
    this._usageBasedAccount = isUsageBasedAccount;
  }  
  
  public final void setUser(String user) {
    this._user = user;
  }

  public void setUserCanEditCacheDetails(boolean isUserCanEditCacheDetails) {
    this._isUserCanEditCacheDetails  = isUserCanEditCacheDetails ;
  }

  public void setUserCanEditConnectivity(boolean isUserCanEditConnectivity) {
    this._isUserCanEditConnectivity = isUserCanEditConnectivity;
  }

  public void setUserCanEditLocation(boolean isUserCanEditLocation) {
    this._isUserCanEditLocation = isUserCanEditLocation;
  }

  public void setUserCanEditSyncSchedule(boolean enable) {
    this._isUserCanEditSyncSchedule = enable;
  }

  public void setUserCanPurgeCache(boolean isUserCanPurgeCache) {
    this._isUserCanPurgeCache = isUserCanPurgeCache;
  }

  public void setUserDisableable(boolean isUserDisableable) {
    this._isUserDisableable = isUserDisableable;
  }

  public void setUserEditable(boolean isUserEditable) {
    this._isUserEditable = isUserEditable;
  }

  public void setUserSyncable(boolean isUserSyncable) {
    this._isUserSyncable = isUserSyncable;
  }

  public void setUsernameInLookupKey(boolean usernameInLookupKey) {
    this._usernameInLookupKey = usernameInLookupKey;
  }

  public void setViewSeq(int viewSeq) {
    this._viewSeq = viewSeq;
  }

  public String toString() {
    // Shows user@url when a non-empty user is set, and otherwise just the URL.
    return this._user != null && this._user.length()!=0 ? this._user + "@"  + this._url : this._url;
  }

  /**
   * Overwrites this object with the data of another Account with the same UID.
   */
  public void update(Object other) {
    // Rejects anything that is not an Account before the superclass copies state across.
    if (!(other instanceof Account))
      throw new IllegalArgumentException("Object is not an Account");

    Account that = (Account)other;
    // Replacing data across different UIDs is only caught when assertions are enabled.
    assert this._uid == that.getUid();

    super.update(other);
  }

  public void updatePw(Account other) {
    // Copies the user and both password forms; the byte arrays are cloned, so later changes to the
    // other account's arrays do not leak into this one.
    this._user = other._user;
    this._pw = other._pw != null ? other._pw.clone() : null;
    this._pwHashed = other._pwHashed != null ? other._pwHashed.clone() : null;
  }

  /**
   * Checks whether the account is valid.
   *
   * @throws ConfigurationException If the account is invalid.
   */
  public void validate() throws ConfigurationException {
    // Rejects a depth below 1, which covers the zero or negative "no custom depth" values.
    if (this._syncDepth < 1) {
      throw new ConfigurationException("Sync depth must be greater than 1");
    }
  }
  
}
