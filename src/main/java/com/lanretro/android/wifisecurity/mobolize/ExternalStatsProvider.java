/*
 * Hands the application object to the cache engine before the inherited statistics provider runs
 * its own setup.
 */
package com.lanretro.android.wifisecurity.mobolize;

import android.app.Application;
import android.content.Context;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.StatisticsProvider;

public class ExternalStatsProvider extends StatisticsProvider {

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // The cast assumes the application context is the app's Application instance.
        CacheUtilities.initApplication((Application) context.getApplicationContext());
        return super.onCreate();
    }

}
