package com.lanretro.android.wifisecurity.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;
import com.lanretro.android.wifisecurity.mobolize.ExternalVpnCacheService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** The home dashboard in the main screen, and its master switch. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FeaturesListActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    FeaturesListActivity a;

    /** What the engine broadcasts when the VPN changes state. */
    void vpnState(int state) {
        app.sendBroadcast(new Intent("com.velledex.cacheengine.STATE_CHANGE").putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Before
    public void openHome() {
        ShadowVpnService.setPrepareResult(null);
        AppStateSettings state = new AppStateSettings(app);
        state.setSeatChecked(true);
        state.setSeatAvailable(true);
        state.setSeatExpireDate(MainActivityTest.day(29));
        vpnState(0);
        a = Robolectric.buildActivity(FeaturesListActivity.class).setup().get();
    }

    @Test
    public void homeShowsStateAndTheMasterSwitchStartsAndStopsTheVpn() {
        assertEquals("30 days left in trial", text(R.id.remain_days));
        assertEquals(app.getString(R.string.vpn_status_disconnected), text(R.id.status_text));
        assertEquals(app.getString(R.string.region_automatic), text(R.id.virtual_location_status));
        assertEquals(app.getString(R.string.label_datasave_medium), text(R.id.data_saving_status));
        Switch master = (Switch) a.findViewById(R.id.Switch_master);
        assertFalse(master.isChecked());
        master.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ExternalVpnCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        vpnState(4);
        assertTrue(master.isChecked());
        assertTrue(master.isEnabled());
        master.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WifiPrivacyManager.getMobolizeSharedPrefs().getBoolean("enabled", true));
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.velledex.cacheengine.ACTION_COMMAND".equals(i.getAction())) last = i;
        }
        assertEquals(112, last.getIntExtra("command", 0));
    }

    @Test
    public void featureRowsOpenTheirPages() {
        vpnState(4);
        a.findViewById(R.id.virtual_location).performClick();
        assertEquals(1, a.mPager.getCurrentItem());
        a.findViewById(R.id.data_saving).performClick();
        assertEquals(DataSavingDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        vpnState(0);
    }
}
