/*
 * Mutable per-domain statistics record in which identifying fields (domain, connection type and
 * sub-type, stat source, server region, operating mode, optimization level, dates, id) sit beside
 * nineteen running counters. Callers grow those counters with increment methods or overwrite them
 * with setters. Each counter has a same-named lastPost field that has only a getter and a setter,
 * so any link between the two is kept by callers, not by this class. Nothing here validates
 * values, and equals is not overridden, so instances compare by identity.
 */
package com.velledex.common.database.rows;

import com.velverex.agent.messaging.model.ConnectionType;

public class DomainStatisticRow
{
    /**
     * First of the running counters; like every long field here it starts at 0 and changes only
     * through incrementBytesInCachable, which adds, or setBytesInCachable, which replaces.
     */
    private long bytesInCachable;

    private long bytesInFromCache;

    private long bytesInFromNetworkChunkedProcessed;

    /**
     * Nothing ties this total to bytesInCachable or bytesInFromCache, so a cachable or from-cache
     * count larger than the total is stored as given.
     */
    private long bytesInTotal;

    private long bytesOutCachable;

    private long bytesOutFromCache;

    /**
     * Outgoing counterpart of bytesInTotal; the in and out families are updated independently by
     * their own increment and set methods.
     */
    private long bytesOutTotal;

    private long compressedContentLengthFromNetwork;

    /**
     * A count, not a byte size, even though it sits beside the content-length fields; both
     * compressedRequests fields are plain counters adjusted the same way.
     */
    private long compressedRequestsLargerThanOriginal;

    private long compressedRequestsTotal;

    /**
     * Free-form text, unlike connectionType, which is limited to the ConnectionType enum; both
     * stay null until set.
     */
    private String connectionSubType;

    private ConnectionType connectionType;

    /**
     * createDate, updateDate and postToMmcDate are plain longs with no ordering check, so
     * updateDate can be earlier than createDate if callers set it so.
     */
    private long createDate;

    private String domain;

    /**
     * Summed through incrementDurationMillis; durationMillisFromCache is a separate sum that this
     * class neither adds to nor subtracts from this one.
     */
    private long durationMillis;

    private long durationMillisFromCache;

    /**
     * The explicit 0L matches the default; the value stays 0 until setId is called, since nothing
     * else assigns it.
     */
    private long id = 0L;

    /**
     * Defaults to false; the isDomainCached and setDomainCached pair follows JavaBeans naming for
     * a boolean property called domainCached, as isTunnelled and setTunnelled do for tunnelled.
     */
    private boolean isDomainCached;

    private boolean isTunnelled;

    /**
     * Start of the lastPost fields: each mirrors a running counter by name but has no increment
     * method, so it moves only when its setter is called and otherwise stays 0.
     */
    private long lastPostBytesInCachable;

    private long lastPostBytesInFromCache;

    private long lastPostBytesInFromNetworkChunkedProcessed;

    private long lastPostBytesInTotal;

    private long lastPostBytesOutCachable;

    private long lastPostBytesOutFromCache;

    private long lastPostBytesOutTotal;

    private long lastPostCompressedContentLengthFromNetwork;

    private long lastPostCompressedRequestsLargerThanOriginal;

    private long lastPostCompressedRequestsTotal;

    /**
     * Independent of durationMillis like every lastPost value; incrementing or setting
     * durationMillis leaves this field as it was.
     */
    private long lastPostDurationMillis;

    private long lastPostDurationMillisFromCache;

    private long lastPostOpenConnectionCount;

    private long lastPostOpenConnectionDuration;

    private long lastPostOriginalContentLengthFromNetwork;

    private long lastPostRequests;

    private long lastPostRequestsCachable;

    private long lastPostRequestsServedFromCache;

    private long lastPostResponsesChunkedProcessed;

    /**
     * Although it is a count, it is a long adjusted by increment like the byte counters, so
     * negative arguments lower it and the class lets it drop below 0.
     */
    private long openConnectionCount;

    private long openConnectionDuration;

    /**
     * A String rather than an enum, so any text, including null, is kept as given.
     */
    private String operatingMode;
    
    /**
     * One of two int fields, with serverRegionPort; no range is enforced and the default is 0.
     */
    private int optimizationLevel;

    private long originalContentLengthFromNetwork;

    /**
     * Set only through setPostToMmcDate; no method here updates it when the lastPost fields
     * change.
     */
    private long postToMmcDate;

    private long requests;

    private long requestsCachable;

    private long requestsServedFromCache;

