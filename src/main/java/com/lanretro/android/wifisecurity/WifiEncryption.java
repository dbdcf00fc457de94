package com.lanretro.android.wifisecurity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.MobolizeUserSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Public API for WiFi Encryption.
 */
public class WifiEncryption {
    private static final String TAG = "WifiEncryption";

    public static final String NOTIFY_WIFIENCRYPTION_ACTION = "com.lanretro.android.wifisecurity.NOTIFY_WIFIENCRYPTION";
    public static final String REV_WIFIENCRYPTION_PERMISSION = "com.lanretro.android.wifisecurity.permission.REV_WIFI_NOTIFY";

    public static final String KEY_WIFI_CONNECTED = "wifi_connected";
    public static final String KEY_WIFI_ENCRYPTION = "wifi_encryption";
    public static final String KEY_WIFI_NAME = "wifi_name";

    /**
     * Preference key for the encryption on/off flag.
     */
    private static final String wifiEncryptRegion = "wifi_privacy";
    /**
     * Used whenever no flag is stored, so encryption reads as on by default.
     */
    private final boolean wifiEncryptDefault = true;
    private final Context mCtx;
    private MobolizeUserSettings mMoboPrefs = null;

    WifiEncryption(Context ctx) {
        mCtx = ctx;
        // mMoboPrefs stays null if WifiPrivacyManager is not initialized yet. Later public calls
        // retry the lookup.
        initMobolize();
    }

    /**
     * Initializes Mobolize's SharedPreference object.
     */
    private void initMobolize() {
        mMoboPrefs = WifiPrivacyManager.getMobolizeSharedPrefs();
    }

    /**
     * Sends out a WIFIENCRYPTION change broadcast with the encryption state.
     *
     * @param encryptEnabled Whether encryption is enabled.
     */
    private void notifyEncryptionStateChange(boolean encryptEnabled) {
        Log.d(TAG, "Send wifi encryption notification.");
        Intent intent = new Intent();
        intent.setAction(NOTIFY_WIFIENCRYPTION_ACTION);
        intent.putExtra(KEY_WIFI_ENCRYPTION, encryptEnabled);
        mCtx.sendBroadcast(intent);
    }

    /**
     * Stores whether Wi-Fi encryption is enabled.
     *
     * @param mobolizeEnabled Whether encryption is enabled.
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiEncryptionPrefs(boolean mobolizeEnabled) {
        // Without prefs the value is dropped, but enableWifiEncryption still broadcasts it.
        if (mMoboPrefs != null) {
            mMoboPrefs.edit().putBoolean(wifiEncryptRegion, mobolizeEnabled).commit();
        }
    }

    public void enableWifiEncryption(boolean mobolizeEnabled) {
        // Retries in case this object was built before the manager's settings existed.
        if (mMoboPrefs == null) {
            initMobolize();
        }

        // The value is persisted first, then broadcast; the broadcast carries the same value as an
        // extra.
        setWifiEncryptionPrefs(mobolizeEnabled);
        notifyEncryptionStateChange(mobolizeEnabled);
    }

    /**
     * Get the current network state (whether we're on wifi and wifi's SSID).
     *
     * @return A map with the following keys that have the associated data:
     * {@link WifiEncryption#KEY_WIFI_CONNECTED}: Whether the device is connected to wifi
     * {@link WifiEncryption#KEY_WIFI_NAME}: The name (SSID) of the wifi the user is connected to.
     *   If we're not connected to wifi, this key is not present.
     */
    public Map getCurrentNetworkState() {
        HashMap<String, Object> stateMap = new HashMap<>();

        // Starts as not connected, so every early return below reports not connected and omits
        // KEY_WIFI_NAME.
        stateMap.put(KEY_WIFI_CONNECTED, false);

        if (mCtx == null) {
            return stateMap;
        }

        WifiManager wifiManager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);

        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return stateMap;
        }

        // Connection info alone is not enough; Wi-Fi itself must also be enabled.
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            return stateMap;
        }

        ConnectivityManager conMgr = (ConnectivityManager)mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Requires an actually connected Wi-Fi network, not only Wi-Fi switched on.
        if (!netInfo.isConnected()) {
            return stateMap;
        }

        stateMap.put(KEY_WIFI_CONNECTED, true);
        String ssid = info.getSSID();
        if (ssid != null) {
            // Android wraps UTF-8 SSIDs in double quotes; all quotes are stripped, so "\"Home\""
            // becomes "Home".
            stateMap.put(KEY_WIFI_NAME, ssid.replace("\"", ""));
        }

        return stateMap;
    }

    /**
     * Gets the Wi-Fi encryption setting from SharedPreference.
     *
     * @return the stored setting, or the default if none is stored.
     */
    public boolean getWifiEncryptionPrefs() {
        // Falls back to the default both when prefs are missing and when the key was never
        // written.
        return mMoboPrefs != null && mMoboPrefs.contains(wifiEncryptRegion)
                ? mMoboPrefs.getBoolean(wifiEncryptRegion, wifiEncryptDefault) : wifiEncryptDefault;
    }

    public boolean isWifiConnectionSecured() {
        if (null == MobolizeSharedPrefs.INSTANCE) initMobolize();
        return MobolizeSharedPrefs.INSTANCE.isConnectedWifiSecured();
    }

    /**
     * Create or overwrite SpotWiFI-specific default values for relevant SharedPreferences.
     */
    @SuppressLint("CommitPrefEdits")
    public void setUpWifiEncryptionDefaultValue() {
        if (mMoboPrefs == null) {
            initMobolize();
        }
        // "spot_wifi_init" gates this block. While it is absent, every call rewrites the flag to
        // the default.
        if (mMoboPrefs != null && !mMoboPrefs.contains("spot_wifi_init")) {
            setWifiEncryptionPrefs(wifiEncryptDefault);
            if (getWifiEncryptionPrefs() == wifiEncryptDefault) {
                mMoboPrefs.edit().putBoolean("spot_wifi_init", true).commit();
            }
        }
    }
}
