/*
 * Periodically drains usage statistics gathered in an intermediate storage and merges them into
 * persistent tables: domain statistics, per-day user statistics, monthly statistics, daily cached
 * bytes per domain and tracked resources. aggregate() runs the request pass, then the resource
 * pass, then the open-connection pass, then post-processing. Each pass takes its map through a
 * fetchClear call, opens its data sources, adds the new counters onto a matching stored row or
 * creates a row, and closes the sources in a finally block. The setters must run first; a pass
 * whose sources are null logs a warning and returns. scheduleAggregation repeats aggregate daily
 * at a configured hour, and terminate runs one last aggregation before stopping the executor.
 */
package com.velledex.manager.datausage;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.datasources.DailyDomainCachedBytesDataSourceAPI;
import com.velledex.common.database.datasources.DomainStatisticDataSourceAPI;
import com.velledex.common.database.datasources.TrackedResourceDataSourceAPI;
import com.velledex.common.database.datasources.UserStatisticDataSourceAPI;
import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.DomainStatisticRow;
import com.velledex.common.database.rows.MonthlyStatisticRow;
import com.velledex.common.database.rows.Row;
import com.velledex.common.database.rows.TrackedResourceRow;
import com.velledex.common.database.rows.UserStatisticRow;
import com.velledex.common.datausage.Utils;
import com.velledex.manager.agent.AccountStore;
import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;
import com.velledex.manager.datausage.intermediate.IntermediateDailyDomainStatisticKey;
import com.velledex.manager.datausage.intermediate.IntermediateStatisticAggregated;
import com.velledex.manager.datausage.intermediate.RequestStatisticAggregateKey;
import com.velledex.manager.datausage.intermediate.ResourceStatisticAggregateKey;
import com.velledex.utilities.StringHelper;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Aggregates/persists the data in DataUsageIntermediateStorage periodically.
 */


public enum DataUsageAggregator {
    /**
     * The single constant holds all the aggregator's state: data sources, executor and last
     * post-processing time. The scheduled thread and callers of aggregate and terminate share it.
     */
    INSTANCE;

    /**
     * Shared by every pass; each pass logs its entry count, and per-row database errors are logged
     * here instead of being thrown.
     */
    final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(DataUsageAggregator.class.getName());
    // Schedule executor
    private ScheduledExecutorService _executor = null;
    /**
     * Source of all three statistic maps; when null, every aggregation pass skips itself.
     */
    private DataUsageIntermediateStorage _dataUsageIntermediateStorage = null;
    /**
     * Receives the top-sites list from postProcessing; when null, the list is fetched and only a
     * warning is logged.
     */
    private DataUsageAggregatorIntermediate _dataUsageAggregatorIntermediate = null;
    /**
     * Written once per distinct domain, timestamp, connection type and subtype key at the end of
     * aggregateRequestStats.
     */
    private DailyDomainCachedBytesDataSourceAPI _dailyDomainCachedBytesDataSource = null;
    /**
     * Used by both the request and open-connection passes and by getTopSites, which opens and
     * closes it on its own.
     */
    private DomainStatisticDataSourceAPI _domainStatisticDataSource = null;
    /**
     * Needed by aggregateResourceStats and postProcessing; either skips entirely when this is
     * null.
     */
    private TrackedResourceDataSourceAPI _trackedResourceDataSource = null;
    /**
     * Holds per-day user rows; old rows are rolled into the monthly table and then deleted from
     * here.
     */
    private UserStatisticDataSourceAPI _userStatisticDataSource = null;
    /**
     * Declared with the user statistic API but holds the monthly table; rows it creates are cast
     * to MonthlyStatisticRow.
     */
    private UserStatisticDataSourceAPI _monthlyStatisticDataSource = null;
    /**
     * Supplies the weeks kept in the user table, the scheduled hour, the cutoff days, the
     * post-processing interval and the top-site limit.
     */
    private GlobalConfig _globalConfig = null;
    private AccountStore _accountStore = null;
    /**
     * Public and mutable; chooses whether non-browser apps are keyed by stat source name. Both
     * aggregateRequestStats and the user findMatchingStat read it, so changing it between runs
     * stops new rows from matching older ones.
     */
    public static boolean statsByApp = true;
    
    // last time post processing was performed, in millis since epoc
    private long _lastPostProcessingTime = 0;
    
    /**
     * Builds one DomainStatisticRow per key, holding only open-connection count and duration
     * summed over the key's stats. It then adds them onto the stored row that matches every key
     * field, or creates a row whose byte and request counters are all zero.
     */
    private void aggregateOpenConnectionStats() {
        // Only the domain statistic source is needed here, unlike the request pass, which needs
        // four.
        if (null == _domainStatisticDataSource) {
            LOGGER.warn("Data sources not configured, skipping processing");
            return;
        }
        
        if (null == _dataUsageIntermediateStorage) {
            LOGGER.warn("No DataUsageIntermediateStorage configured, skipping processing");
            return;
        }
        
        // Get everything in intermediate storage  
        Map openConnectionMap
            = _dataUsageIntermediateStorage.fetchClearOpenConnectionAggregatedStats();
        
        // The map was already taken from the storage, so an early failure below does not put these
        // entries back.
        LOGGER.info("OpenConnectionStats - Got " + openConnectionMap.size() + " entries");
        
        DomainStatisticDataSourceAPI dataSource = _domainStatisticDataSource;
        try {
            // Opened once for the whole loop; the finally block closes it even when open itself
            // throws.
            dataSource.getDataSource().open();
            
            // The raw map is cast key by key; every key must be a RequestStatisticAggregateKey or
            // the loop throws ClassCastException.
            for (RequestStatisticAggregateKey key : (Set<RequestStatisticAggregateKey>) openConnectionMap.keySet()) {
                DomainStatisticRow row = new DomainStatisticRow();
                row.setDomain(key.getDomain());
                row.setStatSource(key.getStatSource());
                row.setStatSourceName(key.getStatSourceName());
                row.setTunnelled(key.isTunnelled());
                row.setOperatingMode(key.getOperatingMode());
                row.setDomainCached(key.isDomainCached());
                row.setConnectionType(key.getConnectionType());
                row.setConnectionSubType(key.getConnectionSubType());
                row.setOptimizationLevel(key.getOptimizationLevel());
                row.setServerRegionHost(key.getServerRegionHost());
                row.setServerRegionPort(key.getServerRegionPort());
                
                // Each key maps to a list of IntermediateStatisticAggregated. Two stats with
                // counts 3 and 2 and durations 100 and 40 give a row with count 5 and duration
                // 140.
                List statsList = (List) openConnectionMap.get(key);
                for (Object anStatsList : statsList) {
                    IntermediateStatisticAggregated stat = (IntermediateStatisticAggregated) anStatsList;
                    
                    row.incrementOpenConnectionCount(stat.getOpenConnectionCount());
                    row.incrementOpenConnectionDuration(stat.getOpenConnectionDuration());
                }
                // The try sits inside the loop, so a database error on one key is logged and the
                // remaining keys are still written.
                try {
                    // selectAll narrows by domain only; findMatchingStat then checks every other
                    // key field to pick the single row to update.
                    List list = dataSource.selectAll(key.getDomain());
                    DomainStatisticRow oldRow = findMatchingStat(list, key);
                    if (oldRow != null) {
                        // combineStats adds the new counters onto oldRow and returns it, so the
                        // update writes the stored row with its totals.
                        dataSource.update(combineStats(oldRow, row));
                    } else {
                        // A new row carries only the open-connection values; the byte, request and
                        // timing counters start at zero so later request passes can add onto them.
                        dataSource.create(row.getDomain(),
                                        row.getStatSource(),
                                        row.getStatSourceName(),
                                        row.getConnectionType(),
                                        row.getConnectionSubType(),
                                        row.isTunnelled(),
                                        row.getOperatingMode(),
                                        row.isDomainCached(),
                                        row.getOptimizationLevel(),
                                        row.getServerRegionHost(),
                                        row.getServerRegionPort(),
                                        0L,   // bytes in total
                                        0L,   // bytes in cacheable
                                        0L,   // bytes out total
                                        0L,   // bytes out cacheable
                                        0L,   // bytes out from cache
                                        0L,   // bytes in from cache
                                        0L,   // requests
                                        0L,   // requests cacheable
                                        0L,   // responses chunked processed
                                        0L,   // bytes in from network chunked processed
                                        row.getOpenConnectionCount(),
                                        row.getOpenConnectionDuration(),
                                        (new Date()).getTime(),    // create date 
                                        0L,   // Time in Network
                                        0L,   // Requests served from cache
                                        0L,   // Duration in ms
                                        0L,   // Duration in ms from cache
                                        0L,   // Original content length from network
                                        0L,   // Compressed content length from network
                                        0L,   // Compressed request total
                                        0L);   // Compress requests larger than uncompressed
                    }

                } catch (DBException e) {
                    // Only this key's write is lost; the loop goes on.
                    LOGGER.error("Database error", e);
                }
            }
        } catch (DBException e) {
            // Reached when open fails or a DBException escapes the inner try, which ends the loop
            // for the remaining keys.
            LOGGER.error("Error opening database", e);
        } finally {
            // Runs on every path, including failure to open.
            dataSource.getDataSource().close();
        }
    }

