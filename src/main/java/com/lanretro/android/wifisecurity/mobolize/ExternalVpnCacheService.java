/*
 * Adapts the cache engine's VPN service to this app. Bind, unbind and revoke callbacks update
 * WifiPrivacyManager's connected flag, and creation initializes that manager first.
 * beforeInitCacheEngine can block for up to a minute until ActivationAsyncTask publishes its
 * result through the shared static lock and flag. Several engine hooks are empty or return fixed
 * values.
 */
package com.lanretro.android.wifisecurity.mobolize;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.utilities.SimpleCallbackAPI;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;

/**
 * This class derives the functionality of caching-engine vpn cache service to
 * make actual work happen. such as vpn connection, reconnection.
 */
public class ExternalVpnCacheService extends VpnCacheService {

    /**
     * 60 * 1000 = 60000 ms, one minute; the wait in beforeInitCacheEngine gives up after this.
     */
    private static final long ACTIVATION_WAIT_TIMEOUT_MS = 60*1000;
    private static final String TAG = "ExVPNService";

    /**
     * Monitor shared with ActivationAsyncTask: that task sets activationSucceeded and calls
     * notifyAll while holding it, and beforeInitCacheEngine waits on it.
     */
    public static final Object activationWaitLock = new Object();

    /**
     *  Set to true or false in ActivationAsyncTask.
     *  Read in ExternalVpnCacheService.beforeInitCacheEngine.
     */
    public static Boolean activationSucceeded;

    @Override
    protected void doOnWifiPrivacychanged(boolean enable) {
    }

    @Override
    protected void handleState() {
    }

    @Override
    protected Class getServiceClass() {
        return ExternalVpnCacheService.class;
    }

    @Override
    protected void doDcpAccessibleNotification(boolean accessible) {

    }

    @Override
    protected boolean isStartActivity() {
        return false;
    }

    @Override
    protected SimpleCallbackAPI getSimpleCallbackAPI() {
        return this;
    }

    @Override
    public String getPrefHasVpn() {
        // ExternalVpnServiceManager writes true under this same "hasVpn" key once VPN permission
        // is granted.
        return "hasVpn";
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "ExVPNService bound. ");
        WifiPrivacyManager.setVpnConnected(true);
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "ExVPNService unbind. ");
        WifiPrivacyManager.setVpnConnected(false);
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "ExVPNService created. ");
        // Initialize the WifiPrivacyManager by using the application context,
        // the callback can be the application itself.
        WifiPrivacyManager.initialize(getApplication());
        // WifiPrivacyManager is set up before the inherited creation logic runs.
        super.onCreate();
    }

    @Override
    public void onRevoke() {
        Log.d(TAG, "ExVPNService revoked. ");
        WifiPrivacyManager.setVpnConnected(false);
        super.onRevoke();
    }

    /**
     * Returns true when no activation is needed, and false when activation is needed but failed or
     * gave no result within the timeout.
     */
    protected boolean beforeInitCacheEngine() {
        boolean result = true;
        if (CacheUtilities.needActivation()) {
            synchronized (activationWaitLock) {
                // Wait only if ActivationAsyncTask is still running in the
                // background.
                if (activationSucceeded == null) {
                    try {
                        Log.w(TAG, "waiting for activationWaitLock");
                        // wait releases the lock so the task can enter its synchronized block; it
                        // returns on notifyAll, on timeout or spuriously, and the flag is read in
                        // every case.
                        activationWaitLock.wait(ACTIVATION_WAIT_TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                // A flag still null means the task never reported, so a timeout counts as failure:
                // after a 60 s wait with no result, result is false.
                result = activationSucceeded != null? activationSucceeded : false;
                // Clearing the flag makes the next call wait for a fresh activation result instead
                // of reusing this one.
                activationSucceeded = null; // reset flag
                Log.w(TAG, "activationSucceeded=" + result);
            }
        }
        return result;
    }
}
