/*
 * Mutable holder for per-domain byte totals (in, out, and out from cache) plus the time it was
 * last updated, with plain getters and setters and no derived values.
 */
package com.velledex.common.database.rows;

public class TopDomainRow {

	
	/**
	 * Counters start at 0 and change only through their setters.
	 */
	private long bytesOutTotal = 0;
	private long bytesInTotal = 0;
	private long bytesOutFromCache = 0;
	
	private String domain;
	/**
	 * Defaults to the creation time in milliseconds since the epoch; setUpdateDate overwrites it.
	 */
	private long updateDate = System.currentTimeMillis();

	public long getBytesInTotal() {
		return bytesInTotal;
	}

	public long getBytesOutFromCache() {
		return bytesOutFromCache;
	}

	public long getBytesOutTotal() {
		return bytesOutTotal;
	}

	public String getDomain() {
		return domain;
	}

	public long getUpdateDate() {
		return updateDate;
	}

	public void setBytesInTotal(long bytesInTotal) {
		this.bytesInTotal = bytesInTotal;
	}

	public void setBytesOutFromCache(long bytesOutFromCache) {
		this.bytesOutFromCache = bytesOutFromCache;
	}

	public void setBytesOutTotal(long bytesOutTotal) {
		this.bytesOutTotal = bytesOutTotal;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setUpdateDate(long updateDate) {
		this.updateDate = updateDate;
	}

}
