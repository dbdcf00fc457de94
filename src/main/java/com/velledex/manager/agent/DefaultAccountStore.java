/*
 * Implements AccountStore on top of the manager's account object manager, and also drives account
 * services, the cache and the manager GUI. add, remove and both update methods set
 * accountsChanged. refreshAll reloads session accounts only when that flag is set and then clears
 * it, so callers can batch changes and refresh once. Template accounts cascade: removing or
 * updating a template also acts on every listed account whose template UID equals the template's
 * UID. Most object-manager failures are logged and rethrown as RuntimeException.
 */
package com.velledex.manager.agent;

import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.accounts.AccountManagerMatcher;
import com.velledex.common.database.core.ObjectManagerAPI;
import com.velledex.common.database.core.ObjectManagerMatcher;
import com.velledex.common.manager.Manager;
import com.velledex.common.manager.ManagerGUI;
import com.velledex.manager.CacheUsage;
import com.velledex.manager.ManagerAPI;
import com.velledex.manager.ManagerGuiAPI;
import com.velledex.manager.ManagerUtility;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class DefaultAccountStore implements AccountStore {
	private final Logger logger = Logger.getLogger(getClass());
	private final ManagerGuiAPI managerGUI = ManagerGUI.getManagerGUI();
	private final ManagerAPI manager = Manager.getInstance();
	
	private final ObjectManagerAPI accountManager = manager.getAccountManager();
	/**
	 * Every write method sets this flag, and only refreshAll clears it.
	 */
	private boolean accountsChanged = false;

	
	/**
	 * Adds a new account directly to the store.
	 * 
	 * @param a the account object to add.
	 */
	@Override
    public void add(Account a) {
		this.accountsChanged = true;
		try {
			// Templates are only stored here, while ordinary accounts are handed to
			// ManagerUtility.createAndStartAccount instead of being stored directly.
			if(a.isAccountTemplate())
				accountManager.createObject(a);
			else
				ManagerUtility.createAndStartAccount(a, true);
		} catch (Exception e) {
			logger.warn("Error adding incoming Account to store", e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Gets a single account by id.
	 * @param uid the account id to get.
	 * @return the account matching the specified id, null if not in store.
	 */
	@Override
    public Account getAccount(int uid) {
		AccountManagerMatcher am = new AccountManagerMatcher(uid);
		Account acct = null;
		try {
			acct = (Account) accountManager.getFirst(am);
		} catch (NotFoundException e){

		} catch (Exception e) {
			logger.warn("Error querying account store.", e);
			throw new RuntimeException(e);
		}
		return acct;
	}

	
	@Override
    public List getAll() {
		Account[] accounts;
		try {
			accounts = (Account[]) accountManager.getAll();
		} catch (Exception e) {
			logger.warn("Error adding incoming Account to store", e);
			throw new RuntimeException(e);
		}
		// The array is copied into a new list sized to its length.
		ArrayList a = new ArrayList(accounts.length);
		Collections.addAll(a, accounts);
		return a;
	}
	
	@Override
    public List getAll(ObjectManagerMatcher matcher){
		Account[] accounts;
		try {
			accounts = (Account[]) accountManager.getAll(matcher);
		} catch (Exception e) {
			logger.warn("Error adding incoming Account to store", e);
			throw new RuntimeException(e);
		}
		ArrayList a = new ArrayList(accounts.length);
		Collections.addAll(a, accounts);
		return a;
	}
	
	@Override
    public void refreshAll() {
		if (accountsChanged) {
			try {
				// Loading errors are only logged, and the flag is cleared even when loading fails.
				AccountManagerLookup.getInstance().loadSessionAccounts(false);
			} catch (Exception e) {
				logger.error("Error refreshing accounts",e);
			} 
			accountsChanged = false;
		}
	}

	@Override
    public void remove(Account accountToRemove, List storeAccounts) {
		this.accountsChanged = true;
		try {
			if (accountToRemove.isAccountTemplate()) {
				accountManager.deleteObject(accountToRemove);
				// storeAccounts should hold every account, for example from getAll, and each
				// account derived from the removed template is removed too.
				for(Iterator i = storeAccounts.iterator();i.hasNext();){
					Account acct = (Account)i.next();
					try {
						if(acct.getTemplateUid() == accountToRemove.getUid())
							removeAccountFromUI(acct);
					} catch (NotFoundException e) {
					}
				}
			} else
				removeAccountFromUI(accountToRemove);
		} catch (Exception e) {
			logger.warn("Error adding incoming Account to store", e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
    public void update(Account a) {
		// A null account or a UID not found in the store is ignored without error.
		if(a == null)
			return;
		
		this.accountsChanged = true;
		Account currentAccount = getAccount(a.getUid());
		if(currentAccount == null)
			return;
		
		try {
			accountManager.updateObject(a);
		} catch (Exception e) {
			logger.warn("Error adding incoming Account to store", e);
			throw new RuntimeException(e);
		}
		managerGUI.populateServerTable();
		ManagerUtility.startAccountServices(a);
	}
	
	@Override
    public void update(Account newAcct, Account currentAccount, List storeAccounts) {
		this.accountsChanged = true;
		
		try {
			accountManager.updateObject(newAcct);
		} catch (Exception e) {
			logger.warn("Error adding incoming Account to store", e);
			throw new RuntimeException(e);
		}

		if (newAcct.isAccountTemplate()) {
			for (Iterator i = storeAccounts.iterator();i.hasNext();) {
				Account acct = (Account)i.next();
				try {
					if (acct.getTemplateUid() == newAcct.getUid()) {
						// A derived account whose URL still matches the template takes the
						// template's defaults and is saved, and a save error is only logged.
						// Otherwise the account is removed, and a removal error aborts the loop.
						if (newAcct.matchTemplate(acct.getUrl())) {
							AccountHelper.setAccountDefaultFromTemplate(acct, newAcct);
							try {
								accountManager.updateObject(acct);
							} catch (Exception e) {
								logger.warn("Error updating acct: "+acct,e);
							}
						} else {
							try {
								removeAccountFromUI(acct);
							} catch (Exception e) {
								logger.warn("Error trying to remove account: " + acct + ": " + e.getMessage(), e);
								throw new RuntimeException(e);
							}
						}
					}
				} catch (NotFoundException e) {
				}
			}
		}
		managerGUI.populateServerTable();
		ManagerUtility.startAccountServices(newAcct);
	}
	
	/**
	 * Pending requests are cleared and services stopped before the object is deleted. Pending
	 * requests are then cleared again if any remain, after which the cache is purged and the
	 * account is removed from the GUI.
	 */
	private void removeAccountFromUI(Account acct) {
		AccountHelper.deleteAccountPendingRequests(acct);
		ManagerUtility.stopAccountServices(acct, true);
		accountManager.deleteObject(acct);
		
		if (AccountHelper.getPendingItemsCount(acct) > 0) {
			AccountHelper.deleteAccountPendingRequests(acct);
		}

		CacheUsage.INSTANCE.purgeCache(acct, false);
		managerGUI.deleteAccountFromGui(acct);
	}
	
}