    /**
     * First, when the monthly source says so, folds user rows older than the configured weeks into
     * monthly rows and deletes them. Then, for each request key, it builds a domain row and a user
     * row from the key's stats and merges each into its table. It also sums bytes in from cache
     * per daily key and writes those sums at the end.
     */
    private void aggregateRequestStats() {


        // All four sources are required; if any is null, both the monthly roll-up and the per-key
        // writes are skipped.
        if (null == _domainStatisticDataSource || null == _dailyDomainCachedBytesDataSource
                || null == _userStatisticDataSource || null == _monthlyStatisticDataSource) {
            LOGGER.warn("Data sources not configured, skipping processing");
            return;
        }
        
        if (null == _dataUsageIntermediateStorage) {
            LOGGER.warn("No DataUsageIntermediateStorage configured, skipping processing");
            return;
        }
        
        // Get everything in intermediate storage  
        Map domainStatsMap
            = _dataUsageIntermediateStorage.fetchClearDomainAggregatedStats();
        
        // The map has been taken from the storage, so entries are not retried if the writes below
        // fail.
        LOGGER.info("RequestStats - Got " + domainStatsMap.size() + " entries");
        
        // Used to keep track of cached bytes by day, domain and connection
        Map dailyCheckpointMap = new HashMap();
        
        
        DomainStatisticDataSourceAPI dataSource = _domainStatisticDataSource;
        DailyDomainCachedBytesDataSourceAPI dataSourceDaily = _dailyDomainCachedBytesDataSource;
        UserStatisticDataSourceAPI dataSourceUser = _userStatisticDataSource;
        UserStatisticDataSourceAPI dataSourceMonthly = _monthlyStatisticDataSource;
        // Read from the global config instance, not from _globalConfig; the same array goes to
        // isBrowserApp and findMatchingStat so both choose the same referrer domain.
        String[] browserApps = MoboConfigInstance.get().getGlobal().getBrowserApps();
        try {
            // If one open throws, the later sources are not opened, but the finally block still
            // calls close on all four.
            dataSource.getDataSource().open();
            dataSourceDaily.getDataSource().open();
            dataSourceMonthly.getDataSource().open();
            dataSourceUser.getDataSource().open();
            
            // The roll-up runs only when the monthly source reports that an update is required;
            // otherwise the method goes straight to the per-key loop.
            if (dataSourceMonthly.isMonthlyStatsUpdateRequired()) {
                // These flags record which transaction is open, so the finally block can end one
                // that an exception interrupted.
                boolean beganTx_monthly = false;
                boolean beganTx_user = false;
                boolean txFailed = false;
                try {
                    // The weeks setting is passed negated into Utils.getTimeInMillis, and the
                    // result is the upper bound for the user rows selected below. Rows created
                    // after it stay in the user table.
                    long cutoffDate = Utils.getTimeInMillis(null, null, -_globalConfig.getUserStatisticsWeeks(), null, 0, 0, 0, 0);

                    // dataStatsList gathers monthly rows that need an UPDATE; moboStatsList
                    // gathers user rows to delete once their values are in a monthly row.
                    List dataStatsList = new ArrayList();
                    List moboStatsList = new ArrayList();
                    // With a lower bound of 0, every user row up to the cutoff is taken.
                    List monthStats = dataSourceUser.selectAll(0, cutoffDate);

                    // Loaded once; rows created below are appended to it, so later user rows of
                    // the same month and key find them.
                    List monthData = dataSourceMonthly.selectAll();


                    // Each user row either starts a monthly row or is added onto an existing one,
                    // and in both cases it is queued for deletion.
                    for (Object monthStat :  monthStats) {
                        // The millisecond create date becomes a Date so getMonthStatRow can
                        // compare month and year.
                        Date statDate = new Date(((Row) monthStat).getCreateDate());

                        Row statRow = null;
                        if (null != monthData) {
                            statRow = getMonthStatRow((Row) monthStat, statDate, monthData);
                        }
                        // The second lookup searches monthly rows already collected for update in
                        // this pass.
                        if (null == statRow) {
                            //not found in the month table
                            statRow = getMonthStatRow((Row) monthStat, statDate, dataStatsList);

                        }
                        // No monthly row exists for this month and key, so one is inserted at once
                        // with the user row's values.
                        if (null == statRow) {
                            //Row doesn't exist in the month table
                            moboStatsList.add(monthStat);

                            Row userRow = (Row) monthStat;
                            // create returns the inserted row; its id is copied into the in-memory
                            // copy built below.
                            statRow = (MonthlyStatisticRow) dataSourceMonthly.create(userRow.getStatSource(),
                                                                                 userRow.getReferrerDomain(),
                                                                                 userRow.getConnectionType(),
                                                                                 userRow.getOptimizationLevel(),
                                                                                 userRow.getServerRegionHost(),
                                                                                 userRow.getServerRegionPort(),
                                                                                 userRow.getBytesFromCache(),
                                                                                 userRow.getBytesTotal(),
                                                                                 userRow.getCachedRequestTime(),
                                                                                 userRow.getNoncachedRequestTime(),
                                                                                 userRow.getCreateDate(),
                                                                                 userRow.getOriginalContentLengthFromNetwork(),
                                                                                 userRow.getCompressedContentLengthFromNetwork(),
                                                                                 userRow.getBytesInEncrypted(),
                                                                                 userRow.getBytesOutEncrypted(),
                                                                                 userRow.getBytesInNonEcrypted(),
                                                                                 userRow.getBytesOutNonEncrypted());
                            
                            // Mirrors the values just inserted, so a later user row of the same
                            // month and key adds onto this object instead of inserting again.
                            MonthlyStatisticRow dataRow = new MonthlyStatisticRow();
                            dataRow.setBytesFromCache(userRow.getBytesFromCache());
                            dataRow.setBytesTotal(userRow.getBytesTotal());
                            dataRow.setCachedRequestTime(userRow.getCachedRequestTime());
                            dataRow.setNoncachedRequestTime(userRow.getNoncachedRequestTime());
                            dataRow.setCreateDate(userRow.getCreateDate());
                            dataRow.setReferrerDomain(userRow.getReferrerDomain());
                            dataRow.setStatSource(userRow.getStatSource());
                            dataRow.setConnectionType(userRow.getConnectionType());
                            // The id links this copy to the row just created, so the update
                            // statement built from it by getUpdateStatement writes to that row.
                            dataRow.setId(statRow.getId());
                            dataRow.setOriginalContentLengthFromNetwork(userRow.getOriginalContentLengthFromNetwork());
                            dataRow.setCompressedContentLengthFromNetwork(userRow.getCompressedContentLengthFromNetwork());
                            dataRow.setBytesInEncrypted(userRow.getBytesInEncrypted());
                            dataRow.setBytesOutEncrypted(userRow.getBytesOutEncrypted());
                            dataRow.setBytesInNonEncrypted(userRow.getBytesInNonEcrypted());
                            dataRow.setBytesOutNonEncrypted(userRow.getBytesOutNonEncrypted());
                            dataRow.setOptimizationLevel(userRow.getOptimizationLevel());
                            dataRow.setServerRegionHost(userRow.getServerRegionHost());
                            dataRow.setServerRegionPort(userRow.getServerRegionPort());

                            // Example: two user rows with the same key in one month, bytesTotal
                            // 500 and 300. The first inserts a monthly row and adds dataRow with
                            // 500. The second matches dataRow and raises it to 800. dataRow then
                            // goes to dataStatsList and is written by UPDATE.
                            monthData.add(dataRow);

                        } else {
                            //Row already exists in the month table and data table
                            statRow.incrementBytesFromCache(((Row) monthStat).getBytesFromCache());
                            statRow.incrementBytesTotal(((Row) monthStat).getBytesTotal());
                            statRow.incrementcachedRequestTime(((Row) monthStat).getCachedRequestTime());
                            statRow.incrementNonCachedRequestTime(((Row) monthStat).getNoncachedRequestTime());
                            statRow.incrementOriginalContentLengthFromNetwork(((Row) monthStat).getOriginalContentLengthFromNetwork());
                            statRow.incrementCompressedContentLengthFromNetwork(((Row) monthStat).getCompressedContentLengthFromNetwork());
                            statRow.incrementBytesInEncrypted(((Row) monthStat).getBytesInEncrypted());
                            statRow.incrementBytesOutEncrypted(((Row) monthStat).getBytesOutEncrypted());
                            statRow.incrementBytesInNonEncrypted(((Row) monthStat).getBytesInNonEcrypted());
                            statRow.incrementBytesOutNonEncrypted(((Row) monthStat).getBytesOutNonEncrypted());

                            // A row matched by several user rows is added once per match; every
                            // UPDATE is built after all additions, so each writes the same final
                            // totals.
                            dataStatsList.add(statRow);

                            // The user row's values now live in a monthly row, so it is deleted
                            // from the user table later.
                            moboStatsList.add(monthStat);
                        }
                    }

                    // The flag is set before beginTransaction, so any DBException from here makes
                    // the finally block end this transaction.
                    beganTx_monthly = true;
                    dataSourceMonthly.getDataSource().beginTransaction();
                    String sql = new String();
                    // All monthly updates go in one transaction. The user deletes start only after
                    // it ends without an exception, so a failure here leaves the user rows in
                    // place.
                    for (Object dataStats : dataStatsList) {
                        sql = dataSourceMonthly.getUpdateStatement((Row) dataStats);
                        dataSourceMonthly.executeSQL(sql);
                    }
                    // Marked successful before ending; the flag is cleared so the finally block
                    // does not end it a second time.
                    dataSourceMonthly.getDataSource().setTransactionSuccessful();
                    dataSourceMonthly.getDataSource().endTransaction();
                    beganTx_monthly = false;

                    // The deletes get their own transaction, opened only after the monthly one is
                    // finished.
                    beganTx_user = true;
                    dataSourceUser.getDataSource().beginTransaction();
                    // Deletes by id each user row that was folded into a monthly row, whether it
                    // created that row or added onto it.
                    for (Object moboStats : moboStatsList) {
                        dataSourceUser.executeSQL(dataSourceUser.getDeleteStatement(((Row) moboStats).getId()));
                    }
                    dataSourceUser.getDataSource().setTransactionSuccessful();
                    dataSourceUser.getDataSource().endTransaction();
                    beganTx_user = false;

                } catch (DBException e) {
                    // Logged instead of thrown, so the per-key loop below still runs after a
                    // failed roll-up.
                    LOGGER.error("Database error, transactions", e);
                    txFailed = true;
                } finally {
                    // Ends a transaction that an exception left open, without
                    // setTransactionSuccessful having been called.
                    if (beganTx_monthly) {
                        dataSourceMonthly.getDataSource().endTransaction();
                    }
                    if (beganTx_user) {
                        dataSourceUser.getDataSource().endTransaction();
                    }
                }
                // createTable is called on both sources only after a DBException in the roll-up.
                if (txFailed) {
                    dataSourceMonthly.createTable();
                    dataSourceUser.createTable();
                }
            }

            
            // One domain row and one user row are built per key; each key's stats list is walked
            // once and feeds both rows and the daily map.
            for (RequestStatisticAggregateKey key : (Set<RequestStatisticAggregateKey>) domainStatsMap.keySet()) {
                // Filled with the same identifying fields that findMatchingStat compares against
                // the stored row.
                DomainStatisticRow row = new DomainStatisticRow();
                row.setDomain(key.getDomain());
                row.setStatSource(key.getStatSource());
                row.setStatSourceName(key.getStatSourceName());
                row.setTunnelled(key.isTunnelled());
                row.setOperatingMode(key.getOperatingMode());
                row.setDomainCached(key.isDomainCached());
                row.setConnectionType(key.getConnectionType());
                row.setConnectionSubType(key.getConnectionSubType());
                row.setOptimizationLevel(key.getOptimizationLevel());
                row.setServerRegionHost(key.getServerRegionHost());
                row.setServerRegionPort(key.getServerRegionPort());
                
                 // Identified by stat source, referrer domain, connection type, optimization level
                 // and region host and port; the domain is not part of it.
                 UserStatisticRow userStatisticRow = new UserStatisticRow();

                 userStatisticRow.setStatSource(key.getStatSource());
                 // The referrer domain chosen here must be the same one findMatchingStat picks,
                 // or a new row never finds its earlier row of the day. Browser apps use the
                 // referer domain, other apps the stat source name. With statsByApp off, the
                 // referer domain is always used.
                 if (statsByApp) {
                    if (isBrowserApp(browserApps,key.getStatSource())) {
                        userStatisticRow.setReferrerDomain(key.getRefererDomain());
                    } else {
                        userStatisticRow.setReferrerDomain(key.getStatSourceName());
                    }
                 } else {
                    userStatisticRow.setReferrerDomain(key.getRefererDomain());
                 }
                 // These fields, plus today's date, are what the user findMatchingStat compares.
                 userStatisticRow.setConnectionType(key.getConnectionType());
                 userStatisticRow.setOptimizationLevel(key.getOptimizationLevel());
                 userStatisticRow.setServerRegionHost(key.getServerRegionHost());
                 userStatisticRow.setServerRegionPort(key.getServerRegionPort());


                // With 100 bytes in and 20 out from cache and 400 in and 50 out from network, the
                // user row gains bytesFromCache 120 and bytesTotal 570.
                List statsList = (List) domainStatsMap.get(key);
                for (Object anStatsList : statsList) {
                    IntermediateStatisticAggregated stat = (IntermediateStatisticAggregated) anStatsList;
                    
                     userStatisticRow.incrementBytesFromCache(stat.getBytesInFromCache() + stat.getBytesOutFromCache());
                     userStatisticRow.incrementBytesTotal(stat.getBytesInFromCache() + stat.getBytesOutFromCache()
                                                     + stat.getBytesInFromNetwork() + stat.getBytesOutFromNetwork());
                     // Cache duration goes to cachedRequestTime and getDurationMillis to
                     // noncachedRequestTime.
                     userStatisticRow.incrementcachedRequestTime(stat.getDurationMillisFromCache());
                     userStatisticRow.incrementNonCachedRequestTime(stat.getDurationMillis());
                     userStatisticRow.incrementOriginalContentLengthFromNetwork(stat.getOriginalContentLengthFromNetwork());
                     userStatisticRow.incrementCompressedContentLengthFromNetwork(stat.getCompressedContentLengthFromNetwork());
                     userStatisticRow.incrementBytesInEncrypted(stat.getBytesInEncrypted());
                     userStatisticRow.incrementBytesOutEncrypted(stat.getBytesOutEncrypted());
                     userStatisticRow.incrementBytesInNonEncrypted(stat.getBytesInNonEncrypted());
                     userStatisticRow.incrementBytesOutNonEncrypted(stat.getbytesOutNonEncrypted());
                    
                    // With the same numbers, bytesInTotal rises by 500 and bytesOutTotal by 70,
                    // while the from-cache counters rise by 20 out and 100 in.
                    row.incrementBytesInTotal(stat.getBytesInFromNetwork() + stat.getBytesInFromCache());
                    row.incrementBytesOutTotal(stat.getBytesOutFromNetwork() + stat.getBytesOutFromCache());
                    row.incrementBytesOutFromCache(stat.getBytesOutFromCache());                    
                    row.incrementBytesInFromCache(stat.getBytesInFromCache());
                    
                    // The daily key holds only domain, key timestamp, connection type and subtype,
                    // so keys differing in stat source or other fields share one sum.
                    IntermediateDailyDomainStatisticKey cachedKey
                        = new IntermediateDailyDomainStatisticKey(key.getDomain(),
                                                                  key.getTimestamp(),
                                                                  key.getConnectionType(),
                                                                  key.getConnectionSubType());
                    // Get-or-zero then add: only bytes in from cache are summed. Stats of 100 and
                    // 250 under one daily key give 350.
                    Long cachedBytes = (Long) dailyCheckpointMap.get(cachedKey);
                    if (null == cachedBytes) {
                        cachedBytes = new Long(0);
                    }
                    cachedBytes = cachedBytes + stat.getBytesInFromCache();
                    dailyCheckpointMap.put(cachedKey, cachedBytes);
                    
                    // Raw requests are counted for every key; the cacheable counters below apply
                    // only to cacheable keys.
                    row.incrementRequests(stat.getRequests());
                     
                    
                    // For a cacheable key, its full in and out bytes and its requests also count
                    // toward the cacheable counters.
                    if (key.isCacheable()) {
                        row.incrementBytesInCachable(stat.getBytesInFromNetwork() + stat.getBytesInFromCache()); 
                        row.incrementBytesOutCachable(stat.getBytesOutFromNetwork() + stat.getBytesOutFromCache());
                        row.incrementRequestsCachable(stat.getRequests());
                    }

                    // Chunk-processed keys count one processed response per request and add only
                    // bytes in from network.
                    if (key.isBytesInFromNetworkChunkedProcessed()) {                            
                        row.incrementResponsesChunkedProcessed(stat.getRequests());
                        row.incrementBytesInFromNetworkChunkedProcessed(stat.getBytesInFromNetwork());
                    }


                    // Counted for every key, regardless of cacheable or chunked flags.
                    row.incrementRequestsServedFromCache(stat.getRequestsServedFromCache());
                    row.incrementDurationMillis((stat.getDurationMillis()));
                    row.incrementDurationMillisFromCache(stat.getDurationMillisFromCache());

                    // Compression counters are summed into the domain row; the user row received
                    // the content lengths above.
                    row.incrementOriginalContentLengthFromNetwork(stat.getOriginalContentLengthFromNetwork());
                    row.incrementCompressedContentLengthFromNetwork(stat.getCompressedContentLengthFromNetwork());
                    row.incrementCompressedRequestsTotal(stat.getCompressedRequests());
                    row.incrementCompressedRequestsLargerThanOriginal(stat.getCompressedRequestsLargerThanOriginal());
                }
                
                    // Skipped when the chosen referrer domain is null, for example a non-browser
                    // app with no stat source name while statsByApp is set.
                    if (null != userStatisticRow.getReferrerDomain()) {
                        try  {

                            // Candidates share this referrer domain and today's date;
                            // findMatchingStat recomputes the domain and checks the remaining
                            // fields.
                            List userData = dataSourceUser.selectAll(userStatisticRow.getReferrerDomain(), todaysDate());
                            UserStatisticRow oldUserRow = findMatchingStat(userData, key, browserApps);
                            if (oldUserRow != null) {
                                // Adds onto today's stored row, so one row per day accumulates
                                // every run of that day.
                                dataSourceUser.update(combineStats(oldUserRow, userStatisticRow));
                            }
                            else {
                                // A new user row is written only when it has bytes from cache or a
                                // positive getCompressedBytesSavings value; otherwise the key's
                                // user counters are dropped.
                                if ((userStatisticRow.getBytesFromCache() > 0) || (userStatisticRow.getCompressedBytesSavings() > 0)) {
                                    // The create date is todaysDate(), the same value the user
                                    // findMatchingStat compares, so later runs on that day merge
                                    // into this row.
                                    dataSourceUser.create(userStatisticRow.getStatSource(),
                                            userStatisticRow.getReferrerDomain(),
                                            userStatisticRow.getConnectionType(),
                                            userStatisticRow.getOptimizationLevel(),
                                            userStatisticRow.getServerRegionHost(),
                                            userStatisticRow.getServerRegionPort(),
                                            userStatisticRow.getBytesFromCache(),
                                            userStatisticRow.getBytesTotal(),
                                            userStatisticRow.getCachedRequestTime(),
                                            userStatisticRow.getNoncachedRequestTime(),
                                            todaysDate(),
                                            userStatisticRow.getOriginalContentLengthFromNetwork(),
                                            userStatisticRow.getCompressedContentLengthFromNetwork(),
                                            userStatisticRow.getBytesInEncrypted(),
                                            userStatisticRow.getBytesOutEncrypted(),
                                            userStatisticRow.getBytesInNonEcrypted(),
                                            userStatisticRow.getBytesOutNonEncrypted());
                                }
                            }


                        } catch (DBException e) {
                            // A user-table error for this key is logged, createTable is called,
                            // and the loop continues with the domain write.
                            LOGGER.error("Database error, userStats", e);
                            dataSourceUser.createTable();
                        }
                    }

                // Same merge as in the open-connection pass, but here open-connection counters are
                // written as zero and the byte and request counters carry the values.
                try {
                    // Narrowed by domain, then matched on every other key field.
                    List domainData = dataSource.selectAll(key.getDomain());
                    DomainStatisticRow oldRow = findMatchingStat(domainData, key);
                    if (oldRow != null) {
                        // Adds all counters onto the stored row; its identifying fields stay
                        // unchanged.
                        dataSource.update(combineStats(oldRow, row));
                    } else {
                        // The create date is the current time, not the normalized day used for
                        // user rows.
                        dataSource.create(row.getDomain(),
                                          row.getStatSource(),
                                          row.getStatSourceName(),
                                          row.getConnectionType(),
                                          row.getConnectionSubType(),
                                          row.isTunnelled(),
                                          row.getOperatingMode(),
                                          row.isDomainCached(),
                                          row.getOptimizationLevel(),
                                          row.getServerRegionHost(),
                                          row.getServerRegionPort(),
                                          row.getBytesInTotal(),
                                          row.getBytesInCachable(),
                                          row.getBytesOutTotal(),
                                          row.getBytesOutCachable(),
                                          row.getBytesOutFromCache(),
                                          row.getBytesInFromCache(),
                                          row.getRequests(),
                                          row.getRequestsCachable(),
                                          row.getResponsesChunkedProcessed(),
                                          row.getBytesInFromNetworkChunkedProcessed(),
                                          0,    // open connection count
                                          0,    // open connection duration
                                          (new Date()).getTime(),    // create date 
                                          0,   // Time in Network
                                          row.getRequestsServedFromCache(),
                                          row.getDurationMillis(),
                                          row.getDurationMillisFromCache(),
                                          row.getOriginalContentLengthFromNetwork(),
                                          row.getCompressedContentLengthFromNetwork(),
                                          row.getCompressedRequestsTotal(),
                                          row.getCompressedRequestsLargerThanOriginal());
                    }

                } catch (DBException e) {
                    // Only this key's domain write is lost; the loop continues.
                    LOGGER.error("Database error", e);
                }
            }
            
            // Save cached bytes numbers
            for (Object o : dailyCheckpointMap.keySet()) {
                // Every daily key from the loop gets one create call here; no existing row is
                // looked up first.
                IntermediateDailyDomainStatisticKey cachedKey = (IntermediateDailyDomainStatisticKey) o;
                try {
                    // Writes the sum gathered over the whole pass, so the 100 and 250 example
                    // gives one row with 350.
                    dataSourceDaily.create(cachedKey.getDomain(),
                                      cachedKey.getTimestamp(),
                                      (Long) dailyCheckpointMap.get(cachedKey),
                                      cachedKey.getConnectionType());
                } catch (DBException e) {
                    // A failed daily write is logged and the next key is still tried.
                    LOGGER.error("Database error", e);
                }
            }
            
        } catch (DBException e) {
            // Covers failure to open any source and DBExceptions thrown outside the inner try
            // blocks, which ends the rest of the pass.
            LOGGER.error("Error opening database", e);
        } finally {
            // All four are closed on every path, in a different order from opening.
            dataSource.getDataSource().close();
            dataSourceDaily.getDataSource().close();
            dataSourceUser.getDataSource().close();
            dataSourceMonthly.getDataSource().close();
        }
    }


