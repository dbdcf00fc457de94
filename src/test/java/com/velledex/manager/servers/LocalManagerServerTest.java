/*
 * Runs the local manager server in a test environment that is started in a temporary folder for
 * each test and stopped after it. One test adds two accounts for the same site, keeps only the
 * first, and checks that the cache usage reported for it is counted. The other test runs a command
 * whose output exceeds what a pipe holds.
 */
package com.velledex.manager.servers;

import static org.junit.Assert.assertEquals;

import com.velledex.common.database.accounts.Account;
import com.velledex.manager.CacheUsage;
import com.velledex.manager.ManagerTestEnv;
import com.velledex.manager.ManagerUtility;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The in-process manager server over the local account and preferences managers. */
public class LocalManagerServerTest {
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

	private static Account account(int uid) throws Exception {
		Account a = new Account(uid);
		a.setUrl("http://s.example/");
		a.setCacheMax(10, 100);
		return a;
	}

	@Test
	public void addsAnAccountOnceAndCountsItsCacheUsage() throws Exception {
		LocalManagerServer server = new LocalManagerServer();
		server.addServer(account(41), false);
		server.addServer(account(42), false); // same site: ignored
		Account[] accounts = server.getAccounts();
		assertEquals(1, accounts.length);
		assertEquals(41, accounts[0].getUid());

		server.reportCacheUsage(41, Collections.emptySet(), 100);
		// Waiting on an empty task here lets the usage report queued before it be handled before
		// the check, given that the executor runs its tasks in order.
		CacheUsage.INSTANCE.getThreadExecutor().submit(new Runnable() {
			public void run() {
			}
		}).get();
		assertEquals(100, CacheUsage.INSTANCE.getAccountCacheUsage(accounts[0]));
	}

	@Test(timeout = 30000)
	public void commandWithMoreOutputThanAPipeHoldsRunsToItsEnd() {
		// Writes 1,000,000 zero bytes; the 30 s timeout turns a hang into a failure.
		ManagerUtility.callEXE("head -c 1000000 /dev/zero");
	}
}
