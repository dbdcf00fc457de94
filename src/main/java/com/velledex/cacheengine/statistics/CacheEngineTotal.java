/*
 * Holds aggregate cache-engine totals as public long fields with no methods, so callers read and
 * write the counters directly; each field starts at zero by Java default.
 */
package com.velledex.cacheengine.statistics;

public class CacheEngineTotal {

    /**
     * No validation or synchronization guards these fields, so keeping related totals consistent,
     * such as cached against total bytes per network, rests with the code that fills them.
     */
    public long nonSSLBytes;
    public long sslBytes;
    public long totalBytesFromNetwork;
    public long totalBytesFromCache;
    public long cacheBytesFromCache;
    public long cachesActive;
    public long connectionsTime;
    public long cellularCachedBytes;
    public long cellularTotalBytes;
    public long roamingCachedBytes;
    public long roamingTotalBytes;
    public long wifiCachedBytes;
    public long wifiTotalBytes;
    public long totalCacheBytes;
    public long totalCacheRequests;
    public long cacheRequestsServedFromCache;
    public long connectionsTotal;
    public long cachesTotal;
    public long filesActive;
    public long totalDomainRequests;
    public long totalDomainRequestsFromCache;
    public long cachableDomainRequests;
    public long processedChunksBytes;
    public long processedChunksResponses;

    public long originalContentLengthFromNetwork;
    public long compressedContentLengthFromNetwork;

}
