/*
 * Collects sync statistics through a single shared tracker. onStartSync passes a SyncStat built
 * from the URL, the account uid and a start time to startStatistic. onEndSync builds another
 * SyncStat plus a map of string dimensions read from the CrawlStatus and the sync flags, attaches
 * an AccountStat when an account is given, and passes them to endStatistic.
 */
package com.velledex.common.crawl;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.manager.statistics.AccountStat;
import com.velledex.common.manager.statistics.StatSource;
import com.velledex.common.manager.statistics.StatisticsTracker;
import com.velledex.common.manager.statistics.SyncStat;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for gathering sync statistics
 */
public class CrawlStatisticsTracker extends StatisticsTracker {
	/**
	 * Created lazily by getInstance, which is synchronized on the class so concurrent first calls
	 * still create only one instance.
	 */
	private static CrawlStatisticsTracker _instance = null;
    /**
     * Use getInstance()
     */
    private CrawlStatisticsTracker()
    {
    
    }

    /**
     * Return the singleton object
     * @return The singleton instance
     */
    public static synchronized CrawlStatisticsTracker getInstance()
    {
        if (_instance == null)
        {
            _instance = new CrawlStatisticsTracker();
        }
        
        return _instance;
    }
	
	
	/**
	 * Record the end of a sync with its statistics
	 */
	public void onEndSync(String syncUrl, int syncDepth, boolean isAutoRefresh,
						  boolean isIncrementalSync, boolean isRemoteSync, String sequence,
						  Account anAcct, CrawlStatus statusCode, String anError, ConnectionType aConnectionType) {
		// A null account gives a null uid here, but statusCode and its start time must be non-null
		// or this line throws NullPointerException.
		SyncStat stat = new SyncStat(syncUrl, anAcct != null ? anAcct.getUid() : null, statusCode.getStartTime().getTime());
		Map dimensions = new HashMap();
		
		dimensions.put("PERCENT_COMPLETE", Integer.toString(statusCode.getProgress()));
		dimensions.put("ITEMS_FIRED", Integer.toString(statusCode.getItems()));
		dimensions.put("ITEMS_PAGES", Integer.toString(statusCode.getTotalPages()));
		dimensions.put("ITEMS_FILES", Integer.toString(statusCode.getTotalFiles()));
		dimensions.put("ITEMS_OTHER", Integer.toString(statusCode.getTotalOther()));
		// SYNC_ERROR and CRAWL_SEQUENCE may hold null, which HashMap accepts as a value.
		dimensions.put("SYNC_ERROR", anError);
		dimensions.put("SYNC_URL", syncUrl);
		dimensions.put("SYNC_DEPTH", Integer.toString(syncDepth));
		dimensions.put("IS_AUTO_REFRESH", Boolean.toString(isAutoRefresh));
		dimensions.put("IS_INCREMENTAL_SYNC", Boolean.toString(isIncrementalSync));
		dimensions.put("IS_REMOTE_SYNC", Boolean.toString(isRemoteSync));
		dimensions.put("CRAWL_SEQUENCE", sequence);
		dimensions.put("START_TIME", Long.toString(statusCode.getStartTime().getTime()));
		// END_TIME is left out of the map, not stored as null, when the status has no end time.
		if(statusCode.getEndTime() != null) {
			dimensions.put("END_TIME", Long.toString(statusCode.getEndTime().getTime()));
		}
		dimensions.put("PAUSE_TIME", Long.toString(statusCode.getPauseTimeTotal()));
		
		
		// Stays null without an account, and endStatistic then receives null.
		AccountStat acctStat = null;
		if(anAcct != null) {			
			acctStat = buildAccountStat(anAcct, null, null, null, StatSource.SYNC.toString(), null, aConnectionType);
			stat.setAccountStat(acctStat);
		}
		
		endStatistic(stat, dimensions, acctStat);
	}
	
	/**
	 * Record the start of a sync
	 */
	public void onStartSync(String url, Account anAcct, long startTime) {
		// The caller supplies startTime instead of this method reading the clock.
		startStatistic(new SyncStat(url, anAcct != null ? anAcct.getUid() : null, startTime));
	}
}