    /**
     * Sums, per domain and resource key, the number of stat entries and their in and out bytes
     * from network and cache. It stamps the row with the key's timestamp, then inserts it or adds
     * it onto the stored row.
     */
    private void aggregateResourceStats() {
        // This pass needs only the tracked-resource source and the intermediate storage.
        if (null == _trackedResourceDataSource) {
            LOGGER.warn("No TrackedResourceDataSource configured, skipping processing");
            return;
        }
        
        if (null == _dataUsageIntermediateStorage) {
            LOGGER.warn("No DataUsageIntermediateStorage configured, skipping processing");
            return;
        }
        
        // Get everything in intermediate storage
        Map resourceStatsMap
            = _dataUsageIntermediateStorage.fetchClearResourceAggregatedStats();
        
        // The map has been taken from the storage before any write is tried.
        LOGGER.info("ResourceStats - Got " + resourceStatsMap.size() + " entries");
        
        TrackedResourceDataSourceAPI dataSource = _trackedResourceDataSource;

        try {
            // Opened for the whole loop and closed in the finally block.
            dataSource.getDataSource().open();
            
            for (Object o : resourceStatsMap.keySet()) {
                ResourceStatisticAggregateKey key = (ResourceStatisticAggregateKey) o;
                TrackedResourceRow row = new TrackedResourceRow();
                row.setDomain(key.getDomain());
                row.setResource(key.getResource());
                // The key's timestamp becomes the last-access time for both new and existing rows.
                row.setLastAccessed(key.getTimestamp());
                
                List statsList = (List) resourceStatsMap.get(key);
                for (Object anStatsList : statsList) {
                    IntermediateStatisticAggregated stat = (IntermediateStatisticAggregated) anStatsList;
                    
                    // Requests rise by one per stat entry, not by the stat's own request count, so
                    // three entries give 3.
                    row.incrementRequests(1);
                    row.incrementBytesIn(stat.getBytesInFromNetwork() + stat.getBytesInFromCache());
                    row.incrementBytesOut(stat.getBytesOutFromNetwork() + stat.getBytesOutFromCache());
                }
                // Per-key try: a database error skips only this resource.
                try {
                    // select looks up the exact domain and resource pair; null means no stored row
                    // yet.
                    TrackedResourceRow oldRow = dataSource.select(key.getDomain(), key.getResource());
                    if (oldRow == null) {
                        dataSource.create(row.getDomain(),
                                          row.getResource(),
                                          row.getRequests(),
                                          row.getBytesIn(),
                                          row.getBytesOut(),
                                          row.getLastAccessed());
                    } else {
                        // Counts are added onto the stored row, while lastAccessed is replaced by
                        // this key's timestamp.
                        oldRow.incrementBytesIn(row.getBytesIn());
                        oldRow.incrementBytesOut(row.getBytesOut());
                        oldRow.incrementRequests(row.getRequests());
                        oldRow.setLastAccessed(row.getLastAccessed());
                        // Writes the stored row's totals back under its domain and resource.
                        dataSource.update(oldRow.getDomain(),
                                          oldRow.getResource(),
                                          oldRow.getRequests(),
                                          oldRow.getBytesIn(),
                                          oldRow.getBytesOut(),
                                          oldRow.getLastAccessed());
                    }

                } catch (DBException e) {
                    // Logged; the remaining resources are still processed.
                    LOGGER.error("Database error", e);
                }
            }
        } catch (DBException e) {
            // Failure to open or a DBException outside the inner try stops the pass.
            LOGGER.error("Error opening database", e);
        } finally {
            // Runs on every path.
            dataSource.getDataSource().close();
        }
    }
    
