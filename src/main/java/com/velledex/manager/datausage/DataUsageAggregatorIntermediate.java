/*
 * Runs the first, per-domain stage of data usage aggregation. A map from domain string to a list
 * of request statistics is processed one domain at a time by a fresh IntermediateAggregator, and
 * its four result sets are appended to the configured intermediate storage. Callers either call
 * aggregate directly or use queueAggregation, which runs batches one after another on a single
 * low-priority daemon thread. The top-domain set is loaded lazily from the configured
 * DataUsageAggregator and can be replaced through updateTopSites; it decides which domains also
 * get per-resource statistics. Without storage a batch is skipped; after each stored batch the
 * visitor is notified and the final stage is started.
 */
package com.velledex.manager.datausage;

import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.TopDomainRow;
import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;
import com.velledex.manager.datausage.intermediate.IntermediateAggregator;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public enum DataUsageAggregatorIntermediate {
    INSTANCE;

    static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DataUsageAggregatorIntermediate.class.getName());

    private ExecutorService _executor = null;
    private DataUsageIntermediateStorage _intermediateStorage = null;
    /**
     * Domains that receive per-resource statistics. updateTopSites swaps in a whole new set
     * instead of editing this one, and readers take the set's lock before checking membership.
     */
    private Set _topDomains = new HashSet();
    private boolean _initialized = false;
    private DataUsageAggregator _dataUsageAggregator = null;
    private DataUsageAggregatorIntermediateVisitorAPI _visitor = null;

    /**
     * Sets _initialized only after the top sites load. If no DataUsageAggregator is set, or the
     * database call throws, the flag stays false and every later aggregate call tries again. Until
     * then the top-domain set stays empty.
     */
    private synchronized void initialize() {
        if (_initialized) {
            return;
        }

        if (_dataUsageAggregator == null) {
            return;
        }

        try {
            updateTopSites(_dataUsageAggregator.getTopSites());
            _initialized = true;
        } catch (DBException e) {
            LOGGER.error("Database error", e);
        }
    }

    private boolean isTopDomain(String domain) {
        synchronized (_topDomains) {
            return _topDomains.contains(domain);
        }
    }

    /**
     * Runs on the calling thread. Example: {"a.com": [s1, s2], "b.com": [s3]} creates two
     * IntermediateAggregators, and each of the four save calls is made twice.
     */
    public void aggregate(Map statsByUser) {
        LOGGER.info("Starting intermediate aggregation");

        initialize();

        // Checked after initialize, so the top sites are still loaded even when the batch itself
        // is skipped.
        if (_intermediateStorage == null) {
            LOGGER.warn("IntermediateStorage not configured, skipping processing");
            return;
        }

        if (_visitor != null) {
            _visitor.beforeAggregation(statsByUser);
        }


        Iterator iter = statsByUser.keySet().iterator();
        while (iter.hasNext()) {
            String domain = (String) iter.next();
            // The top-domain flag is read per domain at this point, so an updateTopSites call
            // during a batch affects only the domains that come after it.
            IntermediateAggregator aggregator = new IntermediateAggregator(domain, isTopDomain(domain));

            // The value must be a List of RequestStatistic. Entries whose domain differs from the
            // key are logged and dropped by the aggregator.
            aggregator.aggregate((List) statsByUser.get(domain));

            // Each save appends to lists already in storage rather than replacing them. Batches
            // for the same domain therefore pile up until the storage is fetched and cleared.
            _intermediateStorage.saveDataUsageAggregatedStats(aggregator.getDataUsageAggregatedStats());
            _intermediateStorage.saveDomainAggregatedStats(aggregator.getDomainAggregatedStats());
            _intermediateStorage.saveDomainResourceStats(aggregator.getResourceStats());
            _intermediateStorage.saveOpenConnectionAggregatedStats(aggregator.getOpenConnectionStats());
        }

        if (_visitor != null) {
            _visitor.afterAggregation(_intermediateStorage);
        }

        // Kick off the final stage aggregation
        DataUsageAggregator.INSTANCE.aggregate();
    }

    /**
     * Creates the executor on first use, and again after terminate. The single thread keeps
     * batches in submission order, and as a daemon thread it does not keep the JVM alive.
     */
    public synchronized void queueAggregation(final Map statsByUser) {
        if (_executor == null) {
            final String simpleName = this.getClass().getSimpleName();
            _executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    Thread result = new Thread(runnable);
                    result.setName(simpleName);
                    result.setPriority(Thread.MIN_PRIORITY);
                    result.setDaemon(true);
                    return result;
                }
            });
        }

        _executor.submit(new Runnable() {
            public void run() {
                try {
                    // Catching Throwable logs a failing batch here; otherwise its error would sit
                    // unread in the discarded Future.
                    aggregate(statsByUser);
                } catch (Throwable e) {
                    LOGGER.warn("Error running aggregation", e);
                }
            }
        });
    }

    public void setDataUsageAggregator(DataUsageAggregator dataUsageAggregator) {
        _dataUsageAggregator = dataUsageAggregator;
    }

    public void setDataUsageIntermediateStorage(DataUsageIntermediateStorage intermediateStorage) {
        _intermediateStorage = intermediateStorage;
    }

    public void setVisitor(DataUsageAggregatorIntermediateVisitorAPI visitor) {
        _visitor = visitor;
    }

    /**
     * shutdownNow interrupts the running batch and drops queued ones, then waits at most
     * waitMillis. An interrupt during the wait is ignored. Nulling the executor lets a later
     * queueAggregation start a new one.
     */
    public synchronized void terminate(int waitMillis) {
        if (_executor != null) {
            _executor.shutdownNow();

            try {
                _executor.awaitTermination(waitMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {

            }
            _executor = null;
        }

    }

    /**
     * Builds the new set without holding any lock, then swaps it in. Elements must be
     * TopDomainRow, duplicate domains collapse, and an empty list leaves no top domains.
     */
    public void updateTopSites(List topSites) {
        Set topDomains = new HashSet();

        Iterator iter = topSites.iterator();

        while (iter.hasNext()) {
            TopDomainRow row = (TopDomainRow) iter.next();

            topDomains.add(row.getDomain());
        }

        synchronized (_topDomains) {
            _topDomains = topDomains;
        }
    }

}
