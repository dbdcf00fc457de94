/*
 * Drives the console's flush and clear cache tasks against a real account cache folder. setUp
 * creates an account and writes two entries into its cache folder, each a body file plus a
 * .responseheaders file naming its request URL. It then queues a rebuild of the sorted cache list
 * so the engine knows both entries. Each test runs a delegate, waits for the cache cleaner and
 * checks which files remain.
 */
package com.velledex.manager.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.CacheDir;
import com.velledex.manager.CacheUsage;
import com.velledex.manager.ManagerTestEnv;
import com.velledex.manager.servers.LocalAccountManager;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The console's cache tasks: flush cached URLs by pattern, clear an account's cache. */
public class CacheTaskDelegatesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Account acct;
	private File dir;

	@Before
	public void setUp() throws Exception {
		ManagerTestEnv.start(tmp.getRoot(), "");
		acct = new Account(51);
		acct.setUrl("http://c.example/");
		// The server oid 77 is the value the flush task's JSON names in accountServerOid.
		acct.setServerOid(77);
		acct.setCacheMax(10, 100);
		LocalAccountManager.getInstance().createObject(acct);
		dir = new File(CacheDir.getAcctCacheDir(acct));
		for (String key : new String[] { "news", "img" }) {
			FileUtils.writeStringToFile(new File(dir, key + ".responseheaders"),
					"HTTP/1.1 200 OK\r\nX-Mobo-Request-Url: http://c.example/" + key + "/1\r\n\r\n", "UTF-8");
			FileUtils.writeByteArrayToFile(new File(dir, key), new byte[10]);
		}
		CacheUsage.INSTANCE.enqueueBuildSortedCacheList(new Account[] { acct });
	}

	@After
	public void tearDown() {
		ManagerTestEnv.stop();
	}

	@Test
	public void flushRemovesOnlyTheEntriesWhoseUrlMatches() throws Exception {
		FlushCacheTaskDelegate flush = new FlushCacheTaskDelegate();
		flush.setAccountStore(new DefaultAccountStore());
		flush.configureTask(Collections.singletonMap("FLUSH_CACHE_ACCOUNT",
				"[{\"accountServerOid\":77,\"cacheUrls\":[{\"urlExpiration\":{\"urlPattern\":\"http://c\\\\.example/news/.*\"}}]}]"));
		flush.processTask("agent-1");
		// Removal runs on the cleaner's executor, so the files are checked only after that queue
		// has drained.
		ManagerTestEnv.waitForCleaner();
		assertFalse(new File(dir, "news").exists() || new File(dir, "news.responseheaders").exists());
		assertTrue(new File(dir, "img").exists() && new File(dir, "img.responseheaders").exists());
	}

	@Test
	public void clearEmptiesTheNamedAccountsCacheAndRejectsAnUnknownOne() throws Exception {
		ClearCacheTaskDelegate clear = new ClearCacheTaskDelegate();
		java.util.Map params = new java.util.HashMap();
		// An empty user plus the base URL select the account created in setUp.
		params.put("ACCOUNT_USER", "");
		params.put("ACCOUNT_BASEURL", "http://c.example/");
		clear.configureTask(params);
		assertEquals("Purged cache: baseUrl=http://c.example/ accountUser=", clear.processTask("agent-1"));
		ManagerTestEnv.waitForCleaner();
		assertFalse(new File(dir, "news").exists() || new File(dir, "img").exists());

		// The same map is reused and the delegate is reconfigured; no account has this URL, so
		// processTask throws.
		params.put("ACCOUNT_BASEURL", "http://other.example/");
		clear.configureTask(params);
		try {
			clear.processTask("agent-1");
			fail();
		} catch (RuntimeException expected) {
			assertEquals("Invalid account given: http://other.example/", expected.getMessage());
		}
	}
}
