/*
 * Running totals for one group of request statistics. Each aggregate call adds one record's
 * counters, and nothing resets them. aggregate has no locking of its own; IntermediateAggregator
 * calls it while holding the lock on the map that owns the instance.
 */
package com.velledex.manager.datausage.intermediate;

import com.velledex.common.datausage.RequestStatistic;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

public class IntermediateStatisticAggregated {

    /**
     * An instance field, so a logger is looked up each time an instance is created.
     */
    private final Logger LOGGER = MoboLogger.INSTANCE.getLogger(getClass().getName());

    private long bytesInFromNetwork = 0;
    private long bytesInFromCache = 0;

    private long bytesOutFromNetwork = 0;
    private long bytesOutFromCache = 0;

    private int requests = 0;
    private int openConnectionCount = 0;
    private long openConnectionDuration = 0;

    private int requestsServedFromCache = 0;

    private long durationMillis = 0;
    private long durationMillisFromCache = 0;

    private long originalContentLengthFromNetwork = 0;
    private long compressedContentLengthFromNetwork = 0;

    private long bytesInEncrypted = 0;
    private long bytesOutEncrypted = 0;

    private long bytesInNonEncrypted = 0;
    private long bytesOutNonEcrypted = 0;

    private int compressedRequests = 0;
    private int compressedRequestsLargerThanOriginal = 0;

    public void aggregate(RequestStatistic stat) {
        bytesInFromNetwork += stat.getBytesInFromNetwork();
        bytesInFromCache += stat.getBytesInFromCache();

        bytesOutFromNetwork += stat.getBytesOutFromNetwork();
        bytesOutFromCache += stat.getBytesOutFromCache();

        // Counts every record, including open-connection ones, and counts it even when all its
        // byte counts are zero.
        requests++;

        // A record counts as served from cache if any bytes came from cache, even when others came
        // from the network.
        if (stat.getBytesInFromCache() > 0) {
            requestsServedFromCache++;
        }

        // Both times are needed. A record with only a start time adds nothing here. Example: start
        // at 1000 ms and end at 4500 ms add one connection and 3500 ms.
        if ((stat.getOpenConnectionStartTime() != null) &&
            (stat.getOpenConnectionEndTime() != null)) {
            openConnectionCount++;

            long duration = stat.getOpenConnectionEndTime().getTime() - stat.getOpenConnectionStartTime().getTime();
            openConnectionDuration += duration;

            LOGGER.debug("IntermediateStatisticAggregated: " + stat.getDomain() + " Duration: " + duration);

        }

        durationMillis += stat.getDurationMillis();
        durationMillisFromCache += stat.getDurationMillisFromCache();

        // Adds the larger of the two lengths. Original 800 with compressed 1000 adds 1000, and
        // original 0 with compressed 300 adds 300.
        originalContentLengthFromNetwork += stat.getCompressedContentLengthFromNetwork() >
                                    stat.getOriginalContentLengthFromNetwork() ?
                                    stat.getCompressedContentLengthFromNetwork() :
                                    stat.getOriginalContentLengthFromNetwork();
        compressedContentLengthFromNetwork += stat.getCompressedContentLengthFromNetwork();

        // Counts records with a positive original length, whatever the compressed length is, so a
        // record with original 0 never reaches the larger-than-original count.
        if (stat.getOriginalContentLengthFromNetwork() > 0) {
            compressedRequests++;

            if (stat.getCompressedContentLengthFromNetwork() > stat.getOriginalContentLengthFromNetwork()) {
                compressedRequestsLargerThanOriginal++;
            }
        }

        bytesInEncrypted += stat.getBytesInEncrypted();
        bytesOutEncrypted += stat.getBytesOutEncrypted();

        bytesInNonEncrypted += stat.getBytesInNonEncrypted();
        bytesOutNonEcrypted += stat.getBytesOutNonEncrypted();
    }

    public long getBytesInEncrypted() {
        return bytesInEncrypted;
    }

    public long getBytesInFromCache() {
        return bytesInFromCache;
    }

    public long getBytesInFromNetwork() {
        return bytesInFromNetwork;
    }

    public long getBytesInNonEncrypted() {
        return bytesInNonEncrypted;
    }

    public long getBytesOutEncrypted() {
        return bytesOutEncrypted;
    }

    public long getBytesOutFromCache() {
        return bytesOutFromCache;
    }

    public long getBytesOutFromNetwork() {
        return bytesOutFromNetwork;
    }

    public long getCompressedContentLengthFromNetwork() {
        return compressedContentLengthFromNetwork;
    }

    public int getCompressedRequests() {
        return compressedRequests;
    }

    public int getCompressedRequestsLargerThanOriginal() {
        return compressedRequestsLargerThanOriginal;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public long getDurationMillisFromCache() {
        return durationMillisFromCache;
    }

    public int getOpenConnectionCount() {
        return openConnectionCount;
    }

    public long getOpenConnectionDuration() {
        return openConnectionDuration;
    }

    public long getOriginalContentLengthFromNetwork() {
        return originalContentLengthFromNetwork;
    }

    public int getRequests() {
        return requests;
    }

    public int getRequestsServedFromCache() {
        return requestsServedFromCache;
    }

    /**
     * The lower-case b is part of the method name that callers use.
     */
    public long getbytesOutNonEncrypted() {
        return bytesOutNonEcrypted;
    }

}
