package com.velledex.utilities;

/**
 * Keys for shared preferences. Interface fields are implicitly public static final, so the mixed
 * modifiers make no difference. The string values, not the constant names, select the stored
 * entry, so changing a value points the constant at a different entry.
 */
public interface MobolizeSharedPrefsApi {     
    static final String AOID = "aoid";
    static final String PREF_UNLOCK_DEV = "pref_unlock_dev";
    static final String APP_VERSION = "app_version";
    /**
     * "pref_autoupdate_enabled" and "pref_auto_update" (PREF_AUTO_UPDATE) are distinct keys and
     * are not interchangeable.
     */
    static final String PREF_AUTOUPDATE_ENABLED = "pref_autoupdate_enabled";
    static final String PREF_CLIENTENABLEDCHECK_TIME = "pref_clientenabledcheck_time";
    /**
     * Unlike most of its neighbours, this value has no "pref_" prefix. Keep the string exactly as
     * it is.
     */
    static final String PREF_MAXQUOTACHECK_TIME = "max_quota_check_time";
    static final String PREF_PROBLEMREPORTCHECK_TIME = "pref_problemreportcheck_time";
    static final String PREF_SOFTWAREUPDATECHECK_TIME = "pref_softwareupdatecheck_time";
    static final String MMC_AGENT_GUID = "mmc_agent_guid";
    static final String MMC_OWNER_GUID = "mmc_owner_guid";
    /**
     * This value also lacks the "pref_" prefix that its constant name suggests.
     */
    static final String PREF_MMC_CLIENT_DISABLED = "mmc_client_disabled";   
    static final String PREF_LAST_SEEN_ENABLED_STATE = "pref_last_seen_enabled_state";
    
    static final String PREF_ALTERNATE_WHITE = "alternateWhitelist";
    static final String PREF_AUTO_UPDATE = "pref_auto_update";
    @Deprecated static final String PREF_BYAPP = "byApp"; // Whether we use per-application forwarding
    static final String PREF_CACHE_PERCENT = "pref_cache_percent";
    static final String PREF_CLEAR = "pref_clear_cache";
    static final String SAVE_TO_SDCARD = "savetosd";
    static final String USE_GLOBALPROXY = "useGlobalProxy";
    static final String PREF_WIFI_VIDEO_THROTTLE = "wifi_video_throttling";
    @Deprecated static final String PREF_USE_CHROME_DCP_FORWARDING = "useChromeDCPForwarding";
    @Deprecated static final String PREF_USE_CHROME_DCP_FORWARDING_CELLULAR_ONLY = "useChromeDCPForwardingCellularOnly";
    static final String BUNDLE_EXTRA_CF_STOPPED = "bundle_extra_cf_stopped";
    final static String PREF_MONTHLY_STATS_UPDATE = "monthly_stats_update";
    final static String NEED_ACTIVATION = "need_activation";
    static final String EULA_HASH = "eula_hash";
    static final String PREF_ENABLE_ON_REBOOT = "enable_on_reboot";
    final static String NAVIGATED = "navigated";
    final static String ALLOW_DISABLE = "allowDisable";
    final static String ENABLE_AND_CLOSE = "enable_and_close";
    /**
     * The value says "bar" while the constant says "icon". setShowNotificationIcon and
     * showNotificationIcon describe this setting.
     */
    final static String PREF_SHOW_NOTIFICATION_ICON = "show_notification_bar";
    final static String POST_USAGE_STATS = "send_usage_data";
    final static String PREF_WHITELIST_CHECKBOX = "pref_whitelist_checkbox";
    final static String PREF_WHITELIST_SHOWN = "pref_whitelist_shown";
    final static String PREF_DCP_POLLING = "dcp_polling";

    /** @return true if client forwarding is enabled */
    boolean isEnabled();
    /** Return the last seen enabled state from the server in the device configuration. */ 
    boolean getLastSeenEnabledState();
    /** Set the last seen enabled state that was seen from the server. */ 
    void setLastSeenEnabledState(boolean newLastSeenEnabledState);
    /** Sets the debug mode. */ 
    void setDebugMode(DebugMode newDebugMode);
    /** @return the current log level. */
    String getLogLevel();
    /** @return true if the MMC client is disabled. */ 
    boolean isMmcDisabled();
    /** Sets whether the MMC client is disabled. */ 
    void setMmcDisabled(boolean mmcDisabled, Class clazz);
    
    long getAOID();
    void setAOID(long aoid);
    long getBytesInOutForwarded();
    /** Gets the MaxKbps preference. */
    String getMaxKbps();
    /** Sets the MaxKbps preference. */
    void setMaxKbps(String maxKbps);
    /** Grabs the MaxKbps value from SharedPreference and sets it. */
    void setMaxKbpsFromPref();
    
    //Are we server forwarding or not?
    boolean isServerForwarding();

    /**
     * @return the stored server region
     */
    DcpServerRegion getServerRegion();
    
    /**
     * Set stored server region
     * @param region the region to store
     */
    void setServerRegion(DcpServerRegion region);

    /**
     * @return true if the given number of transferred bytes reached the server forwarding quota
     */
    boolean isServerForwardingQuotaReached(long transferedBytes);
    
    //Is compression enabled?
    boolean isCompressionEnabled();

    /**
     * @return the user specified optimization level
     */
    int getOptimizationLevel();

    boolean isWifiPrivacyOn();
    
    // Is the connected Wifi network secure?
    boolean isConnectedWifiSecured();

    boolean isWifiPrivacyEnabled();

    boolean isUseVideoThrottle();

    boolean isWifiVideoThrottlingEnabled();

    void setShowNotificationIcon(boolean show);

    boolean showNotificationIcon();

    /*
     * When shared preferences are empty, this will initialize the value the first time.
     */
    void initializeAutoUpdatePreference();

    boolean isDataUsageOptedIn();

}
