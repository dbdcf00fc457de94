/*
 * Callbacks for when a pending crawl request is added, deleted or updated.
 */
package com.velledex.manager;

import com.velledex.common.crawl.CrawlRequest;

public interface PendingItemsListenerAPI
{

   public void pendingItemAdded( CrawlRequest pending );

   public void pendingItemDeleted( CrawlRequest pending );

   public void pendingItemUpdated( CrawlRequest pending );

}
