package com.velledex.common.database.cache;

/**
 * API to hold urls that we decide not to cache before sending
 * back to the mobile device.
 */
public interface NoncachedUrlAPI
{
    /**
     * Add a url to the noncachedurl table.
     * @param url to add
     */
    public void add(String url);
}
