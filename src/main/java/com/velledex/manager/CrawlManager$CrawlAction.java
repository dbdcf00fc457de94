/*
 * Defines the three commands passed to manageCrawler to control a crawler.
 */
package com.velledex.manager;

public enum CrawlManager$CrawlAction
	{
	    KILL, PAUSE, RESUME
	}
