/*
 * Holds the string keys for user settings as constants. Interface fields are implicitly public,
 * static and final, so the modifiers written here add nothing, and implementing classes can use
 * the names unqualified.
 */
package com.velledex.utilities;

public interface MobolizeUserSettingsAPI {
    static final String LOG_LEVEL = "log_level";
    static final String ENABLED = "enabled";
    static final String MAX_SERVER_QUOTA = "max_server_quota";
    final static String TOTAL_BYTES_IN_OUT_SERVER = "total_bytes_in_out_server";
    
    static final String PREF_PER_SITE_SHOWING = "show_per_site";
    static final String PREF_MAX_KBPS = "maxkbps";
    static final String PREF_STATS_BY_APP = "statsByApp";
    static final String DEBUG_MODE = "debug_mode";
    static final String PREF_WIFI_PRIVACY = "wifi_privacy";
    static final String PREF_OPTIMIZATION_LEVEL = "optimization_level";
    static final String PREF_SERVER_REGION = "server_region";
    static final String DUPLICATE_RESPONSE = "dup_response_detect";
    static final String PREF_ENABLE_CHROME_DCP_CACHING = "enableChromeDCPCaching";
}
