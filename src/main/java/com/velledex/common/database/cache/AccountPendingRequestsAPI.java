package com.velledex.common.database.cache;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.core.ObjectManagerAPI;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.rmi.RemoteException;

import java.util.Set;

/**
 * A cache of pending crawl requests kept per account uid.
 */
public interface AccountPendingRequestsAPI
{
	public void addCrawlRequest(final CrawlRequest newRequest);
	/**
	 * Adds an array of CrawlRequests to an acct's pending requests cache.
	 * @param acctUid
	 * @param crawlRequests
	 */
	public void addCrawlRequests(final int acctUid, final CrawlRequest[] crawlRequests);
	public void deleteCrawlRequest(final CrawlRequest deleteRequest);
	/**
	 * Gets an acct's set of CrawlRequests from the pending requests cache.
	 * @param acctUid
	 * @return the set of requests, or null if the acct has none cached
	 */
	public Set getCrawlRequests(final int acctUid);
    /**
     * @return true if there's any Crawl Requests in cache, regardless of what account it belongs to.
     */
    public boolean hasCrawlRequests();
	/**
	 * Loads an account's requests from the object manager, adds them to the cache and returns
	 * them. Errors propagate without changing the cache.
	 */
	public CrawlRequest[] refreshCrawlRequests(final int acctUid, final ObjectManagerAPI om)
		throws ObjectManagerException, RemoteException;
	public void uninitialize();
}
