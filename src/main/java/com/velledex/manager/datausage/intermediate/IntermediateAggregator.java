/*
 * Processes one domain's request statistics from a batch, producing a DataUsageAggregated total
 * and three maps of IntermediateStatisticAggregated. These are keyed by request key, by resource
 * key, and by request key for open-connection records. A record's open-connection start time
 * decides which of these it feeds. aggregate keeps adding on repeated calls, and the getters
 * return the live objects that the caller hands to storage.
 */
package com.velledex.manager.datausage.intermediate;

import com.velledex.common.datausage.DataUsageAggregated;
import com.velledex.common.datausage.RequestStatistic;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IntermediateAggregator {

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(IntermediateAggregator.class.getName());
    private final Map _domainAggregated = new HashMap();
    private final Map _resourceAggregated = new HashMap();
    private final Map _openConnectionAggregated = new HashMap();
    /**
     * Created in the constructor, so a domain whose list holds no valid stats still yields one
     * empty total.
     */
    private final DataUsageAggregated _dataUsageAggregated;
    private final boolean _isTopDomain;
    private final String _domain;

    public IntermediateAggregator(String domain, boolean isTopDomain) {
        _domain = domain;
        _isTopDomain = isTopDomain;
        _dataUsageAggregated = DataUsageAggregated.create(domain);
    }

    private void aggregateDataUsage(RequestStatistic stat) {
        _dataUsageAggregated.aggregateUsage(stat.getBytesInFromNetwork(),
                stat.getBytesInFromCache(), stat.isRequestCacheable());

    }

    private void aggregateDomain(RequestStatistic stat) {

        // Records whose keys are equal share one running aggregate in the map.
        RequestStatisticAggregateKey key = new RequestStatisticAggregateKey(stat);

        synchronized (_domainAggregated) {
            IntermediateStatisticAggregated statAggregated = (IntermediateStatisticAggregated) _domainAggregated.get(key);

            if (statAggregated == null) {
                statAggregated = new IntermediateStatisticAggregated();
            }

            statAggregated.aggregate(stat);

            _domainAggregated.put(key, statAggregated);
        }
    }

    private void aggregateOpenConnection(RequestStatistic stat) {
        RequestStatisticAggregateKey key = new RequestStatisticAggregateKey(stat);

        synchronized (_openConnectionAggregated) {
            IntermediateStatisticAggregated statAggregated = (IntermediateStatisticAggregated) _openConnectionAggregated.get(key);

            if (statAggregated == null) {
                statAggregated = new IntermediateStatisticAggregated();
            }

            statAggregated.aggregate(stat);

            _openConnectionAggregated.put(key, statAggregated);
        }
    }


    private void aggregateResource(RequestStatistic stat) {
        // Only cacheable requests are counted here. Together with the top-domain check in
        // aggregate, resources are tracked only for cacheable requests of top domains.
        if (stat.isRequestCacheable()) {
            ResourceStatisticAggregateKey key = new ResourceStatisticAggregateKey(stat);

            synchronized (_resourceAggregated) {
                IntermediateStatisticAggregated statAggregated = (IntermediateStatisticAggregated) _resourceAggregated.get(key);

                if (statAggregated == null) {
                    statAggregated = new IntermediateStatisticAggregated();
                }

                statAggregated.aggregate(stat);

                _resourceAggregated.put(key, statAggregated);
            }
        }
    }

    public void aggregate(List stats) {
        Iterator iter = stats.iterator();

        while (iter.hasNext()) {
            RequestStatistic stat = (RequestStatistic) iter.next();

            // A record for another domain is logged and skipped, so it adds to none of the totals.
            if (!stat.getDomain().equals(_domain)) {
                LOGGER.info("Invalid stat: expected domain=" + _domain + " stat domain=" + stat.getDomain());

            } else {

                // A record with an open-connection start time goes only to the open-connection
                // map. Example: three records with equal keys, one with a start time, give
                // requests=2 in the domain map and requests=1 in the open-connection map.
                if (stat.getOpenConnectionStartTime() == null) {
                    aggregateDataUsage(stat);

                    aggregateDomain(stat);

                    if (_isTopDomain) {
                        aggregateResource(stat);
                    }

                } else {

                    aggregateOpenConnection(stat);

                }
            }
        }
    }

    public DataUsageAggregated getDataUsageAggregatedStats() {
        return _dataUsageAggregated;
    }

    /**
     * Returns the live map, not a copy, so further aggregate calls change what storage already
     * holds.
     */
    public Map getDomainAggregatedStats() {
        return _domainAggregated;
    }

    public Map getOpenConnectionStats() {
        return _openConnectionAggregated;
    }

    public Map getResourceStats() {
        return _resourceAggregated;
    }
}