   /**
    * Calculates initial delay until we can run the scheduled aggregation.
    *
    * @return Initial delay until we can run a scheduled aggregation
    */
   private long calculateInitialDelay() {
        // The assert runs only with assertions enabled; otherwise a null config throws
        // NullPointerException on the next line that uses it.
        assert _globalConfig != null;

        // Both calendars start at the current time, so the minutes, seconds and milliseconds of
        // wakeupCal equal those of now.
        Calendar wakeupCal = Calendar.getInstance();
        Calendar nowCal = Calendar.getInstance();

        // Only the hour is set. At 14:25:10 with hour 3, wakeup is 03:25:10 today, which has
        // passed, so it moves to tomorrow and the delay is about 13 hours. With hour 16 the delay
        // is 2 hours.
        wakeupCal.set(Calendar.HOUR_OF_DAY, _globalConfig.getDataUsageAggregationScheduledLocalTime());

        // A wakeup time already passed today moves to the same time tomorrow, so the delay is
        // never negative.
        if (wakeupCal.before(nowCal)) {
            wakeupCal.add(Calendar.DATE, 1);
        }
        
        // Milliseconds, matching the unit used when the task is scheduled.
        long delay = wakeupCal.getTimeInMillis() - nowCal.getTimeInMillis();
        LOGGER.info("Initial delay until scheduled aggregation runs: " + delay);
        return delay;
    }
    /**
     * Combines the new stats with old stats.
     *
     */
    private DomainStatisticRow combineStats(DomainStatisticRow oldRow, DomainStatisticRow newRow) {
        // Adds every counter of newRow onto oldRow, including open-connection values, so both
        // passes can use it. oldRow is changed in place and returned for the update call.
        oldRow.incrementBytesInTotal(newRow.getBytesInTotal());
        oldRow.incrementBytesInCachable(newRow.getBytesInCachable());
        oldRow.incrementBytesOutTotal(newRow.getBytesOutTotal());
        oldRow.incrementBytesOutCachable(newRow.getBytesOutCachable());
        oldRow.incrementBytesOutFromCache(newRow.getBytesOutFromCache());
        oldRow.incrementBytesInFromCache(newRow.getBytesInFromCache());
        oldRow.incrementRequests(newRow.getRequests());
        oldRow.incrementRequestsCachable(newRow.getRequestsCachable());
        oldRow.incrementResponsesChunkedProcessed(newRow.getResponsesChunkedProcessed());
        oldRow.incrementBytesInFromNetworkChunkedProcessed(newRow.getBytesInFromNetworkChunkedProcessed());
        oldRow.incrementOpenConnectionCount(newRow.getOpenConnectionCount());
        oldRow.incrementOpenConnectionDuration(newRow.getOpenConnectionDuration());
        oldRow.incrementRequestsServedFromCache(newRow.getRequestsServedFromCache());
        oldRow.incrementDurationMillis(newRow.getDurationMillis());
        oldRow.incrementDurationMillisFromCache(newRow.getDurationMillisFromCache());
        oldRow.incrementOriginalContentLengthFromNetwork(newRow.getOriginalContentLengthFromNetwork());
        oldRow.incrementCompressedContentLengthFromNetwork(newRow.getCompressedContentLengthFromNetwork());
        oldRow.incrementCompressedRequestsTotal(newRow.getCompressedRequestsTotal());
        oldRow.incrementCompressedRequestsLargerThanOriginal(newRow.getCompressedRequestsLargerThanOriginal());
        // The returned object is the stored row itself, now holding the sums.
        return oldRow;
    }

