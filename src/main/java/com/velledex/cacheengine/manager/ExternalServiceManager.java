/*
 * Starts and stops CacheService through Android service intents on behalf of the ServiceManager
 * base class. An upgrade first stops the running service, then hands over to the base upgrade
 * handling.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.CacheService;

public class ExternalServiceManager extends ServiceManager {

    protected void onUpgrade(Context context) {
        stopCaching(context);
        super.onUpgrade(context);
    }


    protected void startCaching(Context context) {
        Intent serviceIntent = new Intent(context, CacheService.class);

        context.startService(serviceIntent);
    }


    protected void stopCaching(Context context) {
        Intent serviceIntent = new Intent(context, CacheService.class);

        context.stopService(serviceIntent);
    }
}
