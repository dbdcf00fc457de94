package com.velledex.common.crawl;

/**
 * Base class for CrawlRequestManager.
 * 
 */
public class CrawlRequestManagerBase {
    /**
     * The alias for the CrawlRequestManager.
     */
    public final static String NAME                 = "CrawlRequestManager";

    /**
     * Hide the utility class constructor.
     */
    private CrawlRequestManagerBase() {
    }
}
