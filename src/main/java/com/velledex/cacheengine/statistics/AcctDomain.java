/*
 * Accumulates traffic and cache statistics keyed by a domain string in a mutable, serializable
 * record. It keeps byte totals split by cache versus network, SSL versus non-SSL, encrypted versus
 * not, and by network kind (cellular, roaming, wifi, other), plus request counts, timings and
 * compression totals. Many counters have both an increment method that adds a delta and a setter
 * that overwrites, so a caller can build totals up from events or load them whole from stored
 * values. Two values are derived on read rather than stored: compression savings clamped at zero,
 * and total savings that add cached bytes to that. Instances order by inbound cachable bytes
 * alone.
 */
package com.velledex.cacheengine.statistics;

import com.velverex.agent.messaging.model.ConnectionType;

import java.io.Serializable;

import org.achartengine.model.XYSeries;

public class AcctDomain implements Serializable, Comparable{

    /**
     * Fixed serialization version: Java serialization rejects a stream whose recorded version
     * differs, so changing this breaks reading previously serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Numeric counters start at zero so the increment methods can add deltas from the first call
     * without a prior set; fields without an initialiser get the same zero or null default from
     * Java.
     */
    private int    files                      = 0;
    /**
     * Null until setDomain is called; nothing in this class reads it apart from getDomain, so code
     * that groups or labels by it must handle null.
     */
    private String domain;
    /**
     * Added unmodified to compression savings by getTotalSavings.
     */
    private long   bytesCache                 = 0;
    private long   bytes                      = 0;
    private long   bytesSSL                   = 0;
    private long   bytesNonSSL                = 0;
    /**
     * Sole key used by compareTo; it has no setter, so it changes only through
     * incrementBytesInCachable.
     */
    private long   bytesInCachable            = 0;
    private long   bytesInTotal               = 0;
    private long   bytesOutCachable           = 0;
    private long   bytesOutTotal              = 0;
    private long   bytesOutFromCache          = 0;
    private long   bytesInFromCache           = 0;
    private long   repeatCacheableBytes       = 0;
    private long   trackedResourceBytes       = 0;
    private long   bytesInCellular            = 0;
    private long   bytesInCellularCache       = 0;
    private long   bytesInRoaming             = 0;
    private long   bytesInRoamingCache        = 0;
    private long   bytesInWifi                = 0;
    private long   bytesInWifiCache           = 0;
    private long   bytesInOther               = 0;
    private long   bytesInOtherCache          = 0;
    /**
     * statSource and statSourceName, like the other string fields, stay null until their setters
     * run.
     */
    private String statSource;
    private String statSourceName;
    private String serverRegionHost;
    /**
     * Defaults to 0 until setServerRegionPort is called.
     */
    private int    serverRegionPort;
    private long   requests                   = 0;
    private long   requestsFromCache          = 0;
    private long   requestsCachable           = 0;
    /**
     * Defaults to 0 until set_id assigns it.
     */
    private long   _id;
    private long   acctDirectorySize          = 0;
    /**
     * objects, objectsMillis and objectsMillisNetwork have only setters and getters, so they are
     * supplied as whole values rather than accumulated here.
     */
    private long   objectsMillis              = 0;
    private long   objectsMillisNetwork       = 0;
    private long   objects                    = 0;
    private String type;
    private String url;
    /**
     * Holds whatever series setSeries receives by reference, so later changes the caller makes to
     * that XYSeries are visible through getSeries.
     */
    private XYSeries series;
    private String                    refererDomain;
    /**
     * False unless setTopDomain sets it; nothing here derives it from the byte counters.
     */
    private boolean                   topDomain                            = false;
    /**
     * The chunked-processing byte and response counters accumulate separately; nothing here keeps
     * them in step.
     */
    private long                bytesInFromNetworkChunkedProcessed   = 0;
    private long                responsesChunkedProcessed            = 0;
    private long                openConnectionCount                  = 0;
    private long                openConnectionDuration               = 0;
    /**
     * The repeat-response pair likewise has only setters, unlike repeatCacheableBytes, which can
     * also be incremented.
     */
    private long                repeatResponseTotalBytes             = 0;
    private long                repeatResponseTotalCount             = 0;
    /**
     * Read together with the next field by getCompressedSavings, which subtracts the compressed
     * total from this one.
     */
    private long                originalContentLengthFromNetwork     = 0;
    private long                compressedContentLengthFromNetwork   = 0;
    private long                compressedRequestsTotal              = 0;
    private long                compressedRequestsLargerThanOriginal = 0;
    private long                bytesInEncrypted                     = 0;
    private long                bytesOutEncrypted                    = 0;
    private long                bytesInNonEncrypted                  = 0;
    private long                bytesOutNonEncrypted                 = 0;
    private long                createDate                           = 0;
    /**
     * Null until setConnectionType is called.
     */
    private ConnectionType      connectionType;
    /**
     * Cached and non-cached request times accumulate independently of the request counters above,
     * so no average is kept here.
     */
    private long                cachedRequestTime                    = 0;
    private long                nonCachedRequestTime                 = 0;
    /**
     * Defaults to 0 until setOptimizationLevel is called.
     */
    private int                 optimizationLevel;

