/*
 * Listens for connectivity changes and, while Wi-Fi is connected, asks the collector to record the
 * current access point.
 */
package com.lanretro.android.wifisecurity.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.util.Log;

class TelemetryCollector$NetworkStatusListener extends BroadcastReceiver
{

    final TelemetryCollector collector;

    public void onReceive(Context context, Intent intent)
    {
        Log.d("TelemetryCollector", "Network status change detected");
        android.net.ConnectivityManager mgr = (android.net.ConnectivityManager)context.getSystemService("connectivity");
        // Type 1 is ConnectivityManager.TYPE_WIFI. Any connectivity broadcast arriving while Wi-Fi
        // is up triggers collection, and the collector ignores BSSIDs it already stored.
        NetworkInfo ni = mgr.getNetworkInfo(1);
        boolean wifiConnected = ni.isConnected();
        if(wifiConnected)
            collector.collectConnectedWifi(context);
    }

    TelemetryCollector$NetworkStatusListener(TelemetryCollector telemetrycollector)
    {
        super();
        collector = telemetrycollector;
    }
}
