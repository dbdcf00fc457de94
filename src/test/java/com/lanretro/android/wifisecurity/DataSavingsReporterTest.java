/*
 * Checks that DataSavingsReporter sums the savings column per app from the statistics content
 * provider, using a fixed provider in place of the engine's. A separate test checks that DataSaver
 * maps the stored optimization_level preference to a data-saving level.
 */
package com.lanretro.android.wifisecurity;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lanretro.android.wifisecurity.DataSavingsReporter.DataSavingsFrequency;
import com.lanretro.android.wifisecurity.mobolize.MobolizeConstants;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class DataSavingsReporterTest {
    /**
     * NOON is the reference timestamp the rows sit around: one day before, at, and an hour after
     * it.
     */
    static final long DAY = 86400000L, NOON = 1700049600000L;

    /** The engine's statistics provider as it answers: one row per app and period. */
    public static class Stats extends ContentProvider {
        /**
         * Static, so the test can read which period path the reporter queried.
         */
        static String lastPath;
        public boolean onCreate() {return true;}
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            lastPath = uri.getLastPathSegment();
            MatrixCursor c = new MatrixCursor(new String[] {"source", "domain", "timestamp", "saving",
                    "optimization_level", "server_region_host", "server_region_port", "total_traffic"});
            c.addRow(new Object[] {"com.a", "a.example", NOON - DAY, 1000L, 3, "dcp.example", 80, 5000L});
            // Per app the savings are com.a 1000+1024 = 2024, com.b 24 and com.c 50, for a total
            // of 2098.
            c.addRow(new Object[] {"com.b", "b.example", NOON, 24L, 3, "dcp.example", 80, 700L});
            c.addRow(new Object[] {"com.a", "c.example", NOON + 3600000L, 1024L, 3, "dcp.example", 80, 300L});
            // A row with an empty host and port 0 still counts toward its app and the total.
            c.addRow(new Object[] {"com.c", "d.example", NOON, 50L, 3, "", 0, 9000L});
            return c;
        }
        public String getType(Uri uri) {return null;}
        public Uri insert(Uri uri, ContentValues v) {return null;}
        public int delete(Uri uri, String s, String[] a) {return 0;}
        public int update(Uri uri, ContentValues v, String s, String[] a) {return 0;}
    }

    @Test
    public void savingsAddUpPerApp() {
        // Registering under the statistics authority makes the reporter's queries reach Stats.
        Robolectric.buildContentProvider(Stats.class).create(MobolizeConstants.CONTENT_PROVIDER_STATISTICS_AUTHORITY);
        DataSavingsReporter reporter = new DataSavingsReporter(RuntimeEnvironment.getApplication());
        Map<String, Long> perApp = reporter.getDataSavings(DataSavingsFrequency.WEEKLY);
        // WEEKLY is expected to be sent as the "weekly" last path segment.
        assertEquals("weekly", Stats.lastPath);
        assertEquals(2024L, (long) perApp.get("com.a"));
        assertEquals(3, perApp.size());
        assertEquals(2098L, reporter.getTotalDataSavings(DataSavingsFrequency.WEEKLY));
    }

    @Test
    public void dataSavingLevelFollowsTheOptimizationLevel() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", 0);
        // With no optimization_level stored, MEDIUM is expected.
        DataSaver saver = new DataSaver(prefs);
        assertEquals(DataSaver.DataSavingLevel.MEDIUM, saver.getDataSavingLevel());
        // The level is read as a string, and each commit is seen by the same DataSaver on its next
        // call.
        prefs.edit().putString("optimization_level", "1").commit();
        assertEquals(DataSaver.DataSavingLevel.LOW, saver.getDataSavingLevel());
        prefs.edit().putString("optimization_level", "7").commit();
        assertEquals(DataSaver.DataSavingLevel.HIGH, saver.getDataSavingLevel());
    }
}
