package com.velledex.common.database.cache;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.rmi.Remote;
import com.velledex.rmi.RemoteException;

/**
 * Remote callback for notifications about pending crawl requests.
 */
public interface PendingCallbackAPI extends Remote {
    /**
     * Stops the callback.
     */
    public void stop();

    /**
     * Sends a notification that a crawl request is pending.
     * @param crawlRequest CrawlRequest instance
     * @exception RemoteException if connection fails
     */
    public void notifyPending(CrawlRequest crawlRequest) throws RemoteException;

    /**
     * Sends a notification that a pending crawl request was deleted.
     * @param crawlRequest CrawlRequest instance
     * @exception RemoteException if connection fails
     */
    public void notifyPendingDeleted(CrawlRequest crawlRequest) throws RemoteException;
}
