/*
 * Holds the app's user settings in one singleton. Each setting is read from Android
 * SharedPreferences and falls back to the value in the global config when the key is unset.
 * setSharedPreferences must be called first, because every method that touches prefs otherwise
 * dereferences null. Some values are computed instead of stored, such as server bytes from the
 * statistics database, wifi state and forwarding flags. Setters commit at once, and some also push
 * side effects such as the bitrate, the debug mode in RequestManager or disabling the client.
 */
package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.cache.CacheEngine;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.datasources.UserStatisticDataSource;
import com.velledex.common.database.exception.DBException;
import com.velledex.common.datausage.Utils;
import com.velledex.proxyserver.RequestManager;
import com.velledex.utilities.DcpServerRegion;
import com.velledex.utilities.DebugMode;
import com.velledex.utilities.MobolizeSharedPrefsApi;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

/**
 * this enum represents an object that can get/set preferences for the application. It mostly calls the actual shared prefs class
 * but the rest just calls back to the YML code
 *
 */
public enum MobolizeSharedPrefs implements MobolizeSharedPrefsApi{

     /**
      * The one shared instance; all state lives in the prefs field set on it.
      */
     INSTANCE;
    
     private SharedPreferences prefs;
     private Logger LOGGER =  MoboLogger.INSTANCE.getLogger(this.getClass().getName());
     
     @Override
     public long getAOID(){
         // -1 means no id has been stored yet.
         return prefs.getLong("aoid", -1);
     }

     /**
      * Sums the bytes sent to and received from the server over the configured quota range.
      */
     @Override
     public long getBytesInOutForwarded(){
         // Read-only value computed on each call from the statistics database.
         long bytesInOutServer;
         try {
             UserStatisticDataSource userStatisticDataSource = new UserStatisticDataSource(CacheUtilities.getContext());
             userStatisticDataSource.open();
             // The start time is moved back by the configured quota range, and the total runs from
             // then up to now.
             long fromDate = Utils.getTimeInMillis(null, null, null, -MoboConfigInstance.get().getGlobal().getMaxServerQuotaRange(), 0, 0, 0, 0);
             bytesInOutServer = userStatisticDataSource.getTotalBytesToFromServer(fromDate, System.currentTimeMillis());
         } catch (DBException ex) {
            LOGGER.error("could not set bytesInOutServer");
            // A database error reports zero usage, so the quota check below then reads as not
            // reached.
            bytesInOutServer = 0;
        }
         return bytesInOutServer;
     }

     @Override
     public boolean getLastSeenEnabledState() {
        // Without a stored value, the current enabled flag is used as the last seen state.
        return prefs.getBoolean("pref_last_seen_enabled_state", isEnabled());
    }

     @Override
     public String getLogLevel() {
        return prefs.getString("log_level", MoboConfigInstance.get().getGlobal().getLogLevel());
    }

     @Override
     public String getMaxKbps() {
        return prefs.getString("maxkbps", MoboConfigInstance.get().getGlobal().getMaxKbps());
    }

     @Override
     public int getOptimizationLevel() {
        // The level is stored as a string and parsed on each read; a non-numeric value throws
        // NumberFormatException.
        return Integer.valueOf(prefs.getString("optimization_level", MoboConfigInstance.get().getGlobal().getOptimizationLevel()));
    }

     public SharedPreferences getPrefs() {
        return prefs;
    }

     @Override
     public DcpServerRegion getServerRegion(){
        return DcpServerRegion.getDcpServerRegionEnumFromString(prefs.getString("server_region", MoboConfigInstance.get().getGlobal().getServerRegion()));
    }

     @Override
     public void initializeAutoUpdatePreference(){
         // Writes only when the key is absent, so a choice already saved is kept.
         if(!prefs.contains("pref_autoupdate_enabled")){
             prefs.edit().putBoolean("pref_autoupdate_enabled", true).commit();
         }
     }

     @Override
     public boolean isCompressionEnabled(){
        // Tests the bit with value 2. Example: level 6 gives 6 & 2 = 2, which is true; level 4
        // gives 0, which is false.
        return (getOptimizationLevel() & 0x2) > 0;
    }

     @Override
     public boolean isConnectedWifiSecured(){
         return WifiUtilities.isConnectedWifiSecured(CacheUtilities.getContext());
     }

     @Override
     public boolean isDataUsageOptedIn(){
        return prefs.getBoolean("send_usage_data", MoboConfigInstance.get().getGlobal().isPostUsageStatsDefault());
    }

     @Override
     public boolean isEnabled() {
        return prefs.getBoolean("enabled", false);
    }

     @Override
     public boolean isMmcDisabled() {
        return prefs.getBoolean("mmc_client_disabled", false);
    }

