/*
 * Serializable settings record for one account: how its URL is matched, how it authenticates, how
 * and when it syncs, how its connectivity is tested, cache limits, which settings a user may
 * change, and reading-list sync defaults. It holds state only. Every setter stores its argument as
 * given and every getter returns the stored value, with no validation, derived values or
 * cross-field checks. The lists and the primary SyncSchedule are held by reference, so callers
 * share them with the account. toString renders the fields for logs but leaves out the
 * reading-list ones.
 */
package com.velverex.agent.messaging.model;

import java.io.Serializable;
import java.util.List;

public class Account implements Serializable {

	/**
	 * Kinds of connectivity test stored in _testType; the constants carry no fields or behavior
	 * here.
	 */
	public enum ConnectTestType {

		TCP,
		HTTP,
		/**
		 * The lone semicolon closes the constant list, so a constant can be added above it without
		 * editing this line.
		 */
		;

	}

	/**
	 * Kept at 1L, so Java serialization treats differently laid-out versions of this class as
	 * compatible; changing the value makes previously serialized Accounts fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fields from here through expirationPatterns have no initializer, so a new Account holds
	 * false, 0 or null in each until its setter runs.
	 */
	private String _appTypeForce;
	private int _cacheMax;
	private boolean _enabled;
	private String _formBasedAuthConfigName;
	/**
	 * Raw List with no element type, so nothing here restricts what it holds; it is null until
	 * setHostAliases runs.
	 */
	private List _hostAliases;
	private boolean _isAccountTemplate;
	private boolean _isAutoBaseUrl;
	private boolean _isFormBasedAuth;
	private boolean _isIwaEnabled;
	private boolean _isPreSyncPurgeEnabled;
	private boolean _isPwRequired;
	private boolean _isSyncEnabled;
	private boolean _isUrlRegEx;
	private boolean _isUseFormBasedAuth;
	private boolean _isUserEditable;
	private String _name;
	/**
	 * The server and site-config ids are primitive longs, so an unset id reads as 0 rather than
	 * null.
	 */
	private long _serverOid;
	private long _siteConfigOid;
	private int _syncDepth;
	/**
	 * Hours and minutes are kept as two separate counts; nothing here combines or bounds them, so
	 * 1 and 30 stay two values rather than becoming 90 minutes.
	 */
	private int _syncIntervalHrs;
	private int _syncIntervalMins;
	private String _testHttpUrl;
	private int _testInterval;
	private boolean _testModeAuto;
	/**
	 * Boxed, unlike the other numeric test settings, so it can be null; unboxing a null from
	 * getTestTcpPort into an int throws NullPointerException.
	 */
	private Integer _testTcpPort;
	private int _testTimeout;
	/**
	 * Null until setTestType runs, so a switch on it must handle null first.
	 */
	private ConnectTestType _testType;
	private String _url;
	private int _viewSeq;
	/**
	 * Raw List like _hostAliases, and null until setExpirationPatterns runs.
	 */
	private List expirationPatterns;

	/**
	 * The user-permission flags below are explicitly false, so a new Account grants a user none of
	 * these abilities until a setter turns one on.
	 */
	private boolean _isUserDisableable = false;
	private boolean _isUserSyncable = false;
	private boolean _isUserCanEditConnectivity = false;
	private boolean _isUserCanEditSyncSchedule = false;
	private boolean _isUserCanEditLocation = false;
	private boolean _isUserCanEditCacheDetails = false;
	private boolean _isUserCanPurgeCache = false;
	/**
	 * Starts as a fresh SyncSchedule, so getPrimarySyncSchedule returns non-null unless
	 * setPrimarySyncSchedule(null) is called.
	 */
	private SyncSchedule _primarySyncSchedule = new SyncSchedule();

	/**
	 * Boxed and defaulting to 30; it becomes null only if setReadingListRecencyDays(null) is
	 * called.
	 */
	private Integer _readingListRecencyDays = 30;
	private boolean _readingListAutoSyncScheduleEditableByUser = true;
	private boolean _readingListAutoSyncScheduleCustomizedByAdmin = false;
	/**
	 * The pinned and followed reading-list intervals default to DAILY and WEEKLY respectively.
	 */
	private ReadingListSyncIntervalOption _readingListPinnedIntervalChoice = ReadingListSyncIntervalOption.DAILY;
	private ReadingListSyncIntervalOption _readingListFollowedIntervalChoice = ReadingListSyncIntervalOption.WEEKLY;

	public String getAppTypeForce() {
		return _appTypeForce;
	}

