/*
 * Feeds request statistics for one domain into the intermediate aggregator and checks the single
 * domain row written to SQLite. The final aggregator is a shared instance, so the test first sets
 * on it every data source, the intermediate storage, the global config and the account store. The
 * intermediate aggregator is given the same storage. The rows are read right after aggregate
 * returns, so both stages complete within that call.
 */
package com.velledex.manager.datausage;

import android.app.Application;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.datasources.DailyDomainCachedBytesDataSource;
import com.velledex.common.database.datasources.DomainStatisticDataSource;
import com.velledex.common.database.datasources.MonthlyStatisticDataSource;
import com.velledex.common.database.datasources.UserStatisticDataSource;
import com.velledex.common.database.rows.DomainStatisticRow;
import com.velledex.common.datausage.RequestStatistic;
import com.velledex.manager.ManagerTestEnv;
import com.velledex.manager.agent.DefaultAccountStore;
import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Request statistics aggregated in two stages into the SQLite domain statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class DataUsageAggregatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		ManagerTestEnv.stop();
	}

	/**
	 * Builds a request for a.example in which only the bytes in from the network and the bytes in
	 * from the cache vary; every other field is fixed.
	 */
	private static RequestStatistic stat(long inFromNetwork, long inFromCache) {
		return new RequestStatistic("a.example", "browser", "Browser", "a.example", "/r", 10, 0, inFromNetwork, inFromCache,
				true, false, "NORMAL", true, ConnectionType.WIFI, "", 0, "", 0, false, 0, 0, 0, 0, 0, 0, 0);
	}

	@Test
	public void aDomainsRequestsBecomeOneDomainRow() throws Exception {
		ManagerTestEnv.start(tmp.getRoot(), "");
		Context ctx = RuntimeEnvironment.getApplication();
		DomainStatisticDataSource domains = new DomainStatisticDataSource(ctx);
		DataUsageAggregator agg = DataUsageAggregator.INSTANCE;
		agg.setDomainStatisticDataSource(domains);
		agg.setDailyDomainCachedBytesDataSource(new DailyDomainCachedBytesDataSource(ctx));
		agg.setUserStatisticsDataSource(new UserStatisticDataSource(ctx));
		agg.setMonthlyStatisticDataSource(new MonthlyStatisticDataSource(ctx, PreferenceManager.getDefaultSharedPreferences(ctx)));
		agg.setDataUsageIntermediateStorage(DataUsageIntermediateStorage.INSTANCE);
		agg.setGlobalConfig(MoboConfigInstance.get().getGlobal());
		agg.setAccountStore(new DefaultAccountStore());
		DataUsageAggregatorIntermediate.INSTANCE.setDataUsageIntermediateStorage(DataUsageIntermediateStorage.INSTANCE);

		domains.getDataSource().open();
		// Deleting the domain first means any row found afterwards comes from this run alone.
		domains.delete("a.example"); // none left by other tests
		domains.getDataSource().close();
		// The map keys statistics by domain, and both requests go under a.example.
		DataUsageAggregatorIntermediate.INSTANCE.aggregate(Collections.singletonMap("a.example", Arrays.asList(stat(500, 0), stat(0, 300))));

		domains.getDataSource().open();
		List rows = domains.selectAll("a.example");
		domains.getDataSource().close();
		assertEquals(1, rows.size());
		DomainStatisticRow row = (DomainStatisticRow) rows.get(0);
		assertEquals("a.example", row.getDomain());
		// The total adds both requests' network and cache bytes, 500 + 0 + 0 + 300 = 800, while
		// the cache column keeps only the 300.
		assertEquals(800, row.getBytesInTotal());
		assertEquals(300, row.getBytesInFromCache());
		// Two requests for the same domain merge into one row with a count of two.
		assertEquals(2, row.getRequests());
	}
}