    /**
     * Combines the new stats with old stats.
     *
     */
    private UserStatisticRow combineStats(UserStatisticRow oldRow, Row newRow) {
        // Adds the ten counters onto the stored user row; newRow may be any Row exposing these
        // getters.
        oldRow.incrementBytesFromCache(newRow.getBytesFromCache());
        oldRow.incrementBytesTotal(newRow.getBytesTotal());
        oldRow.incrementcachedRequestTime(newRow.getCachedRequestTime());
        oldRow.incrementNonCachedRequestTime(newRow.getNoncachedRequestTime());
        oldRow.incrementOriginalContentLengthFromNetwork(newRow.getOriginalContentLengthFromNetwork());
        oldRow.incrementCompressedContentLengthFromNetwork(newRow.getCompressedContentLengthFromNetwork());
        oldRow.incrementBytesInEncrypted(newRow.getBytesInEncrypted());
        oldRow.incrementBytesOutEncrypted(newRow.getBytesOutEncrypted());
        oldRow.incrementBytesInNonEncrypted(newRow.getBytesInNonEcrypted());
        oldRow.incrementBytesOutNonEncrypted(newRow.getBytesOutNonEncrypted());
        return oldRow;
    }
    /**
     * Checks for data that matches the aggregation key.
     *
     */
    private DomainStatisticRow findMatchingStat(List list, RequestStatisticAggregateKey key) {
        // Returns the first row matching every key field. statSource, operatingMode and
        // connectionSubType go through StringHelper.getSafeString on both sides; domain and region
        // host call equalsIgnoreCase on the stored value directly. statSourceName is not compared.
        for (Object o : list) {
            DomainStatisticRow row = (DomainStatisticRow) o;

            if (row.getDomain().equalsIgnoreCase(key.getDomain())
                    && StringHelper.getSafeString(row.getStatSource()).equalsIgnoreCase(StringHelper.getSafeString(key.getStatSource()))
                    && row.isTunnelled() == key.isTunnelled()
                    && StringHelper.getSafeString(row.getOperatingMode()).equalsIgnoreCase(StringHelper.getSafeString(key.getOperatingMode()))
                    && row.isDomainCached() == key.isDomainCached()
                    && row.getConnectionType() == key.getConnectionType()
                    && row.getOptimizationLevel() == key.getOptimizationLevel()
                    && row.getServerRegionHost().equalsIgnoreCase(key.getServerRegionHost())
                    && row.getServerRegionPort() == key.getServerRegionPort()
                    && StringHelper.getSafeString(row.getConnectionSubType()).equalsIgnoreCase(StringHelper.getSafeString(key.getConnectionSubType()))) {

                // The first match wins; any later duplicate row for the same key is never updated.
                return row;
            }
        }
        return null;
    }
    /**
     * Checks for data that matches the aggregation key.
     *
     */
    private UserStatisticRow findMatchingStat(List list, RequestStatisticAggregateKey key, String[] browserApps ) {
         // Matches a user row of today against the key, choosing the referrer domain exactly as
         // aggregateRequestStats does.
         for (Object o : list) {
             UserStatisticRow row = (UserStatisticRow) o;

             String domain;

             // The domain choice repeats the one in aggregateRequestStats, and both must stay in step.
             if (statsByApp) {
                if (isBrowserApp(browserApps, key.getStatSource())) {
                    domain = key.getRefererDomain();
                } else {
                    domain = key.getStatSourceName();
                }
             }  else {
                domain = key.getRefererDomain();
             }
             // Create dates are compared with ==, so only rows stored with exactly the value
             // todaysDate() returns now can match.
             if (row.getReferrerDomain().equalsIgnoreCase(domain)
                     && row.getStatSource().equalsIgnoreCase(key.getStatSource())
                     && row.getConnectionType() == key.getConnectionType()
                     && row.getCreateDate() == todaysDate()
                     && row.getOptimizationLevel() == key.getOptimizationLevel()
                     && row.getServerRegionHost().equalsIgnoreCase(key.getServerRegionHost())
                     && row.getServerRegionPort() == key.getServerRegionPort()) {

                 // The first match is returned; later duplicates are ignored.
                 return row;
             }
         }
         return null;
     }

