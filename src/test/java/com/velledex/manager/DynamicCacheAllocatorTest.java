/*
 * Checks how the allocator hands out cache sizes from a given amount of free disk space. Each test
 * starts a fresh manager environment with its own global config lines and creates enabled accounts
 * in the local account manager. It then empties the domain statistics table, so no top sites from
 * other tests sway the result, builds the allocator with init and calls allocate with a free-space
 * figure. It checks the returned byte total and the cache max stored back on the account, and
 * tearDown stops the managers so each test begins from an empty folder.
 */
package com.velledex.manager;

import android.app.Application;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountManagerMatcher;
import com.velledex.common.database.datasources.DailyDomainCachedBytesDataSource;
import com.velledex.common.database.datasources.DomainStatisticDataSource;
import com.velledex.common.database.rows.DomainStatisticRow;
import com.velledex.manager.agent.DefaultAccountStore;
import com.velledex.manager.servers.LocalAccountManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Cache sizes given to accounts from the free disk space. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class DynamicCacheAllocatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		ManagerTestEnv.stop();
	}

	@Test
	public void growsAnAccountToTheDefaultMaxAndDropsItWhenDiskRunsLow() throws Exception {
		// The allocator takes its default max of 20 MB and its free-space floor of 100 MB from
		// these global lines.
		ManagerTestEnv.start(tmp.getRoot(), "  dynamicCacheDefaultMaxMB: 20\n  minFreeSpaceMB: 100\n");
		Account acct = new Account(61);
		acct.setUrl("http://d.example/");
		acct.setCacheMax(5, 500);
		acct.setEnabled(true);
		LocalAccountManager.getInstance().createObject(acct);
		Context ctx = RuntimeEnvironment.getApplication();
		DomainStatisticDataSource domains = new DomainStatisticDataSource(ctx);
		domains.getDataSource().open();
		for (Object row : domains.selectAll()) // no top sites left by other tests
			domains.delete(((DomainStatisticRow) row).getDomain());
		domains.getDataSource().close();
		// The last argument, 50, is the percentage that the comments below apply to free or used
		// space.
		DynamicCacheAllocator alloc = DynamicCacheAllocator.init(false, new DefaultAccountStore(),
				new DailyDomainCachedBytesDataSource(ctx), domains, MoboConfigInstance.get().getGlobal(), 50);

		// 50% of 1000 MB free is far above the account's need: it gets the default max.
		assertEquals(20 * DynamicCacheAllocator.ONEMB, alloc.allocate(1000 * DynamicCacheAllocator.ONEMB));
		// The cache max is stored back on the account in MB, so the 20 MB returned reads back as
		// 20.
		assertEquals(20, ((Account) LocalAccountManager.getInstance().getFirst(new AccountManagerMatcher(61))).getCacheMax());

		// Below the 100 MB free-space floor every account goes.
		alloc.allocate(50 * DynamicCacheAllocator.ONEMB);
		// Below the floor, allocate removes the account from the manager rather than shrinking it,
		// which is why the count drops to zero.
		assertEquals(0, LocalAccountManager.getInstance().getAll().length);
	}

	@Test
	public void growsSeveralAccountsWithinTheBudget() throws Exception {
		ManagerTestEnv.start(tmp.getRoot(), "  dynamicCacheDefaultMaxMB: 20\n");
		for (int uid = 71; uid <= 72; uid++) {
			Account acct = new Account(uid);
			acct.setUrl("http://s" + uid + ".example/");
			acct.setCacheMax(1, 500);
			// Each account already holds 10 MB, so together they make up the 20 MB used in the
			// target below.
			acct.setCacheSize(10 * DynamicCacheAllocator.ONEMB);
			acct.setEnabled(true);
			LocalAccountManager.getInstance().createObject(acct);
		}
		Context ctx = RuntimeEnvironment.getApplication();
		DomainStatisticDataSource domains = new DomainStatisticDataSource(ctx);
		domains.getDataSource().open();
		for (Object row : domains.selectAll())
			domains.delete(((DomainStatisticRow) row).getDomain());
		domains.getDataSource().close();
		DynamicCacheAllocator alloc = DynamicCacheAllocator.init(false, new DefaultAccountStore(),
				new DailyDomainCachedBytesDataSource(ctx), domains, MoboConfigInstance.get().getGlobal(), 50);

		// Target (54 + 20 MB used) * 50% = 37 MB leaves 15 MB above the 2 x 11 MB optimum: 2 MB held plus 15 MB.
		assertEquals(17 * DynamicCacheAllocator.ONEMB, alloc.allocate(54 * DynamicCacheAllocator.ONEMB));
	}
}
