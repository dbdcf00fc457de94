/*
 * Folds the app's traffic, VPN connected time and latest server traffic into settings on each
 * hourly alarm, so the daily usage report has current totals.
 */
package com.lanretro.android.wifisecurity.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TelemetryCollector$HourlyAlarmListener extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        Log.d("TelemetryCollector", "Hourly alarm arrived");
        // Sets the shared collector's context in case the process started just for this alarm; the
        // three updates use the given context.
        TelemetryCollector.getInstance().init(context);
        TelemetryCollector.updateTrafficUsage(context);
        TelemetryCollector.updateTimeUsage(context);
        TelemetryCollector.updateVpnServerTraffic(context);
    }

    public TelemetryCollector$HourlyAlarmListener()
    {
    }
}