    /**
     * Returns the first row in monthData from the same calendar month and year as date whose
     * referrer domain, stat source, connection type, optimization level and region host and port
     * equal the user row's.
     */
    private Row getMonthStatRow(Row userStatRow,Date date, List monthData ){
        for (Object monthStat :  monthData) {
            Date monthlyStatDate = new Date(((Row)monthStat).getCreateDate());
            // Uses Date.getMonth and getYear in the default time zone; rows from the 3rd and the
            // 28th of one month match, while the same month in different years does not.
            if((date.getMonth() == monthlyStatDate.getMonth()) &&
                    (date.getYear() == monthlyStatDate.getYear())&&
                    ((userStatRow.getReferrerDomain()).equalsIgnoreCase(((Row)monthStat).getReferrerDomain()))&&
                    ((userStatRow.getStatSource())).equalsIgnoreCase(((Row)monthStat).getStatSource()) &&
                    (userStatRow.getConnectionType() == ((Row) monthStat).getConnectionType()) &&
                    (userStatRow.getOptimizationLevel() == ((Row) monthStat).getOptimizationLevel()) &&
                    (userStatRow.getServerRegionHost().equalsIgnoreCase(((Row) monthStat).getServerRegionHost())) &&
                    (userStatRow.getServerRegionPort() == ((Row) monthStat).getServerRegionPort())){

               return (Row)monthStat;
            }
        }
        return null;
    }
    /**
     * find if selected app is on list of apps determine to be a browser.
     *
     * @param browserApps
     * @param statSource
     * @return true if browser app string included in browserApps array
     * false if browser app string not found
     */
    private boolean isBrowserApp(String[] browserApps, String statSource) {
        boolean result = false;
        // A null array or a null stat source gives false, so such keys are treated as non-browser
        // apps when statsByApp is set.
        if ((null != browserApps) && (null != statSource)) {
            for (String browserApp : browserApps) {
                // Case-insensitive; a null entry in the array never matches.
                if (statSource.equalsIgnoreCase(browserApp)) {
                    result = true;
                    break;
                }
            }

        }
        return result;
    }

