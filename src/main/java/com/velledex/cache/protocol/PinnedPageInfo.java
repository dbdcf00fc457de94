package com.velledex.cache.protocol;

/**
 * Immutable record of one pinned page: title, URL and byte size, all fixed at construction.
 * SiteReadingListInfo holds these per site.
 */
public class PinnedPageInfo 
{
    private final String _pinName; 
    private final String _pinUrl; 
    private final long _pinSize;

    /**
     * PinnedPageInfo constructor
     * 
     * @param name the title of the pinned page
     * @param url the url of the pinned page
     * @param pinSize the pinned page byte size if the page is pinned, presented
     * as a long 
     */
    public PinnedPageInfo(String name, String url, long pinSize)
    {
        // Stored unchecked; a null name or URL prints as "null" in toString.
        _pinName = name;
        _pinUrl = url;
        _pinSize = pinSize;
    }

    /**
     * get the title of the pinned page
     *
     * @return the name of the pinned page
     */
    public String getPinName()
    {
        return _pinName;
    }

    /**
     * get the byte size of the pinned page
     *
     * @return the byte size of the pinned page
     */
    public long getPinSize()
    {
        return _pinSize;
    }

    /**
     * get the url of the pinned page
     *
     * @return the url of the pinned page
     */
    public String getPinUrl()
    {
        return _pinUrl;
    }

    /**
     * String value of object, used for debugging & logging
     *
     * @return the String value of this PinnedPageInfo 
     */
    public String toString()
    {
        return "PinnedPageInfo: name=" +
               _pinName + " url=" + _pinUrl + " size=" + _pinSize;
    }
}
