package com.lanretro.android.wifisecurity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.MobolizeUserSettings;
import com.velledex.cacheengine.manager.CacheStateListener;
import com.velledex.cacheengine.manager.ServiceManager;
import com.lanretro.android.wifisecurity.mobolize.ActivationAsyncTask;
import com.lanretro.android.wifisecurity.mobolize.ExternalVpnCacheService;

/**
 * The WifiPrivacyManager is a static class that gives access to the Wifi Privacy functionality.
 * When initialized, it provides a shortcut to obtain sub-managers to configure specific settings
 * (eg: RegionRedirector, WifiEncryption).
 *
 * Call initialize and pass a Context prior to starting the protection.
 */
public class WifiPrivacyManager {
    private static final String TAG = "WifiPrivacyManager";

    private static DataSaver sDataSaver;
    private static MobolizeUserSettings sMobolizeUserSettings;
    private static RegionRedirector sRegionRedirector;
    private static WifiEncryption sWifiEncryption;

    public static final String ACTION_VPN_CONFIRM =
            "com.lanretro.android.wifisecurity.VPN_USER_CONFIRM";
    public static final String ACTION_VPN_STATE_CHANGE =
            "com.lanretro.android.wifisecurity.VPN_STATE_CHANGE";
    public static final String ACTION_VPN_CONNECTIVITY =
            "com.lanretro.android.wifisecurity.VPN_CONNECTIVITY";
    public static final String EXTRA_VPN_CONFIRM = "needConfirm";
    public static final String EXTRA_VPN_CONNECTED = "connected";
    private static final String PREF_VPN_CONNECTED = "vpnConnected";
    public static final String PREF_HASVPN = "hasVpn";
    private static Context sContext;
    private static boolean sIsInitialized = false;

    /**
     * The caller's onActivityResult matches this code to get the VPN consent result.
     */
    public static final int REQUEST_CODE_VPN_CONFIRM = 20;

    private WifiPrivacyManager() {} // Prevent manager instantiation

    /**
     * For activity's startActivityForResult, it use this method to check required permission.
     *
     * @param activity Caller's Activity.
     */
    public static void checkVpnAccessibility(final Activity activity) {
        // The caller can pass need_activation=false to skip activation; if the extra is absent,
        // activation is checked.
        boolean needActivation = activity.getIntent().getBooleanExtra("need_activation", true);
        // Activation runs only when both the library and the caller want it.
        if (CacheUtilities.needActivation() && needActivation) {
            Log.w(TAG, "needsActivation");
            new ActivationAsyncTask() {
                @Override
                protected void onPostExecute(Exception error) {
                    // If activation fails, the VPN prompt is never shown and the caller gets no
                    // result.
                    if (error == null) {
                        confirmVpnFromUser(activity);
                    }
                }
            }.execute();
        } else {
            confirmVpnFromUser(activity);
        }
    }

    /**
     * For activity's startActivityForResult, it prepares VPN and returns result.
     *
     * @param activity Caller's Activity.
     */
    static synchronized void confirmVpnFromUser(Activity activity) {
        // Does nothing before initialize.
        if (sIsInitialized) {
            // Returns null when VPN consent was already granted; otherwise it returns the intent
            // for the system consent dialog.
            Intent i = VpnService.prepare(activity);
            if (i == null) {
                // Already have Vpn permission.
                sendVpnDialogBroadcast(activity.getApplicationContext(), false);
                // "enabled" must be true before startVpn, which returns without starting
                // otherwise.
                getMobolizeSharedPrefs().edit().putBoolean("enabled", true).commit();
                startVpn();
            } else {
                // direct user to authorize VPN service.
                sendVpnDialogBroadcast(activity.getApplicationContext(), true);
                // The result arrives in the activity's onActivityResult with
                // REQUEST_CODE_VPN_CONFIRM.
                activity.startActivityForResult(i, REQUEST_CODE_VPN_CONFIRM);
            }
        }
    }

    /**
     * Returns the DataSaver instance (or null if initialize hasn't been called).
     *
     * @return The instance or null.
     */
    public static DataSaver getDataSaver() {
        return sDataSaver;
    }

    /**
     * Returns the MobolizeUserSetting instance of the current application (or null if initialize hasn't been called).
     *
     * @return The instance or null.
     */
    public static MobolizeUserSettings getMobolizeSharedPrefs() {
        return sMobolizeUserSettings;
    }

    /**
     * Returns the RegionRedirector instance (or null if initialize hasn't been called).
     *
     * @return The instance or null.
     */
    public static RegionRedirector getRegionRedirector() {
        return sRegionRedirector;
    }

    /**
     * Returns the WifiEncryption instance (or null if initialize hasn't been called).
     *
     * @return The instance or null.
     */
    public static WifiEncryption getWifiEncryption() {
        return sWifiEncryption;
    }