     @Override
     public boolean isServerForwarding(){
        return MoboConfigInstance.get().getGlobal().getDcpForwardingEnabledDefaultUserSetting();
    }

     @Override
     public boolean isServerForwardingQuotaReached(long bytesInOutForwarded){
         // A strict comparison, so usage exactly equal to the quota is not yet over it.
         return bytesInOutForwarded > MoboConfigInstance.get().getGlobal().getMaxServerQuota();
     }

     @Override
     public boolean isUseVideoThrottle() {
        return (getOptimizationLevel() & 0x4) > 0;
    }

     @Override
     public boolean isWifiPrivacyEnabled(){
        return prefs.getBoolean("wifi_privacy", MoboConfigInstance.get().getGlobal().isWifiPrivacy());
    }

     @Override
     public boolean isWifiPrivacyOn(){
         // Uses the forwarding config for the current connection type; both SSL and forwarding
         // must be on.
         DataCompressionProxyForwardingConfig config = MoboConfigInstance.getDcpConfig(CacheEngine.getConnectionTypeInfo(), INSTANCE);
         return  config.isUseSSL() && config.isEnableForwarding();
    }

     @Override
     public boolean isWifiVideoThrottlingEnabled(){ 
        return prefs.getBoolean("wifi_video_throttling",MoboConfigInstance.get().getGlobal().isWifiVideoThrottlingEnabled());
     }

     public boolean removeIfExists(String preferenceKey){
         boolean exists = false;
         // Reports whether the key was present; the removal is committed at once.
         if(prefs.contains(preferenceKey)){
             exists = true;
             prefs.edit().remove(preferenceKey).commit();
         }
         return exists;
     }
     
     @Override
     public void setAOID(long aoid){
         prefs.edit().putLong("aoid", aoid).commit();
     }
     
     @Override
     public void setDebugMode(DebugMode mode){
         if(mode == null){
             // With no mode given, the stored ordinal is restored, defaulting to "0". A value
             // outside the enum's range throws.
             RequestManager.myMode = DebugMode.values()[Integer.parseInt(prefs.getString("debug_mode","0"))];
         }else{
             RequestManager.myMode = mode;
             // The ordinal is stored as a string so the null branch above can parse it back.
             prefs.edit().putString("debug_mode", Integer.toString(mode.ordinal())).commit();
         }
     }

     @Override
     public void setLastSeenEnabledState(boolean lastEnableState) {
        prefs.edit().putBoolean("pref_last_seen_enabled_state", lastEnableState).commit();
    }

     @Override
     public void setMaxKbps(String maxKbpsString) {
        boolean integer = true;
        try {
            // Parsing only tests whether the input is an integer; the parsed value is discarded.
            Integer.valueOf(maxKbpsString);
        } catch (NumberFormatException e) {
            integer = false;
        }
        
        // Fall back to the configured default when the value is zero or not a number
        if (maxKbpsString.equalsIgnoreCase("0") || !integer) {
            // Example: "0" or "abc" both store the config default; any other integer string is not
            // written here.
            prefs.edit().putString("maxkbps", MoboConfigInstance.get().getGlobal().getMaxKbps()).commit();
        }

        // Apply the max bitrate to the client
        CacheUtilities.setMaxBitrate();
    }

     @Override
     public void setMaxKbpsFromPref() {
        // Runs the stored value through the same check and then applies the bitrate.
        setMaxKbps(getMaxKbps());
    }

     @Override
     public void setMmcDisabled(boolean mmcDisabled, Class mainClass) {
        LOGGER.info("MMC client disabled flag: " + mmcDisabled);
        // The flag is committed before the client is disabled.
        prefs.edit().putBoolean("mmc_client_disabled", mmcDisabled).commit();
        if(mmcDisabled){
            CacheUtilities.disableClient(CacheUtilities.getContext(), MoboLogger.INSTANCE.getLogger(MobolizeSharedPrefs.class.getName()), mainClass);
        }
    }

     @Override
     public void setServerRegion(DcpServerRegion serverRegion){
        prefs.edit().putString("server_region", serverRegion.toString()).commit();
    }

     /**
      * Must be called before any other method that reads or writes prefs.
      */
     protected void setSharedPreferences(SharedPreferences prefs) {
         this.prefs = prefs;
    }

     @Override
     public void setShowNotificationIcon(boolean showNotification) {
         prefs.edit().putBoolean("show_notification_bar", showNotification).commit();
    }

     @Override
     public boolean showNotificationIcon() {
        // Without a stored value, the icon follows the config's notification bar default.
        return prefs.getBoolean("show_notification_bar", MoboConfigInstance.get().getGlobal().isShowNotificationBar());
    }
     
}