   /**
    * Runs various post-processing tasks.
    */
    private void postProcessing() {
        // Post-processing needs the tracked-resource source and the config; either being null
        // skips the whole step, top sites included.
        if (null == _trackedResourceDataSource) {
            LOGGER.warn("No TrackedResourceDataSource configured, skipping processing");
            return;
        }

        if (null == _globalConfig) {
            LOGGER.warn("No GlobalConfig configured, skipping processing");
            return;
        }

        // Runs at most once per configured interval, however often aggregate is called.
        if (timeToDoPostProcessing()) {

            // Find top sites
            try {
                // getTopSites opens and closes the domain source itself; a DBException there is
                // logged and the resource cleanup below still runs.
                List topSites = getTopSites();
                if (null != _dataUsageAggregatorIntermediate) {
                    _dataUsageAggregatorIntermediate.updateTopSites(topSites);
                } else {
                    LOGGER.warn("DataUsageAggregatorIntermediate not configured");
                }
            } catch (DBException e) {
                LOGGER.error("Database error", e);
            }

            TrackedResourceDataSourceAPI dataSource = _trackedResourceDataSource;

            try {
                dataSource.getDataSource().open();

                Calendar comparisonCal = Calendar.getInstance();

                // The cutoff is now minus the configured days; with 30 it is exactly 30 days ago
                // at the current time of day.
                comparisonCal.add(Calendar.DATE, _globalConfig.getDataUsageStatisticsCutoffDays() * -1);
                // Resources older than the cutoff in milliseconds are deleted; the count is only
                // logged.
                int rows = dataSource.deleteOldResources(comparisonCal.getTimeInMillis());
                // Calendar.toString prints the calendar's full field dump, not a short date.
                LOGGER.info("Deleted " + rows + " rows older than " + comparisonCal.toString());

            } catch (DBException e) {
                LOGGER.error("Database error", e);
            } catch (Throwable e) {
                // Any other Throwable is caught too, so aggregate still returns normally.
                LOGGER.error("Error processing", e);
            } finally {
                dataSource.getDataSource().close();
                // The time is recorded in the finally block, so even a failed cleanup waits a full
                // interval before the next try.
                _lastPostProcessingTime = System.currentTimeMillis();
            }
        }
    }
    
