/*
 * Tracks VPN connected time from broadcasts carrying a boolean "connected" extra. A connect stores
 * a start time unless one exists. A disconnect clears it and adds the elapsed whole seconds to the
 * stored total. The hourly time update moves the start forward while the VPN stays up, so each
 * second is counted once.
 */
package com.lanretro.android.wifisecurity.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanretro.android.wifisecurity.ui.AppStateSettings;

import java.util.Date;

class TelemetryCollector$VpnConnectivityListener extends BroadcastReceiver
{

    final TelemetryCollector collector;

    public void onReceive(Context context, Intent intent)
    {
        boolean connected = intent.getBooleanExtra("connected", false);
        Log.d("TelemetryCollector", (new StringBuilder()).append("Vpn connectivity change arrived: ").append(connected).toString());
        AppStateSettings ass = new AppStateSettings(context);
        long now = System.currentTimeMillis();
        long vpnLastStartTime = ass.getVpnLastStartTime();
        if(connected)
        {
            // Repeated connect broadcasts keep the first start; overwriting it would lose the time
            // already elapsed.
            if(0L == vpnLastStartTime)
            {
                Log.d("TelemetryCollector", (new StringBuilder()).append("a new VPN start. update VpnLastStartTime to: ").append(new Date(now)).toString());
                ass.setVpnLastStartTime(now);
            }
        } else
        {
            // Cleared before the delta is added, so a second disconnect finds 0 and adds nothing.
            ass.setVpnLastStartTime(0L);
            if(0L != vpnLastStartTime)
            {
                // Example: start 11:00:00, disconnect 11:30:00.500 gives 1800 seconds, with the
                // half second dropped. A zero or negative delta is not added.
                long delta = (now - vpnLastStartTime) / 1000L;
                if(delta > 0L)
                {
                    long vpnTotalTime = ass.getVpnTotalTime() + delta;
                    ass.setVpnTotalTime(vpnTotalTime);
                    String msg = String.format((new StringBuilder()).append("a new VPN stop at %s matching previous VPN start. ").append("delta VPN time %d seconds, ").append("total VPN time %d seconds").toString(), new Object[] {
                        new Date(now), Long.valueOf(delta), Long.valueOf(vpnTotalTime)
                    });
                    Log.d("TelemetryCollector", msg);
                }
            }
        }
    }

    TelemetryCollector$VpnConnectivityListener(TelemetryCollector telemetrycollector)
    {
        super();
        collector = telemetrycollector;
    }
}
