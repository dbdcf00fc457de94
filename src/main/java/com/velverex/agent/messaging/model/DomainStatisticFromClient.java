/*
 * Holds one client-reported record of traffic for a domain: identifying attributes, running
 * counters, a parallel set of lastPost-prefixed counters and a few timestamps. Counters are filled
 * either by setters or by increment methods that add to the current value. The lastPost fields
 * change only through their own setters and are never derived from the live counters. toString
 * chooses between two formats by the resourceActivityEntry flag, printing the traffic fields in
 * one and only the day count and create and update times in the other.
 */
package com.velverex.agent.messaging.model;

import com.velledex.utilities.TimeHelper;

/**
 * This model captures the information from the client about resources it has accessed in the 
 * designated recording period.
 */
public class DomainStatisticFromClient {
	
	/**
	 * Running counters start here; most have an increment method that adds to the stored value, so
	 * a new instance starts each at 0 and accumulates, e.g. incrementBytesInTotal(1500) called
	 * twice leaves 3000.
	 */
	private long bytesInCachable;
	private long bytesInFromCache;
	private long bytesInFromNetworkChunkedProcessed;
	private long bytesInTotal;
	private long bytesOutCachable;
	private long bytesOutFromCache;
	private long bytesOutTotal;
	/**
	 * toString prints the original and compressed lengths as separate raw numbers; nothing in this
	 * class derives a ratio or difference from them.
	 */
	private long compressedContentLengthFromNetwork;
	/**
	 * createDate and updateDate are printed only by the resource-activity format, through
	 * TimeHelper.formatMillis, while dateTimeMillis is printed as a raw number in the traffic
	 * format.
	 */
	private long createDate;
	private long dateTimeMillis;
	/**
	 * durationMillis and durationMillisFromCache have setters but no increment method, so any
	 * summing across requests must be done by the caller before setting them.
	 */
	private long durationMillis;
	private long durationMillisFromCache;
	/**
	 * Stays 0 until setId is called; the explicit initializer gives the same value the default
	 * would, and neither toString format prints it.
	 */
	private long id = 0L;
	/**
	 * Each lastPost field shares a name with a live counter but is written only by its own setter;
	 * nothing here copies, subtracts or resets between the two sets, and neither toString format
	 * prints them.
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
	private long lastPostNumberDaysActive;
	private long lastPostOpenConnectionCount;
	private long lastPostOpenConnectionDuration;
	private long lastPostOriginalContentLengthFromNetwork;
	private long lastPostRequests;
	private long lastPostRequestsCachable;
	private long lastPostResponsesChunkedProcessed;
	private long lastPostdurationMillis;
	private long lastPostdurationMillisFromCache;
	/**
	 * numberDaysActive is the only counter shown in the resource-activity format and, like the
	 * durations, can only be set, not incremented.
	 */
	private long numberDaysActive;
	private long openConnectionCount;
	private long openConnectionDuration;
	private long originalContentLengthFromNetwork;
	/**
	 * Stored and returned only; neither toString format prints postToMmcDate.
	 */
	private long postToMmcDate;
	private long requests;
	/**
	 * No rule ties requestsCachable or requestsFromCache to requests; each is updated on its own,
	 * so any relation between them is kept by callers.
	 */
	private long requestsCachable;
	private long requestsFromCache;
	private long responsesChunkedProcessed;
	private long updateDate;
	/**
	 * isDomainCached prints as True or False, while isTunnelled is appended as a raw boolean and
	 * prints as true or false.
	 */
	private boolean isDomainCached;
	private boolean isTunnelled;
	/**
	 * Selects the toString format: false, the default, gives the traffic format and true gives the
	 * resource-activity format.
	 */
	private boolean resourceActivityEntry;
	/**
	 * Must be non-null before toString runs on a traffic entry, because that format calls
	 * connectionType.name() and would throw NullPointerException; resource-activity entries never
	 * read it.
	 */
	private ConnectionType connectionType;
	private int optimizationLevel;
	/**
	 * serverRegionHost and serverRegionPort appear in toString under the labels serverDomainHost
	 * and serverDomainPort, so searches of that output must use those labels.
	 */
	private int serverRegionPort; 
	/**
	 * Declared apart from the other counters and appended in a separate statement after
	 * compressedContentLengthFromNetwork; both have increment methods that go through the getter
	 * and setter.
	 */
	private long compressedRequestsTotal;
	private long compressedRequestsLargerThanOriginal; 
	/**
	 * Null String fields print as the text null in toString, since StringBuilder.append writes a
	 * null String that way.
	 */
	private String connectionSubType;
	private String domain;
	private String operatingMode;
	private String serverRegionHost;
	private String statSource;

