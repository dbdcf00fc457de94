/*
 * Mirrors pending crawl-request notifications into the account pending-requests store reached
 * through CacheEngineStatics. A new item first flags its account as server-modified and is then
 * added, while a deleted item is only removed. The class holds no state, stop does nothing, and
 * every failure is logged rather than thrown back to the notifier.
 */
package com.velledex.cache.pending;

import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.cache.PendingCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

public class CacheEnginePendingCallbackServer implements PendingCallbackAPI
{
   final protected static Logger LOGGER = MoboLogger.INSTANCE.getLogger(CacheEnginePendingCallbackServer.class
         .getName());

   public CacheEnginePendingCallbackServer()
   {

   }

   /**
    * When PendingRequestServer detects a new item, add it to the AccountPendingRequests
    */
   @Override
   public void notifyPending(CrawlRequest request)
   {
      try
      {
         LOGGER.warn("Notify pending item: acct=" + request.getAcctUid() + " item=" + request.toString() + " itemUid="
               + request.getUid());

         // Flags the account before the request is stored, so the flag is already set by the time
         // the item becomes visible in the store.
         CacheEngineStatics.getInstance().setServerModified(request.getAcctUid());

         CacheEngineStatics.getInstance().getAccountPendingRequestsAPI().addCrawlRequest(request);
      }
      catch (Throwable e)
      {
         // Catching Throwable, Errors included, keeps any failure from reaching the notifier; the
         // request is then simply not recorded.
         LOGGER.fatal("Unexpected error", e);
      }
   }

   /**
    * No resources are held, so there is nothing to release.
    */
   @Override
   public void stop()
   {
   }

   /**
    * When PendingRequestServer detects a deleted item, remove it from the AccountPendingRequests
    */
   @Override
   public void notifyPendingDeleted(CrawlRequest request)
   {
      try
      {
         LOGGER.warn("Deleted pending item: acct=" + request.getAcctUid() + " item=" + request.toString());

         // Unlike notifyPending, a deletion does not mark the account as server-modified.
         CacheEngineStatics.getInstance().getAccountPendingRequestsAPI().deleteCrawlRequest(request);
      }
      catch (Throwable e)
      {
         LOGGER.fatal("Unexpected error", e);
      }
   }

}
