/*
 * Receives broadcasts with the ACTION_COMMAND action and reads their int "command" extra as a
 * state. When the state equals SERVER_UNREACHABLE, it checks the active network and reports to the
 * analytics tracker, with the current trial day. A device with a connected or connecting network
 * gives NotReachable, otherwise NoInternetAccess. Other states are only logged.
 */
package com.lanretro.android.wifisecurity.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanretro.android.analytics.WifiSecurityTracker;
import com.lanretro.android.wifisecurity.ui.AppStateSettings;

public class TelemetryCollector$CFRunningSubStateListener extends BroadcastReceiver
{

    private final String VPN_COMMAND_EXTRA = "command";
    public static final String ACTION_VPN_COMMAND_CHANGE = "com.velledex.cacheengine.ACTION_COMMAND";
    /**
     * Set to 401 in the constructor and compared against the "command" extra.
     */
    private final int SERVER_UNREACHABLE;
    public void onReceive(Context context, Intent intent)
    {
        Log.d("TelemetryCollector", "CacheFront started/running sub state change detected.");
        String action = intent.getAction();
        if(action != null && "com.velledex.cacheengine.ACTION_COMMAND".equals(action))
        {
            // A missing extra reads as -1, is logged as unknown, and never produces a report.
            int state = intent.getIntExtra("command", -1);
            if(state == -1)
            {
                Log.d("TelemetryCollector", "CacheFront running sub state is unknown.");
            } else
            {
                Log.d("TelemetryCollector", (new StringBuilder()).append("CacheFront running sub state is ").append(Integer.toString(state)).toString());
                if(state == SERVER_UNREACHABLE)
                {
                    android.net.ConnectivityManager cm = (android.net.ConnectivityManager)context.getSystemService("connectivity");
                    android.net.NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    AppStateSettings appState = new AppStateSettings(context);
                    // A null active network fails this test, so a device with no network at all is
                    // reported under NoInternetAccess.
                    if(networkInfo != null && networkInfo.isConnectedOrConnecting()) //Just report server unreachable
                        WifiSecurityTracker.getInstance().trackServerNotReachable(TelemetryCollector$CFRunningSubStateListener$ServerUnreachableReason.NotReachable.toString(), appState.getDayOfTrial());
                    else
                        WifiSecurityTracker.getInstance().trackServerNotReachable(TelemetryCollector$CFRunningSubStateListener$ServerUnreachableReason.NoInternetAccess.toString(), appState.getDayOfTrial());
                }
            }
        }
    }

    public TelemetryCollector$CFRunningSubStateListener()
    {
        SERVER_UNREACHABLE = 401;
    }
}
