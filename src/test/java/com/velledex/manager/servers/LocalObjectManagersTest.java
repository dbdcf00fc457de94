/*
 * Exercises the local account and preferences managers over the NeoDatis file that ManagerTestEnv
 * opens. One test walks an account through create, find by uid, update and delete, including the
 * errors for a missing account. Another writes accounts while a second thread reads preferences,
 * then restarts the environment to prove every write reached the file. The last checks that
 * updating preferences changes the single stored object.
 */
package com.velledex.manager.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountManagerMatcher;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.ManagerTestEnv;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The serial object managers' requests to the object database (a NeoDatis file). */
public class LocalObjectManagersTest {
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
	public void accountsAreCreatedFoundUpdatedAndDeleted() throws Exception {
		LocalAccountManager accounts = LocalAccountManager.getInstance();
		for (int uid = 11; uid <= 12; uid++) {
			Account a = new Account(uid);
			a.setUrl("http://a" + uid + ".example/");
			a.setEnabled(true);
			accounts.createObject(a);
		}
		assertEquals(2, accounts.getAll().length);
		Account b = (Account) accounts.getFirst(new AccountManagerMatcher(12));
		assertEquals("http://a12.example/", b.getUrl());

		b.setEnabled(false);
		accounts.updateObject(b);
		// Reading back through a new getFirst shows the update was stored, and the other account
		// is untouched.
		assertFalse(((Account) accounts.getFirst(new AccountManagerMatcher(12))).isEnabled());
		assertTrue(((Account) accounts.getFirst(new AccountManagerMatcher(11))).isEnabled());

		accounts.deleteObject(b);
		assertEquals(1, accounts.getAll().length);
		try {
			// A matcher that finds nothing makes getFirst throw rather than return null.
			accounts.getFirst(new AccountManagerMatcher(12));
			fail();
		} catch (NotFoundException expected) {
		}
		try {
			// Deleting an account that is already gone fails with ObjectManagerException.
			accounts.deleteObject(b);
			fail();
		} catch (ObjectManagerException expected) {
		}
	}

	@Test
	public void accountsWrittenWhilePreferencesAreReadAllReadBackAfterARestart() throws Exception {
		LocalPreferencesManager prefs = LocalPreferencesManager.getInstance();
		AtomicReference<Throwable> failed = new AtomicReference<>();
		Thread reader = new Thread(() -> {
			try {
				for (int i = 0; i < 200; i++) {
					prefs.getAll(null);
				}
			} catch (Throwable t) {
				// An exception in the reader thread would not fail the test by itself, so it is
				// kept here and checked after join.
				failed.set(t);
			}
		});
		reader.start();
		for (int uid = 11; uid <= 110; uid++) {
			Account a = new Account(uid);
			a.setUrl("http://a" + uid + ".example/");
			LocalAccountManager.getInstance().createObject(a);
		}
		reader.join();
		assertNull(failed.get());
		// Starting again stops the managers and reopens the same database file, so the count
		// checks what was persisted.
		ManagerTestEnv.start(tmp.getRoot(), "");
		assertEquals(100, LocalAccountManager.getInstance().getAll().length);
	}

	@Test
	public void thePreferencesObjectIsUpdatedInPlace() throws Exception {
		LocalPreferencesManager prefs = LocalPreferencesManager.getInstance();
		// With a null matcher, getFirst returns the Preferences object that start created.
		Preferences p = prefs.getFirst(null);
		p.setManagementConsoleOwnerGuid("owner-1");
		prefs.updateObject(p);

		Preferences[] all = prefs.getAll(null);
		// There is still one object, so the update replaced the stored preferences instead of
		// adding a second.
		assertEquals(1, all.length);
		assertEquals("owner-1", all[0].getManagementConsoleOwnerGuid());
	}
}