    /**
     * Leaves every field at its declared or default value, so a new instance reports zero for all
     * counters and savings and null for its strings, series and connection type.
     */
    public AcctDomain() {
        
    }
    
    /**
     * Compares only inbound cachable byte totals, ascending: 500 against 800 gives -1, and 800
     * against 500 gives 1. Equal totals give 0 even when the domains differ, so a TreeMap or
     * TreeSet keyed on these objects treats two domains with the same total as one key. A null
     * argument throws NullPointerException at the first getter call.
     */
    public int compareTo(AcctDomain other) {
        int result= 0;
        // Skipping the branch on a tie is what leaves result at its initial 0.
        if (this.getBytesInCachable() != other.getBytesInCachable()) {
            if (this.getBytesInCachable() < other.getBytesInCachable()) {
                result = -1;
            } else if (this.getBytesInCachable() > other.getBytesInCachable()) { 
                result = 1;
            }
        }
        return result;
    }
    
    /**
     * Bridge required by the raw Comparable interface; the cast throws ClassCastException for a
     * non-AcctDomain argument, and a null argument passes the cast and fails in the typed method.
     */
    @Override
    public int compareTo(Object o) {
        return compareTo((AcctDomain) o);
    }
    public long getAcctDirectorySize() {
        return acctDirectorySize;
    }

    public long getBytes() {
        return bytes;
    }

    /**
     * Cached byte total; getTotalSavings adds it unmodified.
     */
    public long getBytesCache() {
        return bytesCache;
    }

    /**
     * Returns the value compareTo orders on.
     */
    public long getBytesInCachable() {
        return bytesInCachable;
    }

    public long getBytesInCellular() {
        return bytesInCellular;
    }

    public long getBytesInCellularCache() {
        return bytesInCellularCache;
    }

    public long getBytesInEncrypted() {
        return bytesInEncrypted;
    }

    public long getBytesInFromCache() {
        return bytesInFromCache;
    }

    public long getBytesInFromNetworkChunkedProcessed() {
        return this.bytesInFromNetworkChunkedProcessed;
    }

    public long getBytesInNonEncrypted() {
        return bytesInNonEncrypted;
    }

    public long getBytesInOther() {
        return bytesInOther;
    }

    public long getBytesInOtherCache() {
        return bytesInOtherCache;
    }

    public long getBytesInRoaming() {
        return bytesInRoaming;
    }

    public long getBytesInRoamingCache() {
        return bytesInRoamingCache;
    }

    public long getBytesInTotal() {
        return bytesInTotal;
    }

    public long getBytesInWifi() {
        return bytesInWifi;
    }

    public long getBytesInWifiCache() {
        return bytesInWifiCache;
    }