    private long responsesChunkedProcessed;

    /**
     * Host and port are stored separately with no pairing check, so a host can be present while
     * the port is still 0.
     */
    private String serverRegionHost;

    private int serverRegionPort;

    /**
     * statSource and statSourceName are independent strings; setting one neither derives nor
     * clears the other.
     */
    private String statSource;

    private String statSourceName;

    /**
     * Increment calls do not touch it, so it holds only the last value passed to setUpdateDate.
     */
    private long updateDate;
    
    /**
     * Returns the accumulated value, including every increment since the last set; reading does
     * not reset it.
     */
    public long getBytesInCachable()
    {
        return bytesInCachable;
    }

    public long getBytesInFromCache()
    {
        return bytesInFromCache;
    }

    /**
     * @return the bytesInFromNetworkChunkedProcessed
     */
    public long getBytesInFromNetworkChunkedProcessed()
    {
        return bytesInFromNetworkChunkedProcessed;
    }

    public long getBytesInTotal()
    {
        return bytesInTotal;
    }

    public long getBytesOutCachable()
    {
        return bytesOutCachable;
    }

    public long getBytesOutFromCache()
    {
        return bytesOutFromCache;
    }

    public long getBytesOutTotal()
    {
        return bytesOutTotal;
    }

    public long getCompressedContentLengthFromNetwork()
    {
        return compressedContentLengthFromNetwork;
    }

    public long getCompressedRequestsLargerThanOriginal()
    {
        return compressedRequestsLargerThanOriginal;
    }

    public long getCompressedRequestsTotal()
    {
        return compressedRequestsTotal;
    }

    /**
     * @return the connectionSubType
     */
    public String getConnectionSubType()
    {
        return connectionSubType;
    }

    /**
     * @return the connectionType
     */
    public ConnectionType getConnectionType()
    {
        return connectionType;
    }

    /**
     * @return the create date
     */
    public long getCreateDate()
    {
        return createDate;
    }

    public String getDomain()
    {
        return domain;
    }

    public long getDurationMillis()
    {
        return durationMillis;
    }

    public long getDurationMillisFromCache()
    {
        return durationMillisFromCache;
    }

    /**
     * Returns 0 until setId assigns a value.
     */
    public long getId()
    {
        return id;
    }

    /**
     * @return the lastPostBytesInCachable
     */
    public long getLastPostBytesInCachable()
    {
        return lastPostBytesInCachable;
    }

    /**
     * @return the lastPostBytesInFromCache
     */
    public long getLastPostBytesInFromCache()
    {
        return lastPostBytesInFromCache;
    }

    /**
     * @return the lastPostBytesInFromNetworkChunkedProcessed
     */
    public long getLastPostBytesInFromNetworkChunkedProcessed()
    {
        return lastPostBytesInFromNetworkChunkedProcessed;
    }

    /**
     * @return the lastPostBytesInTotal
     */
    public long getLastPostBytesInTotal()
    {
        return lastPostBytesInTotal;
    }

    /**
     * @return the lastPostBytesOutCachable
     */
    public long getLastPostBytesOutCachable()
    {
        return lastPostBytesOutCachable;
    }

    /**
     * @return the lastPostBytesOutFromCache
     */
    public long getLastPostBytesOutFromCache()
    {
        return lastPostBytesOutFromCache;
    }

    /**
     * @return the lastPostBytesOutTotal
     */
    public long getLastPostBytesOutTotal()
    {
        return lastPostBytesOutTotal;
    }

    /**
     * @return the lastPostCompressedContentLengthFromNetwork
     */
    public long getLastPostCompressedContentLengthFromNetwork()
    {
        return lastPostCompressedContentLengthFromNetwork;
    }

    /**
     * @return the lastPostCompressedRequestsLargerThanOriginal
     */
    public long getLastPostCompressedRequestsLargerThanOriginal()
    {
        return lastPostCompressedRequestsLargerThanOriginal;
    }

    /**
     * @return the lastPostCompressedRequestsTotal
     */
    public long getLastPostCompressedRequestsTotal()
    {
        return lastPostCompressedRequestsTotal;
    }

    /**
     * @return the lastPostDurationMillis
     */
    public long getLastPostDurationMillis()
    {
        return lastPostDurationMillis;
    }

    /**
     * @return the lastPostDurationMillisFromCache
     */
    public long getLastPostDurationMillisFromCache()
    {
        return lastPostDurationMillisFromCache;
    }

