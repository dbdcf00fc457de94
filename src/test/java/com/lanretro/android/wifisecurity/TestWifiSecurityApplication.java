/*
 * Seeds ANDROID_ID in the secure settings before WifiSecurityApplication's own start-up runs.
 */
package com.lanretro.android.wifisecurity;

import android.provider.Settings;

/**
 * Robolectric starts this in place of WifiSecurityApplication (its "Test" prefix). Robolectric's
 * host has no ANDROID_ID, which every device has and the analytics client id is made from.
 */
public class TestWifiSecurityApplication extends WifiSecurityApplication {
    @Override
    public void onCreate() {
        // Set before super.onCreate() so the value is present for the whole of the app's start-up.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}
