/*
 * Forwards Wi-Fi on/off changes to WifiSecurityNotify, and offers a static check for any active
 * network.
 */
package com.lanretro.android.wifisecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lanretro.android.wifisecurity.notification.WifiSecurityNotify;

/**
 * Keeps the unsecured Wi-Fi notification in step when Wi-Fi is switched on or off.
 */
public class WifiConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);
            // Only WIFI_STATE_ENABLED counts as on. Enabling, disabling and a missing extra, which
            // defaults to UNKNOWN, all pass false.
            WifiSecurityNotify.notifyWifiStateChange(context,
                    state == WifiManager.WIFI_STATE_ENABLED);
        }
    }

    /** A connection still being set up counts as available. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which gives false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
