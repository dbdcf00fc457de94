/*
 * Robolectric tests of MainActivity, the launcher that decides from network, seat and trial state
 * whether to go on. Before each test, a properties file holding env=env_test is written to
 * external storage and PropertyManager is initialised from it. After each test, telemetry is
 * stopped through TelemetryTest's hook. day(n) formats the date n days from now as yyyy-MM-dd, the
 * form in which the seat expiry is stored here; other tests reuse it.
 */
package com.lanretro.android.wifisecurity.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.util.PropertyManager;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.licence.LicenceServerStandIn;

/** The launcher's seat and trial gate. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainActivityTest {
    Application app;
    AppStateSettings state;

    @Before
    public void testEnvironment() throws Exception {
        app = RuntimeEnvironment.getApplication();
        state = new AppStateSettings(app);
        FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "wifisecurity.properties"));
        w.write("env=env_test\n");
        // The writer is closed before init is called, so the line has been flushed when
        // PropertyManager reads the file.
        w.close();
        PropertyManager.getInstance().init(app);
    }

    @After
    public void stopTelemetry() {
        // A fresh TelemetryTest instance is enough, because its hook only calls the
        // TelemetryCollector singleton.
        new com.lanretro.android.wifisecurity.util.TelemetryTest().stopTelemetry();
    }

    public static String day(long offsetDays) {
        // 86400000 ms is one day, so day(-1) is yesterday and day(29) is 29 days ahead, formatted
        // with US-locale digits.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offsetDays * 86400000L));
    }

    String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void noNetworkOffersRetry() {
        // A null active network makes the activity offer retry and leave the seat unchecked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.retry_btn).getVisibility());
        assertEquals(app.getString(0x7f08006f), text(a, R.id.info_text));
        assertFalse(state.isSeatChecked());
    }

    @Test
    public void refusedSeatShowsNoSeats() throws Exception {
        // The server object is created before the activity is built, so the registration request
        // reaches it; finally closes it even when an assert fails.
        LicenceServerStandIn server = new LicenceServerStandIn();
        try {
            Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Polls up to 100 times, 50 ms apart (about 5 s), draining the main looper each time
            // until the title appears, because the reply arrives after setup returns.
            for (int i = 0; i < 100 && a.findViewById(R.id.info_title).getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(app.getString(0x7f08008a), text(a, R.id.info_title));
            assertEquals(View.INVISIBLE, a.findViewById(R.id.retry_btn).getVisibility());
            // A refused seat is stored as checked but not available.
            assertTrue(state.isSeatChecked());
            assertFalse(state.isSeatAvailable());
            assertEquals("POST /beta/register/APP_ID_PLACEHOLDER", server.requests.get(0));
        } finally {
            server.close();
        }
    }

    @Test
    public void storedSeatIsCheckedLocally() {
        // An available seat stored as expired yesterday is judged from storage alone: the activity
        // stays open with a title shown.
        state.setSeatChecked(true);
        state.setSeatAvailable(true);
        state.setSeatExpireDate(day(-1));
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(0x7f08008b), text(a, R.id.info_title));
        assertFalse(a.isFinishing());

        // With the expiry moved ten days ahead, the same launch finishes and forwards to
        // EulaActivity, carrying OPEN_TO_PAGE_NUMBER 2 through unchanged.
        state.setSeatExpireDate(day(10));
        a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("OPEN_TO_PAGE_NUMBER", 2)).setup().get();
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("OPEN_TO_PAGE_NUMBER", -1));
    }
}
