package com.velledex.manager.servers;

import com.velledex.common.crawl.CrawlMonitor;
import com.velledex.common.database.accounts.Account;
import com.velledex.manager.CrawlManager$CrawlAction;
import com.velledex.manager.CrawlManagerAPI;
import com.velledex.manager.CrawlMonitorCallback;

import java.util.List;

/**
 * Stub implementation of the crawl manager API. All operations are no-ops and
 * lookups return null.
 */
public class CrawlManagerImpl implements CrawlManagerAPI {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velledex.manager.CrawlManagerAPI#getCrawler(int)
	 */
	public CrawlMonitor getCrawler(int uid) {
		// Returns null for every uid.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velledex.manager.CrawlManagerAPI#getCrawlers()
	 */
	public List getCrawlers() {
		// Returns null rather than an empty list, so callers must check for null before iterating.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velledex.manager.CrawlManagerAPI#initCrawler(com.velledex.common
	 * .database.accounts.Account, long, int,
	 * com.velledex.manager.CrawlMonitorCallback, boolean)
	 */
	public CrawlMonitor initCrawler(Account account, long nextTimestamp,
			int numProductsToScanPerCycle, CrawlMonitorCallback callback,
			boolean crawlWholeMktPlace) {
		// All arguments are ignored: no crawler is created and the callback is never invoked.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velledex.manager.CrawlManagerAPI#manageCrawler(int, com.velledex
	 * .manager.CrawlManager.CrawlAction)
	 */
	public void manageCrawler(int uid, CrawlManager$CrawlAction action) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velledex.manager.CrawlManagerAPI#stopAll()
	 */
	public void stopAll() {

	}

}
