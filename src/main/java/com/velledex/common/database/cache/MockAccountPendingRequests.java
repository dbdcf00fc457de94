/*
 * Stands in for the account pending-request store without keeping any state: the add, delete and
 * uninitialize calls do nothing, and hasCrawlRequests reports none.
 */
package com.velledex.common.database.cache;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.core.ObjectManagerAPI;

import java.util.Set;

/** Mock account pending requests implementation that does nothing */
public class MockAccountPendingRequests implements AccountPendingRequestsAPI {

    /** Constructs a new instance */
    public MockAccountPendingRequests() {}

    public void addCrawlRequest(CrawlRequest request) {}

    public void addCrawlRequests(int applicationId,
                                 CrawlRequest[] pendingCrawlRequests) {}

    public void deleteCrawlRequest(CrawlRequest request) {}

    public Set getCrawlRequests(int applicationId) {
        // Returns null rather than an empty set, so a caller must test the result before iterating
        // it.
        return null;
    }
    
    public boolean hasCrawlRequests() {
        return false;
    }

    public CrawlRequest[] refreshCrawlRequests(int applicationId,
                                               ObjectManagerAPI requestQueue) {
        // The request queue is never read, and the result is null rather than an empty array.
        return null;
    }

    public void uninitialize() {}
}