    /**
     * @return the lastPostOpenConnectionCount
     */
    public long getLastPostOpenConnectionCount()
    {
        return lastPostOpenConnectionCount;
    }

    /**
     * @return the lastPostOpenConnectionDuration
     */
    public long getLastPostOpenConnectionDuration()
    {
        return lastPostOpenConnectionDuration;
    }

    /**
     * @return the lastPostOriginalContentLengthFromNetwork
     */
    public long getLastPostOriginalContentLengthFromNetwork()
    {
        return lastPostOriginalContentLengthFromNetwork;
    }

    /**
     * @return the lastPostRequests
     */
    public long getLastPostRequests()
    {
        // Returns whatever setLastPostRequests last stored, however much requests has changed
        // since then.
        return lastPostRequests;
    }

    /**
     * @return the lastPostRequestsCachable
     */
    public long getLastPostRequestsCachable()
    {
        return lastPostRequestsCachable;
    }

    /**
     * @return the lastPostRequestsServedFromCache
     */
    public long getLastPostRequestsServedFromCache()
    {
        return lastPostRequestsServedFromCache;
    }

    /**
     * @return the lastPostResponsesChunkedProcessed
     */
    public long getLastPostResponsesChunkedProcessed()
    {
        return lastPostResponsesChunkedProcessed;
    }

    public long getOpenConnectionCount()
    {
        return openConnectionCount;
    }

    public long getOpenConnectionDuration()
    {
        return openConnectionDuration;
    }

    public String getOperatingMode()
    {
        return operatingMode;
    }

    public int getOptimizationLevel()
    {
        return optimizationLevel;
    }

    public long getOriginalContentLengthFromNetwork()
    {
        return originalContentLengthFromNetwork;
    }

    public long getPostToMmcDate()
    {
        return postToMmcDate;
    }

    public long getRequests()
    {
        return requests;
    }

    public long getRequestsCachable()
    {
        return requestsCachable;
    }

    public long getRequestsServedFromCache()
    {
        return requestsServedFromCache;
    }

    public long getResponsesChunkedProcessed()
    {
        return responsesChunkedProcessed;
    }

    /**
     * @return the serverRegionHost
     */
    public String getServerRegionHost()
    {
        return serverRegionHost;
    }

    /**
     * @return the serverRegionPort
     */
    public int getServerRegionPort()
    {
        // Returns 0 when no port has been set.
        return serverRegionPort;
    }

    public String getStatSource()
    {
        return statSource;
    }

    /**
     * @return the statSourceName
     */
    public String getStatSourceName()
    {
        return statSourceName;
    }

    /**
     * @return the updateDate
     */
    public long getUpdateDate()
    {
        return updateDate;
    }

    /**
     * Adds the argument to the current value rather than replacing it: 100 followed by
     * incrementBytesInCachable(50) leaves 150.
     */
    public void incrementBytesInCachable(long bytesInCachable)
    {
        this.bytesInCachable += bytesInCachable;
    }

    public void incrementBytesInFromCache(long bytesInFromCache)
    {
        this.bytesInFromCache += bytesInFromCache;
    }

    public void incrementBytesInFromNetworkChunkedProcessed(long bytesInFromNetworkChunkedProcessed)
    {
        this.bytesInFromNetworkChunkedProcessed += bytesInFromNetworkChunkedProcessed;
    }

    /**
     * Long addition wraps on overflow: adding 1 to Long.MAX_VALUE yields Long.MIN_VALUE, and no
     * exception is thrown.
     */
    public void incrementBytesInTotal(long bytesInTotal)
    {
        this.bytesInTotal += bytesInTotal;
    }

    public void incrementBytesOutCachable(long bytesOutCachable)
    {
        this.bytesOutCachable += bytesOutCachable;
    }

    public void incrementBytesOutFromCache(long bytesOutFromCache)
    {
        this.bytesOutFromCache += bytesOutFromCache;
    }

    public void incrementBytesOutTotal(long bytesOutTotal)
    {
        this.bytesOutTotal += bytesOutTotal;
    }

    public void incrementCompressedContentLengthFromNetwork(long compressedContentLengthFromNetwork)
    {
        this.compressedContentLengthFromNetwork += compressedContentLengthFromNetwork;
    }

    public void incrementCompressedRequestsLargerThanOriginal(long compressedRequestsLargerThanOriginal)
    {
        this.compressedRequestsLargerThanOriginal += compressedRequestsLargerThanOriginal;
    }

    public void incrementCompressedRequestsTotal(long compressedRequestsTotal)
    {
        this.compressedRequestsTotal += compressedRequestsTotal;
    }

