package com.velledex.manager.agent;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerMatcher;

import java.util.List;

/**
 * Account persistence used by task delegates. The processor gives each delegate its own new
 * DefaultAccountStore for each plugin setting.
 */
public interface AccountStore {

	/**
	 * Adds a new account directly to the store.
	 * 
	 * @param newValue the account object to add.
	 */
	public void add(Account newValue);
	
	/**
	 * Gets a single account by id.
	 * @param id the account id to get.
	 * @return the account matching the specified id, null if not in store.
	 */
	public Account getAccount(int id);

	/**
	 * Gets all the accounts in the store.
	 * @return a list of Account objects
	 */
	public List getAll();
	
	/**
	 * Same as getAll(), but returns only the accounts the matcher accepts. The list holds Account
	 * objects.
	 */
	public List getAll(ObjectManagerMatcher matcher );
	
	/**
	 * Refresh the internal account manager.
	 */
	public void refreshAll();
	
	/**
	 * Remove an account from the store.
	 * @param accountToRemove account to be removed
	 * @param storeAccounts list of all the 'storeAccounts' accounts
	 * (cah be returned by call {@link AccountStore#getAll()} 
	 */
	public void remove(Account accountToRemove, List storeAccounts);
	
	/**
	 * Updates an existing account
	 * @param updatedAccount account to be updated
	 */
	public void update(Account updatedAccount);
	
	/**
	 * Updates an existing account
	 * @param updatedAccount account to be updated
	 * @param storeAccounts list of all the 'storeAccounts' accounts 
	 * (cah be returned by call {@link AccountStore#getAll()}
	 */
	public void update(Account updatedAccount, Account originalAccount, List storeAccounts);
}
