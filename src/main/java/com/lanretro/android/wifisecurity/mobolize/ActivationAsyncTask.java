/*
 * Runs the cache engine's activation check off the main thread and stores the outcome in
 * ExternalVpnCacheService's shared static flag. It then wakes any thread waiting on that service's
 * lock so the waiter can read the flag.
 */
package com.lanretro.android.wifisecurity.mobolize;

import android.os.AsyncTask;
import android.util.Log;

import com.velledex.cacheengine.CacheUtilities;

public class ActivationAsyncTask extends AsyncTask<Void, Void, Exception> {

    private static final String TAG = "ActivationAsyncTask";

    protected Exception doInBackground(Void... params) {
        Exception result = null;
        try {
            CacheUtilities.checkActivation();
            ExternalVpnCacheService.activationSucceeded = true;
            Log.w(TAG, "activation succeeded");
        } catch (Exception e) {
            Log.w(TAG, "activation failed", e);
            result = e;
            ExternalVpnCacheService.activationSucceeded = false;
        } finally {
            // Notifying in finally wakes a waiter after a failure as well as a success, so it does
            // not sit out its timeout.
            synchronized (ExternalVpnCacheService.activationWaitLock) {
                ExternalVpnCacheService.activationWaitLock.notifyAll();
            }
        }
        return result;
    }

}
