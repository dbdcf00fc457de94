/*
 * Holds the account manager as a single process-wide instance: initInstance creates and starts it,
 * getInstance hands it out, and deinitInstance stops and clears it so it can be created again.
 * Queries select stored Account objects either by equals or by a caller's matcher. Every
 * deleteObject overload casts to Account and funnels into one path.
 */
package com.velledex.manager.servers;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountTemplateMatcher;
import com.velledex.common.database.core.ObjectManagerMatcher;
import com.velledex.common.database.core.Updatable;
import com.velledex.common.manager.MoboMmcLogger;
import com.velledex.common.manager.MoboMmcLoggerFactory;

import org.neodatis.odb.core.query.IQuery;
import org.neodatis.odb.core.query.nq.SimpleNativeQuery;

public class LocalAccountManager extends SerialObjectManager {
	private static final boolean ENABLE_INDEX = false;
	private static final String INDEX_NAME = "uidx-Account-uid";
	private static LocalAccountManager INSTANCE;
	private static final MoboMmcLogger MMC = MoboMmcLoggerFactory
			.getLogger(LocalAccountManager.class);
	private static final String[] INDEX_FIELDS = new String[] { "_uid" };

	/**
	 * Creates a new account manager.
	 */
	public LocalAccountManager(ODBManager odb) {
		super(Account.class, "AccountManager", odb);
	}

	public static synchronized void deinitInstance() {
		if (INSTANCE != null) {
			INSTANCE.stop();
			INSTANCE = null;
		}
	}

	/**
	 * Unlike init and deinit, this method is not synchronized. It throws IllegalStateException
	 * before initInstance has run and after deinitInstance.
	 */
	public static LocalAccountManager getInstance() {
		if (INSTANCE == null) {
			throw new IllegalStateException("Instance not initialized");
		}
		return INSTANCE;
	}

	public static synchronized LocalAccountManager initInstance(ODBManager odb) {
		if (INSTANCE != null) {
			throw new IllegalStateException("Instance already initialized");
		}
		INSTANCE = new LocalAccountManager(odb);
		INSTANCE.start();
		return INSTANCE;
	}

	/**
	 * Selects stored accounts equal to the given one, so the result depends on Account.equals.
	 */
	protected IQuery createQuery(final Account account) {
		return new SimpleNativeQuery() {
			/**
			 * Matches all account objects equal to this account.
			 */
			public boolean match(Account obj) {
				return account.equals(obj);
			}
		};
	}

	protected IQuery createQuery(final ObjectManagerMatcher matcher) {
		return new SimpleNativeQuery() {
			/**
			 * Uses the given matcher to retrieve account objects.
			 */
			public boolean match(Account obj) {
				return matcher.match(obj);
			}
		};
	}

	/**
	 * Any argument that is not an Account fails here with a ClassCastException.
	 */
	protected IQuery createQuery(Updatable obj) {
		return createQuery((Account) obj);
	}

	public void deleteObject(Account account) {
		super.deleteObject(account);
	}

	/**
	 * Both generic overloads cast their argument and delegate to the Account version, which passes
	 * it to the superclass.
	 */
	public void deleteObject(Updatable obj) {
		deleteObject((Account) obj);
	}

	public void deleteObject(Object obj) {
		deleteObject((Account) obj);
	}

	/**
	 * Returns all account objects from the data store.
	 */
	public Account[] getAll() {
		// Uses a default AccountTemplateMatcher built with ENABLE_INDEX. The cast needs the
		// superclass to return an actual Account[] array.
		return (Account[]) super
				.getAll(new AccountTemplateMatcher(ENABLE_INDEX));
	}

	/**
	 * Returns all account objects from the data store, using the matcher as a
	 * filter.
	 */
	public Account[] getAll(ObjectManagerMatcher matcher) {
		// A null matcher falls back to the same default template matcher that getAll() uses.
		return matcher == null ? (Account[]) super.getAll(new AccountTemplateMatcher(
				ENABLE_INDEX)) : (Account[]) super.getAll(matcher);
	}
}
