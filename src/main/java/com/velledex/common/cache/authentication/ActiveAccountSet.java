package com.velledex.common.cache.authentication;

import com.velledex.common.database.accounts.Account;

/**
 * Tracks the single active authentication account.
 */
public class ActiveAccountSet {
	
	/**
	 * The singleton instance of this class.
	 */	
	private static ActiveAccountSet _instance = null;
	
	/**
	 * The active authentication account.
	 */
	private Account _activeAccount = null;
	
	/**
	 * Return the instance of this class and instantiate the instance if
     * necessary. Instantiate the instance and return the instance.
     */
	public synchronized static ActiveAccountSet getInstance()
    {
		// The instance is created lazily under the class lock, so concurrent first calls share one
		// instance.
		if( _instance == null )
		{
			_instance = new ActiveAccountSet();
		}
        return _instance;
    }
	
	/**
	 * Instantiate an ActiveAccountSet instance.
	 */
	private ActiveAccountSet()
	{
	}
	
	public synchronized void clearActiveAccounts()
	{
		// At most one account is active. Setting a new one replaces it, and clearing leaves null.
		_activeAccount = null;
	}
	
	public synchronized Account getActiveAccount()
	{
		return _activeAccount;
	}

	public synchronized void setActiveAccount(Account acct)
	{
		_activeAccount = acct;
	}

}
