/*
 * Runs one telemetry pass off the main thread. The background step calls the collector's settings,
 * ratings and usage collection, in that order. The steps before and after it only log, on the main
 * thread. The collector passed in supplies the context that all three calls read.
 */
package com.lanretro.android.wifisecurity.util;

import android.os.AsyncTask;
import android.util.Log;

class TelemetryCollector$AsyncTelemetryTask extends AsyncTask<Void, Void, Void>
{

    final TelemetryCollector collector;

    protected Void doInBackground(Void params[])
    {
        collector.collectSettings();
        collector.collectRatings();
        collector.collectUsage();
        return null;
    }

    protected void onPostExecute(Void param)
    {
        super.onPostExecute(param);
        Log.d("TelemetryCollector", "Finish collecting telemetry.");
    }

    protected void onPreExecute()
    {
        Log.d("TelemetryCollector", "Start collecting telemetry...");
        super.onPreExecute();
    }

    /**
     * Creates a TelemetryCollector.AsyncTelemetryTask.
     */
    TelemetryCollector$AsyncTelemetryTask(TelemetryCollector telemetrycollector)
    {
        super();
        collector = telemetrycollector;
    }
}
