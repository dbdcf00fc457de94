/*
 * Per-domain traffic totals. Extends ResourceStatistic with a map of per-app ResourceStatistic
 * entries and separate counters for cacheable units. Both add methods lock the instance while
 * updating, and instances are ordered by their cacheable total.
 */
package com.velledex.proxyserver.stats;

import java.util.HashMap;

public class DomainStatistic extends ResourceStatistic implements Comparable {
    private static final long serialVersionUID = 1L;

    /**
     * Keyed by app name, with ResourceStatistic values.
     */
    public HashMap stats = new HashMap();

    public int cacheableUnitsIn;
    public int cacheableUnitsOut;

    public DomainStatistic() {
        super();
    }

    public DomainStatistic(String domain)
    {
        super(domain, 0, 0);
    }

    /**
     * Counts traffic that is not cacheable: the totals and request count grow, but the cacheable
     * counters do not.
     */
    public void add(int outgoing, int incoming)
    {
        synchronized (this) {
            this.unitsIn += incoming;
            this.unitsOut += outgoing;
            this.requests++;
        }
    }

    /**
     * Counts cacheable traffic for one app. A new app entry starts with the given units and one
     * request, while an existing entry only gets one more request and keeps its units. The domain
     * totals and cacheable counters both grow.
     */
    public void add(String app, int outgoing, int incoming)
    {
        synchronized (this) {
            ResourceStatistic rs = (ResourceStatistic)stats.get(app);

            if (rs == null)
            {
                rs = new ResourceStatistic(app, outgoing, incoming);
                stats.put(app, rs);
            } else {
                rs.increment();
            }

            this.unitsIn += incoming;
            this.unitsOut += outgoing;
            this.cacheableUnitsOut += outgoing;
            this.cacheableUnitsIn += incoming;
            this.requests++;
        }
    }


    /**
     * Ascending by combined cacheable units. For example, 300 against 500 gives -200.
     */
    public int compareTo(DomainStatistic target)
    {
        return getCacheableUnits() - target.getCacheableUnits();
    }

    // From Comparable:
    @Override
    public int compareTo(Object target) {
        return this.compareTo((DomainStatistic)target);
    }

    /**
     * Equal only when the base fields, the per-app map and both cacheable counters all match.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if(other instanceof DomainStatistic) {
            DomainStatistic domainStatistic = (DomainStatistic)other;
            if(super.equals(other) && stats.equals(domainStatistic.stats) &&
                cacheableUnitsIn == domainStatistic.cacheableUnitsIn &&
                cacheableUnitsOut == domainStatistic.cacheableUnitsOut) {
                result = true;
            }
        }
        return result;
    }

    public int getCacheableUnits()
    {
        return cacheableUnitsIn + cacheableUnitsOut;
    }

    public int getTotalUnits()
    {
        return unitsIn + unitsOut;
    }

    @Override
    public String toString()
    {
        return String.format("%s Reqs: %d | Cacheable Bytes: %,d",
                             key, requests, cacheableUnitsOut + cacheableUnitsIn);
    }
}
