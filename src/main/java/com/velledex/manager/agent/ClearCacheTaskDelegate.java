/*
 * Purges cached data either for every account or for the first account matching a user and a base
 * URL. It returns one "Purged cache" line per account as the task's result data.
 */
package com.velledex.manager.agent;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountManagerMatcher;
import com.velledex.common.manager.Manager;
import com.velledex.manager.CacheUsage;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.Map;

import org.apache.log4j.Logger;

public class ClearCacheTaskDelegate extends AbstractTaskDelegate {

	private static final Logger LOGGER = Logger.getLogger(ClearCacheTaskDelegate.class.getName());

	private String accountUser;
	private String accountBaseUrl;

	@Override
	public void configureTask(Map properties) {

		this.accountUser = (String) properties.get("ACCOUNT_USER");
		this.accountBaseUrl = (String) properties.get("ACCOUNT_BASEURL");

		// Both properties are required, and throwing here makes the processor record
		// MISCONFIGURED. With both missing, the message ends "accountUser accountBaseUrl"; with
		// only the base URL missing, it ends with " accountBaseUrl" after a double space.
		if ((accountUser == null) || (accountBaseUrl == null))
		{
			String msg = "Missing required parameter: ";
			msg += (accountUser == null) ? "accountUser" : "";
			msg += (accountBaseUrl == null) ? " accountBaseUrl" : "";
			throw new RuntimeException(msg);
		}
	}

	@Override
	public String processTask(String agentGuid) {
		String responseData = null;

		try {
			StringBuilder purgedAccounts = new StringBuilder();

			// The literal base URL "ALL" selects every account, with output lines separated by
			// CRLF. A null user prints as empty text.
			if (accountBaseUrl.equals("ALL")) {
				Account accounts[] = Manager.getInstance().getAccountManager().getAll();
				if (accounts != null) {
					for (Account acct : accounts) {
						CacheUsage.INSTANCE.purgeCache(acct, false);
						
						purgedAccounts.append("Purged cache: baseUrl=");
						purgedAccounts.append(acct.getUrl());
						purgedAccounts.append(" accountUser=");
						purgedAccounts.append(acct.getUser() == null ? "" : acct.getUser());
						purgedAccounts.append("\r\n");

						LOGGER.info("processClearCacheTask: purged cache for acct=" + acct.getUid());
					}
				}
			} else {
				AccountManagerMatcher amm = new AccountManagerMatcher(null,
						accountUser.length() == 0 ? null : accountUser, accountBaseUrl, null, null);
				Account acct = (Account) Manager.getInstance().getAccountManager().getFirst(amm);
				CacheUsage.INSTANCE.purgeCache(acct, false);
				purgedAccounts.append("Purged cache: baseUrl=");
				purgedAccounts.append(acct.getUrl());
				purgedAccounts.append(" accountUser=");
				purgedAccounts.append(acct.getUser() == null ? "" : acct.getUser());
				LOGGER.info("processClearCacheTask: purged cache for acct=" + acct.getUid());
			}
			responseData = purgedAccounts.toString();

		} catch (NotFoundException ex) {
			throw new RuntimeException("Invalid account given: " + accountBaseUrl);
		}
		return responseData;
	}
}