    /**
     * A negative argument subtracts: 500 plus incrementDurationMillis(-200) gives 300, and the sum
     * may go below 0.
     */
    public void incrementDurationMillis(long durationMillis)
    {
        this.durationMillis += durationMillis;
    }

    public void incrementDurationMillisFromCache(long durationMillisFromCache)
    {
        this.durationMillisFromCache += durationMillisFromCache;
    }

    /**
     * The read, add and write of += is not atomic, so concurrent calls on one instance need
     * outside synchronization or updates can be lost.
     */
    public void incrementOpenConnectionCount(long openConnectionCount)
    {
        this.openConnectionCount += openConnectionCount;
    }

    public void incrementOpenConnectionDuration(long openConnectionDuration)
    {
        this.openConnectionDuration += openConnectionDuration;
    }

    public void incrementOriginalContentLengthFromNetwork(long originalContentLengthFromNetwork)
    {
        this.originalContentLengthFromNetwork += originalContentLengthFromNetwork;
    }

    /**
     * Touches requests only; incrementing here by 1 leaves requestsCachable and
     * requestsServedFromCache unchanged, since each has its own increment method.
     */
    public void incrementRequests(long requests)
    {
        this.requests += requests;
    }

    public void incrementRequestsCachable(long requestsCachable)
    {
        this.requestsCachable += requestsCachable;
    }

    public void incrementRequestsServedFromCache(long requestsServedFromCache)
    {
        this.requestsServedFromCache += requestsServedFromCache;
    }

    /**
     * Last of the increment methods; together they cover exactly the fields that have a lastPost
     * twin.
     */
    public void incrementResponsesChunkedProcessed(long responsesChunkedProcessed)
    {
        this.responsesChunkedProcessed += responsesChunkedProcessed;
    }

    public boolean isDomainCached()
    {
        return isDomainCached;
    }

    public boolean isTunnelled()
    {
        return isTunnelled;
    }

    /**
     * Overwrites any sum built by increments: after 100 plus incrementBytesInCachable(50), calling
     * this with 0 discards the 150.
     */
    public void setBytesInCachable(long bytesInCachable)
    {
        this.bytesInCachable = bytesInCachable;
    }

    public void setBytesInFromCache(long bytesInFromCache)
    {
        this.bytesInFromCache = bytesInFromCache;
    }

    /**
     * @param bytesInFromNetworkChunkedProcessed
     *            the bytesInFromNetworkChunkedProcessed to set
     */
    public void setBytesInFromNetworkChunkedProcessed(long bytesInFromNetworkChunkedProcessed)
    {
        this.bytesInFromNetworkChunkedProcessed = bytesInFromNetworkChunkedProcessed;
    }

    public void setBytesInTotal(long bytesInTotal)
    {
        this.bytesInTotal = bytesInTotal;
    }

    public void setBytesOutCachable(long bytesOutCachable)
    {
        this.bytesOutCachable = bytesOutCachable;
    }

    public void setBytesOutFromCache(long bytesOutFromCache)
    {
        this.bytesOutFromCache = bytesOutFromCache;
    }

    public void setBytesOutTotal(long bytesOutTotal)
    {
        this.bytesOutTotal = bytesOutTotal;
    }

    public void setCompressedContentLengthFromNetwork(long compressedContentLengthFromNetwork)
    {
        this.compressedContentLengthFromNetwork = compressedContentLengthFromNetwork;
    }

    public void setCompressedRequestsLargerThanOriginal(long compressedRequestsLargerThanOriginal)
    {
        this.compressedRequestsLargerThanOriginal = compressedRequestsLargerThanOriginal;
    }

    public void setCompressedRequestsTotal(long compressedRequestsTotal)
    {
        this.compressedRequestsTotal = compressedRequestsTotal;
    }

    /**
     * @param connectionSubType
     *            the connectionSubType to set
     */
    public void setConnectionSubType(String connectionSubType)
    {
        this.connectionSubType = connectionSubType;
    }

    /**
     * @param connectionType
     *            the connectionType to set
     */
    public void setConnectionType(ConnectionType connectionType)
    {
        this.connectionType = connectionType;
    }

