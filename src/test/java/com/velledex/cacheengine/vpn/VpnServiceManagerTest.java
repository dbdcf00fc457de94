/*
 * Tests VpnServiceManager as a broadcast receiver. Command intents are re-sent as other command
 * broadcasts, and a boot-completed intent clears the saved VPN flag and opens the consent activity
 * again. A further test checks that ServiceManager reports a lost network as NONE. Each test calls
 * CacheUtilities.initApplication first, so the shared prefs and ServiceManager use the Robolectric
 * application.
 */
package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The receiver turns start/stop caching into the service's commands; a boot asks for consent again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VpnServiceManagerTest {

    @Test
    public void startStopAndBoot() {
        Application app = RuntimeEnvironment.getApplication();
        CacheUtilities.initApplication(app);
        VpnServiceManager manager = new VpnServiceManager();
        // 500 and 501 are re-sent as 111 and 112 in that order, so these are the last two
        // broadcasts recorded.
        manager.onReceive(app, new Intent(CacheStateReceiver.ACTION_COMMAND).putExtra(CacheStateReceiver.EXTRA_COMMAND, 500));
        manager.onReceive(app, new Intent(CacheStateReceiver.ACTION_COMMAND).putExtra(CacheStateReceiver.EXTRA_COMMAND, 501));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(111, sent.get(sent.size() - 2).getIntExtra(CacheStateReceiver.EXTRA_COMMAND, 0));
        assertEquals(112, sent.get(sent.size() - 1).getIntExtra(CacheStateReceiver.EXTRA_COMMAND, 0));

        SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
        // Both flags are true before the boot; afterwards PREF_HASVPN reads false even with true
        // as the default, so it was written false, not just removed.
        prefs.edit().putBoolean(VpnCacheFrontActivity.PREF_HASVPN, true).putBoolean("enabled", true).commit();
        manager.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(prefs.getBoolean(VpnCacheFrontActivity.PREF_HASVPN, true));
        // The started activity must be VpnCacheFrontActivity with enable_and_close set.
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnCacheFrontActivity.class.getName(), consent.getComponent().getClassName());
        assertTrue(consent.getBooleanExtra("enable_and_close", false));
    }

    @Test
    public void lostNetworkIsNoneNotThePreviousType() {
        Application app = RuntimeEnvironment.getApplication();
        CacheUtilities.initApplication(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ServiceManager.initConnectionType(app);
        assertEquals(ConnectionType.CELLULAR, ServiceManager.getConnectionType());
        // With no active network, getActiveNetwork must return NONE, not the CELLULAR type
        // remembered by initConnectionType.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(ConnectionType.NONE, ServiceManager.getActiveNetwork(app));
    }
}
