package com.velledex.common.cache.authentication;

import com.velledex.utilities.SimpleCallbackAPI;

/**
 * Tracks which authentication accounts have already been checked.
 */
public interface AppDetectedAccountsAPI extends SimpleCallbackAPI {

	/**
	 * Check whether an authentication account has been checked.
	 * 
	 * @param acctIndex
	 *            The authentication account uid.
	 */
	boolean isAccountChecked(int acctIndex);

	/**
	 * Mark an authentication account as checked.
	 * 
	 * @param acctIndex
	 *            The authentication account uid.
	 */
	void setAccountChecked(int acctIndex);

}