    /**
     * @param createDate
     *            the createDate to set
     */
    public void setCreateDate(long createDate)
    {
        this.createDate = createDate;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    /**
     * Sets the flag read back by isDomainCached.
     */
    public void setDomainCached(boolean isDomainCached)
    {
        this.isDomainCached = isDomainCached;
    }

    public void setDurationMillis(long durationMillis)
    {
        this.durationMillis = durationMillis;
    }

    public void setDurationMillisFromCache(long durationMillisFromCache)
    {
        this.durationMillisFromCache = durationMillisFromCache;
    }

    /**
     * Replaces the 0 default; the class does not check for duplicate or negative ids.
     */
    public void setId(long id)
    {
        this.id = id;
    }

    /**
     * @param lastPostBytesInCachable
     *            the lastPostBytesInCachable to set
     */
    public void setLastPostBytesInCachable(long lastPostBytesInCachable)
    {
        // Copies nothing from bytesInCachable on its own; passing getBytesInCachable() records the
        // counter as it stands at the moment of the call.
        this.lastPostBytesInCachable = lastPostBytesInCachable;
    }

    /**
     * @param lastPostBytesInFromCache
     *            the lastPostBytesInFromCache to set
     */
    public void setLastPostBytesInFromCache(long lastPostBytesInFromCache)
    {
        this.lastPostBytesInFromCache = lastPostBytesInFromCache;
    }

    /**
     * @param lastPostBytesInFromNetworkChunkedProcessed
     *            the lastPostBytesInFromNetworkChunkedProcessed to set
     */
    public void setLastPostBytesInFromNetworkChunkedProcessed(long lastPostBytesInFromNetworkChunkedProcessed)
    {
        this.lastPostBytesInFromNetworkChunkedProcessed = lastPostBytesInFromNetworkChunkedProcessed;
    }

    /**
     * @param lastPostBytesInTotal
     *            the lastPostBytesInTotal to set
     */
    public void setLastPostBytesInTotal(long lastPostBytesInTotal)
    {
        this.lastPostBytesInTotal = lastPostBytesInTotal;
    }

    /**
     * @param lastPostBytesOutCachable
     *            the lastPostBytesOutCachable to set
     */
    public void setLastPostBytesOutCachable(long lastPostBytesOutCachable)
    {
        this.lastPostBytesOutCachable = lastPostBytesOutCachable;
    }

    /**
     * @param lastPostBytesOutFromCache
     *            the lastPostBytesOutFromCache to set
     */
    public void setLastPostBytesOutFromCache(long lastPostBytesOutFromCache)
    {
        this.lastPostBytesOutFromCache = lastPostBytesOutFromCache;
    }

    /**
     * @param lastPostBytesOutTotal
     *            the lastPostBytesOutTotal to set
     */
    public void setLastPostBytesOutTotal(long lastPostBytesOutTotal)
    {
        this.lastPostBytesOutTotal = lastPostBytesOutTotal;
    }

    /**
     * @param lastPostCompressedContentLengthFromNetwork
     *            the lastPostCompressedContentLengthFromNetwork to set
     */
    public void setLastPostCompressedContentLengthFromNetwork(long lastPostCompressedContentLengthFromNetwork)
    {
        this.lastPostCompressedContentLengthFromNetwork = lastPostCompressedContentLengthFromNetwork;
    }

    /**
     * @param lastPostCompressedRequestsLargerThanOriginal
     *            the lastPostCompressedRequestsLargerThanOriginal to set
     */
    public void setLastPostCompressedRequestsLargerThanOriginal(long lastPostCompressedRequestsLargerThanOriginal)
    {
        this.lastPostCompressedRequestsLargerThanOriginal = lastPostCompressedRequestsLargerThanOriginal;
    }

    /**
     * @param lastPostCompressedRequestsTotal
     *            the lastPostCompressedRequestsTotal to set
     */
    public void setLastPostCompressedRequestsTotal(long lastPostCompressedRequestsTotal)
    {
        this.lastPostCompressedRequestsTotal = lastPostCompressedRequestsTotal;
    }

    /**
     * @param lastPostDurationMillis
     *            the lastPostDurationMillis to set
     */
    public void setLastPostDurationMillis(long lastPostDurationMillis)
    {
        this.lastPostDurationMillis = lastPostDurationMillis;
    }

    /**
     * @param lastPostDurationMillisFromCache
     *            the lastPostDurationMillisFromCache to set
     */
    public void setLastPostDurationMillisFromCache(long lastPostDurationMillisFromCache)
    {
        this.lastPostDurationMillisFromCache = lastPostDurationMillisFromCache;
    }

    /**
     * @param lastPostOpenConnectionCount
     *            the lastPostOpenConnectionCount to set
     */
    public void setLastPostOpenConnectionCount(long lastPostOpenConnectionCount)
    {
        this.lastPostOpenConnectionCount = lastPostOpenConnectionCount;
    }

    /**
     * @param lastPostOpenConnectionDuration
     *            the lastPostOpenConnectionDuration to set
     */
    public void setLastPostOpenConnectionDuration(long lastPostOpenConnectionDuration)
    {
        this.lastPostOpenConnectionDuration = lastPostOpenConnectionDuration;
    }

    /**
     * @param lastPostOriginalContentLengthFromNetwork
     *            the lastPostOriginalContentLengthFromNetwork to set
     */
    public void setLastPostOriginalContentLengthFromNetwork(long lastPostOriginalContentLengthFromNetwork)
    {
        this.lastPostOriginalContentLengthFromNetwork = lastPostOriginalContentLengthFromNetwork;
    }

    /**
     * @param lastPostRequests
     *            the lastPostRequests to set
     */
    public void setLastPostRequests(long lastPostRequests)
    {
        this.lastPostRequests = lastPostRequests;
    }

    /**
     * @param lastPostRequestsCachable
     *            the lastPostRequestsCachable to set
     */
    public void setLastPostRequestsCachable(long lastPostRequestsCachable)
    {
        this.lastPostRequestsCachable = lastPostRequestsCachable;
    }

    /**
     * @param lastPostRequestsServedFromCache
     *            the lastPostRequestsServedFromCache to set
     */
    public void setLastPostRequestsServedFromCache(long lastPostRequestsServedFromCache)
    {
        this.lastPostRequestsServedFromCache = lastPostRequestsServedFromCache;
    }

    /**
     * @param lastPostResponsesChunkedProcessed
     *            the lastPostResponsesChunkedProcessed to set
     */
    public void setLastPostResponsesChunkedProcessed(long lastPostResponsesChunkedProcessed)
    {
        this.lastPostResponsesChunkedProcessed = lastPostResponsesChunkedProcessed;
    }

    public void setOpenConnectionCount(long openConnectionCount)
    {
        this.openConnectionCount = openConnectionCount;
    }

    public void setOpenConnectionDuration(long openConnectionDuration)
    {
        this.openConnectionDuration = openConnectionDuration;
    }

    public void setOperatingMode(String operatingMode)
    {
        this.operatingMode = operatingMode;
    }

    /**
     * Accepts any int, including negatives.
     */
    public void setOptimizationLevel(int optimizationLevel)
    {
        this.optimizationLevel = optimizationLevel;
    }

    public void setOriginalContentLengthFromNetwork(long originalContentLengthFromNetwork)
    {
        this.originalContentLengthFromNetwork = originalContentLengthFromNetwork;
    }

    /**
     * Stores the value as given; the lastPost fields are not updated alongside it.
     */
    public void setPostToMmcDate(long postToMmcDate)
    {
        this.postToMmcDate = postToMmcDate;
    }

    public void setRequests(long requests)
    {
        this.requests = requests;
    }

    public void setRequestsCachable(long requestsCachable)
    {
        this.requestsCachable = requestsCachable;
    }

    public void setRequestsServedFromCache(long requestsServedFromCache)
    {
        this.requestsServedFromCache = requestsServedFromCache;
    }

    public void setResponsesChunkedProcessed(long responsesChunkedProcessed)
    {
        this.responsesChunkedProcessed = responsesChunkedProcessed;
    }

    /**
     * @param serverRegionHost
     *            the serverRegionHost to set
     */
    public void setServerRegionHost(String serverRegionHost)
    {
        this.serverRegionHost = serverRegionHost;
    }

    /**
     * @param serverRegionPort
     *            the serverRegionPort to set
     */
    public void setServerRegionPort(int serverRegionPort)
    {
        // Any int is kept, including values outside 0 to 65535.
        this.serverRegionPort = serverRegionPort;
    }

    public void setStatSource(String statSource)
    {
        this.statSource = statSource;
    }

    /**
     * @param statSourceName
     *            the statSourceName to set
     */
    public void setStatSourceName(String statSourceName)
    {
        this.statSourceName = statSourceName;
    }

    /**
     * Sets the flag read back by isTunnelled, which is false until this is called.
     */
    public void setTunnelled(boolean isTunnelled)
    {
        this.isTunnelled = isTunnelled;
    }

    /**
     * @param updateDate
     *            the updateDate to set
     */
    public void setUpdateDate(long updateDate)
    {
        // Like the other date setters, does no conversion and no ordering check against
        // createDate.
        this.updateDate = updateDate;
    }
}
