/*
 * Implements CrawlerRunnerAPI with a runCrawlerAuto that ignores its arguments and has no effect,
 * so calling it starts nothing.
 */
package com.velledex.manager;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.accounts.Account;

public class CrawlerRunnerImpl
    implements CrawlerRunnerAPI
{

    public CrawlerRunnerImpl()
    {
    }

    public void runCrawlerAuto(Account account, ManagerUtility.CRAWLER_WAIT_MODE crawler_wait_mode, CrawlRequest crawlrequest)
    {
    }
}
