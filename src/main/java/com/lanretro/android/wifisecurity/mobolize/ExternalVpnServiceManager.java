package com.lanretro.android.wifisecurity.mobolize;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeUserSettings;
import com.velledex.cacheengine.vpn.VpnServiceManager;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;

/**
 * This is inherited from caching-engine vpn service manager. It provides
 * two entry points to start vpn service. One is when booting up device.
 * The other one is when user enabling wifi privacy switch in the app.
 */

public class ExternalVpnServiceManager extends VpnServiceManager {

    public static final String START_ACTIVITY_ACTION = "com.lanretro.android.wifisecurity.START_VPN_ACTIVITY";

    public static final String LOCAL_BROADCAST_FILTER = "com.lanretro.android.wifisecurity.VPN_STATE_CHANGE";

    /**
     * Last code from a state-change broadcast; volatile because onReceive writes it and any thread
     * may read it.
     */
    private static volatile int sVpnState = ExternalVpnServiceManager.VPN_STATE_VALUE_NONE;

    /**
     * Extracts the VPN state from broadcast intent
     */
    private static final String VPN_STATE_EXTRA = "state";

    /**
     * Extracts state change from broadcast intent
     */
    private static final String VPN_STATE_CHANGE_ACTION = "com.velledex.cacheengine.STATE_CHANGE";

    /**
     * VPN state codes
     */
    public static final int VPN_STATE_VALUE_STOPPED = 1;
    public static final int VPN_STATE_VALUE_NONE = 0;
    public static final int VPN_STATE_VALUE_STOPPING = 2;
    public static final int VPN_STATE_VALUE_STARTING = 3;
    public static final int VPN_STATE_VALUE_ESTABLISHED = 4;

    private static final String TAG = "ExVpnServiceManager";

    private static final String NEED_ACTIVATION = "activation";

    /**
     * Called by caching-engine when hit the situation which
     * requires vpn service up.
     *
     * @param context
     */
    @Override
    protected void startActivity(final Context context) {
        Log.d(TAG, "Restart activity.");
        // Up to KitKat the activity is always launched with needActivation true, skipping the
        // prepare check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            launchActivity(context, true);
        } else {
            // ask user to accept VPN permission for Lollipop+
            if (CacheUtilities.needActivation()) {
                // Activation runs off the main thread; doCheckVpn runs only if it threw nothing.
                new ActivationAsyncTask() {

                    @Override
                    public void onPostExecute(Exception error) {
                        if (error == null) {
                            doCheckVpn(context, false);
                        }
                    }
                }.execute();
            } else {
                doCheckVpn(context, true);
            }
        }
    }

    /**
     * Check whether user already grant permission for vpn or not. If grant
     * happens, start vpn service directly.If not, start vpn activity
     * to launch permission request.
     *
     * @param context
     * @param needActivation whether it's called in foreground or not
     */
    @SuppressLint("CommitPrefEdits")
    final void doCheckVpn(Context context, boolean needActivation) {
        // prepare returns null when the user has already granted VPN consent, otherwise the
        // consent intent.
        Intent i = VpnService.prepare(context);
        MobolizeUserSettings settings = new MobolizeUserSettings();
        if (i == null) {    // permission granted
            // try to send broadcast for hiding vpn permission dialog if any
            WifiPrivacyManager.sendVpnDialogBroadcast(context, false);
            // commit writes synchronously, so the flag is stored before the service starts.
            settings.edit().putBoolean("hasVpn", true).commit();
            context.startService(new Intent(context, ExternalVpnCacheService.class));
        } else {
            launchActivity(context, needActivation);
        }
    }

    private void launchActivity(Context context, boolean needActivation) {
     // try to send broadcast for showing vpn permission dialog if any
        Intent intent = new Intent();
        intent.putExtra(NEED_ACTIVATION, needActivation);
        intent.setAction(START_ACTIVITY_ACTION);
        // A global broadcast carrying the needActivation flag; whoever handles
        // START_ACTIVITY_ACTION shows the permission UI.
        context.sendBroadcast(intent);
    }

    /**
     *  @return the current state of VPN
     */
    public static int getVpnState() {
        return sVpnState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialize WifiPrivacyManager first, since this receiver may be the first thing to run
        // in the process.
        Application app = (Application) context.getApplicationContext();
        WifiPrivacyManager.initialize(app);
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action != null && action.equals(VPN_STATE_CHANGE_ACTION)
              && intent.hasExtra(VPN_STATE_EXTRA)) {
            // -1 marks a missing or non-int extra and such broadcasts are ignored.
            int vpnState = intent.getIntExtra(VPN_STATE_EXTRA, -1);
            if (vpnState != -1) {
                Log.d(TAG, "vpnState = " + vpnState);
                sVpnState = vpnState;
                // Only ESTABLISHED counts as connected; every other state clears it.
                WifiPrivacyManager.setVpnConnected(vpnState == VPN_STATE_VALUE_ESTABLISHED);
                // Relay only the known codes 0 to 4; sendBroadcastSync delivers to local listeners
                // before onReceive returns.
                if (vpnState == VPN_STATE_VALUE_NONE
                        || vpnState == VPN_STATE_VALUE_STOPPING
                        || vpnState == VPN_STATE_VALUE_STOPPED
                        || vpnState == VPN_STATE_VALUE_STARTING
                        || vpnState == VPN_STATE_VALUE_ESTABLISHED) {
                    Intent vpnBroadcast = new Intent(LOCAL_BROADCAST_FILTER);
                    LocalBroadcastManager.getInstance(context).sendBroadcastSync(vpnBroadcast);
                }
            }
        }
    }
}
