/*
 * Drives VpnCacheFrontActivity under Robolectric with the VPN shadows from VpnShadows. The first
 * test follows consent: the activity starts VpnCacheService and asks for consent. On RESULT_OK it
 * stores PREF_HASVPN, broadcasts command 111 and finishes, while a refusal only finishes. The
 * second test checks that the started service needs the VPN permission, that the engine reaches
 * service state 4 and listens on the port VpnShadows.configure returns, and that the settings and
 * method-test activities resolve.
 */
package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Looper;

import com.velledex.androidproxylib.MethodTestActivity;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.ServiceManager;

import java.net.Socket;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The consent screen: asks for VPN consent, then enables caching (command 111) or gives up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {VpnShadows.ShadowVpn.class, VpnShadows.ShadowBuilder.class})
public class VpnCacheFrontActivityTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void consentEnablesCachingAndRefusalCloses() {
        Application app = RuntimeEnvironment.getApplication();
        CacheUtilities.initApplication(app);
        SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
        Intent launch = new Intent(app, VpnCacheFrontActivity.class).putExtra("enable_and_close", true);
        Activity activity = Robolectric.buildActivity(VpnCacheFrontActivity.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // setup() both starts VpnCacheService and launches the consent request, and each is read
        // off its own shadow queue.
        assertEquals(VpnCacheService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        Intent consent = shadow.getNextStartedActivityForResult().intent;
        // With a default of true, this passes only if the activity wrote false before consent.
        assertFalse(prefs.getBoolean(VpnCacheFrontActivity.PREF_HASVPN, true));

        shadow.receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean(VpnCacheFrontActivity.PREF_HASVPN, false));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        int broadcasts = sent.size();
        // The last broadcast must be the command, and the count is kept to show that refusal sends
        // none.
        Intent command = sent.get(broadcasts - 1);
        assertEquals(CacheStateReceiver.ACTION_COMMAND, command.getAction());
        assertEquals(111, command.getIntExtra(CacheStateReceiver.EXTRA_COMMAND, 0));
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(VpnCacheFrontActivity.class, launch).setup().get();
        shadow = shadowOf(activity);
        // On RESULT_CANCELED the activity finishes with no broadcast, so the count stays where
        // consent left it.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
    }

    /** What the activity starts is declared: the VPN service it starts runs the engine once consent is given. */
    @Test
    public void startReachesARunningEngineAndSettingsOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheUtilities.initApplication(app);
        // configure takes the tun file and returns the port the test connects to once the engine
        // runs.
        int port = VpnShadows.configure(dir.newFile("tun"));
        PackageManager pm = app.getPackageManager();
        Activity activity = Robolectric.buildActivity(VpnCacheFrontActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent start = shadow.getNextStartedService();
        // The started service must be declared with BIND_VPN_SERVICE, and two services in the
        // package answer the VpnService action.
        assertEquals("android.permission.BIND_VPN_SERVICE", pm.resolveService(start, 0).serviceInfo.permission);
        assertEquals(2, pm.queryIntentServices(new Intent(VpnService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).size());
        // Flags 0 and start ID 1: the test creates and starts the service itself, with the
        // activity's own intent.
        Robolectric.buildService(VpnCacheService.class, start).create().startCommand(0, 1);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Up to 400 rounds of 50 ms, about 20 s, idling the main looper until the service state
        // reads 4.
        for (int i = 0; i < 400 && ServiceManager.getServiceState() != 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(4, ServiceManager.getServiceState());
        // Connecting shows something listens on the configured port.
        new Socket("127.0.0.1", port).close();

        ((VpnCacheFrontActivity) activity).startSettingsActivity();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(VpnSettingsActivity.class.getName(), pm.resolveActivity(settings, 0).activityInfo.name);
        Robolectric.buildActivity(VpnSettingsActivity.class, settings).setup();
        assertEquals(MethodTestActivity.class.getName(), pm.resolveActivity(new Intent(app, MethodTestActivity.class), 0).activityInfo.name);
        // Sends command 112 and idles the looper so the command is handled before the test ends.
        ServiceManager.sendCommand(app, 112);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
