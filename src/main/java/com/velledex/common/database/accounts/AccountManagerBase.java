package com.velledex.common.database.accounts;

/**
 * Holds the name of the account manager.
 */
public final class AccountManagerBase {
	/**
	 * Shared constant. The private constructor prevents instantiation.
	 */
	public static final String			NAME = "AccountManager";
		
	private AccountManagerBase() {
	}
}
