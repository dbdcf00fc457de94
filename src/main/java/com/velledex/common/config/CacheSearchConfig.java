/*
 * Holds the settings for cache search indexing: separate switches for browser and crawler
 * indexing, two timing values, a nested indexer config and an optional stop-word list.
 * isIndexingEnabled combines the two switches. getStopWordsAsSet turns the stop-word array into a
 * set each time it is called. validate makes sure an indexer config exists, then passes validation
 * on to it.
 */
package com.velledex.common.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CacheSearchConfig implements MoboConfigBase {

    private static final long serialVersionUID = 7082497481376080424L;

    private boolean enableBrowserIndexing = true;

    private boolean enableCrawlerIndexing = true;

    private long indexerHeartbeatInterval = 10 * 60 * 1000; //heartbeat interval in millis. Default 10 mins

    private CacheIndexerConfig indexer = new CacheIndexerConfig();

    private long indexerCheckDelay = 5 * 1000;

    /**
     * Null means no stop words are configured, and getStopWordsAsSet then returns null rather than
     * an empty set.
     */
    private String stopWords[] = null;

    public CacheSearchConfig() {

    }

    public boolean getEnableBrowserIndexing() {
        return enableBrowserIndexing;
    }

    public boolean getEnableCrawlerIndexing() {
        return enableCrawlerIndexing;
    }

    public CacheIndexerConfig getIndexer() {
        return indexer;
    }
    public long getIndexerCheckDelay() {
        return indexerCheckDelay;
    }
    
    public long getIndexerHeartbeatInterval() {
        return indexerHeartbeatInterval;
    }

    public String[] getStopWords() {
        return stopWords;
    }

    /**
     * Builds a fresh HashSet on every call, so duplicates collapse: {"a","the","a"} gives a
     * two-element set. An empty array gives an empty set, but a null array gives null, so callers
     * must check for it.
     */
    public Set getStopWordsAsSet() {
        Set set;

        if (stopWords == null) {
            set = null;
        } else {
            set = new HashSet();
            set.addAll(Arrays.asList(stopWords));
        }

        return set;
    }

    /**
     * Indexing counts as disabled only when both switches are false.
     */
    public boolean isIndexingEnabled() {
        return (enableBrowserIndexing || enableCrawlerIndexing);
    }

    public void setEnableBrowserIndexing(boolean enableBrowserIndexing) {
        this.enableBrowserIndexing = enableBrowserIndexing;
    }

    public void setEnableCrawlerIndexing(boolean enableCrawlerIndexing) {
        this.enableCrawlerIndexing = enableCrawlerIndexing;
    }

    public void setIndexer(CacheIndexerConfig indexer) {
        this.indexer = indexer;
    }

    public void setIndexerCheckDelay(long indexerCheckDelay) {
        this.indexerCheckDelay = indexerCheckDelay;
    }

    public void setIndexerHeartbeatInterval(long indexerHeartbeatInterval) {
        this.indexerHeartbeatInterval = indexerHeartbeatInterval;
    }

    public void setStopWords(String[] stopWords) {
        this.stopWords = stopWords;
    }

    /**
     * Replaces a null indexer, for example after setIndexer(null), with a default one before
     * delegating, so validate can change this object's state.
     */
    @Override
    public void validate() {
        if (indexer == null) {
            indexer = new CacheIndexerConfig();
        }

        indexer.validate();
    }
}
