/*
 * Declares how crawlers are created, looked up, controlled and stopped. initCrawler can fail with
 * FileNotFoundException, AlreadyExistsException or LimitExceededException, which callers must
 * catch or declare.
 */
package com.velledex.manager;

import com.velledex.common.crawl.CrawlMonitor;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.AlreadyExistsException;

import java.io.FileNotFoundException;
import java.util.List;

import javax.naming.LimitExceededException;

public interface CrawlManagerAPI
{

    public abstract CrawlMonitor getCrawler(int i);

    public abstract void manageCrawler(int i, CrawlManager$CrawlAction crawlaction);

    /**
     * Returns a raw List, so callers must cast its elements.
     */
    public abstract List getCrawlers();

    public abstract CrawlMonitor initCrawler(Account account, long l, int i, CrawlMonitorCallback crawlmonitorcallback, boolean flag)
        throws FileNotFoundException, AlreadyExistsException, LimitExceededException;

    public abstract void stopAll();
}
