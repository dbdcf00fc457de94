/*
 * Checks CacheUsage's accounting and least-recently-used eviction for one account's cache folder;
 * the work runs on the background cleaner that ManagerTestEnv starts, and each step waits for it.
 * Each entry is three files named from its key: an empty .bdy, a 400 KB data file and an empty
 * .responseheaders file whose modification time gives its age. Building the sorted list yields the
 * usage; updateCacheUsage marking k3 as used then triggers eviction of the oldest entry.
 */
package com.velledex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.CacheDir;
import com.velledex.manager.servers.LocalAccountManager;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Cache usage of an account's cache folder and its least-recently-used eviction. */
public class CacheUsageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		ManagerTestEnv.start(tmp.getRoot(), "");
	}

	@After
	public void tearDown() {
		ManagerTestEnv.stop();
	}

	@Test
	public void evictsTheLeastRecentlyUsedEntriesOnceUsagePasses105Percent() throws Exception {
		Account acct = new Account(31);
		acct.setUrl("http://a.example/");
		acct.setCacheMax(1, 100);
		// The account is stored with the account manager so CacheUsage can look it up by uid 31
		// later.
		LocalAccountManager.getInstance().createObject(acct);
		File dir = new File(CacheDir.getAcctCacheDir(acct));
		for (int i = 1; i <= 3; i++) {
			FileUtils.writeByteArrayToFile(new File(dir, "k" + i + ".bdy"), new byte[0]);
			FileUtils.writeByteArrayToFile(new File(dir, "k" + i), new byte[400 * 1024]);
			File key = new File(dir, "k" + i + ".responseheaders");
			FileUtils.writeByteArrayToFile(key, new byte[0]);
			// Times 1000000, 2000000 and 3000000 make k1 the oldest and k3 the newest entry.
			key.setLastModified(1000000L * i);
		}
		CacheUsage.INSTANCE.enqueueBuildSortedCacheList(new Account[] { acct });
		// Building the list is only enqueued, so the test waits for the cleaner before reading
		// usage.
		ManagerTestEnv.waitForCleaner();
		// Only the data files count: 3 × 400 KB = 1200 KB, since the .bdy and header files are
		// empty.
		assertEquals(1200 * 1024, CacheUsage.INSTANCE.getAccountCacheUsage(acct));

		// k1 is the oldest; k3 just used. Usage 1.2 MB passes 1.05 MB, so one entry goes.
		CacheUsage.INSTANCE.updateCacheUsage(31, Collections.singleton("k3"), 0);
		ManagerTestEnv.waitForCleaner();
		// Eviction removes both the data file and the header file of the evicted entry.
		assertFalse(new File(dir, "k1").exists() || new File(dir, "k1.responseheaders").exists());
		assertTrue(new File(dir, "k2").exists() && new File(dir, "k3").exists());
		// Two 400 KB entries remain, giving 800 KB.
		assertEquals(800 * 1024, CacheUsage.INSTANCE.getAccountCacheUsage(acct));
	}
}
