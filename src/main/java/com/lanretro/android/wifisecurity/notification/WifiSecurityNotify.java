/*
 * Builds, updates or cancels one tagged status notification about Wi-Fi protection. Each public
 * notify method takes one of three inputs (Wi-Fi enabled, VPN connected, encryption preference)
 * from its caller and reads the others from WifiPrivacyManager. All of them then call
 * updateNotification, which decides whether to show or cancel. With VPN connected the notification
 * reports protection and opens the main activity at page 2. Without it, the notification shows a
 * dismiss button that broadcasts DISMISS_NOTIFY_ACTION.
 */
package com.lanretro.android.wifisecurity.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;
import com.lanretro.android.wifisecurity.ui.AppStateSettings;
import com.lanretro.android.wifisecurity.ui.MainActivity;

import java.util.Random;

public final class WifiSecurityNotify {

    /**
     * Action of the broadcast fired when the notification's dismiss button is tapped.
     */
    public static final String DISMISS_NOTIFY_ACTION = "com.lanretro.android.wifisecurity.DISMISS_NOTIFY_ACTION";
    /**
     * Tag and id together identify the single notification, so notify replaces it and cancel
     * removes it; the id is also the dismiss PendingIntent's request code.
     */
    private static final int WIFI_ENCRYPTION_NOTIFICATION_ID = 10000;
    private static final String WIFI_ENCRYPTION_TAG = "WIFI_ENCRYPTION_TAG";

    public static void notifyVpnStateChange(Context context, boolean vpn) {
        boolean wifiEncryption = WifiPrivacyManager.getWifiEncryption().getWifiEncryptionPrefs();
        // Wi-Fi is treated as enabled when only the VPN state changed.
        updateNotification(context, true, vpn, wifiEncryption);
    }

    public static void notifyWifiStateChange(Context context, boolean wifiManagerEnabled) {
        boolean vpn = WifiPrivacyManager.isVpnConnected();
        boolean wifiEncryption = WifiPrivacyManager.getWifiEncryption().getWifiEncryptionPrefs();
        updateNotification(context, wifiManagerEnabled, vpn, wifiEncryption);
    }

    public static void notifyWifiEncryptionChange(Context context, boolean wifiEncryption) {
        boolean vpn = WifiPrivacyManager.isVpnConnected();
        updateNotification(context, true, vpn, wifiEncryption);
    }

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app posted, not only the tagged one that
        // updateNotification cancels.
        manager.cancelAll();
    }

    private static void updateNotification(Context context, boolean wifiManagerEnabled, boolean vpn,
            boolean wifiEncryption) {
        if (context == null) {
            throw new NullPointerException("null point context.");
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A secured network hides the notification whatever the VPN state.
        boolean encrypted = WifiPrivacyManager.getWifiEncryption().isWifiConnectionSecured();

        // Show notification only when wifi is on and not connected to a secured network.
        // on top of that one of the following cases needs to be fulfilled:
        // 1. VPN is connected
        // 2. VPN is disconnected but notification not manually dismissed
        if (wifiManagerEnabled && !encrypted
                && (vpn || !new AppStateSettings(context).getDismissNotification())) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
            Intent resultIntent = null;
            Resources r = context.getResources();
            String title = r.getString(R.string.app_name);
            String text = null;
            int icon = R.drawable.alert;
            if (vpn) {
                // If VPN is on, it can encrypt the wifi connection automatically
                text = wifiEncryption ? r.getString(R.string.notification_protected)
                        : r.getString(R.string.notification_encrypting);
                // For example, vpn true with wifiEncryption false gives the encrypting text with
                // the alert icon.
                icon = wifiEncryption ? R.drawable.notification : R.drawable.alert;
                remoteViews.setViewVisibility(R.id.notify_button_view, View.GONE);
                // Tapping the notification opens the main activity at page 2
                resultIntent = new Intent(context, MainActivity.class);
                resultIntent.putExtra("OPEN_TO_PAGE_NUMBER", 2);
            } else {
                text = r.getString(R.string.notification_dismiss);
                remoteViews.setViewVisibility(R.id.notify_button_view, View.VISIBLE);
                // Tapping the notification opens the main activity
                resultIntent = new Intent(context, MainActivity.class);
                // Dismiss the alert notification after tapping on the dismiss button
                remoteViews.setOnClickPendingIntent(R.id.notify_button_view, PendingIntent.getBroadcast(context,
                        WIFI_ENCRYPTION_NOTIFICATION_ID, new Intent(DISMISS_NOTIFY_ACTION),
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }
            // A fresh random request code makes a new PendingIntent each time rather than updating
            // one that shares its request code.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                    new Random().nextInt(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setTextViewText(R.id.notify_title, title);
            remoteViews.setTextViewText(R.id.notify_content, text);
            remoteViews.setImageViewResource(R.id.notify_image_Id, icon);

            // Auto-cancel is on only in the VPN case, so the dismiss-button version stays after
            // its body is tapped.
            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(icon)
                    .setContentIntent(resultPendingIntent)
                    .setContent(remoteViews)
                    .setAutoCancel(vpn);
            Notification notification = mNotifyBuilder.build();
            // bigContentView exists from Jelly Bean on and makes the expanded notification use the
            // same custom layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = remoteViews;
            }
            manager.notify(WIFI_ENCRYPTION_TAG, WIFI_ENCRYPTION_NOTIFICATION_ID, notification);
        } else {
            // Cancelling by tag and id leaves the app's other notifications in place.
            manager.cancel(WIFI_ENCRYPTION_TAG, WIFI_ENCRYPTION_NOTIFICATION_ID);
        }
    }
}
