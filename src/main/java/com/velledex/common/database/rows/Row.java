/*
 * Defines the contract for one usage-statistics record: byte counters split by direction,
 * encryption and cache, network content lengths before and after compression, request timings, and
 * descriptive fields such as referrer domain, source, connection type and server region. Counters
 * can be replaced with a setter or accumulated with an increment method, and two savings figures
 * are derived from them; UserStatisticRow is the implementation shown.
 */
package com.velledex.common.database.rows;

import com.velverex.agent.messaging.model.ConnectionType;

public interface Row {

	long getBytesTotal();
	
	long getBytesInEncrypted();
	
	long getBytesInNonEcrypted();
	
	long getBytesOutEncrypted();
	
	long getBytesOutNonEncrypted();
	
	long getBytesFromCache();
	
	long getId();
	
	/**
	 * Identifier of the stored record; UserStatisticRow starts it at 0.
	 */
	void setId(long id);
	
	void incrementBytesTotal(long increment);
	
	void incrementBytesInEncrypted(long increment);
	
	void incrementBytesInNonEncrypted(long increment);
	
	void incrementBytesOutEncrypted(long increment);
	
	void incrementBytesOutNonEncrypted(long increment);
	
	void incrementBytesFromCache(long increment);
	
	void setBytesTotal(long bytesTotal);
	
	void setBytesInEncrypted(long bytesInEncrypted);
	
	void setBytesInNonEncrypted(long bytesInNonEncrypted);
	
	void setBytesOutEncrypted(long bytesOutEncrypted);
	
	void setBytesOutNonEncrypted(long bytesOutNonEncrypted);
	
	void setBytesFromCache(long bytesFromCache);
	
	String getReferrerDomain();
	
	void setReferrerDomain(String domain);

	String getStatSource();
	
	void setStatSource(String statSource);
	
	long getCompressedContentLengthFromNetwork();

	void setCompressedContentLengthFromNetwork(long compressedContentLengthFromNetwork);
	
	long getOriginalContentLengthFromNetwork();
	
	void incrementCompressedContentLengthFromNetwork(long increment);

	void setOriginalContentLengthFromNetwork(
			long originalContentLengthFromNetwork);
	
	void incrementOriginalContentLengthFromNetwork(long increment);
	
	ConnectionType getConnectionType();
	
	void setConnectionType(ConnectionType connType);
	
	int getOptimizationLevel();
	
	void setOptimizationLevel(int optimizationLevel);
	
	String getServerRegionHost();
	
	void setServerRegionHost(String host);
	
	int getServerRegionPort();
	
	void setServerRegionPort(int port);

	long getCreateDate();
	
	void setCreateDate(long date);
	
	long getCachedRequestTime();
	
	long getNoncachedRequestTime();
	
	void setCachedRequestTime(long time);
	
	void setNoncachedRequestTime(long time);

	void incrementcachedRequestTime(long increment);
	
	void incrementNonCachedRequestTime(long increment);
	
	/**
	 * Derived rather than stored; UserStatisticRow computes it from the two network content
	 * lengths.
	 */
	long getCompressedBytesSavings();
	
	/**
	 * Derived; UserStatisticRow adds bytes from cache to the compressed savings.
	 */
	long getTotalSavings();
}
