/*
 * Wraps one private SharedPreferences file and exposes typed getters and setters over it, one key
 * per value: EULA acceptance, seat state and dates, per-feature ratings and feedback flags,
 * preferred region, notification dismissal, and telemetry counters. Instances hold only a Context
 * and re-fetch the preferences on every call, so any number of instances see the same data. Writes
 * go through apply(), which updates the in-memory values at once and saves to disk in the
 * background. Each getter supplies a default for a missing key, and getDayOfTrial derives the
 * trial day from the stored activation date.
 */
package com.lanretro.android.wifisecurity.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.lanretro.android.wifisecurity.RegionRedirector;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AppStateSettings {

    /**
     * The file name is fixed, so every instance, whatever Context it was built with, reads and
     * writes the same store.
     */
    private static final String PREFERENCE_NAME = "AppStateSettings";

    private static final String PREFERENCE_KEY_EULA_ACCEPTED = "IsEulaAccepted";
    private static final String PREFERENCE_KEY_SEAT_CHECKED = "seat_checked";
    private static final String PREFERENCE_KEY_SEAT_AVAILABLE = "seat_available";
    private static final String PREFERENCE_KEY_ACTIVATE_DATE = "activate_date";
    private static final String PREFERENCE_KEY_EXPIRY_DATE = "expiry_date";
    private static final String PREFERENCE_KEY_USER_TRUSTS_APPLICATION = "user_trusts_application";

    /**
     * Unlike the other keys, these two are public, so code outside this class can refer to them
     * directly.
     */
    public static final String PREFERENCE_KEY_PREF_LOCATION = "prefer_location";
    public static final String PREFERENCE_KEY_DISMISS_NOTIFY = "dismiss_notification";

    /**
     * Format patterns for per-feature keys: the feature name replaces %s, so "wifi_encryption"
     * becomes "wifi_encryption.rating_score". Locale.US keeps the formatting independent of the
     * device locale.
     */
    private static final String PREF_KEY_FEATURE_RATING_SCORE = "%s.rating_score";
    private static final String PREF_KEY_FEATURE_FEEDBACK_PROVIDED = "%s.feedback_provided";

    private static final String TELEMETRY_KEY_CONNECTED_WIFI_BSSID = "connected_wifi_bssid";
    private static final String TELEMETRY_KEY_LAST_TELEMETRY_TIME = "last_telemetry_time";
    private static final String TELEMETRY_KEY_VPN_LAST_START_TIME = "vpn_last_start_time";
    private static final String TELEMETRY_KEY_VPN_LAST_TRAFFIC_IN_KB = "vpn_last_traffic_in_kb";
    private static final String TELEMETRY_KEY_VPN_TRAFFIC_SUM_IN_KB = "vpn_traffic_sum_in_kb";
    private static final String TELEMETRY_KEY_VPN_TIME_SUM_IN_SECOND = "vpn_time_sum_in_second";
    private static final String TELEMETRY_KEY_VPN_SERVER_LAST_TRAFFIC_IN_KB = "vpn_server_last_traffic_in_kb";
    private static final String TELEMETRY_KEY_VPN_SERVER_LAST_TRAFFIC_DATE = "vpn_server_last_traffic_date";
    private static final String TELEMETRY_KEY_VPN_SERVER_REPORTED_TRAFFIC_DATE = "vpn_server_last_traffic_reported_date";
    private static final String TELEMETRY_KEY_DATATSAVING_SETTING_CHANGED = "data_saving_setting_changed";

    /**
     * Feature names meant to be passed as featureName to the rating and feedback methods, which
     * turn them into keys.
     */
    public static final String FEATURE_NAME_WIFI_ENCRYPTION = "wifi_encryption";
    public static final String FEATURE_NAME_DATA_SAVING = "data_savings";
    public static final String FEATURE_NAME_REGION_REDIRECTION = "region_redirect";


    private final Context mContext;

    public AppStateSettings(Context context) {
        mContext = context;
    }

    public void setEulaAsAccepted() {
        // apply() returns before the disk write completes, but a getter called right after in the
        // same process already sees true.
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_EULA_ACCEPTED, true).apply();
    }

    public boolean isEulaAccepted() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_EULA_ACCEPTED, false);
    }

    public void setSeatAvailable(boolean available) {
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_SEAT_AVAILABLE, available).apply();
    }

    public boolean isSeatAvailable() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_SEAT_AVAILABLE, false);
    }

    public void setSeatChecked(boolean checked) {
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_SEAT_CHECKED, checked).apply();
    }

    public boolean isSeatChecked() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_SEAT_CHECKED, false);
    }

    public long getSeatActivateDate() {
       // 0 is the "never set" value; getDayOfTrial treats any value up to 0 as not activated.
       return getSharedPreferences().getLong(PREFERENCE_KEY_ACTIVATE_DATE, 0);
    }

    public void setSeatActivateDate(long timeInMillis) {
        getSharedPreferences().edit().putLong(PREFERENCE_KEY_ACTIVATE_DATE, timeInMillis).apply();
    }

    public String getSeatExpireDate() {
        // The expiry date is stored as text, unlike the activation date; an empty string means
        // none has been saved.
        return getSharedPreferences().getString(PREFERENCE_KEY_EXPIRY_DATE, "");
    }

    public void setSeatExpireDate(String expiryDate) {
        getSharedPreferences().edit().putString(PREFERENCE_KEY_EXPIRY_DATE, expiryDate).apply();
    }

    public void setFeatureRating(String featureName, float rate) {
        String key = String.format(Locale.US, PREF_KEY_FEATURE_RATING_SCORE, featureName);
        getSharedPreferences().edit().putFloat(key, rate).apply();
    }

    public float getFeatureRating(String featureName) {
        String key = String.format(Locale.US, PREF_KEY_FEATURE_RATING_SCORE, featureName);
        // The default of -1 lets callers tell "never rated" apart from any rating that was
        // actually stored.
        return getSharedPreferences().getFloat(key, -1.0f);
    }

    public void setFeatureFeedback(String featureName, boolean provided) {
        String key = String.format(Locale.US, PREF_KEY_FEATURE_FEEDBACK_PROVIDED, featureName);
        getSharedPreferences().edit().putBoolean(key, provided).apply();
    }

    public boolean getFeatureFeedback(String featureName) {
        String key = String.format(Locale.US, PREF_KEY_FEATURE_FEEDBACK_PROVIDED, featureName);
        return getSharedPreferences().getBoolean(key, false);
    }

    /**
     * Counts whole days since activation, starting at 1. Activated 36 hours ago: 36h / 24h = 1
     * under integer division, plus 1 gives day 2. Activated moments ago: day 1. No activation
     * date: 0.
     */
    public int getDayOfTrial() {
        long activateDate = getSeatActivateDate();
        if (activateDate <= 0) {
            return 0;
        }

        return (int)((System.currentTimeMillis() - activateDate) / DateUtils.DAY_IN_MILLIS + 1);
    }

    public void setPreferredLocation(RegionRedirector.Region preferredLocation) {
        // Only the enum ordinal is stored, so reordering the Region constants changes what
        // existing stored values mean. The getter returns the raw int, and 0 when nothing has been
        // set.
        getSharedPreferences().edit().putInt(PREFERENCE_KEY_PREF_LOCATION, preferredLocation.ordinal()).apply();
    }

    public int getPreferredLocation() {
        return getSharedPreferences().getInt(PREFERENCE_KEY_PREF_LOCATION, 0);
    }

    public void setDismissNotification(boolean isDismiss) {
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_DISMISS_NOTIFY, isDismiss).apply();
    }

    public boolean getDismissNotification() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_DISMISS_NOTIFY, false);
    }

    public void setUserTrustsApplication() {
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_USER_TRUSTS_APPLICATION, true).apply();
    }

    public boolean userTrustsApplication() {
        return getSharedPreferences().getBoolean(PREFERENCE_KEY_USER_TRUSTS_APPLICATION, false);
    }

    public void addConnectedWifiBssid(String bssid) {
        // Copy the stored set; the instance returned by SharedPreferences must not be modified
        Set<String> knownBssids = new HashSet<String>(getConnectedWifiBssid());
        knownBssids.add(bssid);
        // Writing a new Set instance, rather than the one that was read, makes SharedPreferences
        // register the change. Adding a BSSID that is already present leaves the set unchanged.
        getSharedPreferences().edit().putStringSet(TELEMETRY_KEY_CONNECTED_WIFI_BSSID, knownBssids).apply();

    }

    public void clearConnectedWifiBssid() {
        // Stores an empty set instead of removing the key. Either way, getConnectedWifiBssid then
        // returns an empty set.
        getSharedPreferences().edit().putStringSet(TELEMETRY_KEY_CONNECTED_WIFI_BSSID, new HashSet<String>()).apply();
    }

    public Set<String> getConnectedWifiBssid() {
        // The returned set may be the instance held by SharedPreferences, so callers must copy it
        // before changing it, as addConnectedWifiBssid does.
        return getSharedPreferences().getStringSet(TELEMETRY_KEY_CONNECTED_WIFI_BSSID, new HashSet<String>());
    }

    public long getLastTelemetryTime() {
        return getSharedPreferences().getLong(TELEMETRY_KEY_LAST_TELEMETRY_TIME, 0);
    }

    public void setLastTelemetryTime(long lastTelemetryTime) {
        getSharedPreferences().edit().putLong(TELEMETRY_KEY_LAST_TELEMETRY_TIME, lastTelemetryTime).apply();
    }

    public long getVpnLastStartTime() {
        return getSharedPreferences().getLong(TELEMETRY_KEY_VPN_LAST_START_TIME, 0);
    }

    public void setVpnLastStartTime(long lastVpnServerTrafficDate) {
        getSharedPreferences().edit().putLong(TELEMETRY_KEY_VPN_LAST_START_TIME, lastVpnServerTrafficDate).apply();
    }

    public long getVpnTotalTime() {
        return getSharedPreferences().getLong(TELEMETRY_KEY_VPN_TIME_SUM_IN_SECOND, 0);
    }

    public void setVpnTotalTime(long timeSum) {
        getSharedPreferences().edit().putLong(TELEMETRY_KEY_VPN_TIME_SUM_IN_SECOND, timeSum).apply();
    }

    public long getVpnLastTraffic() {
        return getSharedPreferences().getLong(TELEMETRY_KEY_VPN_LAST_TRAFFIC_IN_KB, 0);
    }

    public void setVpnLastTraffic(long vpnLastTraffic) {
        getSharedPreferences().edit().putLong(TELEMETRY_KEY_VPN_LAST_TRAFFIC_IN_KB, vpnLastTraffic).apply();
    }

    public long getVpnTotalTraffic() {
        return getSharedPreferences().getLong(TELEMETRY_KEY_VPN_TRAFFIC_SUM_IN_KB, 0);
    }

    public void setVpnTotalTraffic(long vpnTotalTraffic) {
        getSharedPreferences().edit().putLong(TELEMETRY_KEY_VPN_TRAFFIC_SUM_IN_KB, vpnTotalTraffic).apply();
    }

    public long getLatestVpnServerTraffic() {
        return getSharedPreferences().getLong(TELEMETRY_KEY_VPN_SERVER_LAST_TRAFFIC_IN_KB, 0);
    }

    public void setLatestVpnServerTraffic(long traffic) {
        getSharedPreferences().edit().putLong(TELEMETRY_KEY_VPN_SERVER_LAST_TRAFFIC_IN_KB, traffic).apply();
    }

    public long getLastVpnServerTrafficDate() {
        return getSharedPreferences().getLong(TELEMETRY_KEY_VPN_SERVER_LAST_TRAFFIC_DATE, 0);
    }

    public void setLastVpnServerTrafficDate(long lastVpnServerTrafficDate) {
        getSharedPreferences().edit().putLong(TELEMETRY_KEY_VPN_SERVER_LAST_TRAFFIC_DATE, lastVpnServerTrafficDate).apply();
    }

    public long getLastReportedVpnServerTrafficDate() {
        // Defaults to -1, unlike the other long values here, which default to 0, so "never
        // reported" differs from a stored 0.
        return getSharedPreferences().getLong(TELEMETRY_KEY_VPN_SERVER_REPORTED_TRAFFIC_DATE, -1);
    }

    public void setLastReportedVpnServerTrafficDate(long lastVpnServerTrafficDate) {
        getSharedPreferences().edit().putLong(TELEMETRY_KEY_VPN_SERVER_REPORTED_TRAFFIC_DATE, lastVpnServerTrafficDate).apply();
    }

    public boolean getDataSavingSettingChanged() {
        return getSharedPreferences().getBoolean(TELEMETRY_KEY_DATATSAVING_SETTING_CHANGED, false);
    }

    public void setDataSavingSettingChanged(boolean isChanged) {
        getSharedPreferences().edit().putBoolean(TELEMETRY_KEY_DATATSAVING_SETTING_CHANGED, isChanged).apply();
    }

    /**
     * A null listener is ignored. SharedPreferences keeps listeners only through weak references,
     * so the caller must hold a strong reference to the listener for it to keep receiving changes.
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (listener != null) {
            getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
        }
    }

    public void unRegisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (listener != null) {
            getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    private SharedPreferences getSharedPreferences() {
        // MODE_PRIVATE limits the file to this app. The framework returns the same
        // SharedPreferences object for the same name within a process.
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

}
