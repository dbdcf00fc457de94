/*
 * Registers accounts, submits pending crawl requests by id, lists requests per account, and
 * deletes pending or finished ones; deleteDone takes an age in milliseconds and returns an int.
 */
package com.velledex.manager;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.crawl.CrawlStatus;
import com.velledex.common.database.accounts.Account;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public interface PendingRequesterAPI
{

   public void register( Account acct );

   public void unregister( Account acct );

   public Future submit( int reqId );

   public void deletePending( Account acct );

   public void cleanupCrawlRequest( CrawlRequest request, CrawlStatus status );

   public int deleteDone( long agedMs );

   /**
    * Thirty seconds expressed in milliseconds, so 30000.
    */
   public static final long EXIT_DELAY = TimeUnit.SECONDS.toMillis( 30 );

   public CrawlRequest[] getRequests( int acctUid, boolean includeSystemItems, boolean done, boolean sort );

}
