/*
 * Holds the intermediate stage's output in one process-wide instance as four maps whose values are
 * lists, each growing by one entry per save. Save methods append under a lock on the target map.
 * The fetchClear methods copy a map and empty it within one lock, so each saved entry is handed
 * out once. getDomainAggregatedStats merges request and open-connection stats without clearing
 * anything, and clear empties all four maps.
 */
package com.velledex.manager.datausage.intermediate;

import com.velledex.common.datausage.DataUsageAggregated;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public enum DataUsageIntermediateStorage {
    INSTANCE;

    /**
     * Domain string to a List of DataUsageAggregated, with one entry per batch that contained the
     * domain.
     */
    private Map _dataUsageAggregatedByDomain = new HashMap();
    /**
     * RequestStatisticAggregateKey to a List of per-batch IntermediateStatisticAggregated request
     * totals.
     */
    private Map _requestStatsAggregated = new HashMap();
    /**
     * ResourceStatisticAggregateKey to per-batch resource totals, which exist only for cacheable
     * requests of top domains.
     */
    private Map _resourceStatsAggregated = new HashMap();
    /**
     * Open-connection totals, using the same key type as the request stats so that the two can be
     * merged.
     */
    private Map _openConnectionStatsAggregated = new HashMap();

    public synchronized void clear() {
        _dataUsageAggregatedByDomain.clear();
        _requestStatsAggregated.clear();
        _resourceStatsAggregated.clear();
        _openConnectionStatsAggregated.clear();
    }

    /**
     * Copying and clearing under one lock means a concurrent save lands wholly before or after the
     * fetch. The returned map holds the same list objects, which this map no longer references
     * once it is cleared.
     */
    public Map fetchClearDataUsageAggregatedStats() {
        Map result = new HashMap();

        synchronized (_dataUsageAggregatedByDomain) {
            Iterator iter = _dataUsageAggregatedByDomain.keySet().iterator();

            while (iter.hasNext()) {
                String key = (String) iter.next();

                result.put(key, _dataUsageAggregatedByDomain.get(key));
            }

            _dataUsageAggregatedByDomain.clear();
        }

        return result;
    }

    /**
     * Drains only the request stats. Open-connection stats for the same keys stay until
     * fetchClearOpenConnectionAggregatedStats is called.
     */
    public Map fetchClearDomainAggregatedStats() {
        Map result = new HashMap();

        synchronized (_requestStatsAggregated) {
            Iterator iter = _requestStatsAggregated.keySet().iterator();

            while (iter.hasNext()) {
                RequestStatisticAggregateKey key = (RequestStatisticAggregateKey) iter.next();

                result.put(key, _requestStatsAggregated.get(key));
            }

            _requestStatsAggregated.clear();
        }

        return result;
    }

    public Map fetchClearOpenConnectionAggregatedStats() {
        Map result = new HashMap();

        synchronized (_openConnectionStatsAggregated) {
            Iterator iter = _openConnectionStatsAggregated.keySet().iterator();

            while (iter.hasNext()) {
                RequestStatisticAggregateKey key = (RequestStatisticAggregateKey) iter.next();

                result.put(key, _openConnectionStatsAggregated.get(key));
            }

            _openConnectionStatsAggregated.clear();
        }

        return result;
    }

    public Map fetchClearResourceAggregatedStats() {
        Map result = new HashMap();

        synchronized (_resourceStatsAggregated) {
            Iterator iter = _resourceStatsAggregated.keySet().iterator();

            while (iter.hasNext()) {
                ResourceStatisticAggregateKey key = (ResourceStatisticAggregateKey) iter.next();

                result.put(key, _resourceStatsAggregated.get(key));
            }

            _resourceStatsAggregated.clear();
        }

        return result;
    }

    /**
     * Leaves storage unchanged. For a key present in both maps the result is a new list with
     * open-connection entries first: request [r1] and open [o1, o2] give [o1, o2, r1].
     */
    public Map getDomainAggregatedStats() {
        Map result = new HashMap();

        synchronized (_requestStatsAggregated) {
            Iterator iter = _requestStatsAggregated.keySet().iterator();

            while (iter.hasNext()) {
                RequestStatisticAggregateKey key = (RequestStatisticAggregateKey) iter.next();

                result.put(key, _requestStatsAggregated.get(key));
            }
        }

        // Merge open connection stats with request stats for the same key
        synchronized (_openConnectionStatsAggregated) {
            Iterator iter = _openConnectionStatsAggregated.keySet().iterator();

            while (iter.hasNext()) {
                RequestStatisticAggregateKey key = (RequestStatisticAggregateKey) iter.next();

                List intermediateStatisticAggregated = (List) _openConnectionStatsAggregated.get(key);

                List _requestStatisticAggregated = (List) result.get(key);
                // When the key has no request entry, the stored open-connection list itself is
                // returned. Copying before addAll keeps the stored lists from being altered.
                if (intermediateStatisticAggregated != null && _requestStatisticAggregated != null) {
                    intermediateStatisticAggregated = new LinkedList(intermediateStatisticAggregated);
                    intermediateStatisticAggregated.addAll(_requestStatisticAggregated);
                }
                result.put(key, intermediateStatisticAggregated);
            }
        }

        return result;
    }

    /**
     * The first save for a domain creates its list. The put is repeated on later saves, which is
     * harmless because the list is already mapped.
     */
    public void saveDataUsageAggregatedStats(DataUsageAggregated stats) {
        synchronized (_dataUsageAggregatedByDomain) {
            List list = (List) _dataUsageAggregatedByDomain.get(stats.getDomain());

            if (list == null) {
                list = new LinkedList();
            }

            list.add(stats);

            _dataUsageAggregatedByDomain.put(stats.getDomain(), list);
        }
    }

    /**
     * The lock is taken per key, not for the whole batch, so a fetch can run between two keys of
     * one save. The argument map is read without a lock.
     */
    public void saveDomainAggregatedStats(Map aggregatedByDomain) {
        Iterator iter = aggregatedByDomain.keySet().iterator();
        while (iter.hasNext()) {
            RequestStatisticAggregateKey key = (RequestStatisticAggregateKey) iter.next();
            synchronized (_requestStatsAggregated) {
                List list = (List) _requestStatsAggregated.get(key);

                if (list == null) {
                    list = new LinkedList();
                }

                list.add(aggregatedByDomain.get(key));

                _requestStatsAggregated.put(key, list);
            }
        }
    }

    /**
     * Same per-key append pattern, for resource totals.
     */
    public void saveDomainResourceStats(Map aggregatedByResource) {
        Iterator iter = aggregatedByResource.keySet().iterator();
        while (iter.hasNext()) {
            ResourceStatisticAggregateKey key = (ResourceStatisticAggregateKey) iter.next();

            synchronized (_resourceStatsAggregated) {
                List list = (List) _resourceStatsAggregated.get(key);

                if (list == null) {
                    list = new LinkedList();
                }

                list.add(aggregatedByResource.get(key));

                _resourceStatsAggregated.put(key, list);
            }
        }
    }


    /**
     * Same per-key append pattern, for open-connection totals.
     */
    public void saveOpenConnectionAggregatedStats(Map aggregatedByDomain) {
        Iterator iter = aggregatedByDomain.keySet().iterator();
        while (iter.hasNext()) {
            RequestStatisticAggregateKey key = (RequestStatisticAggregateKey) iter.next();

            synchronized (_openConnectionStatsAggregated) {
                List list = (List) _openConnectionStatsAggregated.get(key);

                if (list == null) {
                    list = new LinkedList();
                }

                list.add(aggregatedByDomain.get(key));

                _openConnectionStatsAggregated.put(key, list);
            }
        }
    }

}
