/*
 * Calls TelemetryCollector's start on every broadcast it receives, without checking the intent's
 * action, so the telemetry alarms are laid out again from the current clock.
 */
package com.lanretro.android.wifisecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretro.android.wifisecurity.util.TelemetryCollector;

/**
 * Observes the system time: after the clock is set, the telemetry alarms are laid out again from
 * the new time (and stay off once the trial is over).
 */
public class AppClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TelemetryCollector.getInstance().start();
    }
}
