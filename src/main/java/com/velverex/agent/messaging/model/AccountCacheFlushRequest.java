package com.velverex.agent.messaging.model;

import java.util.List;

/**
 * cacheUrls is a list of CacheFlushUrl kept by reference and is null until set. accountServerOid defaults to 0.
 */
public class AccountCacheFlushRequest {

	private long accountServerOid;
	private List<CacheFlushUrl> cacheUrls;

	public long getAccountServerOid() {
		return accountServerOid;
	}

	public List<CacheFlushUrl> getCacheUrls() {
		return cacheUrls;
	}

	public void setAccountServerOid(long accountServerOid) {
		this.accountServerOid = accountServerOid;
	}

	public void setCacheUrls(List<CacheFlushUrl> cacheUrls) {
		this.cacheUrls = cacheUrls;
	}
}
