/*
 * Seeds the user statistics table with three records, two from one stat source and one from
 * another. It then checks StatisticsReport's weekly top savers and the per-unit cursors returned
 * by ExternalStatsProvider, a StatisticsProvider. The data source and the provider reach the
 * database through DataUsageOpenHelper's shared instance, which is cleared first.
 */
package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.lanretro.android.wifisecurity.mobolize.ExternalStatsProvider;
import com.velledex.cacheengine.statistics.AcctDomain;
import com.velledex.cacheengine.statistics.StatisticsReport;
import com.velledex.common.database.datasources.UserStatisticDataSource;
import com.velledex.common.database.sqlite.DataUsageOpenHelper;
import com.velledex.common.datausage.Utils;
import com.velverex.agent.messaging.model.ConnectionType;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Daily, weekly and monthly savings from recorded user statistics, by app (stat source), through the app's provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StatisticsProviderTest {

    @Test
    public void reportsSavingsPerAppOverTime() throws Exception {
        Field helper = DataUsageOpenHelper.class.getDeclaredField("INSTANCE");
        helper.setAccessible(true);
        helper.set(null, null); // a process-wide singleton: open this test's database
        Application app = RuntimeEnvironment.getApplication();
        CacheUtilities.initApplication(app);
        UserStatisticDataSource stats = new UserStatisticDataSource(app);
        stats.open();
        // The one-second offsets put the first record just after the three-days-back time and the
        // others just before now.
        long threeDaysAgo = Utils.getTimeInMillis(null, null, null, -3, 0, 0, 0, 0) + 1000;
        long now = System.currentTimeMillis() - 1000;
        // Of the numeric arguments, 100, 30 and 5 are summed as savings and 1000, 300 and 50 as
        // traffic, as the totals below show.
        stats.create("BROWSER", "a.com", ConnectionType.WIFI, 1, "h", 80, 100, 1000, 0, 0, threeDaysAgo, 0, 0, 0, 0, 0, 0);
        stats.create("BROWSER", "b.com", ConnectionType.WIFI, 1, "h", 80, 30, 300, 0, 0, now, 0, 0, 0, 0, 0, 0);
        stats.create("MAIL", "c.com", ConnectionType.CELLULAR, 1, "h", 80, 5, 50, 0, 0, now, 0, 0, 0, 0, 0, 0);

        List<AcctDomain> week = new StatisticsReport().getWeeklyTopSaversDataPoints(app);
        assertEquals(2, week.size());
        // Row order isn't fixed, so the BROWSER entry is picked by its stat source.
        AcctDomain browser = week.get(0).getStatSource().equals("BROWSER") ? week.get(0) : week.get(1);
        // 1000 + 300 bytes and 100 + 30 savings come from the two BROWSER records; the MAIL record
        // is counted apart.
        assertEquals(1300, browser.getBytes());
        assertEquals(130, browser.getTotalSavings());
        // a running total over the seven days: 100 from three days ago on, 130 today
        assertEquals(0, browser.getSeries().getY(2), 0);
        assertEquals(100, browser.getSeries().getY(3), 0);
        assertEquals(130, browser.getSeries().getY(6), 0);

        StatisticsProvider provider = Robolectric.setupContentProvider(ExternalStatsProvider.class);
        // Every unit, DAILY included, counts all three records over two rows, one per stat source:
        // 1000 + 300 + 50 = 1350 traffic and 100 + 30 + 5 = 135 savings.
        for (String unit : new String[] {StatisticsProvider.DAILY, StatisticsProvider.WEEKLY, StatisticsProvider.MONTHLY}) {
            Cursor c = provider.query(Uri.parse("content://stats/" + unit), null, null, null, null);
            assertEquals(unit, 2, c.getCount());
            long traffic = 0;
            long savings = 0;
            while (c.moveToNext()) {
                traffic += c.getLong(StatisticsProvider.COL_TOTAL_TRAFFIC);
                savings += c.getLong(StatisticsProvider.COL_SAVINGS);
            }
            assertEquals(unit, 1350, traffic);
            assertEquals(unit, 135, savings);
        }
        // An unknown unit gives an empty cursor, not an error.
        assertFalse(provider.query(Uri.parse("content://stats/yearly"), null, null, null, null).moveToFirst());
    }
}
