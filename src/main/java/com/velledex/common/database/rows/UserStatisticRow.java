/*
 * Implements Row as a plain mutable record whose counters are accumulated through increment
 * methods or replaced through setters, and from which two savings figures are derived on demand.
 * Equality and hashing use only referrer domain, stat source and creation date, so two rows for
 * the same domain, source and date compare equal whatever their counters hold. Fields are
 * protected, so subclasses and classes in this package can read and write them directly, bypassing
 * the accessors.
 */
package com.velledex.common.database.rows;

import com.velverex.agent.messaging.model.ConnectionType;

public class UserStatisticRow implements Row{

	protected long bytesFromCache;
	
	protected long bytesInNonEncrypted;
	
	protected long bytesInEncrypted;
	
	protected String referrerDomain;
	
	/**
	 * Starts at 0 until setId assigns a value.
	 */
	protected long id = 0;
	
	protected String statSource;
	
	protected long bytesTotal;
	
	protected long bytesOutNonEcrypted;
	
	protected long bytesOutEncrypted;
	
	protected long compressedContentLengthFromNetwork;
	
	protected long originalContentLengthFromNetwork;
	
	protected ConnectionType connType;
	
	/**
	 * Creation date, read and written through getCreateDate and setCreateDate; it takes part in
	 * equals and hashCode.
	 */
	protected long date;
	
	protected String serverRegionHost;
	
	protected int serverRegionPort;
	
	protected int optimizationLevel;
	
	protected long cachedRequestTime;
	
	protected long noncachedRequestTime;

	/**
	 * Calls equals on this row's referrerDomain and statSource, so both must be non-null here; the
	 * other row's values may be null and then compare unequal. Any object that is not a
	 * UserStatisticRow, including null, gives false.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof UserStatisticRow) {
			UserStatisticRow stat = (UserStatisticRow)obj;
			return referrerDomain.equals(stat.getReferrerDomain()) && statSource.equals(stat.getStatSource()) &&
				date == stat.getCreateDate();
		}
		return false;
	}
	
	/**
	 * Hashes the same three fields as equals, counting a null string as 0, so rows equal under
	 * equals get the same hash.
	 */
	public int hashCode() {
		int result = referrerDomain == null ? 0 : referrerDomain.hashCode();
		result = 31 * result + (statSource == null ? 0 : statSource.hashCode());
		// Folds the 64-bit date into an int by XORing its high and low halves.
		result = 31 * result + (int)(date ^ (date >>> 32));
		return result;
	}
	
	public long getBytesFromCache() {
		return bytesFromCache;
	}

	public long getBytesInEncrypted() {
		return bytesInEncrypted;
	}

	public long getBytesInNonEcrypted() {
		return bytesInNonEncrypted;
	}

	public long getBytesOutEncrypted() {
		return bytesOutEncrypted;
	}

	public long getBytesOutNonEncrypted() {
		return bytesOutNonEcrypted;
	}
	
	public long getBytesTotal() {
		return bytesTotal;
	}
	
	
	public long getCompressedContentLengthFromNetwork() {
		return compressedContentLengthFromNetwork;
	}

	public ConnectionType getConnectionType() {
		return connType;
	}

	public long getCreateDate() {
		return date;
	}

	public long getId() {
		return id;
	}

	public long getOriginalContentLengthFromNetwork() {
		return originalContentLengthFromNetwork;
	}

