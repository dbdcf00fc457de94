/*
 * Robolectric tests that write statistics rows through the data sources backed by
 * DataUsageOpenHelper and read them back. They cover user and monthly statistics, daily cached
 * bytes by connection type, domain statistics posted once, tracked resources picked by repeat
 * criteria and response hashes reset by domain. Each data source is built on the test application
 * context and opened before any create or select. freshHelper clears the helper's static INSTANCE
 * by reflection before each test.
 */
package com.velledex.common.database.datasources;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.velledex.common.database.rows.DailyDomainCachedBytesRow;
import com.velledex.common.database.rows.DomainRepeatCachableBytesRow;
import com.velledex.common.database.rows.DomainStatisticRow;
import com.velledex.common.database.rows.RepeatResponsesByAccountRow;
import com.velledex.common.database.rows.Row;
import com.velledex.common.database.sqlite.DataUsageOpenHelper;
import com.velverex.agent.messaging.model.ConnectionType;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Statistics written and read back through the data sources of datausage.db. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataSourcesTest {
    private Context ctx;

    @Before
    public void freshHelper() throws Exception {
        // the helper is a process-wide singleton; each test has its own application and files
        Field f = DataUsageOpenHelper.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void userAndMonthlyStatistics() throws Exception {
        UserStatisticDataSource user = new UserStatisticDataSource(ctx);
        user.open();
        user.create("BROWSER", "a.com", ConnectionType.WIFI, 1, "h", 80, 10, 100, 5, 6, 1000, 0, 0, 1, 2, 3, 4);
        // The two rows differ only in 1000 versus 2000, so the 1500–3000 window below keeps just
        // the second while 0–3000 keeps both.
        user.create("BROWSER", "a.com", ConnectionType.WIFI, 1, "h", 80, 10, 100, 5, 6, 2000, 0, 0, 1, 2, 3, 4);
        assertEquals(20, user.getTotalBytesToFromServer(0, 3000));
        assertEquals(3, user.getTotalEncryptedBytes(1500, 3000));
        // Both rows share referer and stat source, so they collapse into one group totalling 200
        // bytes.
        List grouped = user.selectAllGroupByRefererAndStatSource(0, 3000);
        assertEquals(1, grouped.size());
        assertEquals(200, ((Row) grouped.get(0)).getBytesTotal());

        MonthlyStatisticDataSource monthly = new MonthlyStatisticDataSource(ctx, ctx.getSharedPreferences("t", 0));
        monthly.open();
        // The apostrophe in the domain checks that the update statement and the select both cope
        // with a quote in the value.
        Row m = monthly.create("SYNC", "o'k.com", ConnectionType.CELLULAR, 2, "h", 443, 7, 70, 1, 2, 500, 0, 0, 1, 1, 1, 1);
        assertEquals(ConnectionType.CELLULAR, m.getConnectionType());
        m.setBytesTotal(90);
        // getUpdateStatement builds the SQL from the row's current fields, so the changed total
        // must be set on the row before the statement is built.
        monthly.executeSQL(monthly.getUpdateStatement(m));
        List back = monthly.selectAll("o'k.com", 500);
        assertEquals(1, back.size());
        assertEquals(90, ((Row) back.get(0)).getBytesTotal());
        // Only the first call returns true; the state lives in the SharedPreferences passed to the
        // constructor, so the second call sees the check already taken.
        assertTrue(monthly.isMonthlyStatsUpdateRequired());
        assertFalse(monthly.isMonthlyStatsUpdateRequired());
    }

    @Test
    public void monthlyUpdateKeepsTheConnectionType() throws Exception {
        MonthlyStatisticDataSource monthly = new MonthlyStatisticDataSource(ctx, ctx.getSharedPreferences("t", 0));
        monthly.open();
        Row m = monthly.create("SYNC", "c.com", ConnectionType.CELLULAR, 2, "h", 443, 7, 70, 1, 2, 500, 0, 0, 1, 1, 1, 1);
        // Updating a row unchanged must not reset its connection type.
        monthly.executeSQL(monthly.getUpdateStatement(m));
        assertEquals(ConnectionType.CELLULAR, ((Row) monthly.selectAll("c.com", 500).get(0)).getConnectionType());
    }

    @Test
    public void dailyCachedBytesWithoutConnection() throws Exception {
        DailyDomainCachedBytesDataSource daily = new DailyDomainCachedBytesDataSource(ctx);
        daily.open();
        // Rows stored with ConnectionType.NONE must be found again by a query for NONE.
        daily.create("a.com", 100, 5, ConnectionType.NONE);
        List none = daily.get(0, 200, ConnectionType.NONE);
        assertEquals(1, none.size());
        assertEquals(5, ((DailyDomainCachedBytesRow) none.get(0)).getBytesFromCache());
    }

    @Test
    public void domainStatisticsPostedToMmcOnce() throws Exception {
        DomainStatisticDataSource domains = new DomainStatisticDataSource(ctx);
        domains.open();
        domains.create("a.com", "BROWSER", "b", ConnectionType.WIFI, null, false, "PROXY", true, 0, "h", 80,
                1000, 800, 50, 40, 30, 600, 10, 8, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0);
        List<DomainStatisticRow> due = domains.selectPostToMMC(0, 1000, "10");
        assertEquals(1, due.size());
        // markAsPostedToMMC reports one row marked, and afterwards even a wider window finds
        // nothing due.
        assertEquals(1, domains.markAsPostedToMMC(due, 1000));
        assertTrue(domains.selectPostToMMC(0, 2000, "10").isEmpty());

        TrackedResourceDataSource resources = new TrackedResourceDataSource(ctx);
        resources.open();
        resources.create("a.com", "r1", 2, 6000, 1, 100);
        resources.create("a.com", "r2", 1, 9000, 1, 100);
        resources.create("b.com", "r3", 3, 9000, 1, 100);
        // Expected: only a.com, with 6000 repeat bytes, so r2's 9000 is not counted and b.com is
        // left out entirely.
        List matching = resources.getDomainsMatchingRequestCriteria(5, 5000);
        assertEquals(1, matching.size());
        assertEquals("a.com", ((DomainRepeatCachableBytesRow) matching.get(0)).getDomain());
        assertEquals(6000, ((DomainRepeatCachableBytesRow) matching.get(0)).getRepeatBytes());

        DailyDomainCachedBytesDataSource daily = new DailyDomainCachedBytesDataSource(ctx);
        daily.open();
        daily.create("a.com", 100, 7, ConnectionType.WIFI);
        daily.create("a.com", 100, 9, ConnectionType.CELLULAR);
        // The WiFi query returns only the row with 7, not the cellular row with 9 for the same
        // domain and time.
        List wifi = daily.get(0, 200, ConnectionType.WIFI);
        assertEquals(1, wifi.size());
        assertEquals(7, ((DailyDomainCachedBytesRow) wifi.get(0)).getBytesFromCache());
    }

    @Test
    public void responseHashResetByDomain() throws Exception {
        ResponseHashDataSource hashes = new ResponseHashDataSource(ctx);
        hashes.open();
        hashes.add(1, "http://a.com/x", "h", "A", 10);
        // The host here is upper case, yet reset("a.com") removes both a.com rows, taking the
        // total from 220 (10+10+100+100) to 200.
        hashes.add(1, "http://A.com/y", "h", "A", 10);
        hashes.add(1, "http://b.com:81/x", "h", "B", 100);
        hashes.add(1, "http://b.com:81/y", "h", "B", 100);
        RepeatResponsesByAccountRow row = (RepeatResponsesByAccountRow) hashes.selectAll().get(0);
        assertEquals(4, row.getRepeatResponseTotalCount());
        assertEquals(220, row.getRepeatResponseTotalBytes());
        hashes.reset("a.com");
        row = (RepeatResponsesByAccountRow) hashes.selectAll().get(0);
        assertEquals(200, row.getRepeatResponseTotalBytes());
        // A differently cased domain still clears the b.com rows, even though their URLs carry
        // port 81, leaving nothing.
        hashes.reset("B.com");
        assertTrue(hashes.selectAll().isEmpty());
    }
}
