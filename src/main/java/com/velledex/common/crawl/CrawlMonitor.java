package com.velledex.common.crawl;

import com.velledex.common.database.accounts.Account;

/**
 * Interface for monitoring the status of requested and performed crawls.
 */

public interface CrawlMonitor {

    /**
     * Cancels the existing crawl request, if any. This method waits until the crawl completes or it has been successfully cancelled.
     *
     * @see #resumeCrawl
     */
    void cancelCrawl();

    /**
     * Gets the account.
     *
     * @return Account
     */
    Account getAccount();

    /**
     * Returns the monitor name.
     *
     * @return String name of the monitor.
     */
    String getName();

    /**
     * Returns the project ID for the crawl.
     *
     * @return Project ID as known by ObjectRegistry
     */
    int getPid();

    /**
     * Gets the status of the last crawl.
     *
     * @return Current crawl status
     * @see CrawlStatus
     */
    CrawlStatus getStatus();

    /**
     * Checks to see if there is an active crawl.
     *
     * @return <tt>true</tt> if crawl is active.
     */
    boolean isActive();

    /**
     * Checks if the current request can be cancelled.
     *
     * @return <tt>true</tt> if current can be cancelled.
     */
    boolean isRequestCancellable();

    /**
     * Checks if the current request can be paused.
     *
     * @return <tt>true</tt> if current request can be paused.
     */
    boolean isRequestPausable();

    /**
     * Join with a thread if it exists.
     */
    void join();

    /**
     * Pauses any active crawl. Will block until the crawl is suspended or cancelled.
     *
     * @return <tt>true</tt> if crawl was paused.
     * @see #resumeCrawl
     */
    boolean pauseCrawl();

    /**
     * Resumes a paused crawl. Will block until crawl resumed or cancelled.
     *
     * @return <tt>true</tt> if crawl was resumed.
     * @see #cancelCrawl
     */
    boolean resumeCrawl();

    /**
     * Starts a crawl or calls update if crawl is already running.
     *
     * @param crawl       Details of what to crawl.
     * @param fullCrawl   Crawl should be the full plan.
     * @see #resumeCrawl
     */
    void startCrawl( CrawlRequest crawl, boolean fullCrawl );

    /**
     * Stops any active crawl (without guaranteeing cancel).
     */
    void stopCrawl();
}
