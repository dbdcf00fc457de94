/*
 * Base activity that listens for the caching service's state broadcasts only while it is in the
 * foreground. It leaves the callbacks empty for subclasses to override and leaves starting the
 * service and the settings screen to them.
 */
package com.velledex.cacheengine;

import android.app.Activity;
import android.content.Context;

import com.velledex.cacheengine.manager.CacheStateListener;
import com.velledex.cacheengine.manager.CacheStateReceiver;

/**
 * The engine's front screen: while shown it follows the caching service's state broadcasts.
 */
public abstract class CacheFrontActivity extends Activity implements CacheStateListener {
    private CacheStateReceiver stateReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is created on each resume and pairs with the unregister in onPause.
        stateReceiver = new CacheStateReceiver(this);
        registerReceiver(stateReceiver, stateReceiver.BROADCASTFILTER);
    }

    @Override
    protected void onPause() {
        // The null check prevents a second unregister, which Android rejects with
        // IllegalArgumentException.
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onCommand(Context context, int cmdId, int intParam, String stringParam) {
    }

    @Override
    public void onStateChanged(Context context, int state) {
    }

    protected abstract void startCacheService();

    public abstract void startSettingsActivity();
}