    public long getBytesNonSSL() {
        return bytesNonSSL;
    }

    public long getBytesOutEncrypted() {
        return bytesOutEncrypted;
    }

    public long getBytesOutFromCache() {
        return bytesOutFromCache;
    }

    public long getBytesOutNonEncrypted() {
        return bytesOutNonEncrypted;
    }

    public long getBytesOutTotal() {
        return bytesOutTotal;
    }

    public long getBytesSSL() {
        return bytesSSL;
    }

    public long getCachedRequestTime() {
        return cachedRequestTime;
    }

    /**
     * Raw accumulated value; unlike getCompressedSavings it is not clamped.
     */
    public long getCompressedContentLengthFromNetwork() {
        return compressedContentLengthFromNetwork;
    }

    public long getCompressedRequestsLargerThanOriginal() {
        return compressedRequestsLargerThanOriginal;
    }

    public long getCompressedRequestsTotal() {
        return compressedRequestsTotal;
    }

    /**
     * Subtracts the accumulated compressed length from the accumulated original length. With
     * original 10000 and compressed 6500 the result is 3500. With original 4000 and compressed
     * 4200, where compression grew the content, the difference is -200 and 0 is returned.
     */
    public long getCompressedSavings() {
        long compressedSavings = 0;
        compressedSavings = this.originalContentLengthFromNetwork - this.compressedContentLengthFromNetwork;
        // Clamping keeps a net growth in size from lowering getTotalSavings.
        if (compressedSavings <= 0)
            compressedSavings = 0;
        return compressedSavings;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public long getCreateDate() {
        return createDate;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Returns an int, unlike most counters here, and files has only a setter, no increment.
     */
    public int getFiles() {
        return files;
    }

    public long getNonCachedRequestTime() {
        return nonCachedRequestTime;
    }

    public long getObjects() {
        return objects;
    }

    public long getObjectsMillis() {
        return objectsMillis;
    }

    public long getObjectsMillisNetwork() {
        return objectsMillisNetwork;
    }

    public long getOpenConnectionCount() {
        return openConnectionCount;
    }

    public long getOpenConnectionDuration() {
        return openConnectionDuration;
    }

    public int getOptimizationLevel() {
        return optimizationLevel;
    }

    /**
     * Raw accumulated value, not clamped against the compressed total.
     */
    public long getOriginalContentLengthFromNetwork() {
        return originalContentLengthFromNetwork;
    }

    public String getRefererDomain() {
        return refererDomain;
    }

    public long getRepeatCacheableBytes() {
        return repeatCacheableBytes;
    }

    public long getRepeatResponseTotalBytes() {
        return repeatResponseTotalBytes;
    }

    public long getRepeatResponseTotalCount() {
        return repeatResponseTotalCount;
    }

    public long getRequests() {
        return requests;
    }

    public long getRequestsCachable() {
        return requestsCachable;
    }

    public long getRequestsFromCache() {
        return requestsFromCache;
    }

    public long getResponsesChunkedProcessed() {
        return this.responsesChunkedProcessed;
    }

    public XYSeries getSeries() {
        return series;
    }

    public String getServerRegionHost() {
        return serverRegionHost;
    }

    public int getServerRegionPort() {
        return serverRegionPort;
    }

    public String getStatSource() {
        return statSource;
    }

    public String getStatSourceName() {
        return statSourceName;
    }

    /**
     * Adds cached bytes to clamped compression savings: with bytesCache 2000, original 10000 and
     * compressed 6500, the result is 2000 + 3500 = 5500. Because savings are clamped, compression
     * cannot pull the total below bytesCache.
     */
    public long getTotalSavings() {
        return this.getBytesCache()+this.getCompressedSavings();
    }

    public long getTrackedResourceBytes() {
        return trackedResourceBytes;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public long get_id() {
        return _id;
    }

    /**
     * Each increment method adds its argument with plain long addition: a negative argument lowers
     * the counter, and nothing bounds the sum, so a total past Long.MAX_VALUE wraps to a negative
     * number.
     */
    public void incrementAcctDirectorySize(long acctDirectorySize) {
        this.acctDirectorySize += acctDirectorySize;
    }

    public void incrementBytes(long bytes) {
        this.bytes += bytes;
    }

    public void incrementBytesCache(long bytesCache) {
        this.bytesCache += bytesCache;
    }

    public void incrementBytesInCachable(long bytesInCachable) {
        this.bytesInCachable += bytesInCachable;
    }

    public void incrementBytesInCellular(long bytesInCellular) {
        this.bytesInCellular += bytesInCellular;
    }

    public void incrementBytesInCellularCache(long bytesInCellularCache) {
        this.bytesInCellularCache += bytesInCellularCache;
    }

    public void incrementBytesInEncrypted(long bytesInEncrypted) {
        this.bytesInEncrypted += bytesInEncrypted;
    }

    public void incrementBytesInFromCache(long bytesInFromCache) {
        this.bytesInFromCache += bytesInFromCache;
    }

    /**
     * Same accumulation, with the argument named chunkedBytes; the response count is added to
     * separately through incrementResponsesChunkedProcessed.
     */
    public void incrementBytesInFromNetworkChunkedProcessed(long chunkedBytes) {
        this.bytesInFromNetworkChunkedProcessed += chunkedBytes;
    }

    public void incrementBytesInNonEncrypted(long bytesInNonEncrypted) {
        this.bytesInNonEncrypted += bytesInNonEncrypted;
    }

    public void incrementBytesInOther(long bytesInOther) {
        this.bytesInOther += bytesInOther;
    }

    public void incrementBytesInOtherCache(long bytesInOtherCache) {
        this.bytesInOtherCache += bytesInOtherCache;
    }

    public void incrementBytesInRoaming(long bytesInRoaming) {
        this.bytesInRoaming += bytesInRoaming;
    }

    public void incrementBytesInRoamingCache(long bytesInRoamingCache) {
        this.bytesInRoamingCache += bytesInRoamingCache;
    }

    public void incrementBytesInTotal(long bytesInTotal) {
        this.bytesInTotal += bytesInTotal;
    }

    public void incrementBytesInWifi(long bytesInWifi) {
        this.bytesInWifi += bytesInWifi;
    }

    public void incrementBytesInWifiCache(long bytesInWifiCache) {
        this.bytesInWifiCache += bytesInWifiCache;
    }

    public void incrementBytesNonSSL(long bytesNonSSL) {
        this.bytesNonSSL += bytesNonSSL;
    }

    public void incrementBytesOutCachable(long bytesOutCachable) {
        this.bytesOutCachable += bytesOutCachable;
    }

    public void incrementBytesOutEncrypted(long bytesOutEncrypted) {
        this.bytesOutEncrypted += bytesOutEncrypted;
    }

    public void incrementBytesOutFromCache(long bytesOutFromCache) {
        this.bytesOutFromCache += bytesOutFromCache;
    }

    public void incrementBytesOutNonEncrypted(long bytesOutNonEncrypted) {
        this.bytesOutNonEncrypted += bytesOutNonEncrypted;
    }

    public void incrementBytesOutTotal(long bytesOutTotal) {
        this.bytesOutTotal += bytesOutTotal;
    }

    public void incrementBytesSSL(long bytesSSL) {
        this.bytesSSL += bytesSSL;
    }

    /**
     * A setter also exists for this field, so the ordering rule noted at setAcctDirectorySize
     * applies here too.
     */
    public void incrementCachedRequestTime(long cachedRequestTime) {
        this.cachedRequestTime += cachedRequestTime;
    }

    public void incrementCompressedContentLengthFromNetwork(long compressedContentLengthFromNetwork) {
        this.compressedContentLengthFromNetwork += compressedContentLengthFromNetwork;
    }

    public void incrementCompressedRequestsLargerThanOriginal(long compressedRequestsLargerThanOriginal) {
        this.compressedRequestsLargerThanOriginal += compressedRequestsLargerThanOriginal;
    }

    public void incrementCompressedRequestsTotal(long compressedRequestsTotal) {
        this.compressedRequestsTotal += compressedRequestsTotal;
    }

    public void incrementNonCachedRequestTime(long nonCachedRequestTime) {
        this.nonCachedRequestTime += nonCachedRequestTime;
    }

    public void incrementOpenConnectionCount(long openConnectionCount) {
        this.openConnectionCount += openConnectionCount;
    }

    public void incrementOpenConnectionDuration(long openConnectionDuration) {
        this.openConnectionDuration += openConnectionDuration;
    }

    /**
     * Feeds getCompressedSavings together with incrementCompressedContentLengthFromNetwork; adding
     * to only one of the two shifts the computed savings.
     */
    public void incrementOriginalContentLengthFromNetwork(long originalContentLengthFromNetwork) {
        this.originalContentLengthFromNetwork += originalContentLengthFromNetwork;
    }

    public void incrementRepeatCacheableBytes(long repeatCacheableBytes) {
        this.repeatCacheableBytes += repeatCacheableBytes;
    }

    public void incrementRequests(long requests) {
        this.requests += requests;
    }

    public void incrementRequestsCachable(long requestsCachable) {
        this.requestsCachable += requestsCachable;
    }

    public void incrementRequestsFromCache(long requestsFromCache) {
        this.requestsFromCache += requestsFromCache;
    }

    public void incrementResponsesChunkedProcessed(long chunkedResponses) {
        this.responsesChunkedProcessed += chunkedResponses;
    }

    public boolean isTopDomain() {
        return topDomain;
    }

    /**
     * Setters overwrite rather than add, so order matters. Calling a setter after increments
     * discards them, while increments made after a setter accumulate on top of the set value.
     */
    public void setAcctDirectorySize(long acctDirectorySize) {
        this.acctDirectorySize = acctDirectorySize;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public void setBytesCache(long bytesCache) {
        this.bytesCache = bytesCache;
    }

    public void setBytesInCellular(long bytesInCellular) {
        this.bytesInCellular = bytesInCellular;
    }

    public void setBytesInCellularCache(long bytesInCellularCache) {
        this.bytesInCellularCache = bytesInCellularCache;
    }

    public void setBytesInEncrypted(long bytesInEncrypted) {
        this.bytesInEncrypted = bytesInEncrypted;
    }

    public void setBytesInFromNetworkChunkedProcessed(long bytesInFromNetworkChunkedProcessed) {
        this.bytesInFromNetworkChunkedProcessed = bytesInFromNetworkChunkedProcessed;
    }

    public void setBytesInNonEncrypted(long bytesInNonEncrypted) {
        this.bytesInNonEncrypted = bytesInNonEncrypted;
    }

    public void setBytesInOther(long bytesInOther) {
        this.bytesInOther = bytesInOther;
    }

    public void setBytesInOtherCache(long bytesInOtherCache) {
        this.bytesInOtherCache = bytesInOtherCache;
    }

    public void setBytesInRoaming(long bytesInRoaming) {
        this.bytesInRoaming = bytesInRoaming;
    }

    public void setBytesInRoamingCache(long bytesInRoamingCache) {
        this.bytesInRoamingCache = bytesInRoamingCache;
    }

    public void setBytesInWifi(long bytesInWifi) {
        this.bytesInWifi = bytesInWifi;
    }

    public void setBytesInWifiCache(long bytesInWifiCache) {
        this.bytesInWifiCache = bytesInWifiCache;
    }

    public void setBytesOutEncrypted(long bytesOutEncrypted) {
        this.bytesOutEncrypted = bytesOutEncrypted;
    }

    public void setBytesOutNonEncrypted(long bytesOutNonEncrypted) {
        this.bytesOutNonEncrypted = bytesOutNonEncrypted;
    }

    public void setCachedRequestTime(long cachedRequestTime) {
        this.cachedRequestTime = cachedRequestTime;
    }

    /**
     * Overwrites the compressed total, so getCompressedSavings and getTotalSavings reflect it on
     * their next call, since neither caches a result.
     */
    public void setCompressedContentLengthFromNetwork(long compressedContentLengthFromNetwork) {
        this.compressedContentLengthFromNetwork = compressedContentLengthFromNetwork;
    }

    public void setCompressedRequestsLargerThanOriginal(long compressedRequestsLargerThanOriginal) {
        this.compressedRequestsLargerThanOriginal = compressedRequestsLargerThanOriginal;
    }

    public void setCompressedRequestsTotal(long compressedRequestsTotal) {
        this.compressedRequestsTotal = compressedRequestsTotal;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Stored as given with no conversion.
     */
    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setFiles(int files) {
        this.files = files;
    }

    public void setNonCachedRequestTime(long nonCachedRequestTime) {
        this.nonCachedRequestTime = nonCachedRequestTime;
    }

    public void setObjects(long objects) {
        this.objects = objects;
    }

    public void setObjectsMillis(long objectsMillis) {
        this.objectsMillis = objectsMillis;
    }

    public void setObjectsMillisNetwork(long objectsMillisNetwork) {
        this.objectsMillisNetwork = objectsMillisNetwork;
    }

    public void setOptimizationLevel(int optimizationLevel) {
        this.optimizationLevel = optimizationLevel;
    }

    public void setOriginalContentLengthFromNetwork(long originalContentLengthFromNetwork) {
        this.originalContentLengthFromNetwork = originalContentLengthFromNetwork;
    }

    public void setRefererDomain(String refererDomain) {
        this.refererDomain = refererDomain;
    }

    public void setRepeatCacheableBytes(long repeatCacheableBytes) {
        this.repeatCacheableBytes = repeatCacheableBytes;
    }

    public void setRepeatResponseTotalBytes(long repeatResponseTotalBytes) {
        this.repeatResponseTotalBytes = repeatResponseTotalBytes;
    }

    public void setRepeatResponseTotalCount(long repeatResponseTotalCount) {
        this.repeatResponseTotalCount = repeatResponseTotalCount;
    }

    public void setRequests(long requests) {
        this.requests = requests;
    }

    public void setRequestsCachable(long requestsCachable) {
        this.requestsCachable = requestsCachable;
    }

    public void setRequestsFromCache(long requestsFromCache) {
        this.requestsFromCache = requestsFromCache;
    }

    public void setResponsesChunkedProcessed(long responsesChunkedProcessed) {
        this.responsesChunkedProcessed = responsesChunkedProcessed;
    }

    /**
     * Stores the reference itself; no copy is made.
     */
    public void setSeries(XYSeries series) {
        this.series = series;
    }

    public void setServerRegionHost(String serverRegionHost) {
        this.serverRegionHost = serverRegionHost;
    }

    /**
     * Stored as given; values outside the port range are not rejected.
     */
    public void setServerRegionPort(int serverRegionPort) {
        this.serverRegionPort = serverRegionPort;
    }

    public void setStatSource(String statSource) {
        this.statSource = statSource;
    }

    public void setStatSourceName(String statSourceName) {
        this.statSourceName = statSourceName;
    }

    /**
     * Only way to change topDomain; no counter update touches it.
     */
    public void setTopDomain(boolean topDomain) {
        this.topDomain = topDomain;
    }

    /**
     * Overwrites tracked resource bytes; unlike repeatCacheableBytes, this field has no increment
     * counterpart.
     */
    public void setTrackedResourceBytes(long trackedResourceBytes) {
        this.trackedResourceBytes = trackedResourceBytes;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Assigns the identifier returned by get_id; the parameter is named id.
     */
    public void set_id(long id) {
        this._id = id;
    }
}