   /**
    * Determines if it is time to do post-processing.
    * @return true if it is time, false if not.
    */
    private boolean timeToDoPostProcessing() {
        // As in calculateInitialDelay, the assert is checked only when assertions are enabled.
        assert _globalConfig != null;
        // An interval of 60 minutes becomes 3,600,000 ms; with the initial value 0 the first call
        // returns true.
        return System.currentTimeMillis() > _lastPostProcessingTime
               + TimeUnit.MILLISECONDS.convert(_globalConfig.getDataUsagePostProcessingIntervalMinutes(),
                                               TimeUnit.MINUTES);
    }
    
    /**
    * Gets todays date in clean format
    * @return a normalized representation of todays date, in millis since epoc
    */

    private long todaysDate() {

        // Both the create date of new user rows and the match in findMatchingStat use this value,
        // so both must come from this method.
        return Utils.normalizeTimestamp(System.currentTimeMillis());
    }

    /**
     * Performs aggregation of data in intermediate storage into persistent storage
     */
    public void aggregate() {
        // The request pass runs first, then resources, then open connections, and post-processing
        // last after all new data is written.
        LOGGER.info("Starting aggregation");
        // Process
        aggregateRequestStats();
        aggregateResourceStats();
        aggregateOpenConnectionStats();
        
        postProcessing();
    }

    public AccountStore getAccountStore() {
        // Stored by setAccountStore and only returned here.
        return _accountStore;
    }

    public DomainStatisticDataSourceAPI getDomainStatisticDataSource() {
        // Returns the configured source, which may be null.
        return _domainStatisticDataSource;
    }
    /**
     * Fetches the top sites.
     * Calls the corresponding method in the DomainStatisticDataSource.
     * @return top sites
     * @throws DBException
     */
    public List getTopSites() throws DBException {
        // Returns an empty list instead of throwing when the source or config is missing.
        if (null == _domainStatisticDataSource) {
            LOGGER.warn("DomainStatisticDataSource not configured, skipping processing");
            return new LinkedList();
        }

        if (null == _globalConfig) {
            LOGGER.warn("GlobalConfig not configured, skipping processing");
            return new LinkedList();
        }

        List res;

        DomainStatisticDataSourceAPI dataSource = _domainStatisticDataSource;
        try {
            // A DBException from open or getTopSites propagates to the caller, after the finally
            // block closes the source.
            dataSource.getDataSource().open();
            // The number of sites returned is capped by the configured top-site limit.
            res =  dataSource.getTopSites(_globalConfig.getDataUsageResourceTrackingTopSiteLimit());
        } finally {
            dataSource.getDataSource().close();
        }
        return res;
    }

   /**
    * Schedules aggregation to run at some regular interval.
    */
    public synchronized void scheduleAggregation() {
        // Without a config nothing is scheduled, since both the start hour and the repeat need it.
        if (null == _globalConfig) {
            LOGGER.warn("GlobalConfig not configured, skipping");
            return;
        }

        // Create the executor service if needed
        if (_executor == null) {
            // One executor is created and kept; calling this method again adds another daily task
            // to it.
            _executor = Executors.newScheduledThreadPool(1);
        }

        // Compute the initial delay until we can run a scheduled aggregation
        _executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Catching Throwable keeps an exception from ending the repeat, because a periodic
                // task that throws gets no further runs.
                try {
                aggregate();
                } catch (Throwable t){
                    LOGGER.warn("Error running aggregation",t);
                }
            }
        }, calculateInitialDelay(), TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);    
    }

    /**
     * Set the account store.
     */
    public void setAccountStore(AccountStore accountStore) {
        // Stored for getAccountStore.
        _accountStore = accountStore;
    }
    
    /**
     * Set the data store for the daily cached bytes per domain.
     */
    public void setDailyDomainCachedBytesDataSource(DailyDomainCachedBytesDataSourceAPI dataSource) {
        // Required, with three other sources, for aggregateRequestStats to run.
        _dailyDomainCachedBytesDataSource = dataSource;
    }
    
   /**
    * Set the intermediate for DataUsageAggregator that receives the top sites.
* @param dataUsageAggregatorIntermediate
*/
    public void setDataUsageAggregatorIntermediate(DataUsageAggregatorIntermediate dataUsageAggregatorIntermediate) {
        // May stay null; postProcessing then only logs that top sites were not delivered.
        _dataUsageAggregatorIntermediate = dataUsageAggregatorIntermediate;
    }

    /**
     * Set the intermediate storage the statistics are fetched from.
     * @param dataUsageIntermediateStorage
     */
    public void setDataUsageIntermediateStorage(DataUsageIntermediateStorage dataUsageIntermediateStorage) {
        // Each pass takes its statistics from this storage and skips itself while it is null.
        _dataUsageIntermediateStorage = dataUsageIntermediateStorage;
    }
    
   /**
    * Set the persistent data store for domain statistics.
    * @param domainStatisticDataSource
    */
    public void setDomainStatisticDataSource(DomainStatisticDataSourceAPI domainStatisticDataSource) {
        // Used by the request and open-connection passes and by getTopSites.
        _domainStatisticDataSource = domainStatisticDataSource;
    }
    
   /**
    * Set the global config.
    * @param globalConfig
    */
    public void setGlobalConfig(GlobalConfig globalConfig) {
        // Needed for scheduling, post-processing, the monthly cutoff and top sites.
        _globalConfig = globalConfig;
    
    }

    /**
     * Set monthly data store. 
     * @param monthlyStatisticDataSource
     */
    public void setMonthlyStatisticDataSource(UserStatisticDataSourceAPI monthlyStatisticDataSource){
        // Required for aggregateRequestStats to run, even when no monthly roll-up is due.
        _monthlyStatisticDataSource = monthlyStatisticDataSource;
    }

   /**
    * Set the persistent data store for tracked resources.
    * @param trackedResourceDataSource
    */
    public void setTrackedResourceDataSource(TrackedResourceDataSourceAPI trackedResourceDataSource) {
        // Required for aggregateResourceStats and postProcessing.
        _trackedResourceDataSource = trackedResourceDataSource;
    }

    /**
     * Set the persistent data store for User Statistics
     * @param userStatisticDataSource
     */
    public void setUserStatisticsDataSource(UserStatisticDataSourceAPI userStatisticDataSource){
        // Required for aggregateRequestStats, which writes per-day rows here and deletes rolled-up
        // ones.
        _userStatisticDataSource = userStatisticDataSource;

    }

    /**
     * Performs a final aggregation and stops the scheduled executor.
     * @param timeoutMillis
     */
    public synchronized void terminate(int timeoutMillis) {
        // Perform final aggregation
        aggregate();
        // The final aggregation has already run on the caller's thread; the executor is stopped
        // only if scheduleAggregation created one.
        if (_executor != null) {
            // shutdownNow cancels the daily task and interrupts a run in progress.
            _executor.shutdownNow();
            try {
                // Waits at most timeoutMillis; an interrupt while waiting is swallowed and
                // terminate returns normally.
                _executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
            // Cleared so a later scheduleAggregation builds a new executor.
            _executor = null;
        }
    }
}
