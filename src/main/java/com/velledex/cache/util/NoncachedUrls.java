package com.velledex.cache.util;

import com.velledex.utilities.logging.MoboLogger;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class holds a bounded set of 'noncached' urls.
 */
public class NoncachedUrls
{
    /**
     * The max # of urls that can be held in the list.
     */
    private static final int MAX_LIST_LENGTH = 10;
    
    /**
     * The set of all the non-cached urls.
     */
    private Set _noncachedUrls = new HashSet();

    /**
     * Return a logger to use for this class
     * 
     * @return
     *          A logger the use for this class
     */
    private static Logger getLogger()
    {
        // The logger is looked up on every call.
        return MoboLogger.INSTANCE.getLogger(NoncachedUrls.class.getName());
    }
    
    /**
     * Add the URL to the list.  If this exceeds the max-list-length, no url
     * will be added.
     * 
     * @param url
     *          The url to add
     */
    public void addUrl(String url)
    {
        // All access locks the set itself, so add, clear and read never interleave.
        synchronized (_noncachedUrls)
        {
            // Once 10 URLs are held, new ones are dropped silently until clearUrls runs. A
            // duplicate does not grow the set.
            if (_noncachedUrls.size() < MAX_LIST_LENGTH)
            {
                _noncachedUrls.add(url);
                getLogger().debug("Adding URL to noncachedUrls: " + url);
            }
        }
    }
    
    /**
     * Clear this list of all it's current urls
     */
    public void clearUrls()
    {
        synchronized (_noncachedUrls)
        {
            _noncachedUrls.clear();
        }
    }
    

    /**
     * Return an array of all of the current urls in the list
     * 
     * @return
     *          An array of string containing all of the current urls for this
     *          class instance
     */
    public String[] getUrls()
    {
        synchronized (_noncachedUrls)
        {
            // The array is a snapshot copied under the lock.
            return (String[]) _noncachedUrls.toArray(new String[_noncachedUrls.size()]);
        }
    }
}