	public int getCacheMax() {
		return _cacheMax;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through it alter this account.
	 */
	public List getExpirationPatterns() {
		return expirationPatterns;
	}

	public String getFormBasedAuthConfigName() {
		return _formBasedAuthConfigName;
	}

	public List getHostAliases() {
		return _hostAliases;
	}

	public String getName() {
		return _name;
	}

	/**
	 * Returns the live schedule, so edits to it change this account without any setter call.
	 */
	public SyncSchedule getPrimarySyncSchedule() {
		return _primarySyncSchedule;
	}

	/**
	 * @return the readingListAutoSyncScheduleCustomizedByAdmin
	 */
	public boolean getReadingListAutoSyncScheduleCustomizedByAdmin() {
		return _readingListAutoSyncScheduleCustomizedByAdmin;
	}

	/**
	 * @return the _readingListAutoSyncScheduleEditableByUser
	 */
	public boolean getReadingListAutoSyncScheduleEditableByUser() {
		return _readingListAutoSyncScheduleEditableByUser;
	}

	public ReadingListSyncIntervalOption getReadingListFollowedIntervalChoice() {
		return _readingListFollowedIntervalChoice;
	}

	public ReadingListSyncIntervalOption getReadingListPinnedIntervalChoice() {
		return _readingListPinnedIntervalChoice;
	}

	/**
	 * @return the _readingListRecencyDays
	 */
	public Integer getReadingListRecencyDays() {
		// Can return null after setReadingListRecencyDays(null), so unboxing into an int needs a
		// null check.
		return _readingListRecencyDays;
	}

	public long getServerOid() {
		return _serverOid;
	}

	public long getSiteConfigOid() {
		return _siteConfigOid;
	}

	public int getSyncDepth() {
		return _syncDepth;
	}

	public int getSyncIntervalHrs() {
		return _syncIntervalHrs;
	}

	public int getSyncIntervalMins() {
		return _syncIntervalMins;
	}

	public String getTestHttpUrl() {
		return _testHttpUrl;
	}

	public int getTestInterval() {
		return _testInterval;
	}

	public Integer getTestTcpPort() {
		return _testTcpPort;
	}

	public int getTestTimeout() {
		return _testTimeout;
	}

	public ConnectTestType getTestType() {
		return _testType;
	}

	public String getUrl() {
		return _url;
	}

	/**
	 * Declared among the getters rather than with the other fields; it starts at 0 and changes
	 * only through setVersion.
	 */
	private int version;

	public int getVersion() {
		return version;
	}

	public int getViewSeq() {
		return _viewSeq;
	}

	public boolean isAccountTemplate() {
		return _isAccountTemplate;
	}

	public boolean isAutoBaseUrl() {
		return _isAutoBaseUrl;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public boolean isFormBasedAuth() {
		return _isFormBasedAuth;
	}

	public boolean isIwaEnabled() {
		return _isIwaEnabled;
	}

	public boolean isPreSyncPurgeEnabled() {
		return _isPreSyncPurgeEnabled;
	}

	/**
	 * @return the isPwRequired
	 */
	public boolean isPwRequired() {
		return _isPwRequired;
	}

	public boolean isSyncEnabled() {
		return _isSyncEnabled;
	}

	public boolean isTestModeAuto() {
		return _testModeAuto;
	}

	public boolean isUrlRegEx() {
		return _isUrlRegEx;
	}

	public boolean isUseFormBasedAuth() {
		return _isUseFormBasedAuth;
	}

	/**
	 * @return the _isUserCanEditCacheDetails
	 */
	public boolean isUserCanEditCacheDetails() {
		return _isUserCanEditCacheDetails;
	}

	/**
	 * @return the _isUserCanEditConnectivity
	 */
	public boolean isUserCanEditConnectivity() {
		return _isUserCanEditConnectivity;
	}

	/**
	 * @return the _isUserCanEditLocation
	 */
	public boolean isUserCanEditLocation() {
		return _isUserCanEditLocation;
	}

	/**
	 * @return the _isUserCanEditSyncSchedule
	 */
	public boolean isUserCanEditSyncSchedule() {
		return _isUserCanEditSyncSchedule;
	}

	/**
	 * @return the _isUserCanPurgeCache
	 */
	public boolean isUserCanPurgeCache() {
		return _isUserCanPurgeCache;
	}

	/**
	 * @return the _isUserDisableable
	 */
	public boolean isUserDisableable() {
		return _isUserDisableable;
	}

	public boolean isUserEditable() {
		return _isUserEditable;
	}

	/**
	 * @return the _isUserSyncable
	 */
	public boolean isUserSyncable() {
		return _isUserSyncable;
	}

	/**
	 * Setters from here down assign their argument directly with no range, null or consistency
	 * check; for example setSyncIntervalMins(90) is stored as 90.
	 */
	public void setAccountTemplate(boolean b) {
		_isAccountTemplate = b;
	}

	public void setAppTypeForce(String s) {
		_appTypeForce = s;
	}

	public void setAutoBaseUrl(boolean b) {
		_isAutoBaseUrl = b;
	}

	public void setCacheMax(int i) {
		_cacheMax = i;
	}

	public void setEnabled(boolean b) {
		_enabled = b;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list show through
	 * getExpirationPatterns.
	 */
	public void setExpirationPatterns(List list) {
		expirationPatterns = list;
	}

	public void setFormBasedAuth(boolean b) {
		_isFormBasedAuth = b;
	}

	public void setFormBasedAuthConfigName(String s) {
		_formBasedAuthConfigName = s;
	}

	/**
	 * Same reference sharing as setExpirationPatterns; passing null clears the aliases.
	 */
	public void setHostAliases(List list) {
		_hostAliases = list;
	}

	public void setIwaEnabled(boolean b) {
		_isIwaEnabled = b;
	}

	public void setName(String s) {
		_name = s;
	}

	public void setPreSyncPurgeEnabled(boolean b) {
		_isPreSyncPurgeEnabled = b;
	}

	/**
	 * Replaces the default schedule; passing null makes getPrimarySyncSchedule return null from
	 * then on.
	 */
	public void setPrimarySyncSchedule(SyncSchedule s) {
		_primarySyncSchedule = s;
	}

	/**
	 * @param isPwRequired
	 *            the isPwRequired to set
	 */
	public void setPwRequired(boolean isPwRequired) {
		_isPwRequired = isPwRequired;
	}

	/**
	 * @param readingListAutoSyncScheduleCustomizedByAdmin
	 *            the readingListAutoSyncScheduleCustomizedByAdmin to set
	 */
	public void setReadingListAutoSyncScheduleCustomizedByAdmin(boolean readingListAutoSyncScheduleCustomizedByAdmin) {
		_readingListAutoSyncScheduleCustomizedByAdmin = readingListAutoSyncScheduleCustomizedByAdmin;
	}

	/**
	 * @param readingListAutoSyncScheduleEditableByUser
	 *            the readingListAutoSyncScheduleEditableByUser to set
	 */
	public void setReadingListAutoSyncScheduleEditableByUser(boolean readingListAutoSyncScheduleEditableByUser) {
		_readingListAutoSyncScheduleEditableByUser = readingListAutoSyncScheduleEditableByUser;
	}

	/**
	 * The argument becomes the followed interval returned by getReadingListFollowedIntervalChoice.
	 */
	public void setReadingListFollowedIntervalChoice(ReadingListSyncIntervalOption readingListAutoFollowedIntervalChoice) {
		_readingListFollowedIntervalChoice = readingListAutoFollowedIntervalChoice;
	}

	public void setReadingListPinnedIntervalChoice(ReadingListSyncIntervalOption readingListAutoPinnedIntervalChoice) {
		_readingListPinnedIntervalChoice = readingListAutoPinnedIntervalChoice;
	}

	/**
	 * @param readingListRecencyDays
	 *            the _readingListRecencyDays to set
	 */
	public void setReadingListRecencyDays(Integer readingListRecencyDays) {
		// Accepts null, which replaces the default of 30.
		_readingListRecencyDays = readingListRecencyDays;
	}

	public void setServerOid(long l) {
		_serverOid = l;
	}

	public void setSiteConfigOid(long l) {
		_siteConfigOid = l;
	}

	public void setSyncDepth(int i) {
		_syncDepth = i;
	}

	public void setSyncEnabled(boolean b) {
		_isSyncEnabled = b;
	}

	public void setSyncIntervalHrs(int i) {
		_syncIntervalHrs = i;
	}

	public void setSyncIntervalMins(int i) {
		_syncIntervalMins = i;
	}

	public void setTestHttpUrl(String s) {
		_testHttpUrl = s;
	}

	public void setTestInterval(int i) {
		_testInterval = i;
	}

	public void setTestModeAuto(boolean b) {
		_testModeAuto = b;
	}

	/**
	 * Accepts null, which makes the port the only numeric test setting that can be cleared.
	 */
	public void setTestTcpPort(Integer integer) {
		_testTcpPort = integer;
	}

	public void setTestTimeout(int i) {
		_testTimeout = i;
	}

	public void setTestType(ConnectTestType c) {
		_testType = c;
	}

	public void setUrl(String s) {
		_url = s;
	}

	public void setUrlRegEx(boolean b) {
		_isUrlRegEx = b;
	}

	public void setUseFormBasedAuth(boolean b) {
		_isUseFormBasedAuth = b;
	}

	/**
	 * @param _isUserCanEditCacheDetails
	 *            the _isUserCanEditCacheDetails to set
	 */
	public void setUserCanEditCacheDetails(boolean _isUserCanEditCacheDetails) {
		this._isUserCanEditCacheDetails = _isUserCanEditCacheDetails;
	}

	/**
	 * @param _isUserCanEdit
	 *            the _isUserCanEditConnectivity to set
	 */
	public void setUserCanEditConnectivity(boolean _isUserCanEdit) {
		this._isUserCanEditConnectivity = _isUserCanEdit;
	}

	/**
	 * @param _isUserCanEditLocation
	 *            the _isUserCanEditLocation to set
	 */
	public void setUserCanEditLocation(boolean _isUserCanEditLocation) {
		this._isUserCanEditLocation = _isUserCanEditLocation;
	}

	/**
	 * @param _isUserCanEditSchedule
	 *            the _isUserCanEditSyncSchedule to set
	 */
	public void setUserCanEditSyncSchedule(boolean _isUserCanEditSchedule) {
		this._isUserCanEditSyncSchedule = _isUserCanEditSchedule;
	}

	/**
	 * @param _isUserCanPurgeCache
	 *            the _isUserCanPurgeCache to set
	 */
	public void setUserCanPurgeCache(boolean _isUserCanPurgeCache) {
		this._isUserCanPurgeCache = _isUserCanPurgeCache;
	}

	/**
	 * @param _isUserDisableable
	 *            the _isUserDisableable to set
	 */
	public void setUserDisableable(boolean _isUserDisableable) {
		this._isUserDisableable = _isUserDisableable;
	}

	public void setUserEditable(boolean b) {
		_isUserEditable = b;
	}

	/**
	 * @param _isUserSyncable
	 *            the _isUserSyncable to set
	 */
	public void setUserSyncable(boolean _isUserSyncable) {
		this._isUserSyncable = _isUserSyncable;
	}

	/**
	 * The version is stored as given; nothing in this class increments or compares it.
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	public void setViewSeq(int i) {
		_viewSeq = i;
	}

	@Override
	public String toString() {
		// Concatenates the fields in a fixed order, printing null references as null and showing
		// the lists and the schedule through their own toString; the five reading-list fields are
		// not included, so changes to them do not show in this output.
		return "Account[" + "_siteConfigOid=" + _siteConfigOid + ", _serverOid=" + _serverOid + ", _enabled=" + _enabled + ", _url=" + _url + ", _name="
				+ _name + ", _isAccountTemplate=" + _isAccountTemplate + ", _isUrlRegEx=" + _isUrlRegEx + ", _isAutoBaseUrl=" + _isAutoBaseUrl + ", _hostAliases="
				+ _hostAliases + ", _appTypeForce=" + _appTypeForce + ", _isUserEditable=" + _isUserEditable + ", _isUserDisableable="
				+ _isUserDisableable + ", _isUserSyncable=" + _isUserSyncable + ", _isUserCanEditConnectivity=" + _isUserCanEditConnectivity
				+ ", _isUserCanEditSyncSchedule=" + _isUserCanEditSyncSchedule + ", _isUserCanEditLocation=" + _isUserCanEditLocation
				+ ", _isUserCanEditCacheDetails=" + _isUserCanEditCacheDetails + ", _isUserCanPurgeCache=" + _isUserCanPurgeCache + ", _isPwRequired="
				+ this._isPwRequired + ", _isIwaEnabled=" + _isIwaEnabled + ", _isUseFormBasedAuth=" + _isUseFormBasedAuth + ", _isFormBasedAuth="
				+ _isFormBasedAuth + ", _formBasedAuthConfigName=" + _formBasedAuthConfigName + ", _isSyncEnabled=" + _isSyncEnabled + ", _syncDepth="
				+ _syncDepth + ", _syncIntervalHrs=" + _syncIntervalHrs + ", _syncIntervalMins=" + _syncIntervalMins + ", _isPreSyncPurgeEnabled="
				+ _isPreSyncPurgeEnabled + ", _primarySyncSchedule=" + _primarySyncSchedule + ", _testModeAuto=" + _testModeAuto + ", _testInterval="
				+ _testInterval + ", _testTimeout=" + _testTimeout + ", _testType=" + _testType + ", _testTcpPort=" + _testTcpPort + ", _testHttpUrl="
				+ _testHttpUrl + ", _cacheMax=" + _cacheMax + ", expirationPatterns=" + expirationPatterns + ", version=" + version + ", viewSeq="
				+ _viewSeq + "]";
	}

}
