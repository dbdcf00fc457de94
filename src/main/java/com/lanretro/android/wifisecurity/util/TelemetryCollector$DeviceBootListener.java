/*
 * Reacts to boot and shutdown broadcasts. On boot it initialises and starts the collector. On
 * shutdown it folds traffic, VPN time and server traffic into settings, then stops the collector.
 */
package com.lanretro.android.wifisecurity.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanretro.android.wifisecurity.ui.AppStateSettings;

public class TelemetryCollector$DeviceBootListener extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
        {
            Log.d("TelemetryCollector", "Device boot up. Try to start: TelemetryCollector");
            TelemetryCollector.getInstance().init(context);
            TelemetryCollector.getInstance().start();
        } else
        if(intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN"))
        {
            TelemetryCollector.updateTrafficUsage(context);
            TelemetryCollector.updateTimeUsage(context);
            TelemetryCollector.updateVpnServerTraffic(context);
            AppStateSettings appState = new AppStateSettings(context);
            // The per-UID traffic counters restart from zero after a reboot. Clearing the last
            // reading lets the first update after boot count the new counter in full, rather than
            // subtracting a pre-shutdown figure.
            appState.setVpnLastTraffic(0L);
            Log.d("TelemetryCollector", "Device shut down. Try to stop: TelemetryCollector");
            TelemetryCollector.getInstance().stop();
        }
    }

    public TelemetryCollector$DeviceBootListener()
    {
    }
}
