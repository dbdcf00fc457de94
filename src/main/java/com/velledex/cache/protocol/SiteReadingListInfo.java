package com.velledex.cache.protocol;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * SiteReadingListInfo holds the pinned pages of a site.
 *
 */
public class SiteReadingListInfo 
{
    /**
     * Keeps pages in the order added; duplicates and nulls are accepted.
     */
    private final List _pins = new LinkedList();
    private final String _siteName;

    /**
     * SiteReadingListInfo constructor
     * 
     * @param siteName the pinned site name
     */
    public SiteReadingListInfo(String siteName)
    {
        _siteName = siteName;
    }

    /**
     * add a pinned page to the site's reading list. 
     * 
     * @param pageInfo the PinnedPageInfo object for the pinned page 
     */
    public void addPinnedPageInfo(PinnedPageInfo pageInfo)
    {
        _pins.add(pageInfo);
    }

    /**
     * retrieve an array of the pinned pages for this site
     * 
     * @return an array of the pinned pages for this site
     */
    public PinnedPageInfo[] getPins()
    {
        // Returns a new array on each call, so changing the array does not change the list. The
        // PinnedPageInfo objects themselves are shared.
        return ((PinnedPageInfo[])_pins.toArray(new PinnedPageInfo[0]));
    }
    
    /**
     * get the pinned site name
     * 
     * @return the pinned site name
     */
    public String getSiteName()
    {
        return _siteName;
    }
    
    /**
     * String value of object, used for debugging & logging
     *
     * @return the String value of this SiteReadingListInfo 
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder("SiteReadingListInfo: name=");
        buf.append(_siteName);
        for (Iterator i = _pins.iterator(); i.hasNext();)
        {
            // A null entry added through addPinnedPageInfo would throw here when toString is
            // called on it.
            PinnedPageInfo pinfo = (PinnedPageInfo)i.next();
            buf.append(" pinnedPage=").append(pinfo.toString());
        }
        return buf.toString();
    }
}
