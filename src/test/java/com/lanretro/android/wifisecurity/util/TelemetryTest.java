/*
 * Robolectric test of TelemetryCollector. start() schedules nothing without a seat, and two alarms
 * once a seat is checked, available and unexpired. The test then seeds the data-usage database
 * with two records, fires DailyAlarmListener and waits for nine new hits on the newest tracker. It
 * checks that they include a rating hit and a traffic-bucket hit. stopTelemetry is public so that
 * MainActivityTest can reuse it.
 */
package com.lanretro.android.wifisecurity.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanretro.android.wifisecurity.ui.AppStateSettings;
import com.lanretro.android.wifisecurity.ui.MainActivityTest;
import com.lanretro.android.wifisecurity.ui.WifiSecurityTrackerHits;
import com.velledex.common.database.datasources.UserStatisticDataSource;
import com.velledex.common.database.sqlite.DataUsageOpenHelper;
import com.velledex.common.datausage.Utils;
import com.velverex.agent.messaging.model.ConnectionType;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Telemetry: its alarms run only while the trial lasts, and a day's collection reaches the tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TelemetryTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Stops what start() set up while the app that started it is still the current one. */
    @After
    public void stopTelemetry() {
        TelemetryCollector.getInstance().stop();
    }

    @Test
    public void dailyCollectionReachesTheTrackerWhileTheTrialLasts() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        TelemetryCollector.getInstance().start();
        // With no seat stored yet, start() schedules no alarm.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        AppStateSettings state = new AppStateSettings(app);
        state.setSeatChecked(true);
        state.setSeatAvailable(true);
        state.setSeatExpireDate(MainActivityTest.day(3));
        // Activation 3 × 86400000 ms ago gives the "Day 004" dimension checked on every hit below.
        state.setSeatActivateDate(System.currentTimeMillis() - 3 * 86400000L);
        state.setFeatureRating("region_redirect", 4);
        TelemetryCollector.getInstance().start();
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // through the compression proxy: 40 MB three days ago, 600 KB today (the latest day)
        Field helper = DataUsageOpenHelper.class.getDeclaredField("INSTANCE");
        helper.setAccessible(true);
        helper.set(null, null); // a process-wide singleton: open this test's database
        UserStatisticDataSource stats = new UserStatisticDataSource(app);
        stats.open();
        long threeDaysAgo = Utils.getTimeInMillis(null, null, null, -3, 0, 0, 0, 0);
        // 40 << 20 is 40 MB and 600 << 10 is 600 KB; the traffic hit checked below falls in the "0
        // MB-1 MB" bucket, so it reports the latest day's 600 KB, not the 40 MB record.
        stats.create("com.a", "a.com", ConnectionType.WIFI, 1, "dcp", 80, 0, 40 << 20, 0, 0, threeDaysAgo, 0, 0, 0, 0, 0, 0);
        stats.create("com.a", "a.com", ConnectionType.WIFI, 1, "dcp", 80, 0, 600 << 10, 0, 0, System.currentTimeMillis(), 0, 0, 0, 0, 0, 0);
        // Counting first lets the wait and the checks look only at hits added by this collection.
        int before = WifiSecurityTrackerHits.all(app).size();
        app.sendBroadcast(new Intent(app, TelemetryCollector$DailyAlarmListener.class));
        // all() returns the tracker's own list, not a copy, so new hits appear in it while the
        // loop waits.
        List<Map<String, String>> hits = WifiSecurityTrackerHits.all(app);
        // Waits up to 100 rounds of idle plus 50 ms for the nine hits, because they arrive after
        // the broadcast call returns.
        for (int i = 0; i < 100 && hits.size() < before + 9; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(before + 9, hits.size());
        boolean rated = false;
        boolean viaServer = false;
        for (Map<String, String> hit : hits.subList(before, hits.size())) {
            assertEquals("Day 004", hit.get("&cd1"));
            // |= keeps each flag set once any single hit matches.
            rated |= "LocationCloakRating".equals(hit.get("&ec")) && "Rate 4".equals(hit.get("&ea"));
            viaServer |= "DailyDataTrafficViaVpnServer".equals(hit.get("&ea")) && "0 MB-1 MB".equals(hit.get("&el"));
        }
        assertTrue(rated);
        assertTrue(viaServer);
        assertTrue(state.getLastTelemetryTime() > 0);
    }
}
