/*
 * Decides on each daily alarm whether to run a telemetry pass. It skips when within one hour of
 * seat activation, or within one day of the last recorded pass. Otherwise it initialises the
 * shared collector and starts collection, which checks the license itself.
 */
package com.lanretro.android.wifisecurity.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanretro.android.wifisecurity.ui.AppStateSettings;

public class TelemetryCollector$DailyAlarmListener extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        Log.d("TelemetryCollector", "Daily alarm arrived.");
        AppStateSettings appState = new AppStateSettings(context);
        long now = System.currentTimeMillis();
        // Both tests use absolute differences, so a stored time up to an hour (or a day) ahead of
        // the clock also counts as recent and skips the pass.
        if(Math.abs(now - appState.getSeatActivateDate()) <= android.text.format.DateUtils.HOUR_IN_MILLIS)
        {
            Log.d("TelemetryCollector", "Less than one hour after seat activation. Not collect this time");
        } else
        if(Math.abs(now - appState.getLastTelemetryTime()) <= android.text.format.DateUtils.DAY_IN_MILLIS)
        {
            Log.d("TelemetryCollector", "Last collecting happened less than one day before. Not collect this time");
        } else
        {
            TelemetryCollector.getInstance().init(context);
            TelemetryCollector.getInstance().collectTelemetry();
        }
    }

    public TelemetryCollector$DailyAlarmListener()
    {
    }
}
