/*
 * Declares one operation, which runs a crawler for an account with a wait mode and a request.
 */
package com.velledex.manager;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.accounts.Account;

public interface CrawlerRunnerAPI
{

    public abstract void runCrawlerAuto(Account account, ManagerUtility.CRAWLER_WAIT_MODE crawler_wait_mode, CrawlRequest crawlrequest);
}
