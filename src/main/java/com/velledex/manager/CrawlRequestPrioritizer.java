package com.velledex.manager;

import com.velledex.common.crawl.CrawlRequest;

import java.util.Comparator;

/**
 * Raw Comparator, so the Object overload casts. Any argument that is not a CrawlRequest throws
 * ClassCastException.
 */
public class CrawlRequestPrioritizer
    implements Comparator
{

    public CrawlRequestPrioritizer()
    {
    }

    /**
     * Compares without subtracting, because i - j cast to int could overflow or flip the sign for
     * far-apart times.
     */
    private int compare(long i, long j)
    {
        // Example: compare(5, 9) is -1, compare(9, 5) is 1, and equal values give 0.
        return i <= j ? i >= j ? 0 : -1 : 1;
    }

    public int compare(CrawlRequest crawlrequest, CrawlRequest crawlrequest1)
    {
        int i = 0;
        // Requests that are neither remote nor incremental syncs sort first; ties go by start time
        boolean flag = (!crawlrequest.isRemoteSync() && !crawlrequest.isIncrementalSync());
        boolean flag1 = (!crawlrequest1.isRemoteSync() && !crawlrequest1.isIncrementalSync());
        // Example: two remote requests starting at 100 and 200 give -1, so the earlier one comes
        // first.
        if(flag == flag1)
            i = compare(crawlrequest.getStartTime(), crawlrequest1.getStartTime());
        else
        if(flag)
            i = -1;
        else
            i = 1;
        return i;
    }

    public int compare(Object obj, Object obj1)
    {
        return compare((CrawlRequest)obj, (CrawlRequest)obj1);
    }
}
