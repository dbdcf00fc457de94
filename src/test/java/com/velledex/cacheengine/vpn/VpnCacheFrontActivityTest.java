package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.manager.CacheStateReceiver;

import java.util.List;

import org.junit.Test;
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

    @Test
    public void consentEnablesCachingAndRefusalCloses() {
        Application app = RuntimeEnvironment.getApplication();
        CacheUtilities.initApplication(app);
        SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
        Intent launch = new Intent(app, VpnCacheFrontActivity.class).putExtra("enable_and_close", true);
        Activity activity = Robolectric.buildActivity(VpnCacheFrontActivity.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(VpnCacheService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        Intent consent = shadow.getNextStartedActivityForResult().intent;
        assertFalse(prefs.getBoolean(VpnCacheFrontActivity.PREF_HASVPN, true));

        shadow.receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean(VpnCacheFrontActivity.PREF_HASVPN, false));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        int broadcasts = sent.size();
        Intent command = sent.get(broadcasts - 1);
        assertEquals(CacheStateReceiver.ACTION_COMMAND, command.getAction());
        assertEquals(111, command.getIntExtra(CacheStateReceiver.EXTRA_COMMAND, 0));
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(VpnCacheFrontActivity.class, launch).setup().get();
        shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
    }
}
