/*
 * Mutable record of one resource within a domain: request count, bytes in and out, last access
 * time and a storage id, each readable and settable, with increment methods that let callers
 * accumulate counts and byte totals across requests.
 */
package com.velledex.common.database.rows;

public class TrackedResourceRow {

	private String domain;
	
	private String resource;

	private long lastAccessed;

	private int requests;
	
	private long bytesIn;
	
	private long bytesOut;
	
	/**
	 * Starts at 0 until setId assigns an identifier.
	 */
	private long id = 0;

	public long getBytesIn() {
		return bytesIn;
	}

	public long getBytesOut() {
		return bytesOut;
	}

	public String getDomain() {
		return domain;
	}

	public long getId() {
		return id;
	}

	public long getLastAccessed() {
		return lastAccessed;
	}

	public int getRequests() {
		return requests;
	}

	public String getResource() {
		return resource;
	}

	/**
	 * Adds amount to the current total, so 0 leaves it unchanged and a negative value lowers it;
	 * setBytesIn replaces it instead.
	 */
	public void incrementBytesIn(long amount) {
		this.bytesIn += amount;
	}

	public void incrementBytesOut(long amount) {
		this.bytesOut += amount;
	}

	public void incrementRequests(int amount) {
		this.requests += amount;
	}

	public void setBytesIn(long bytesIn) {
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(long bytesOut) {
		this.bytesOut = bytesOut;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLastAccessed(long lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	public void setRequests(int requests) {
		this.requests = requests;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

}
