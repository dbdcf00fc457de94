/*
 * Serves as a base crawl callback whose event hooks do nothing, so a subclass overrides only the
 * events it cares about.
 */
package com.velledex.manager;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.crawl.CrawlStatus;

public class CrawlMonitorCallback
{

    private final int _volumeLevel;
    private final boolean _volumeLevelRetrieved;


    public CrawlMonitorCallback()
    {
        _volumeLevel = 0;
        _volumeLevelRetrieved = false;
    }

    /**
     * The default answer is true, and an override can return false instead.
     */
    public boolean onLaunch()
    {
        return true;
    }

    public void onNext(CrawlRequest crawlrequest)
    {
    }

    public void onUpdate(CrawlStatus crawlstatus)
    {
    }

    public void onTerminate(CrawlStatus crawlstatus)
    {
    }

    public void onDone(CrawlRequest crawlrequest)
    {
    }
}
