/*
 * Keeps one process-wide cache that maps each account uid to a set of pending CrawlRequests, with
 * every access to the map synchronized on the map itself. Single and batch adds go through
 * addRequest, which swaps an equal request for the incoming object. refreshCrawlRequests queries
 * an ObjectManagerAPI for one account's requests and merges them in through addCrawlRequests, so
 * requests already cached but absent from the query stay cached. Readers get copies of a set, and
 * uninitialize empties the whole map.
 */
package com.velledex.common.database.cache;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.crawl.CrawlRequestMatcher;
import com.velledex.common.database.core.ObjectManagerAPI;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.rmi.RemoteException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public enum AccountPendingRequests implements AccountPendingRequestsAPI
{
	INSTANCE; 
    
    private final Logger LOGGER = MoboLogger.INSTANCE.getLogger(AccountPendingRequests.class.getName());

	/**
	 * Keys are account uids and values are raw HashSets of CrawlRequest. Sets are never removed
	 * from the map except by uninitialize, so an account can map to an empty set.
	 */
	private final Map _accountCrawlRequests = new HashMap();
	
	/**
	 * Holds no lock itself, so callers must already be synchronized on _accountCrawlRequests. It
	 * changes the passed set in place and returns that same reference.
	 */
	private Set addRequest(Set requestSet, CrawlRequest newRequest)
	{
		assert(requestSet != null && newRequest != null);
		
        
		// If the item already exists, remove it from the set first so the new one
		// replaces the old one
		if(requestSet.contains(newRequest))
		{
			if(LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Pending item cache: Removing old request: acct="
            			 + newRequest.getAcctUid()
            			 + " item="
            			 + newRequest.toString()
            			 + " requestUid=" +
                         newRequest.getUid());
            }
            
			// HashSet.add leaves an existing equal element in place and ignores the new one, so
			// removing first is what makes the newer object the stored one.
			requestSet.remove(newRequest);
		}

        if(LOGGER.isDebugEnabled())
		{
            LOGGER.debug("Pending item cache: Adding/updating request: acct="
    				 + newRequest.getAcctUid()
    				 + " item="
    				 + newRequest.toString()
    				 + " requestUid=" +
                     newRequest.getUid());
		}
		
		requestSet.add(newRequest);
		
		return requestSet;
	}
	
	public void addCrawlRequest(final CrawlRequest newRequest)
	{
        
        if(LOGGER.isDebugEnabled())
		{
            LOGGER.debug("Pending item cache: addCrawlRequest: adding="
    						 + newRequest.toString()
    						 + " acct=" + newRequest.getAcctUid()
    						 + " requestUid=" + newRequest.getUid());
		}
		
		synchronized(_accountCrawlRequests)
		{
			final Integer key = newRequest.getAcctUid();
			
			Set requestSet = (Set) _accountCrawlRequests.get(key);
			
			if(requestSet == null)
				requestSet = new HashSet();
			
			requestSet = addRequest(requestSet, newRequest);
			
			// Needed when the set was just created; for an existing set it stores the same
			// reference again.
			_accountCrawlRequests.put(key, requestSet);
		}
	}
	
	/**
	 * Adds an array of CrawlRequests to an acct's pending requests cache.
	 * 
	 * @param acctUid
	 * @param crawlRequests
	 */
	public void addCrawlRequests(final int acctUid, final CrawlRequest[] crawlRequests)
	{
        
        if(LOGGER.isDebugEnabled())
		{
            LOGGER.debug("Pending item cache: addCrawlRequests: acctUid=" + acctUid
    						 + " count="
    						 + crawlRequests.length);
		}
		
		synchronized(_accountCrawlRequests)
		{
			final Integer key = acctUid;
			
			Set requestSet = (Set) _accountCrawlRequests.get(key); 
			
			if(requestSet == null)
				requestSet = new HashSet();
			
			// An empty array still leaves an empty set stored for the account, so getCrawlRequests
			// then returns an empty set instead of null.
			for (CrawlRequest request : crawlRequests)
			{
				requestSet = addRequest(requestSet, request);
			}
			
			_accountCrawlRequests.put(key, requestSet);
		}		
	}
	
	public void deleteCrawlRequest(final CrawlRequest deleteRequest)
	{
        
        if(LOGGER.isDebugEnabled())
		{
            LOGGER.debug("Pending item cache: deleteCrawlRequest: deleting="
    						 + deleteRequest.toString() 
    						 + " acct="
    						 + deleteRequest.getAcctUid() 
    						 + " requestUid=" 
    						 + deleteRequest.getUid());
		}
		
		synchronized(_accountCrawlRequests)
		{
			final Integer key = deleteRequest.getAcctUid();
				
			Set requestSet = (Set) _accountCrawlRequests.get(key);
				
			// When the account has no set, nothing happens. A set emptied here stays in the map.
			if(requestSet != null)
			{
				requestSet.remove(deleteRequest);
				_accountCrawlRequests.put(key, requestSet);
			}
		}
	}
	
	/**
	 * Gets an acct's set of CrawlRequests from the pending requests cache.
	 * 
	 * @param acctUid
	 * @return the set of requests, or null if the acct has none cached
	 */
	public Set getCrawlRequests(final int acctUid)
	{
        LOGGER.trace("Pending item cache: getCrawlRequests: acctUid=" + acctUid);
		
		synchronized(_accountCrawlRequests)
		{
			// Returns a copy of the cached set; later adds and deletes do not show up in it.
			final Set requestSet = (Set) _accountCrawlRequests.get(acctUid);
			return (requestSet == null) ? null : new HashSet(requestSet);
		}
	}
    
    /**
     * @return true if there's any Crawl Requests in cache, regardless of what account it belongs to.
     */
    public boolean hasCrawlRequests()
    {
        synchronized (_accountCrawlRequests)
        {
            final Collection set = _accountCrawlRequests.values();
            if (set != null)
            {
                // Because emptied sets remain in the map, each set's contents must be checked; a
                // non-empty map can still hold no requests.
                for (Iterator iterator = set.iterator(); iterator.hasNext();)
                {
                    final Set pendingRequests = (Set) iterator.next();
                    if (!pendingRequests.isEmpty())
                    {
                        return (true);
                    }
                }
            }
            return (false);
        }
    }
	
	public CrawlRequest[] refreshCrawlRequests(final int acctUid, final ObjectManagerAPI om)
		throws ObjectManagerException, RemoteException
	{
        LOGGER.trace("Pending item cache: refreshing requests: acctUid=" + acctUid);
		
		final CrawlRequestMatcher matcher = new CrawlRequestMatcher(Integer.valueOf(acctUid), null, null, null, Boolean.TRUE);
		
		try
		{
			// The result is added on top of what is cached, not used to replace it.
			final CrawlRequest[] reqs = (CrawlRequest[]) om.getAll(matcher);
			
			addCrawlRequests(acctUid, reqs);
			
			return reqs;
		}
		catch (RemoteException e)
		{
            LOGGER.warn("Error retrieving crawlRequests", e);
			throw e;
		}
		catch (ObjectManagerException e)
		{
            LOGGER.warn("Error retrieving crawlRequests", e);
			throw e;
		}
	}
    
    public void uninitialize()
    {
        LOGGER.debug("uninitialize called");
        // Drops every account's set, so getCrawlRequests returns null for all accounts until
        // requests are added again.
        synchronized (_accountCrawlRequests)
        {
            _accountCrawlRequests.clear();
        }
    }
}
