/*
 * Robolectric test of WifiSecurityNotify's unsecured Wi-Fi notification. An open network (key
 * management NONE, status CURRENT) is added through the WifiManager of CacheUtilities' context.
 * The notification is then raised, dismissed through a DISMISS_NOTIFY_ACTION broadcast, and shown
 * again with new text as the VPN and encryption state change. shown() drains the main looper
 * first, so posted broadcasts and notifications have landed before the NotificationManager is
 * read. broadcast() prefixes the action with the app's package name.
 */
package com.lanretro.android.wifisecurity.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lanretro.android.wifisecurity.WifiPrivacyManager;
import com.lanretro.android.wifisecurity.notification.WifiSecurityNotify;
import com.velledex.cacheengine.CacheUtilities;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The unsecured Wi-Fi notification, driven through VpnRestartReceiver's actions. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NotificationTest {
    final Application app = RuntimeEnvironment.getApplication();

    List<Notification> shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    void broadcast(String action, String extra, boolean value) {
        app.sendBroadcast(new Intent("com.lanretro.android.wifisecurity." + action).putExtra(extra, value));
    }

    @Test
    public void unsecuredWifiAlertCanBeDismissedAndVpnStateUpdatesIt() {
        // The test depends on the encryption preference being on when it starts.
        assertTrue(WifiPrivacyManager.getWifiEncryption().getWifiEncryptionPrefs());
        WifiConfiguration open = new WifiConfiguration();
        // The SSID is stored in quotes, the form WifiConfiguration uses for a plain-text name.
        open.SSID = "\"cafe\"";
        open.status = WifiConfiguration.Status.CURRENT;
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        ((WifiManager) CacheUtilities.getContext().getSystemService(Context.WIFI_SERVICE)).addNetwork(open);
        WifiSecurityNotify.notifyWifiStateChange(app, true);
        assertEquals(app.getString(com.lanretro.android.wifisecurity.R.string.notification_dismiss),
                shown().get(0).extras.getString(Notification.EXTRA_TEXT));

        // Dismissing removes the notification and stores the dismissal, so a later
        // notifyWifiStateChange(true) stays silent.
        broadcast("DISMISS_NOTIFY_ACTION", "x", true);
        assertTrue(shown().isEmpty());
        assertTrue(new AppStateSettings(app).getDismissNotification());
        WifiSecurityNotify.notifyWifiStateChange(app, true);
        assertTrue(shown().isEmpty());

        // Connecting the VPN posts it again with the protected text, so a dismissal does not block
        // that update.
        WifiPrivacyManager.setVpnConnected(true);
        assertEquals(app.getString(com.lanretro.android.wifisecurity.R.string.notification_protected),
                shown().get(0).extras.getString(Notification.EXTRA_TEXT));
        // With wifi_encryption false, the text changes to the encrypting message.
        broadcast("NOTIFY_WIFIENCRYPTION", "wifi_encryption", false);
        assertEquals(app.getString(com.lanretro.android.wifisecurity.R.string.notification_encrypting),
                shown().get(0).extras.getString(Notification.EXTRA_TEXT));
        // notifyWifiStateChange(false) removes the notification.
        WifiSecurityNotify.notifyWifiStateChange(app, false);
        assertTrue(shown().isEmpty());
        // Resets the VPN flag kept by WifiPrivacyManager, so later tests start disconnected.
        WifiPrivacyManager.setVpnConnected(false);
    }
}
