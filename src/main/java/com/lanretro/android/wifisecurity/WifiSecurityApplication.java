/*
 * Sets up the app process: secondary dex files are installed in attachBaseContext, before onCreate
 * runs. onCreate then initializes properties, tracking, telemetry and WifiPrivacyManager, and
 * registers a receiver for system time changes, which onTerminate unregisters.
 */
package com.lanretro.android.wifisecurity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDexApplication;

import com.velledex.cacheengine.CacheUtilities;
import com.lanretro.android.analytics.WifiSecurityTracker;
import com.lanretro.android.wifisecurity.util.PropertyManager;
import com.lanretro.android.wifisecurity.util.TelemetryCollector;

/**
 * Basic application wrapper. Will register a receiver to observe the system time.
 */
public class WifiSecurityApplication extends MultiDexApplication {

    // Listens to system time change intents.
    private final AppClockReceiver mClockReceiver = new AppClockReceiver();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        CacheUtilities.installSecondaryDexes(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PropertyManager.getInstance().init(this);
        // Must run after PropertyManager.init, because the tracker's configuration is read from
        // it.
        WifiSecurityTracker.getInstance().init(this, PropertyManager.getInstance().getAppTrackingConfig());
        TelemetryCollector.getInstance().init(this);
        // initialize ignores repeated calls, so the shared settings and sub-managers are created
        // only once per process.
        WifiPrivacyManager.initialize(this);
        registerReceiver(mClockReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
    }

    @Override
    public void onTerminate() {
        unregisterReceiver(mClockReceiver);
        super.onTerminate();
    }
}