	/**
	 * Getters return the stored value with no derivation; counters never touched read as 0 and
	 * unset Strings as null.
	 */
	public long getBytesInCachable() {
		return bytesInCachable;
	}

	public long getBytesInFromCache() {
		return bytesInFromCache;
	}

	public long getBytesInFromNetworkChunkedProcessed() {
		return bytesInFromNetworkChunkedProcessed;
	}

	public long getBytesInTotal() {
		return bytesInTotal;
	}

	public long getBytesOutCachable() {
		return bytesOutCachable;
	}

	public long getBytesOutFromCache() {
		return bytesOutFromCache;
	}

	public long getBytesOutTotal() {
		return bytesOutTotal;
	}

	public long getCompressedContentLengthFromNetwork() {
		return compressedContentLengthFromNetwork;
	}

	public long getCompressedRequestsLargerThanOriginal() {
		return compressedRequestsLargerThanOriginal;
	}

	public long getCompressedRequestsTotal() {
		return compressedRequestsTotal;
	}

	public String getConnectionSubType() {
		return connectionSubType;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public long getCreateDate() {
		return createDate;
	}

	public long getDateTimeMillis() {
		return dateTimeMillis;
	}

	public String getDomain() {
		return domain;
	}

	public long getDurationMillis() {
		return durationMillis;
	}

	public long getDurationMillisFromCache() {
		return durationMillisFromCache;
	}

	public long getId() {
		return id;
	}

	public long getLastPostBytesInCachable() {
		return lastPostBytesInCachable;
	}

	public long getLastPostBytesInFromCache() {
		return lastPostBytesInFromCache;
	}

	public long getLastPostBytesInFromNetworkChunkedProcessed() {
		return lastPostBytesInFromNetworkChunkedProcessed;
	}

	public long getLastPostBytesInTotal() {
		return lastPostBytesInTotal;
	}

	public long getLastPostBytesOutCachable() {
		return lastPostBytesOutCachable;
	}

	public long getLastPostBytesOutFromCache() {
		return lastPostBytesOutFromCache;
	}

	public long getLastPostBytesOutTotal() {
		return lastPostBytesOutTotal;
	}

	public long getLastPostCompressedContentLengthFromNetwork() {
		return lastPostCompressedContentLengthFromNetwork;
	}

	public long getLastPostCompressedRequestsLargerThanOriginal() {
		return lastPostCompressedRequestsLargerThanOriginal;
	}

	public long getLastPostCompressedRequestsTotal() {
		return lastPostCompressedRequestsTotal;
	}

	public long getLastPostNumberDaysActive() {
		return lastPostNumberDaysActive;
	}

	public long getLastPostOpenConnectionCount() {
		return lastPostOpenConnectionCount;
	}

	public long getLastPostOpenConnectionDuration() {
		return lastPostOpenConnectionDuration;
	}

	public long getLastPostOriginalContentLengthFromNetwork() {
		return lastPostOriginalContentLengthFromNetwork;
	}

	public long getLastPostRequests() {
		return lastPostRequests;
	}

	public long getLastPostRequestsCachable() {
		return lastPostRequestsCachable;
	}

	public long getLastPostResponsesChunkedProcessed() {
		return lastPostResponsesChunkedProcessed;
	}

	public long getLastPostdurationMillis() {
		return lastPostdurationMillis;
	}

	public long getLastPostdurationMillisFromCache() {
		return lastPostdurationMillisFromCache;
	}

	public long getNumberDaysActive() {
		return numberDaysActive;
	}

	public long getOpenConnectionCount() {
		return openConnectionCount;
	}

	public long getOpenConnectionDuration() {
		return openConnectionDuration;
	}

	public String getOperatingMode() {
		return operatingMode;
	}

	public int getOptimizationLevel() {
		return optimizationLevel;
	}

	public long getOriginalContentLengthFromNetwork() {
		return originalContentLengthFromNetwork;
	}

	public long getPostToMmcDate() {
		return postToMmcDate;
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
		return responsesChunkedProcessed;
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

	public long getUpdateDate() {
		return updateDate;
	}

	/**
	 * Uses plain long addition with no overflow check, so a sum past Long.MAX_VALUE wraps to a
	 * negative value, and a negative t lowers the count; the other direct increments behave the
	 * same way.
	 */
	public void incrementBytesInCachable(long t) {
		this.bytesInCachable += t;
	}

	public void incrementBytesInFromCache(long t) {
		this.bytesInFromCache += t;
	}

	public void incrementBytesInFromNetworkChunkedProcessed(long t) {
		this.bytesInFromNetworkChunkedProcessed += t;
	}

	public void incrementBytesInTotal(long t) {
		this.bytesInTotal += t;
	}

	public void incrementBytesOutCachable(long t) {
		this.bytesOutCachable += t;
	}

	public void incrementBytesOutFromCache(long t) {
		this.bytesOutFromCache += t;
	}

	public void incrementBytesOutTotal(long t) {
		this.bytesOutTotal += t;
	}

	public void incrementCompressedContentLengthFromNetwork(long t) {
		this.compressedContentLengthFromNetwork += t;
	}

	/**
	 * Reads through the getter and writes through the setter rather than the field, so a subclass
	 * overriding either changes what this increment does; otherwise the effect matches the direct
	 * += of the other increments.
	 */
	public void incrementCompressedRequestsLargerThanOriginal(long value) {
		this.setCompressedRequestsLargerThanOriginal(this.getCompressedRequestsLargerThanOriginal() + value);
	}

	public void incrementCompressedRequestsTotal(long value) {
		this.setCompressedRequestsTotal(this.getCompressedRequestsTotal() + value);
	}

	public void incrementOpenConnectionCount(long t) {
		this.openConnectionCount += t;
	}

	public void incrementOpenConnectionDuration(long t) {
		this.openConnectionDuration += t;
	}

	public void incrementOriginalContentLengthFromNetwork(long t) {
		this.originalContentLengthFromNetwork += t;
	}

	public void incrementRequests(long t) {
		this.requests += t;
	}

	public void incrementRequestsCachable(long t) {
		this.requestsCachable += t;
	}

	public void incrementRequestsFromCache(long t) {
		this.requestsFromCache += t;
	}

	public void incrementResponsesChunkedProcessed(long t) {
		this.responsesChunkedProcessed += t;
	}

	public boolean isDomainCached() {
		return isDomainCached;
	}

	public boolean isResourceActivityEntry() {
		return resourceActivityEntry;
	}

	public boolean isTunnelled() {
		return isTunnelled;
	}

	/**
	 * Setters overwrite outright, so setting a counter discards what its increment method
	 * accumulated, e.g. after two incrementBytesInCachable(200) calls, setBytesInCachable(0)
	 * leaves 0.
	 */
	public void setBytesInCachable(long value) {
		this.bytesInCachable = value;
	}

	public void setBytesInFromCache(long value) {
		this.bytesInFromCache = value;
	}

	public void setBytesInFromNetworkChunkedProcessed(long value) {
		this.bytesInFromNetworkChunkedProcessed = value;
	}

	public void setBytesInTotal(long value) {
		this.bytesInTotal = value;
	}

	public void setBytesOutCachable(long value) {
		this.bytesOutCachable = value;
	}

	public void setBytesOutFromCache(long value) {
		this.bytesOutFromCache = value;
	}

	public void setBytesOutTotal(long value) {
		this.bytesOutTotal = value;
	}

	public void setCompressedContentLengthFromNetwork(long value) {
		this.compressedContentLengthFromNetwork = value;
	}

	public void setCompressedRequestsLargerThanOriginal(long value) {
		this.compressedRequestsLargerThanOriginal = value;
	}

	public void setCompressedRequestsTotal(long value) {
		this.compressedRequestsTotal = value;
	}

	public void setConnectionSubType(String connectionSubType) {
		this.connectionSubType = connectionSubType;
	}

	/**
	 * Storing null is accepted here; the failure shows only later, when the traffic format of
	 * toString dereferences the value.
	 */
	public void setConnectionType(ConnectionType connectionType) {
		this.connectionType = connectionType;
	}

	public void setCreateDate(long value) {
		this.createDate = value;
	}

	public void setDateTimeMillis(long dateTimeMillis) {
		this.dateTimeMillis = dateTimeMillis;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setDomainCached(boolean isDomainCached) {
		this.isDomainCached = isDomainCached;
	}

	public void setDurationMillis(long value) {
		this.durationMillis = value;
	}

	public void setDurationMillisFromCache(long value) {
		this.durationMillisFromCache = value;
	}

	/**
	 * Replaces the initial 0; no check here keeps ids unique or positive.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public void setLastPostBytesInCachable(long value) {
		this.lastPostBytesInCachable = value;
	}

	public void setLastPostBytesInFromCache(long value) {
		this.lastPostBytesInFromCache = value;
	}

	public void setLastPostBytesInFromNetworkChunkedProcessed(long value) {
		this.lastPostBytesInFromNetworkChunkedProcessed = value;
	}

	public void setLastPostBytesInTotal(long value) {
		this.lastPostBytesInTotal = value;
	}

	public void setLastPostBytesOutCachable(long value) {
		this.lastPostBytesOutCachable = value;
	}

	public void setLastPostBytesOutFromCache(long value) {
		this.lastPostBytesOutFromCache = value;
	}

	public void setLastPostBytesOutTotal(long value) {
		this.lastPostBytesOutTotal = value;
	}

	public void setLastPostCompressedContentLengthFromNetwork(long value) {
		this.lastPostCompressedContentLengthFromNetwork = value;
	}

	public void setLastPostCompressedRequestsLargerThanOriginal(long value) {
		this.lastPostCompressedRequestsLargerThanOriginal = value;
	}

	public void setLastPostCompressedRequestsTotal(long value) {
		this.lastPostCompressedRequestsTotal = value;
	}

	public void setLastPostNumberDaysActive(long value) {
		this.lastPostNumberDaysActive = value;
	}

	public void setLastPostOpenConnectionCount(long value) {
		this.lastPostOpenConnectionCount = value;
	}

	public void setLastPostOpenConnectionDuration(long value) {
		this.lastPostOpenConnectionDuration = value;
	}

	public void setLastPostOriginalContentLengthFromNetwork(long value) {
		this.lastPostOriginalContentLengthFromNetwork = value;
	}

	public void setLastPostRequests(long value) {
		this.lastPostRequests = value;
	}

	public void setLastPostRequestsCachable(long value) {
		this.lastPostRequestsCachable = value;
	}

	public void setLastPostResponsesChunkedProcessed(long value) {
		this.lastPostResponsesChunkedProcessed = value;
	}

	public void setLastPostdurationMillis(long value) {
		this.lastPostdurationMillis = value;
	}

	public void setLastPostdurationMillisFromCache(long value) {
		this.lastPostdurationMillisFromCache = value;
	}

	/**
	 * The day count is replaced wholesale on each call and is the first value the
	 * resource-activity format prints.
	 */
	public void setNumberDaysActive(long value) {
		this.numberDaysActive = value;
	}

	public void setOpenConnectionCount(long value) {
		this.openConnectionCount = value;
	}

	public void setOpenConnectionDuration(long value) {
		this.openConnectionDuration = value;
	}

	public void setOperatingMode(String operatingMode) {
		this.operatingMode = operatingMode;
	}

	public void setOptimizationLevel(int optimizationLevel) {
		this.optimizationLevel = optimizationLevel;
	}

	public void setOriginalContentLengthFromNetwork(long value) {
		this.originalContentLengthFromNetwork = value;
	}

	public void setPostToMmcDate(long value) {
		this.postToMmcDate = value;
	}

	public void setRequests(long value) {
		this.requests = value;
	}

	public void setRequestsCachable(long value) {
		this.requestsCachable = value;
	}

	public void setRequestsFromCache(long value) {
		this.requestsFromCache = value;
	}

	/**
	 * Switching this flag does not clear any counter; it only changes which fields toString
	 * prints.
	 */
	public void setResourceActivityEntry(boolean isResourceActivityEntry) {
		this.resourceActivityEntry = isResourceActivityEntry;
	}

	public void setResponsesChunkedProcessed(long value) {
		this.responsesChunkedProcessed = value;
	}

	public void setServerRegionHost(String serverRegionHost) {
		this.serverRegionHost = serverRegionHost;
	}

	public void setServerRegionPort(int serverRegionPort) {
		this.serverRegionPort = serverRegionPort;
	}

	public void setStatSource(String statSource) {
		this.statSource = statSource;
	}

	public void setTunnelled(boolean isTunnelled) {
		this.isTunnelled = isTunnelled;
	}

	public void setUpdateDate(long value) {
		this.updateDate = value;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();

		// Negated so traffic entries, whose flag starts false, take the first branch.
		if (!isResourceActivityEntry()) {
			buffer.append("Domain: ")
				.append(domain)
				.append(" statSource: ")
				.append(statSource)
				.append(" connectionType: ")
				.append(connectionType.name())
				.append(" connectionSubType: ")
				.append(connectionSubType)
				.append(" isTunnelled: ")
				.append(isTunnelled)
				.append(" operatingMode: ")
				.append(operatingMode)
				.append(" isDomainCached: ")
				.append(isDomainCached ? "True" : "False")
				.append(" optimizationLevel: ")
				.append(optimizationLevel)
				.append(" serverDomainHost: ")
				.append(serverRegionHost)
				.append(" serverDomainPort: ")
				.append(serverRegionPort)
				.append(" dateTimeMillis: ")
				.append(dateTimeMillis)
				.append(" bytesInTotal: ")
				.append(bytesInTotal)
				.append(" bytesInCachable: ")
				.append(bytesInCachable)
				.append(" bytesOutTotal: ")
				.append(bytesOutTotal)
				.append(" bytesOutCachable: ")
				.append(bytesOutCachable)
				.append(" bytesOutFromCache: ")
				.append(bytesOutFromCache)
				.append(" bytesInFromCache: ")
				.append(bytesInFromCache)
				.append(" bytesInFromNetworkChunkedProcessed: ")
				.append(bytesInFromNetworkChunkedProcessed)
				.append(" requests: ")
				.append(requests)
				.append(" requestsFromCache: ")
				.append(requestsFromCache)
				.append(" requestsCachable: ")
				.append(requestsCachable)
				.append(" responsesChunkedProcessed: ")
				.append(responsesChunkedProcessed)
				.append(" openConnectionCount: ")
				.append(openConnectionCount)
				.append(" openConnectionDuration: ")
				.append(openConnectionDuration)
				.append(" durationMillis: ")
				.append(durationMillis)
				.append(" durationMillisFromCache: ")
				.append(durationMillisFromCache)
				.append(" originalContentLengthFromNetwork: ")
				.append(originalContentLengthFromNetwork)
				.append(" compressedContentLengthFromNetwork: ")
				.append(compressedContentLengthFromNetwork);

			// Appended in its own statement after the chain ends, which gives the same output as
			// continuing the chain.
			buffer.append(" compressedRequestsTotal: ")
				.append(compressedRequestsTotal)
				.append(" compressedRequestsLargerThanOriginal: ")
				.append(compressedRequestsLargerThanOriginal);
		} else {
			// Both dates use the same pattern; read as Java date-format letters it has weekday,
			// month, day, 12-hour time and AM/PM marker but no year, so dates a year apart print
			// alike.
			buffer.append("RESOURCE ACTIVITY - Days Active: ")
				.append(numberDaysActive)
				.append(" Created: ")
				.append(TimeHelper.formatMillis(createDate, "EEE MMM dd hh:mm:ss aa"))
				.append(" Updated: ")
				.append(TimeHelper.formatMillis(updateDate, "EEE MMM dd hh:mm:ss aa"));
		}

		// A new string is built on every call; nothing is cached between calls.
		return buffer.toString();
	}
}
