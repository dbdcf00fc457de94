/*
 * Identifies the group a RequestStatistic is counted into when statistics are aggregated per
 * resource. The constructor copies the statistic's fields, passing the resource through
 * Utils.normalizeResource and the timestamp through Utils.normalizeTimestamp. equals and hashCode
 * then compare the normalized values together with the other grouping fields. Unlike the request
 * key, this key groups by resource rather than by stat source name or referer. The server region
 * port can still be changed after construction through setServerRegionPort.
 */
package com.velledex.manager.datausage.intermediate;

import com.velledex.common.datausage.RequestStatistic;
import com.velledex.common.datausage.Utils;
import com.velverex.agent.messaging.model.ConnectionType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ResourceStatisticAggregateKey {

	private final String domain;
	private final String statSource;
	private final String resource;
	private final boolean isTunnelled;
	private final String operatingMode;
	private final boolean isDomainCached;
	private final ConnectionType connectionType;
	/**
	 * Kept only for getConnectionSubType. It is left out of both equals and hashCode, so keys that
	 * differ only in sub-type are equal.
	 */
	private final String connectionSubType;
	private final int optimizationLevel;
	private final String serverRegionHost;
	/**
	 * This is the only non-final field, and both equals and hashCode read it. Changing it while
	 * the key is stored in a hashed collection leaves the key filed under its old hash.
	 */
	private int serverRegionPort;
	private final long timestamp;
	private final boolean cacheable;

	public ResourceStatisticAggregateKey(RequestStatistic rs) {
		this(rs.getDomain(), rs.getStatSource(), rs.getResource(),
				rs.isTunnelled(), rs.getOperatingMode(), rs.isDomainCached(),
				rs.getConnectionType(), rs.getConnectionSubType(),
				rs.getOptimizationLevel(), rs.getServerRegionHost(),
				rs.getServerRegionPort(), rs.getTimestamp(),
				rs.isRequestCacheable());
	}

	public ResourceStatisticAggregateKey(String domain, String statSource,
			String resource, boolean isTunnelled, String operatingMode,
			boolean isDomainCached, ConnectionType connectionType,
			String connectionSubType, int optimizationLevel,
			String serverRegionHost, int serverRegionPort, long timestamp,
			boolean cacheable) {
		this.domain = domain;
		this.statSource = statSource;
		// Normalizing at construction lets resources that normalize to the same value share one
		// key.
		this.resource = Utils.normalizeResource(resource);
		this.isTunnelled = isTunnelled;
		this.operatingMode = operatingMode;
		this.isDomainCached = isDomainCached;
		this.connectionType = connectionType;
		this.connectionSubType = connectionSubType;
		this.optimizationLevel = optimizationLevel;
		this.serverRegionHost = serverRegionHost;
		this.serverRegionPort = serverRegionPort;
		this.timestamp = Utils.normalizeTimestamp(timestamp);
		this.cacheable = cacheable;
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o == null) {
			return false;
		} else if (o == this) {
			return true;
		} else if (o.getClass() == this.getClass()) {
			ResourceStatisticAggregateKey key = (ResourceStatisticAggregateKey) o;

			// The field set matches hashCode; keep the two in step whenever a field is added.
			equals = new EqualsBuilder().append(domain, key.domain)
					.append(statSource, key.statSource)
					.append(resource, key.resource)
					.append(isTunnelled, key.isTunnelled)
					.append(operatingMode, key.operatingMode)
					.append(isDomainCached, key.isDomainCached)
					.append(connectionType, key.connectionType)
					.append(optimizationLevel, key.optimizationLevel)
					.append(serverRegionHost, key.serverRegionHost)
					.append(serverRegionPort, key.serverRegionPort)
					.append(timestamp, key.timestamp)
					.append(cacheable, key.cacheable).isEquals();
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

	public String getResource() {
		return resource;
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

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(domain).append(statSource)
				.append(resource).append(isTunnelled).append(operatingMode)
				.append(isDomainCached).append(connectionType)
				.append(optimizationLevel).append(serverRegionHost)
				.append(serverRegionPort).append(timestamp).append(cacheable)
				.toHashCode();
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

	/**
	 * Changes a field that equals and hashCode use. Call it before the key goes into a hash map or
	 * set, or remove the key and reinsert it around the call.
	 */
	public void setServerRegionPort(int port) {
		this.serverRegionPort = port;
	}
}
