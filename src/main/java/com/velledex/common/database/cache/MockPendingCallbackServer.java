package com.velledex.common.database.cache;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.core.LocalObjectServer;

/** Mock pending callback server that does nothing */
public class MockPendingCallbackServer implements PendingCallbackAPI, LocalObjectServer {
    /**
     * Notifications are discarded and no method throws RemoteException.
     */
    public MockPendingCallbackServer()
    {
    }

    /**
     * Starts the server; does nothing.
     */
    public void start() {
    }

    /**
     * Stops the server; does nothing.
     */
    public void stop() {
    }
    
    /**
     * Gets the server name.
     * @return always null
     */
    public String getMyName() {
        // Callers of this mock must accept a null name.
        return null;
    }

    /**
     * Called when a crawlRequest is added to the Pending table; does nothing.
     */
    public void notifyPending(CrawlRequest crawlRequest) {
    }

    /**
     * Called when a crawlRequest is deleted from the Pending table; does nothing.
     */
    public void notifyPendingDeleted(CrawlRequest crawlRequest) {
    }
}