	public String getReferrerDomain() {
		return referrerDomain;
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

	public void incrementBytesFromCache(long increment) {
		bytesFromCache += increment;
	}

	public void incrementBytesInEncrypted(long increment) {
		bytesInEncrypted += increment;
	}

	public void incrementBytesInNonEncrypted(long increment) {
		bytesInNonEncrypted += increment;
	}

	public void incrementBytesOutEncrypted(long increment) {
		bytesOutEncrypted += increment;
	}

	public void incrementBytesOutNonEncrypted(long increment) {
		bytesOutNonEcrypted += increment;
	}

	public void incrementBytesTotal(long increment) {
		bytesTotal += increment;
	}

	/**
	 * Adds the argument to the stored length rather than replacing it;
	 * setCompressedContentLengthFromNetwork replaces it.
	 */
	public void incrementCompressedContentLengthFromNetwork(
			long compressedContentLengthFromNetwork) {
		this.compressedContentLengthFromNetwork += compressedContentLengthFromNetwork;
	}

	public void incrementOriginalContentLengthFromNetwork(
			long originalContentLengthFromNetwork) {
		this.originalContentLengthFromNetwork += originalContentLengthFromNetwork;
	}

	public void setBytesFromCache(long bytesFromCache) {
		this.bytesFromCache = bytesFromCache;
	}

	public void setBytesInEncrypted(long bytesInEncrypted) {
		this.bytesInEncrypted = bytesInEncrypted;
	}

	public void setBytesInNonEncrypted(long bytesInNonEncrypted) {
		this.bytesInNonEncrypted = bytesInNonEncrypted;
	}

	public void setBytesOutEncrypted(long bytesOutEncrypted) {
		this.bytesOutEncrypted = bytesOutEncrypted;
	}

	public void setBytesOutNonEncrypted(long bytesOutNonEcrypted) {
		this.bytesOutNonEcrypted = bytesOutNonEcrypted;
	}

	public void setBytesTotal(long bytesTotal) {
		this.bytesTotal = bytesTotal;
	}

	public void setCompressedContentLengthFromNetwork(
			long compressedContentLengthFromNetwork) {
		this.compressedContentLengthFromNetwork = compressedContentLengthFromNetwork;
	}

	public void setConnectionType(ConnectionType connType) {
		this.connType = connType;
	}

	public void setCreateDate(long date) {
		this.date = date;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setOriginalContentLengthFromNetwork(
			long originalContentLengthFromNetwork) {
		this.originalContentLengthFromNetwork = originalContentLengthFromNetwork;
	}

	public void setReferrerDomain(String referrerDomain) {
		this.referrerDomain = referrerDomain;
	}

	public void setServerRegionHost(String host) {
		this.serverRegionHost = host;
	}

	public void setServerRegionPort(int port) {
		this.serverRegionPort = port;
	}

	public void setStatSource(String statSource) {
		this.statSource = statSource;
	}

	@Override
	public long getCachedRequestTime() {
		return cachedRequestTime;
	}

	@Override
	public long getNoncachedRequestTime() {
		return noncachedRequestTime;
	}

	public void setCachedRequestTime(long cachedRequestTime) {
		this.cachedRequestTime = cachedRequestTime;
	}

	public void setNoncachedRequestTime(long nonCachedRequestTime) {
		this.noncachedRequestTime = nonCachedRequestTime;
	}

	/**
	 * Adds to cachedRequestTime; setCachedRequestTime replaces it.
	 */
	@Override
	public void incrementcachedRequestTime(long increment) {
		this.cachedRequestTime += increment;
	}

	@Override
	public void incrementNonCachedRequestTime(long increment) {
		this.noncachedRequestTime += increment;
	}

	public int getOptimizationLevel() {
		return optimizationLevel;
	}

	public void setOptimizationLevel(int optimizationLevel) {
		this.optimizationLevel = optimizationLevel;
	}
	
	/**
	 * Bytes saved by compression, floored at 0: original 1000 and compressed 600 give 400, while
	 * compressed 1200 against original 1000 gives -200, which becomes 0.
	 */
	public long getCompressedBytesSavings() {
		long difference =  this.originalContentLengthFromNetwork - this.compressedContentLengthFromNetwork;
		if(difference <= 0){
			difference = 0;
		}
		return difference;
	}
	
	/**
	 * Sums cache bytes and compression savings, e.g. 250 from cache plus 400 saved gives 650;
	 * because it uses getCompressedBytesSavings, the compression part is never negative.
	 */
	public long getTotalSavings() {		
		return this.getBytesFromCache() + this.getCompressedBytesSavings();
	}
	
	
}
