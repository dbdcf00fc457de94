/*
 * Serializable counter of units out, units in and requests for one key, stamped with its creation
 * time. A new keyed instance starts with one request, and increment adds only to the request
 * count.
 */
package com.velledex.proxyserver.stats;

import java.io.Serializable;

public class ResourceStatistic implements Serializable {
    private static final long serialVersionUID = 1L;

    public String key;
    public long timestamp;
    public int unitsOut;
    public int unitsIn;
    public int requests;

    public ResourceStatistic()
    {
        super();
    }

    public ResourceStatistic(String key, int unitsOut, int unitsIn)
    {
        this.key = key;
        this.unitsOut = unitsOut;
        this.unitsIn = unitsIn;
        this.requests = 1;
        this.timestamp = System.currentTimeMillis();
    }

    public boolean equals(Object other) {
        boolean result = false;

        if(other instanceof ResourceStatistic) {
            ResourceStatistic domainStatistic = (ResourceStatistic)other;
            // All five fields must match, including the creation timestamp, so two stats made in
            // different milliseconds differ even when their counts are equal.
            if(key.equals(domainStatistic.key) && timestamp == domainStatistic.timestamp &&
                unitsOut == domainStatistic.unitsOut && unitsIn == domainStatistic.unitsIn &&
                requests == domainStatistic.requests) {
                result = true;
            }
        }

        return result;
    }

    public void increment()
    {
        // Locks on the key string rather than on the instance.
        synchronized (key) {
            this.requests++;
        }
    }
}
