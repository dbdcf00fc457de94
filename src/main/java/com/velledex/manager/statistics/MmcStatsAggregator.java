/*
 * Folds statistics rows into one running total per grouping key, where each row contributes only
 * its growth since its last post: every counter takes the current value minus the last-posted
 * value. Repeated aggregate calls accumulate into the same totals, since nothing here clears the
 * map. getDomainStatisticsForMmc exposes those totals as the map's live values view.
 */
package com.velledex.manager.statistics;

import com.velledex.common.database.rows.DomainStatisticRow;
import com.velverex.agent.messaging.model.DomainStatisticFromClient;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MmcStatsAggregator {
    /**
     * Maps each grouping key to its running aggregate; it is filled only by aggregate.
     */
    private Map _aggregatedStats;

    public MmcStatsAggregator() {
        _aggregatedStats = new HashMap();
    }

    private /*statistic from client*/ DomainStatisticFromClient aggregateStat(DomainStatisticFromClient targetStat,
                                                                             /* source stat */ DomainStatisticRow row,
                                                                             long currentTime) {
        // Identity fields are overwritten on every fold, so the aggregate carries the marker
        // domain, an empty source, the key's fields and the latest currentTime.
        targetStat.setDomain("AGGREGATED");
        targetStat.setStatSource("");
        targetStat.setConnectionType(row.getConnectionType());
        targetStat.setConnectionSubType(row.getConnectionSubType());
        targetStat.setTunnelled(row.isTunnelled());
        targetStat.setOperatingMode(row.getOperatingMode());
        targetStat.setDomainCached(false);
        targetStat.setDateTimeMillis(currentTime);



        // Each counter is given the row's growth since its last post, e.g. 5000 bytes in now with
        // 3000 at the last post passes 2000.
        targetStat.incrementBytesInTotal(row.getBytesInTotal()-row.getLastPostBytesInTotal());
        targetStat.incrementBytesInCachable(row.getBytesInCachable()-row.getLastPostBytesInCachable());
        targetStat.incrementBytesOutTotal(row.getBytesOutTotal()-row.getLastPostBytesOutTotal());
        targetStat.incrementBytesOutCachable(row.getBytesOutCachable()-row.getLastPostBytesOutCachable());
        targetStat.incrementBytesOutFromCache(row.getBytesOutFromCache()-row.getLastPostBytesOutFromCache());
        targetStat.incrementBytesInFromCache(row.getBytesInFromCache()-row.getLastPostBytesInFromCache());
        targetStat.incrementBytesInFromNetworkChunkedProcessed(row.getBytesInFromNetworkChunkedProcessed()-row.getLastPostBytesInFromNetworkChunkedProcessed());
        targetStat.incrementRequests(row.getRequests()-row.getLastPostRequests());
        targetStat.incrementRequestsFromCache(row.getRequestsServedFromCache()-row.getLastPostRequestsServedFromCache());
        targetStat.incrementRequestsCachable(row.getRequestsCachable()-row.getLastPostRequestsCachable());
        targetStat.incrementResponsesChunkedProcessed(row.getResponsesChunkedProcessed()-row.getLastPostResponsesChunkedProcessed());
        targetStat.incrementOpenConnectionCount(row.getOpenConnectionCount()-row.getLastPostOpenConnectionCount());
        targetStat.incrementOpenConnectionDuration(row.getOpenConnectionDuration()-row.getLastPostOpenConnectionDuration());

                // Durations use get-then-set rather than an increment method, but fold the same
                // since-last-post delta.
                targetStat.setDurationMillis(targetStat.getDurationMillis() + row.getDurationMillis() - row.getLastPostDurationMillis());
                targetStat.setDurationMillisFromCache(targetStat.getDurationMillisFromCache() + row.getDurationMillisFromCache() - row.getLastPostDurationMillisFromCache());


        targetStat.incrementOriginalContentLengthFromNetwork(row.getOriginalContentLengthFromNetwork()-row.getLastPostOriginalContentLengthFromNetwork());
        targetStat.incrementCompressedContentLengthFromNetwork(row.getCompressedContentLengthFromNetwork()-row.getLastPostCompressedContentLengthFromNetwork());
        targetStat.incrementCompressedRequestsTotal(row.getCompressedRequestsTotal()-row.getLastPostCompressedRequestsTotal());
        targetStat.incrementCompressedRequestsLargerThanOriginal(row.getCompressedRequestsLargerThanOriginal()-row.getLastPostCompressedRequestsLargerThanOriginal());

        // Dates come from whichever row was folded last for this key, not necessarily the earliest
        // or latest.
        targetStat.setUpdateDate(row.getUpdateDate());
        targetStat.setCreateDate(row.getCreateDate());
        return targetStat;
    }

    public void aggregate(List domainStatisticRows, long currentTime) {
        // A null list leaves the existing totals unchanged.
        if (domainStatisticRows == null)
            return;
        DomainStatisticFromClient aggregatedStat;


        // Every element must be a DomainStatisticRow; any other element fails the unchecked cast
        // when it is read.
        for (DomainStatisticRow row : (List<DomainStatisticRow>) domainStatisticRows) {
            MmcStatsAggregator$StatKey statKey = new MmcStatsAggregator$StatKey(row);
            aggregatedStat = (DomainStatisticFromClient)_aggregatedStats.get(statKey);
            if (aggregatedStat == null)
                aggregatedStat = new DomainStatisticFromClient();
            // aggregateStat returns the object it was given, so put either re-stores an existing
            // entry or adds one for a key seen for the first time.
            aggregatedStat = aggregateStat(aggregatedStat, row, currentTime);
            _aggregatedStats.put(statKey, aggregatedStat);
        }
    }

    public Collection getDomainStatisticsForMmc() {
        // The values view reflects later aggregate calls; it is not a snapshot.
        return _aggregatedStats.values();
    }
}
