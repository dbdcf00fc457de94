/*
 * Robolectric tests of FeaturesListActivity, the dashboard with the master VPN switch and feature
 * rows that open pager pages. vpnState imitates the engine by broadcasting STATE_CHANGE and
 * draining the main looper, so receivers have run before the caller asserts. lastCommand reads
 * back the newest ACTION_COMMAND broadcast, and shown resolves the pager's current fragment.
 * openHome runs before each test: it stores a checked, available seat, makes VPN consent already
 * granted, broadcasts state 0 and builds the activity. Tests that change engine settings put them
 * back at the end, because WifiPrivacyManager keeps them across tests.
 */
package com.lanretro.android.wifisecurity.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lanretro.android.wifisecurity.DataSaver.DataSavingLevel;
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
        // The receiver runs on the main looper, so the idle call is what makes the new state
        // visible before the next assert.
        app.sendBroadcast(new Intent("com.velledex.cacheengine.STATE_CHANGE").putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The last command sent to the engine. */
    int lastCommand() {
        // Every broadcast is scanned and the last match is kept, so the newest command wins; if
        // none was sent, last stays null and the getIntExtra call fails the test with a
        // NullPointerException.
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.velledex.cacheengine.ACTION_COMMAND".equals(i.getAction())) last = i;
        }
        return last.getIntExtra("command", 0);
    }

    /** The page the pager shows. */
    static Fragment shown(FeaturesListActivity activity) {
        // The position comes from mPager.getCurrentItem(), so a row click that moves the pager
        // changes what this returns.
        return ((FragmentPagerAdapter) activity.mPager.getAdapter()).getItem(activity.mPager.getCurrentItem());
    }

    @Before
    public void openHome() {
        // A null prepare result makes VpnService.prepare report consent as already given, so
        // starting the VPN needs no consent screen.
        ShadowVpnService.setPrepareResult(null);
        AppStateSettings state = new AppStateSettings(app);
        state.setSeatChecked(true);
        state.setSeatAvailable(true);
        // An expiry 29 days ahead is shown as "30 days left in trial" in the first test, so the
        // count includes the current day.
        state.setSeatExpireDate(MainActivityTest.day(29));
        // State 0 is broadcast before the activity exists so that it starts disconnected, whatever
        // an earlier test left.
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
        // With consent already granted, tapping the unchecked switch starts
        // ExternalVpnCacheService directly.
        master.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ExternalVpnCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The switch is asserted checked and enabled only after state 4 has been broadcast.
        vpnState(4);
        assertTrue(master.isChecked());
        assertTrue(master.isEnabled());
        master.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true means that a missing key would fail this assert, so turning off must
        // actually write false; command 112 is then sent to the engine.
        assertFalse(WifiPrivacyManager.getMobolizeSharedPrefs().getBoolean("enabled", true));
        assertEquals(112, lastCommand());
    }

    @Test
    public void masterSwitchTakesTheTapAfterTurningOff() {
        Switch master = (Switch) a.findViewById(R.id.Switch_master);
        vpnState(4);
        // After the off tap has sent 112, state 1 arrives; a second tap must then be taken as
        // turning on again, which checks the switch and sends 111.
        master.performClick();
        assertEquals(112, lastCommand());
        vpnState(1);
        master.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(master.isChecked());
        assertEquals(111, lastCommand());
        // Leaves the engine at state 0 for the next test.
        vpnState(0);
    }

    @Test
    public void featureRowsOpenTheirPages() {
        AppStateSettings state = new AppStateSettings(app);
        vpnState(4);
        // Each row click moves the pager to that feature's page; setCurrentItem(0) returns to the
        // dashboard before the next row is tried.
        a.findViewById(R.id.virtual_location).performClick();
        assertTrue(shown(a) instanceof RegionRedirectionFragment);
        a.mPager.setCurrentItem(0);
        a.findViewById(R.id.wifi_encryption).performClick();
        assertTrue(shown(a) instanceof WifiEncryptionFragment);
        View wifi = shown(a).getView();
        // Tapping the page's switch turns Wi-Fi encryption off; the end of the test turns it back
        // on.
        wifi.findViewById(R.id.feature_switch).performClick();
        assertFalse(WifiPrivacyManager.getWifiEncryption().getWifiEncryptionPrefs());
        ((RatingBar) wifi.findViewById(R.id.feature_rating)).setRating(4);

        a.mPager.setCurrentItem(0);
        a.findViewById(R.id.data_saving).performClick();
        assertTrue(shown(a) instanceof DataSavingFragment);
        View data = shown(a).getView();
        ((SeekBar) data.findViewById(R.id.data_saving_seeking)).setProgress(0);
        // Progress 0 on the seek bar maps to DataSavingLevel.LOW and also records that the
        // data-saving setting was changed.
        assertEquals(DataSavingLevel.LOW, WifiPrivacyManager.getDataSaver().getDataSavingLevel());
        assertTrue(state.getDataSavingSettingChanged());
        ((RatingBar) data.findViewById(R.id.feature_rating)).setRating(5);
        // The names TelemetryCollector.collectRatings reads.
        assertEquals(4f, state.getFeatureRating("wifi_encryption"), 0);
        assertEquals(5f, state.getFeatureRating("data_savings"), 0);
        // The statistics link opens DataSavingDetailActivity, seen as the next activity started by
        // the dashboard.
        data.findViewById(R.id.data_saving_statistics_text).performClick();
        assertEquals(DataSavingDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The WiFi-protection notification opens page 2.
        FeaturesListActivity opened = Robolectric.buildActivity(FeaturesListActivity.class,
                new Intent(app, FeaturesListActivity.class).putExtra("OPEN_TO_PAGE_NUMBER", 2)).setup().get();
        // OPEN_TO_PAGE_NUMBER 2 lands on WifiEncryptionFragment, the same page the wifi_encryption
        // row opens.
        assertTrue(shown(opened) instanceof WifiEncryptionFragment);
        // The engine's settings outlive the test: put back what the other tests expect.
        ((SeekBar) data.findViewById(R.id.data_saving_seeking)).setProgress(1);
        WifiPrivacyManager.getWifiEncryption().enableWifiEncryption(true);
        vpnState(0);
    }
}
