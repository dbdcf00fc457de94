/*
 * Checks the analytics hits WifiSecurityTracker builds, read back as maps of measurement-protocol
 * keys: &t hit type, &cd screen, &ec/&ea/&el event category, action and label, &cdN custom
 * dimensions, &cid client id. Each test starts from a freshly initialised tracker whose recorded
 * hits list is captured in setup.
 */
package com.lanretro.android.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class WifiSecurityTrackerTest {
    List<Map<String, String>> hits;

    @Before
    public void newTracker() {
        Context app = RuntimeEnvironment.getApplication();
        // Seeds the secure ANDROID_ID before init, and the test later expects a non-null client
        // id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        WifiSecurityTracker.getInstance().init(app, 7);
        List<Tracker> trackers = GoogleAnalytics.getInstance(app).trackers;
        // The last tracker in the list is taken as the one init just registered.
        hits = trackers.get(trackers.size() - 1).hits;
    }

    @Test
    public void screensAndRatingsCarryTheTrialDay() {
        WifiSecurityTracker.getInstance().trackScreen(Screen.Home, 3);
        // A rating of -1 is reported as "Rate None".
        WifiSecurityTracker.getInstance().trackRating(Feature.DataSaving, -1, 3);
        // 3.6 is expected as "Rate 4", so the rating is rounded rather than truncated.
        WifiSecurityTracker.getInstance().trackRating(Feature.LocationCloak, 3.6f, 12);
        assertEquals("Home", hits.get(0).get("&cd"));
        // Day 3 is zero-padded to three digits.
        assertEquals("Day 003", hits.get(0).get("&cd1"));
        assertEquals("screenview", hits.get(0).get("&t"));
        assertEquals("DataSavingRating", hits.get(1).get("&ec"));
        assertEquals("Rate None", hits.get(1).get("&ea"));
        assertEquals("Rate 4", hits.get(2).get("&ea"));
        assertNotNull(hits.get(2).get("&cid"));
        // With no install referrer received, the segment dimension reads "(not set)".
        assertEquals("(not set)", hits.get(2).get("&cd5"));
    }

    @Test
    public void installReferrerSegmentGoesWithEveryHit() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store&om_em_cid=seg7"));
        // Running the main looper lets the referrer receiver handle the broadcast before any hit
        // is sent.
        shadowOf(Looper.getMainLooper()).idle();
        WifiSecurityTracker.getInstance().trackServerNotReachable("NotReachable", 2);
        assertEquals("ServerUnreachable", hits.get(0).get("&ec"));
        assertEquals("NotReachable", hits.get(0).get("&ea"));
        // The segment comes from the referrer's om_em_cid parameter.
        assertEquals("seg7", hits.get(0).get("&cd5"));
    }

    @Test
    public void dailyUsageIsSentAsRanges() {
        // 2*3600+60 = 7260 seconds falls in the "2 Hour-3 Hour" band, 1500 in "1 MB-10 MB", and
        // the negative -5 is labelled junk.
        WifiSecurityTracker.getInstance().trackWifiSecurityDailyUsage(2 * 3600 + 60, 1500, -5, 1);
        // One hit per measure: use time, data traffic and traffic via the server.
        assertEquals(3, hits.size());
        assertEquals("DailyUsage", hits.get(0).get("&ec"));
        assertEquals("DailyUseTime", hits.get(0).get("&ea"));
        assertEquals("2 Hour-3 Hour", hits.get(0).get("&cd2"));
        assertEquals("1 MB-10 MB", hits.get(1).get("&el"));
        assertEquals("DailyDataTrafficViaVpnServer", hits.get(2).get("&ea"));
        assertEquals("Junk Traffic Data", hits.get(2).get("&el"));
    }
}
