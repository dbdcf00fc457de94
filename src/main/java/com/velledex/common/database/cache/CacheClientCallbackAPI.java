package com.velledex.common.database.cache;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.accounts.Account;
import com.velledex.web.http.HttpRequest;

/**
 * Callback methods used by the cache to communicate back to a "client".
 */
public interface CacheClientCallbackAPI
{
	/**
	 * Determines if a given request is currently in Scout control.
	 * @param app The Account to check.
	 * @param url The URL String to check.
	 * @param postData The request to check.
	 * @param userCrawlRequests The user's crawl requests.
	 * @return true if Scout is enabled for the argument parameters; false otherwise.
	 */
	public boolean isScoutEnabled(final Account app, final String url, final HttpRequest postData, final CrawlRequest[] userCrawlRequests);
}
