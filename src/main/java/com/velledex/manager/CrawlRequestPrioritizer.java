/*
 * Orders crawl requests so that requests which are neither remote nor incremental syncs come
 * first. Requests in the same group are ordered by earlier start time.
 */
package com.velledex.manager;

import com.velledex.common.crawl.CrawlRequest;

import java.util.Comparator;

public class CrawlRequestPrioritizer
    implements Comparator
{

    public CrawlRequestPrioritizer()
    {
    }

    /**
     * Performs a three-way compare of two longs without subtracting, so a huge gap cannot
     * overflow. For example, 5 vs 9 gives -1, 9 vs 5 gives 1, and equal values give 0.
     */
    private int compare(long i, long j)
    {
        return i <= j ? i >= j ? 0 : -1 : 1;
    }

    public int compare(CrawlRequest first, CrawlRequest second)
    {
        int result = 0;
        // Requests that are neither remote nor incremental syncs sort first; ties go by start time
        boolean firstIsPlainSync = (!first.isRemoteSync() && !first.isIncrementalSync());
        boolean secondIsPlainSync = (!second.isRemoteSync() && !second.isIncrementalSync());
        // The group check wins over start time. For example, a plain request starting at 500 sorts
        // before an incremental one starting at 100.
        if(firstIsPlainSync == secondIsPlainSync)
            result = compare(first.getStartTime(), second.getStartTime());
        else
        if(firstIsPlainSync)
            result = -1;
        else
            result = 1;
        return result;
    }

    /**
     * Serves as the raw Comparator entry point and casts both arguments, so an object that is not
     * a CrawlRequest throws ClassCastException.
     */
    public int compare(Object first, Object second)
    {
        return compare((CrawlRequest)first, (CrawlRequest)second);
    }
}