    /**
     * Initialize the WifiPrivacyManager. Must call before app uses.
     *
     * @param appContext Context
     */
    @SuppressLint("CommitPrefEdits")
    public synchronized static void initialize(Application appContext) {
        // Later calls are ignored, so the first Application passed is the one kept.
        if (!sIsInitialized) {
            Log.i(TAG, "initialize.");

            sIsInitialized = true;
            sContext = appContext;

            // Runs before MobolizeUserSettings and MobolizeSharedPrefs.INSTANCE are used below.
            CacheUtilities.initApplication(appContext);

            sMobolizeUserSettings = new MobolizeUserSettings();
            sMobolizeUserSettings.edit().putBoolean("enabled", true);
            sMobolizeUserSettings.edit().commit();
            sRegionRedirector = new RegionRedirector(MobolizeSharedPrefs.INSTANCE);
            // Built after sMobolizeUserSettings, so its constructor finds the settings through
            // getMobolizeSharedPrefs.
            sWifiEncryption = new WifiEncryption(sContext);
            sDataSaver = new DataSaver(sMobolizeUserSettings);
        }
    }

    /**
     * Returns whether or not the VPN is connected.
     */
    public static boolean isVpnConnected() {
        // Returns false before initialize instead of reading null settings.
        return (sIsInitialized && sMobolizeUserSettings.getBoolean(PREF_VPN_CONNECTED, false));
    }

    /**
     * Builds and sends an Intent to send revtd VPN Connectivity broadcast.
     */
    private static void sendVpnConnectivityBroadcast(boolean connected) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_VPN_CONNECTED, connected);
        intent.setAction(ACTION_VPN_CONNECTIVITY);
        // Only receivers holding the REV_WIFI_NOTIFY permission get this.
        sContext.sendBroadcast(intent, WifiEncryption.REV_WIFIENCRYPTION_PERMISSION);
    }

    /**
     * Builds and sends an Intent to request Revtd user confirmation.
     */
    public static void sendVpnDialogBroadcast(Context context, boolean needConfirm) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_VPN_CONFIRM, needConfirm);
        intent.setAction(ACTION_VPN_CONFIRM );
        // Only receivers holding the REV_WIFI_NOTIFY permission get this.
        context.sendBroadcast(intent, WifiEncryption.REV_WIFIENCRYPTION_PERMISSION);
    }

    /**
     * Called by external VPN code to register that the VPN connection status has changed.
     */
    @SuppressLint("CommitPrefEdits")
    public static synchronized void setVpnConnected(boolean connected) {
        if (sIsInitialized) {
            Log.d(TAG, "VPN service connection status change. ");
            // Committed before broadcasting, so isVpnConnected already returns the new state when
            // receivers run.
            sMobolizeUserSettings.edit().putBoolean(PREF_VPN_CONNECTED, connected).commit();
            Intent intent = new Intent();
            intent.setAction(ACTION_VPN_STATE_CHANGE);
            intent.putExtra(EXTRA_VPN_CONNECTED, connected);
            // This broadcast has no permission, unlike the one sent next, and matches
            // VpnRestartReceiver's state-change branch.
            sContext.sendBroadcast(intent);

            // Send Revtd broadcast
            sendVpnConnectivityBroadcast(connected);
        }
    }

    /**
     * Starts the VPN service and sends the start command, if enabled.
     */
    @SuppressLint("CommitPrefEdits")
    public static synchronized void startVpn() {
        // Stays a no-op after stopVpn has written "enabled" false, until something such as
        // confirmVpnFromUser sets it true again.
        if (sIsInitialized && sMobolizeUserSettings.getBoolean("enabled", true)) {
            // The service is started before the command is sent to it.
            startVpnService();
            sMobolizeUserSettings.edit().putBoolean(PREF_HASVPN, true).commit();
            sMobolizeUserSettings.edit().putBoolean("enabled", true).commit();
            ServiceManager.sendCommand(sContext, CacheStateListener.VPN_ENABLE);
        }
    }

    /**
     * Starts the VPN cache service.
     */
    private synchronized static void startVpnService() {
        if (sIsInitialized) {
            Intent service = new Intent(sContext, ExternalVpnCacheService.class);
            sContext.startService(service);
        }
    }

    /**
     * Stops the Vpn.
     */
    @SuppressLint("CommitPrefEdits")
    public synchronized static void stopVpn() {
        if (sIsInitialized) {
            // Clears both flags, so a later startVpn call does nothing until the VPN is confirmed
            // again.
            sMobolizeUserSettings.edit().putBoolean(PREF_HASVPN, false).commit();
            sMobolizeUserSettings.edit().putBoolean("enabled", false).commit();
            ServiceManager.sendCommand(sContext, CacheStateListener.VPN_DISABLE);
        }
    }
}
