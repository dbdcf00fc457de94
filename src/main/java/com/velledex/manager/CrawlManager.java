/*
 * Holds one CrawlManagerImpl, created with the enum constant, and exposes it as CrawlManagerAPI.
 */
package com.velledex.manager;

import com.velledex.manager.servers.CrawlManagerImpl;

public enum CrawlManager
{
	INSTANCE;
	private final CrawlManagerImpl crawlManager = new CrawlManagerImpl();
	
	public CrawlManagerAPI get()
    {
    	return crawlManager;
    }
}
