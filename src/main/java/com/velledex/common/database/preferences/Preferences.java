package com.velledex.common.database.preferences;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.database.core.ODBObject;
import com.velledex.common.manager.statistics.ClientStatistics;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.security.CryptoHelper;

import java.io.Serializable;
import java.security.Key;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Defines the client wide preferences for this user
 *
 * Synchronization is needed on multiple methods to avoid making
 * defensive copies all the time
 */
public class Preferences extends ODBObject implements Serializable
  , Cloneable
{
  /**
   * Keep this value unchanged so previously serialized instances still deserialize.
   */
  private final static long serialVersionUID = 5356425867767818493L;

  /**
   * All java.util.prefs writes in this class go to this node under the user root.
   */
  public static final String PREFERENCES_NODE_NAME  = "com/Mobolize/Mobolize";

  private boolean disableAll = false;
  private boolean userDisabled = false;
  private boolean removeIcon = false;
  private boolean headless = false;
  private boolean ieToolbarEnabled = true;

  private boolean offline = false;
  private boolean disableServerStatus = true;

  private boolean forceOffline = false;

  private boolean isScout = false;
  private boolean isGroupScoutEnabled = false;

  @Deprecated
  private boolean isCacheIndexBuilt = false;
  
  private boolean isBuildingCacheIndex = false;

  private boolean _siteConfigsReceived = true;

  private boolean _allowWinINetCache = false;

  private boolean _toolbarOpenInNewBrowser = false;

  private boolean _bypassInterceptTest = false;
  private boolean _asyncBrowserStartIntercept = true;

  private boolean _deferredStartIntercept = false;

  private long daysActiveCount = 0;
  private long daysActiveUpdateDate = 0;
  private long daysActiveCountLastPosted = 0;
  private long lastMmcPostTime = 0;

  /**
   * the default set of cache settings for the client (the other cache
   * settings are derived from the cache mode)
   */
  private CacheModeOptions cacheMode = CacheModeOptions.STANDARD;

  @Deprecated
  private CacheAccessOptions readCache = cacheMode.getRead();

  /**
   * Field initializers run in declaration order, so cacheMode and offline must stay declared above
   * these derived fields. When they run, offline is still false, so they take the online-only
   * settings of STANDARD.
   */
  private CacheFreshnessOptions readCacheMode = cacheMode.getCacheModeSettings(offline).getReadMode();

  /**
   * @see CacheAccessOptions
   */
  @Deprecated
  private CacheAccessOptions writeCache = cacheMode.getWrite();

  private CacheAccessOptions writeCacheMode = cacheMode.getCacheModeSettings(offline).getWriteMode();

  @Deprecated
  private SyncModeOptions syncMode = cacheMode.getSync();

  private SyncModeOptions syncModeOption = cacheMode.getCacheModeSettings(offline).getSyncMode();

  private boolean autoRefreshAllowed = cacheMode.getCacheModeSettings(offline).isAutoRefreshAllowed();
  private boolean SIPenabled = cacheMode.getCacheModeSettings(offline).isSIPEnabled();

  //user settings
  private String _question = ""; // user question for retrieving password
  private String _managementConsoleAgentGuid = "";
  private String _managementConsoleOwnerGuid = "";
  private String _managementConsoleBaseGuid = "";
  private long AgentOid = 0;

  /**
   * Set by reference in setUserDefinedProperties and returned by reference, with no copy. It stays
   * null until set.
   */
  private Map userDefinedProperties;
  private String[] _interceptInjectionProcesses;
  private String[] _interceptModuleBlackList;
  private String[] _interceptProcessBlackList;
  private Map _clientContextProperties;

  /**
   * Local accounts flag.
   */
  private boolean _allowLocalAccounts = true;

  /**
   * Flag to indicate if GetDocument has been seen on Vermeer.
   */
  private boolean _vermeerGetDocumentRequestSeen = false;

  /**
   * Key derived from the user answer. This field is not persisted.
   */
  private transient Key _key;

  /**
   * Random for each new Preferences, and stored with it, until setAnswer replaces it by a hash.
   * getKey derives the key from whatever bytes are stored here.
   */
  private byte[] _answer = UUID.randomUUID().toString().getBytes(); // user answer
  /**
   * Defaults to the time this object is constructed.
   */
  private java.util.Date checkUpdate = Calendar.getInstance().getTime();
  private String _proxyUser = null;
  private String _proxyPass = null;
  private boolean _isConfirmPwUpdate = true;
  private boolean _statsEnabled = true;

  private boolean _encryptCache = false;
  private boolean _encryptCacheMMC = false;

  /**
   * Final, so the same statistics object lives as long as these preferences and is shared by
   * clones.
   */
  private final ClientStatistics _stats  = new ClientStatistics(-1);

  private final ClientStatistics _statsSync  = new ClientStatistics(-1);


  public Preferences()
  {
    this(null);
  }

  /**
   * Creates a Preferences object taking into account GlobalConfig
   * @param globalConfig contains configuration flags to be evaluated
   */
  public Preferences(GlobalConfig globalConfig) {
    super();

    // A null config leaves offline false. Otherwise offline is the inverse of the config's
    // offline-disabled flag, and the derived cache fields are refreshed to match it.
    if(globalConfig!=null)
    {
      this.offline = !globalConfig.isOfflineDisabled();
      updateCacheModeOptions();
    }
  }

  private static String makeListString(final String[] p_patternList) {
    // Returns "" for null or empty input, so the preference value written is never null. For
    // example, {"A.exe","b.DLL"} gives "a.exe,b.dll". A null element throws NullPointerException.
    if((p_patternList == null)||(p_patternList.length == 0)) {
      return "";
    } else {
      String sb = "";
      final int size = p_patternList.length;
      for(int a = 0; a < size; a++) {
        sb = sb + (p_patternList[a]).toLowerCase();
        sb = sb + ',';
      }
      // Drops the trailing comma added after the last element.
      return sb.substring(0,sb.length()-1);
    }
  }

  private void onCacheModeChanged(CacheModeOptions previousCacheMode)
  {
    updateCacheModeOptions();
  }

  private void onOfflineEnabledUpdated()
  {
    updateCacheModeOptions();
  }

  /**
   * Only CUSTOM keeps the read, write, sync, auto-refresh and SIP values set one by one. Any other
   * mode overwrites all five from the settings for the current offline flag, so values set through
   * their setters are lost on the next cache mode or offline change. The deprecated readCache,
   * writeCache and syncMode fields are never touched here.
   */
  private void updateCacheModeOptions()
  {
    if (cacheMode != CacheModeOptions.CUSTOM)
    {
      readCacheMode = cacheMode.getCacheModeSettings(offline).getReadMode();
      writeCacheMode = cacheMode.getCacheModeSettings(offline).getWriteMode();
      syncModeOption = cacheMode.getCacheModeSettings(offline).getSyncMode();
      autoRefreshAllowed = cacheMode.getCacheModeSettings(offline).isAutoRefreshAllowed();
      SIPenabled = cacheMode.getCacheModeSettings(offline).isSIPEnabled();

    }
  }

 /**
  * @see java.lang.Object#clone()
  */
 @Override
 public Object clone()
 {
   // Object.clone is shallow. The copy shares the arrays, maps, statistics objects and cached key
   // with this instance.
   try
   {
     return super.clone();
   }
   catch(CloneNotSupportedException e)
   {
     // not our exception: we are cloneable
     throw new UnsupportedOperationException("Base class is not cloneable", e);
   }
 }

 /**
  * Accessor for the agent OID
  * @return The agent OID
  */
 public long getAgentOid() {
   return AgentOid;
 }

 /**
  * Accessor for the cache mode
  * @return the cache the preset mode (basic) configuration
  */
 public CacheModeOptions getCacheMode() {
   return this.cacheMode;
 }

 /**
   * Get the AutoCheck Update parameter
   */
  public Date getCheckUpdate() { return checkUpdate;}

 /**
  * Accessor for additional context properties
  * @return the Map of additional context properties
  */
 public Map getClientContextProperties()
 {
   return _clientContextProperties;
 }

 /**
   * Accessor for the days active count.
   * @return long
   */
  public long getDaysActiveCount()
  {
    return this.daysActiveCount;
  }

  /**
   * This accessor returns the days active count last posted.
   * @return long
   */
  public long getDaysActiveCountLastPosted()
  {
    return this.daysActiveCountLastPosted;
  }

  /**
   * Returns the date of the last update of the days active count.
   * @return long
   */
  public long getDaysActiveUpdateDate()
  {
    return this.daysActiveUpdateDate;
  }

/**
   * Get the list of injection exclusion processes
   * @return the list of injection exclusion processes
   * @throws NotFoundException
   */
 public String[] getInterceptInjectionProcesses() throws NotFoundException {
   // The stored array is returned as is, not copied, so changes by the caller show up here. null
   // means nothing has been set and is reported as NotFoundException, not as an empty array.
   if (null == this._interceptInjectionProcesses)
     throw new NotFoundException("No intercept processes configured");
   return this._interceptInjectionProcesses;
 }

/**
   * Get the list of intercept module black list
   * @return the list of intercept module black list
   * @throws NotFoundException
   */

   public String[] getInterceptModuleBlackList() throws NotFoundException {
     if (null == this._interceptModuleBlackList) {
       throw new NotFoundException("No Intercept Module Black List configured");
     }
     return this._interceptModuleBlackList;
   }

 /**
  * Get the list of intercept exclusion process black list
  * @return list of intercept excusion process black list
  * @throws NotFoundException
  */
 public String[] getInterceptProcessBlackList() throws NotFoundException {
   if (null == this._interceptProcessBlackList) {
     throw new NotFoundException("No Intercept process black list configured");
   }
   return this._interceptProcessBlackList;
 }

 /**
   * Accessor method for the client-encryption key
   */
  synchronized public Key getKey()
  {
    // The key is built lazily from the current _answer bytes and cached. setAnswer clears it so
    // the next call rebuilds it. The field is transient, so after deserialization it is null and
    // is rebuilt here. The method is synchronized so concurrent first calls share one key.
    if ( _key == null )
      _key = CryptoHelper.genKey(new String(_answer).toCharArray());
    return _key;
  }

  /**
   * Accessor for the last MMC post time.
   * @return long
   */
  public long getLastMmcPostTime()
  {
    return lastMmcPostTime;
  }

  /**
   * Retrieves the management console agent guid.
   * @return the agent guid for the mmc posts.
   */
  public String getManagementConsoleAgentGuid()
  {
    return _managementConsoleAgentGuid;
  }

  public String getManagementConsoleBaseGuid()
  {
    return _managementConsoleBaseGuid;
  }

   /**
    * Retrieves the management console owner guid.
    * @return the user guid for the mmc posts.
    */
   public String getManagementConsoleOwnerGuid()
   {
     return _managementConsoleOwnerGuid;
   }

  /**
   * @return the proxy password (shouldn't be null unless we're proxyless)
   */
  public String getProxyPass() throws NotFoundException {
    // The null password and null user state means proxyless. The assert checks that the user is
    // also unset.
    if(this._proxyPass == null) {
      assert this._proxyUser == null;
      throw new NotFoundException("No proxy password set");
    }
    return this._proxyPass;
  }

  /**
   * @return the proxy user (shouldn't be null unless we're proxyless)
   */
  public String getProxyUser() throws NotFoundException{
    // Reports a missing user with NotFoundException instead of returning null. The assert checks
    // that the password is also unset.
    if(this._proxyUser == null) {
      assert this._proxyPass == null;
      throw new NotFoundException("No proxy password set");
    }
    return this._proxyUser;
  }

  /**
    * Get the Question parameter
    */
   public String getQuestion()     { return _question; }

  @Deprecated
  public CacheAccessOptions getReadCache() {
    return this.readCache;
  }

  public CacheFreshnessOptions getReadCacheMode() {
    return this.readCacheMode;
  }

/**
 * Accessor for statistics for the client.
 * @return Collected statistics for polling.
 */
public ClientStatistics getStats() {
    return this._stats;
  }

  /**
   * Accessor for synchronization statistics for the client.
   * @return Collected statistics for polling.
   */
  public ClientStatistics getStatsSync() {
    return this._statsSync;
  }

  @Deprecated
  public SyncModeOptions getSyncMode() {
    return this.syncMode;
  }

  /**
   * @return the synchronization mode setting
   */
  public SyncModeOptions getSyncModeOption() {
     return syncModeOption;
  }

 /**
  * Accessor for the user defined properties
  * @return the Map of user defined properties
  */
 public Map getUserDefinedProperties()
 {
   return userDefinedProperties;
 }

  @Deprecated
  public CacheAccessOptions getWriteCache() {
    return this.writeCache;
  }

  /**
   * @see CacheAccessOptions
   * @return configuration
   */
  public CacheAccessOptions getWriteCacheMode() {
    return this.writeCacheMode;
  }

  /**
   * Increments the days active count by one.
   */
  public void incrementDaysActiveCount()
  {
    this.daysActiveCount++;
  }

  /**
   * Accessor method for the local accounts flag.
   * @return the local accounts flag
   */
  public boolean isAllowLocalAccounts() {
    return _allowLocalAccounts;
  }

  /**
   * Accessor for getting the WinINet (Advanced) cache handling flag
   *
   * @return the allow WinINet flag
   */
  public boolean isAllowWinINetCache() {
    return _allowWinINetCache;
  }

  /**
   * Matches given string with the security question answer
   * @param answer to be matched with the security question's answer
   * @return <code>true</code> if there is a match, <code>false</code> o/w
   */
  public boolean isAnswerMatched(String answer)
  {
    // The candidate is hashed and compared byte for byte with the stored hash. A null answer
    // throws NullPointerException.
    return Arrays.equals(CryptoHelper.getHash(answer.toCharArray()), _answer);
  }

  /**
   * Accessor for getting the asynchronous Browser_startintercept
   * boolean value.
   *
   * @return Asynchronous Browser_startintercept boolean value
   */
  public boolean isAsyncBrowserStartIntercept() {

    return _asyncBrowserStartIntercept;
  }

  public boolean isAutoRefreshAllowed ()
  {
    return autoRefreshAllowed;
  }

  public boolean isBuildingCacheIndex()
  {
    return isBuildingCacheIndex;
  }

  /**
   * Accessor for getting the bypass_intercept_test value for the
   * initial Browser_startintercept.
   *
   * @return Bypass intercept_test value
   */
  public boolean isBypassInterceptTest()
  {
    return _bypassInterceptTest;
  }

  @Deprecated
  public boolean isCacheIndexBuilt()
  {
    return isCacheIndexBuilt;
  }

  /**
     * @return the confirm password update flag
     */
    public boolean isConfirmPwUpdate() { return _isConfirmPwUpdate; }

 /**
  * Accessor for getting the deferred_start_intercept value for
  * the initial Browser_startintercept.
  *
  * @return Defered _start_intercept value.
  */
 public boolean isDeferredStartIntercept() {
   return _deferredStartIntercept;
 }

  public boolean isDisableAll() {
    // Either flag disables everything. setDisableAll(false) does not clear a user disable.
    return disableAll || userDisabled;
  }

  public boolean isDisableServerStatus() {
    return disableServerStatus;
  }

  /**
    * Determine if the persisted cache should be encrypted with a user-key
    *
    * @return true if persistent cache is to be encrypted
    */
  public boolean isEncryptCache()
  {
    return _encryptCache;
  }

  /**
   * Determines whether the persisted cache should be
   * encrypted in the MMC.
   */
  public boolean isEncryptCacheMMC()
  {
    return this._encryptCacheMMC;
  }

  public boolean isForceOffline() {
    return forceOffline;
  }

  public boolean isGroupScoutEnabled() {
    return isGroupScoutEnabled;
  }

  public boolean isHeadless() {
    return  headless;
  }

  public boolean isIeToolbarEnabled() {
    return ieToolbarEnabled;
  }

  public boolean isOfflineEnabled() {
    return offline;
  }

  public boolean isRemoveIcon() {
    return removeIcon;
  }

  public boolean isSIPenabled() {
    return SIPenabled;
  }

  public boolean isScout() {
    return isScout;
  }

  public boolean isSiteConfigsReceived() {
    return _siteConfigsReceived;
  }

  /**
   * @see #setStatsEnabled(boolean)
   */
  public boolean isStatsEnabled() {
    return this._statsEnabled;
  }

  /**
  * @return true if the toolbar should launch new browser
  */
 public boolean isToolbarOpenInNewBrowser() {
   return _toolbarOpenInNewBrowser;
 }

  public boolean isUserDisabled() {
    return userDisabled;
  }

  /**
   * Tells whether or not a GetDocument request has been seen on Vermeer.
   */
  public boolean isVermeerGetDocumentRequestSeen() {
    return _vermeerGetDocumentRequestSeen;
  }

  /**
   * Sets the AgentOid
   */
  public void setAgentOid(long AgentOid)
  {
    this.AgentOid = AgentOid;
  }

  /**
   * Stores the allow local accounts flag.
   */
  public void setAllowLocalAccounts(boolean allowLocalAccounts)
  {
    this._allowLocalAccounts = allowLocalAccounts;
  }

  /**
   * Applies the WinINet (Advanced) cache handling flag
   * @param allow the flag to set
   */
  public void setAllowWinINetCache(boolean allow)
  {
    // Stored as the text "true" or "false" under the shared preferences node before the field is
    // updated.
    java.util.prefs.Preferences.userRoot().node(PREFERENCES_NODE_NAME)
        .put("allowwininetcache", allow ? "true" : "false");
    this._allowWinINetCache = allow;
  }

  /**
   * Make the specified string a user answer
   * @param answer that is going to be passed to the CryptoHelper#getHash to get the Hash
   */
  public void setAnswer(String answer)
  {
    // _answer keeps the hash, not the answer text. isAnswerMatched hashes its input the same way
    // before comparing. A null answer throws NullPointerException from toCharArray.
    this._answer = CryptoHelper.getHash(answer.toCharArray());
    // Drops the cached key so getKey derives a new one from the new hash.
    this._key = null;
  }

  /**
   * Store the asynchronous Browser_startintercept
   * boolean value for the initial Browser_startintercept.
   * @param asyncBrowserStartIntercept the new value for
   *  asynchronous Browser_startintercept
   */
  public void setAsyncBrowserStartIntercept(final boolean asyncBrowserStartIntercept) {
    java.util.prefs.Preferences.userRoot().node(PREFERENCES_NODE_NAME)
        .put("async_browser_startintercept", asyncBrowserStartIntercept ? "true" : "false");
    this._asyncBrowserStartIntercept = asyncBrowserStartIntercept;
  }

  public void setAutoRefreshAllowed(boolean autoRefreshAllowed)
  {
    this.autoRefreshAllowed = autoRefreshAllowed;
  }

  public void setBuildingCacheIndex(boolean isBuildingCacheIndex)
  {
    this.isBuildingCacheIndex = isBuildingCacheIndex;
  }

  /**
   * Store the bypass intercept_test flag for the initial
   * Browser_startintercept.
   * @param bypass new vlaue for intercept_test flag.
   */
  public void setBypassInterceptTest(final boolean bypass) {
    java.util.prefs.Preferences.userRoot().node(PREFERENCES_NODE_NAME)
        .put("bypass_intercept_test", bypass ? "true" : "false");
    this._bypassInterceptTest = bypass;
  }

  @Deprecated
  public void setCacheIndexBuilt(boolean isCacheIndexBuilt)
  {
    this.isCacheIndexBuilt = isCacheIndexBuilt;
  }

  /**
   * Sets the cache mode for automatically setting the other cache settings.
   * @param cacheMode the given cache mode
   */
  public void setCacheMode(final CacheModeOptions cacheMode)
  {
    // The previous mode is passed on to the change hook, which does not use it. The refresh reads
    // this.cacheMode, so the assignment must come before the hook.
    final CacheModeOptions previousMode = this.cacheMode;

    this.cacheMode = cacheMode;

    onCacheModeChanged(previousMode);
  }

  /**
   * Store the configurable Last user Check Update time
   */
  public void setCheckUpdate(Date checkUpdate) {
    this.checkUpdate = checkUpdate;
  }

  /**
   * Sets the additional context properties
   * @param clientContextProperties the Map containing additional context properties
   */
  public void setClientContextProperties(Map clientContextProperties)
  {
     this._clientContextProperties = clientContextProperties;
   }

  /**
   * Store the IsConfirmPwUpdate
   */
  public void setConfirmPwUpdate(boolean p_value) {
  _isConfirmPwUpdate = p_value;
}


  /**
   * Sets the days active count.
   * @param count long
   */
  public void setDaysActiveCount(long count)
  {
    this.daysActiveCount = count;
  }

  /**
   * This accessor is used to set the days active count last posted.
   * @param count long
   */
  public void setDaysActiveCountLastPosted(long count)
  {
    this.daysActiveCountLastPosted = count;
  }

/**
   * This accessor updates the date that the days active count was updated.
   * @param updateDate long
   */
  public void setDaysActiveUpdateDate(long updateDate)
  {
    this.daysActiveUpdateDate = updateDate;
  }

  /**
   * Store the defered _start_intercept value for the initial
   * Browser_startintercept.
   * @param defered new value for defered _start_intercept.
   */
  public void setDeferredStartIntercept(final boolean defered) {
    java.util.prefs.Preferences.userRoot().node(PREFERENCES_NODE_NAME)
        .put("deferred_start_intercept", defered ? "true" : "false");
    this._deferredStartIntercept = defered;
  }

  public void setDisableAll(boolean disableAll) {
    this.disableAll = disableAll;
  }

  public void setDisableServerStatus(boolean disableServerStatus) {
    this.disableServerStatus = disableServerStatus;
  }

  /**
    * Set the encryptCache option. See {@link #isEncryptCache()}
    * @param encryptCache indicates if the cache should be encrypted
    */
  public void setEncryptCache(boolean encryptCache)
  {
    this._encryptCache = encryptCache;
  }

  /**
   * Sets the encryptCacheMMC option. See
   * {@link #isEncryptCacheMMC()}
   *
   * @param encryptCacheMMC indicates if sent to the
   *                        MMC should be encrypted
   */
  public void setEncryptCacheMMC(boolean encryptCacheMMC)
  {
    this._encryptCacheMMC = encryptCacheMMC;
  }

  public void setForceOffline(final boolean forceOffline) {
    this.forceOffline = forceOffline;
  }

  public void setGroupScoutEnabled(final boolean flag) { this.isGroupScoutEnabled = flag; }

  public void setHeadless(final boolean flag)
  {
    // Unlike the other stored flags, this one is written as a long, 1 or 0, not as text.
    java.util.prefs.Preferences.userRoot().node(PREFERENCES_NODE_NAME)
        .putLong("headless", flag ? 1L : 0L);

    headless = flag;
  }

  /**
   * Store the Internet Explorer Toolbar Enabled preference.
   */
  public void setIeToolbarEnabled(final boolean ieToolbarEnabled) {
    // the stored option is the inverse: "disabled"
    java.util.prefs.Preferences.userRoot().node(PREFERENCES_NODE_NAME)
        .put("ie_toolbar_disabled", ieToolbarEnabled ? "false" : "true");

    this.ieToolbarEnabled = ieToolbarEnabled;
  }

  /**
   * Sets a list of injection exclusion processes
   * @param interceptInjectionProcesses
   */
  public void setInterceptInjectionProcesses(String[] interceptInjectionProcesses)
  {
      // The store is written before the field is set. If put throws, the field keeps its old
      // value. A null list is stored as "" while the field becomes null, so the getter then throws
      // NotFoundException.
      java.util.prefs.Preferences.userRoot().node(PREFERENCES_NODE_NAME)
          .put("intercept_injection_processes", Preferences.makeListString(interceptInjectionProcesses));

      this._interceptInjectionProcesses = interceptInjectionProcesses;

  }

  /**
   * Sets a list of intercept module black list
   * @param interceptModuleBlackList
   */
 public void setInterceptModuleBlackList(String[] interceptModuleBlackList)
 {
     java.util.prefs.Preferences.userRoot().node(PREFERENCES_NODE_NAME)
         .put("intercept_module_blacklist", Preferences.makeListString(interceptModuleBlackList));

     this._interceptModuleBlackList = interceptModuleBlackList;

 }

 /**
   * Sets a list of intercept process black list
   * @param interceptProcessBlackList
   */
 public void setInterceptProcessBlackList(String[] interceptProcessBlackList)
 {
     java.util.prefs.Preferences.userRoot().node(PREFERENCES_NODE_NAME)
         .put("process_blacklist", Preferences.makeListString(interceptProcessBlackList));

     this._interceptProcessBlackList = interceptProcessBlackList;

 }


  public void setLastMmcPostTime(long lastMmcPostTime)
  {
    this.lastMmcPostTime = lastMmcPostTime;
  }

  /**
   * Store the management console agent guid.
   */
  public void setManagementConsoleAgentGuid(final String managementConsoleOwnerGuid)
  {
    // The agent and owner GUIDs must not be null; this is checked only when assertions are
    // enabled. The base GUID setter has no such check.
    assert managementConsoleOwnerGuid != null;
    this._managementConsoleAgentGuid = managementConsoleOwnerGuid;
  }

  /**
   * Stores the management console base agent guid.
   * @param managementConsoleOwnerGuid the base agent guid
   */
  public void setManagementConsoleBaseGuid(final String managementConsoleOwnerGuid)
  {
    this._managementConsoleBaseGuid = managementConsoleOwnerGuid;
  }

  /**
   * Store the management console owner guid.
   */
  public void setManagementConsoleOwnerGuid(final String managementConsoleOwnerGuid)
  {
    assert managementConsoleOwnerGuid != null;
    this._managementConsoleOwnerGuid = managementConsoleOwnerGuid;
  }

  /**
   * Changing offline switches which CacheModeSettings apply, so the derived cache fields are
   * refreshed right after the flag is stored.
   */
  public void setOfflineEnabled(boolean offline) {
    this.offline = offline;

    onOfflineEnabledUpdated();
  }

/**
   * Set the proxy password
   * @param pass is the proxy password
   */
  public void setProxyPass(String pass) {
    // Rule: a password is set only while a user is set. This is checked only when assertions are
    // enabled.
    assert (pass == null || this._proxyUser != null);
    this._proxyPass = pass;
  }

  /**
   * Set the proxy user setting
   * @param user is the user setting
   */
  public void setProxyUser(String user) {
    // Clearing the user also clears the password, so the two cannot drift apart.
    this._proxyUser = user;
    if(user == null) {
      this._proxyPass = null;
    } else {
      // A non-null user must be non-empty. This is checked only when assertions are enabled.
      assert(this._proxyUser.length() > 0);
    }
  }

  /**
  * Set a personal question to retrieve the password
  */
  public void setQuestion(String p_value) { _question = p_value;  }

  @Deprecated
  public void setReadCache(CacheAccessOptions readCache) {
    this.readCache = readCache;
  }

  public void setReadCacheMode(CacheFreshnessOptions readCacheMode) {
    this.readCacheMode = readCacheMode;
  }

  public void setRemoveIcon(final boolean flag) {
    removeIcon = flag;
  }

  public void setSIPenabled(boolean SIPenabled)
  {
    this.SIPenabled = SIPenabled;
  }

  public void setScout(final boolean isScout) {
    this.isScout = isScout;
  }

  public void setSiteConfigsReceived(boolean siteConfigsReceived) {
    this._siteConfigsReceived = siteConfigsReceived;
  }

  public void setStatsEnabled(boolean enabled)  {
    this._statsEnabled = enabled;
  }

  @Deprecated
  public void setSyncMode(SyncModeOptions syncMode) {
    this.syncMode = syncMode;
  }

  /**
   * @param syncModeOption the synchronization mode setting
   */
  public void setSyncModeOption(SyncModeOptions syncModeOption) {
     this.syncModeOption = syncModeOption;
  }

   /**
    * Sets the flag on whether or not to open a new browser
    * for toolbar requests.
    * @param open the flag to set
    */
   public void setToolbarOpenInNewBrowser(boolean open)
   {
     java.util.prefs.Preferences.userRoot().node(PREFERENCES_NODE_NAME)
         .put("toolbaropeninnewbrowser", open ? "true" : "false");
     this._toolbarOpenInNewBrowser = open;
   }

 /**
  * Sets the user defined properties for the client
  * @param recevedProperties
  */
 public void setUserDefinedProperties(Map recevedProperties)
 {
   userDefinedProperties = recevedProperties;
 }

  public void setUserDisabled(boolean userDisabled) {
    this.userDisabled = userDisabled;
 }

 /**
  * Accessor method for the Vermeer GetDocument request seen flag.
  * @param seen the flag to set
  */
 public void setVermeerGetDocumentRequestSeen(boolean seen) {
   _vermeerGetDocumentRequestSeen = seen;
 }

  @Deprecated
  public void setWriteCache(CacheAccessOptions writeCache) {
    this.writeCache = writeCache;
  }

  public void setWriteCacheMode(CacheAccessOptions writeCacheMode) {
    this.writeCacheMode = writeCacheMode;
  }

  /**
   * Only accepts <code>Preferences</code> objects.
   * @see ODBObject#update(Object)
   */
  @Override
  public void update(Object newObj)
  {
    // A null argument also fails instanceof and is rejected here, before the base update runs.
    if( !(newObj instanceof Preferences))
      throw new IllegalArgumentException("Object is not a Preferences");

    super.update(newObj);
  }

  /**
   * Enum for controlling read and write access parameters.
   */
  public enum  CacheAccessOptions {
    NEVER
    , ONLYIFOFFLINE
    , ALWAYS
  }

  /**
   * Enum for controlling read freshness parameters
   */
  public enum CacheFreshnessOptions {

    BROWSER_FRESH
    , INTELLIGENTLY_FRESH
    , ALWAYS_FRESH
    , NEVER

  }

  /**
   * Enum for controlling synchronization parameters.
   */
  public enum SyncModeOptions {
    NEVER
    , REFRESHONLY
    , REFRESHANDDISCOVER
  }

  /**
   * An enum for defining the set of cache settings based off of the
   * cache mode
   */
  public enum CacheModeOptions {

    MAXIMUM(CacheAccessOptions.ALWAYS, CacheAccessOptions.ALWAYS, SyncModeOptions.REFRESHANDDISCOVER,
        new CacheModeSettings(CacheFreshnessOptions.ALWAYS_FRESH,
            CacheAccessOptions.ALWAYS, SyncModeOptions.REFRESHANDDISCOVER, true, true),
            new CacheModeSettings(CacheFreshnessOptions.ALWAYS_FRESH,
                CacheAccessOptions.NEVER, SyncModeOptions.NEVER, true, true)),

    STANDARD(CacheAccessOptions.ONLYIFOFFLINE, CacheAccessOptions.ONLYIFOFFLINE, SyncModeOptions.REFRESHANDDISCOVER,
        new CacheModeSettings(CacheFreshnessOptions.INTELLIGENTLY_FRESH,
            CacheAccessOptions.ONLYIFOFFLINE, SyncModeOptions.REFRESHANDDISCOVER, true, true),
            new CacheModeSettings(CacheFreshnessOptions.INTELLIGENTLY_FRESH,
                CacheAccessOptions.NEVER, SyncModeOptions.NEVER, true, true)),

    MINIMUM(CacheAccessOptions.ONLYIFOFFLINE, CacheAccessOptions.NEVER, SyncModeOptions.NEVER,
        new CacheModeSettings(CacheFreshnessOptions.BROWSER_FRESH,
            CacheAccessOptions.ONLYIFOFFLINE, SyncModeOptions.REFRESHONLY, true, true),
            new CacheModeSettings(CacheFreshnessOptions.BROWSER_FRESH,
                CacheAccessOptions.NEVER, SyncModeOptions.NEVER, false, false)),

    CUSTOM(CacheAccessOptions.ONLYIFOFFLINE, CacheAccessOptions.ONLYIFOFFLINE, SyncModeOptions.REFRESHANDDISCOVER,
        new CacheModeSettings(CacheFreshnessOptions.INTELLIGENTLY_FRESH,
            CacheAccessOptions.ONLYIFOFFLINE, SyncModeOptions.REFRESHANDDISCOVER, true, true),
            new CacheModeSettings(CacheFreshnessOptions.INTELLIGENTLY_FRESH,
                CacheAccessOptions.NEVER, SyncModeOptions.NEVER, true, true)),

     MEASURE_ONLY(CacheAccessOptions.NEVER, CacheAccessOptions.NEVER, SyncModeOptions.NEVER,
                new CacheModeSettings(CacheFreshnessOptions.NEVER,
                    CacheAccessOptions.NEVER, SyncModeOptions.NEVER, false, false),
                    new CacheModeSettings(CacheFreshnessOptions.NEVER,
                        CacheAccessOptions.NEVER, SyncModeOptions.NEVER, false, false));



    /**
     * The argument order is the deprecated read, write and sync values, then the settings used
     * with offline enabled, then the online-only settings. In every constant, the online-only
     * settings write NEVER and sync NEVER.
     */
    private CacheModeOptions(
        final CacheAccessOptions read,
        final CacheAccessOptions write,
        final SyncModeOptions sync,
        final CacheModeSettings offlineEnabledSettings,
        final CacheModeSettings onlineOnlySettings)
    {
      this._read = read;
      this._write =  write;
      this._sync = sync;
      this._offlineEnabledSettings = offlineEnabledSettings;
      this._onlineOnlySettings = onlineOnlySettings;
    }

    private final CacheModeSettings _offlineEnabledSettings;
    private final CacheModeSettings _onlineOnlySettings;

    @Deprecated
    private final CacheAccessOptions _read;
    @Deprecated
    private final CacheAccessOptions _write;
    @Deprecated
    private final SyncModeOptions _sync;

    /**
     * true selects the first settings passed to the constructor, false selects the second. For
     * example, MINIMUM with offline disabled gives BROWSER_FRESH, NEVER, NEVER, false, false.
     */
    public CacheModeSettings getCacheModeSettings(boolean offlineEnabled)
    {
      return offlineEnabled? this._offlineEnabledSettings : this._onlineOnlySettings;
    }

    /**
     * Accessor method for the set of cache settings
     * @return set of cache settings for the given configuration
     */
    @Deprecated
    public CacheAccessOptions getRead()
    {
      return this._read;
    }

    /**
     * @see CacheModeOptions
     */
    @Deprecated
    public SyncModeOptions getSync()
    {
       return this._sync;
    }

    /**
     * Accessor method for the set of cache settings
     * @return set of cache settings for the given configuration
     */
    @Deprecated
    public CacheAccessOptions getWrite()
    {
       return this._write;
    }

  }

  /**
   * A class for defining the cache mode options/settings that are in various combination
   * as defined by the cache modes.
   */
  public static class CacheModeSettings implements Serializable
  {
    /**
     * Keep this value unchanged so serialized settings still deserialize.
     */
    private final static long serialVersionUID = -1203391137276439270L;

    /**
     * Constructor
     * @param readMode cache freshness options
     * @param writeMode cache per access permission
     * @param syncMode synchronization options
     * @param autoRefreshAllowed boolean indicating whether auto refresh is allowed
     * @param SIPEnabled boolean indicating whether SIP is enabled
     */
    CacheModeSettings(final CacheFreshnessOptions readMode, final CacheAccessOptions writeMode,
                       final SyncModeOptions syncMode, final boolean autoRefreshAllowed, final boolean SIPEnabled)
    {
      this._readMode = readMode;
      this._writeMode = writeMode;
      this._syncMode = syncMode;
      this._autoRefreshAllowed = autoRefreshAllowed;
      this._SIPEnabled = SIPEnabled;
    }

    private final CacheFreshnessOptions _readMode;

    private final SyncModeOptions _syncMode;

    private final CacheAccessOptions _writeMode;

    /**
     * Whether auto refresh is allowed
     */
    private final boolean _autoRefreshAllowed;
    
    private final boolean _SIPEnabled;

    /**
    * Accessor method for the set of cache settings
    * @return enum of the readMode cache settings
    */
    public CacheFreshnessOptions getReadMode() {
      return this._readMode;
    }

     /**
     * Accessor method for the set of cache settings
     * @return enum of the syncMode cache settings
     */
    public SyncModeOptions getSyncMode() {
       return this._syncMode;
    }

   /**
    * Accessor method for the set of cache settings
    * @return set of cache settings for the given configuration
    */
    public CacheAccessOptions getWriteMode() {
       return this._writeMode;
    }

     /**
     * Returns whether auto refresh is allowed
     * @return true when allowed
     */
    public boolean isAutoRefreshAllowed ()
    {
      return this._autoRefreshAllowed;
    }

    /**
     * @return true when SIP is enabled
     */
    public boolean isSIPEnabled() {
      return this._SIPEnabled;
    }
  }
}
