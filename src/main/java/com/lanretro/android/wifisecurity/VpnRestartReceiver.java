/*
 * Dispatches app broadcasts by action: it starts the VPN through WifiPrivacyManager, passes the
 * wifi-encryption and VPN-state changes sent by WifiEncryption.enableWifiEncryption and
 * WifiPrivacyManager.setVpnConnected on to WifiSecurityNotify, and dismisses notifications.
 */
package com.lanretro.android.wifisecurity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lanretro.android.wifisecurity.notification.WifiSecurityNotify;
import com.lanretro.android.wifisecurity.ui.AppStateSettings;

import java.util.Locale;

/**
 * This receiver listens for app broadcast intents: starting the VPN, wifi encryption changes,
 * dismissing notifications and VPN state changes.
 */
public class VpnRestartReceiver extends BroadcastReceiver {

    private static final String TAG = "VpnRestartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // TextUtils.isEmpty catches both a null and an empty action, so the equals checks below
        // never see either.
        if (TextUtils.isEmpty(action)) {
            Log.e(TAG, "null action");
            return;
        }
        Log.d(TAG, String.format(Locale.US, "received intent: action [%s]", action));
        if ("com.lanretro.android.wifisecurity.START_VPN_ACTIVITY".equals(action)) {
            // startVpn does nothing unless WifiPrivacyManager.initialize has run and the "enabled"
            // preference is true.
            WifiPrivacyManager.startVpn();
        } else if (WifiEncryption.NOTIFY_WIFIENCRYPTION_ACTION.equals(action)) {
            // An intent without this extra counts as encryption disabled.
            boolean enabled = intent.getBooleanExtra(WifiEncryption.KEY_WIFI_ENCRYPTION, false);
            WifiSecurityNotify.notifyWifiEncryptionChange(context, enabled);
        } else if ("com.lanretro.android.wifisecurity.DISMISS_NOTIFY_ACTION".equals(action)) {
            NotificationManager notificationManager= (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not just one, and the flag
            // saved next keeps a record of the dismissal.
            notificationManager.cancelAll();
            new AppStateSettings(context).setDismissNotification(true);
        } else if (WifiPrivacyManager.ACTION_VPN_STATE_CHANGE.equals(action)) {
            // A missing extra is read as disconnected.
            boolean enabled = intent.getBooleanExtra(WifiPrivacyManager.EXTRA_VPN_CONNECTED, false);
            WifiSecurityNotify.notifyVpnStateChange(context, enabled);
        }
    }
}
