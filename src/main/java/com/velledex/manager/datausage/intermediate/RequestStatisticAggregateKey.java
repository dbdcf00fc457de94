/*
 * Identifies the group a RequestStatistic is counted into when request statistics are aggregated.
 * The constructor copies the statistic's fields and passes the timestamp through
 * Utils.normalizeTimestamp. equals and hashCode then compare a fixed subset of those fields. Two
 * statistics whose grouping fields match and whose timestamps normalize to the same value
 * therefore give equal keys with equal hashes. Every field is final, so a key cannot change while
 * it sits in a hashed collection.
 */
package com.velledex.manager.datausage.intermediate;

import com.velledex.common.datausage.RequestStatistic;
import com.velledex.common.datausage.Utils;
import com.velverex.agent.messaging.model.ConnectionType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RequestStatisticAggregateKey {

	private final String domain;
	private final String statSource;
	/**
	 * statSourceName and the refererDomain field below are kept only for their getters. They take
	 * no part in equals or hashCode, so keys that differ only in them are equal.
	 */
	private final String statSourceName;
	private final String refererDomain;
	private final boolean isTunnelled;
	private final String operatingMode;
	private final boolean isDomainCached;
	private final ConnectionType connectionType;
	private final String connectionSubType;
	private final int optimizationLevel;
	private final String serverRegionHost;
	private final int serverRegionPort;
	private final long timestamp;
	private final boolean cacheable;
	private final boolean bytesInFromNetworkChunkedProcessed;

	/**
	 * Copies every grouping field from the statistic, taking cacheable from isRequestCacheable. A
	 * null statistic fails here with a NullPointerException.
	 */
	public RequestStatisticAggregateKey(RequestStatistic rs) {
		this(rs.getDomain(), rs.getStatSource(), rs.getStatSourceName(),
				rs.getRefererDomain(), rs.isTunnelled(), rs.getOperatingMode(),
				rs.isDomainCached(), rs.getConnectionType(),
				rs.getConnectionSubType(), rs.getOptimizationLevel(),
				rs.getServerRegionHost(), rs.getServerRegionPort(),
				rs.getTimestamp(), rs.isRequestCacheable(),
				rs.isBytesInFromNetworkChunkedProcessed());
	}

	public RequestStatisticAggregateKey(String domain, String statSource,
			String statSourceName, String refererDomain, boolean isTunnelled,
			String operatingMode, boolean isDomainCached,
			ConnectionType connectionType, String connectionSubType,
			int optimizationLevel, String serverRegionHost,
			int serverRegionPort, long timestamp, boolean cacheable,
			boolean bytesInFromNetworkChunkedProcessed) {
		this.domain = domain;
		this.statSource = statSource;
		this.statSourceName = statSourceName;
		this.refererDomain = refererDomain;
		this.isTunnelled = isTunnelled;
		this.operatingMode = operatingMode;
		this.isDomainCached = isDomainCached;
		this.connectionType = connectionType;
		this.connectionSubType = connectionSubType;
		this.optimizationLevel = optimizationLevel;
		this.serverRegionHost = serverRegionHost;
		this.serverRegionPort = serverRegionPort;
		// Normalizing once at construction means equals and hashCode see only the normalized
		// value. Raw timestamps that normalize alike therefore fall into the same key.
		this.timestamp = Utils.normalizeTimestamp(timestamp);
		this.cacheable = cacheable;
		this.bytesInFromNetworkChunkedProcessed = bytesInFromNetworkChunkedProcessed;
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o == null) {
			return false;
		} else if (o == this) {
			return true;
		} else if (o.getClass() == this.getClass()) {
			RequestStatisticAggregateKey key = (RequestStatisticAggregateKey) o;

			// Must cover the same fields as hashCode, so that equal keys always have equal hashes;
			// adding a field to one without the other breaks that rule. EqualsBuilder counts two
			// null values as equal.
			equals = new EqualsBuilder()
					.append(domain, key.domain)
					.append(statSource, key.statSource)
					.append(isTunnelled, key.isTunnelled)
					.append(operatingMode, key.getOperatingMode())
					.append(isDomainCached, key.isDomainCached)
					.append(connectionType, key.connectionType)
					.append(connectionSubType, key.connectionSubType)
					.append(optimizationLevel, key.optimizationLevel)
					.append(serverRegionHost, key.serverRegionHost)
					.append(serverRegionPort, key.serverRegionPort)
					.append(timestamp, key.timestamp)
					.append(cacheable, key.cacheable)
					.append(bytesInFromNetworkChunkedProcessed,
							key.bytesInFromNetworkChunkedProcessed).isEquals();
		}
		return equals;
	}

	public String getConnectionSubType() {
		return connectionSubType;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public String getDomain() {
		return domain;
	}

	public String getOperatingMode() {
		return operatingMode;
	}

	public int getOptimizationLevel() {
		return optimizationLevel;
	}

	public String getRefererDomain() {
		return refererDomain;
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

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public int hashCode() {
		// HashCodeBuilder needs an odd seed and multiplier, here 17 and 37. The appended fields
		// mirror equals and leave out statSourceName and refererDomain.
		return new HashCodeBuilder(17, 37).append(domain).append(statSource)
				.append(isTunnelled).append(operatingMode)
				.append(isDomainCached).append(connectionType)
				.append(connectionSubType).append(optimizationLevel)
				.append(serverRegionHost).append(serverRegionPort)
				.append(timestamp).append(cacheable)
				.append(bytesInFromNetworkChunkedProcessed).toHashCode();
	}

	public boolean isBytesInFromNetworkChunkedProcessed() {
		return bytesInFromNetworkChunkedProcessed;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public boolean isDomainCached() {
		return isDomainCached;
	}

	public boolean isTunnelled() {
		return isTunnelled;
	}

}
