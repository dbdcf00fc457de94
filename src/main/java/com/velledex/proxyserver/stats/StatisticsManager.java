/*
 * Collects per-request data-usage records as RequestStatistic objects, grouped by normalized
 * domain in a map that a reporter thread drains through fetchClearStatisticsMap. update adds a
 * record with byte counts for a finished request. openConnection and closeConnection track at most
 * one open non-WIFI connection, and add a record with its start and end times when it is closed or
 * replaced by a newer one. Both paths skip null domains and do nothing when data-usage stats are
 * disabled in the global config. The map is guarded by its own lock and the open connection by the
 * OpenConnection object's lock. isConnectionDormant depends on the date passed to
 * setLeftDormantState.
 */
package com.velledex.proxyserver.stats;

import android.content.Context;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.datausage.RequestStatistic;
import com.velledex.common.datausage.Utils;
import com.velledex.utilities.logging.MoboLogger;
import com.velverex.agent.messaging.model.ConnectionType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StatisticsManager implements StatisticHandler {

    private static Logger LOGGER = MoboLogger.INSTANCE.getLogger(StatisticsManager.class.getName());

    /**
     * Stays null until setStatisticsReporter is called; terminate does nothing while it is null.
     */
    private StatisticsReporter statisticsReporter = null;

    /**
     * Maps a normalized domain String to a List of RequestStatistic; every access synchronizes on
     * this map.
     */
    private Map requestStats = new HashMap();

    /**
     * A null domain in this object means no connection is open; closeConnection and openConnection
     * both rely on that.
     */
    private OpenConnection openConnection = new OpenConnection();

    /**
     * Null until setLeftDormantState is given a date; isConnectionDormant reads only whether it is
     * null.
     */
    private Date leftDormantState = null;

    /**
     * Adds a request to the map by domain.
     *
     * @param domain
     *            the domain the request originated from.
     * @param stat
     *            the request statistic to add.
     */
    private void addRequest(String domain, RequestStatistic stat) {
        // The get, add and put run under one lock, so two concurrent adds for a new domain cannot
        // each create a list and have one of them overwrite the other.
        synchronized (requestStats) {
            List domainStats = (List) requestStats.get(domain);
            if (domainStats == null) {
                domainStats = new LinkedList();
            }

            domainStats.add(stat);
            // The put is needed for a newly created list; for an existing list it stores the same
            // object again.
            requestStats.put(domain, domainStats);
        }
    }

    @Override
    public void closeConnection() {
        // This unlocked check is only a fast path for logging; the domain is checked again under
        // the lock, because another thread may close the connection in between.
        if (openConnection.getDomain() == null) {
            LOGGER.debug("closeConnection domain is null");
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("closeConnection for: " + openConnection.getDomain());
            }

            synchronized(openConnection) {
                if (openConnection.getDomain() == null) {
                    return;
                }
                // The end time is the moment of closing, and 0L is passed as the last argument
                // instead of the byte counts that update supplies.
                RequestStatistic stat = new RequestStatistic(
                                                openConnection.getDomain(),
                                                openConnection.getStatSource(),
                                                openConnection.getStatSourceName(),
                                                openConnection.getRefererDomain(),
                                                openConnection.getResource(),
                                                openConnection.isTunnelled(),
                                                openConnection.getOperatingMode(),
                                                openConnection.isDomainCached(),
                                                openConnection.getConnectionType(),
                                                openConnection.getConnectionSubType(),
                                                openConnection.getOptimizationLevel(),
                                                openConnection.getServerRegionHost(),
                                                openConnection.getServerRegionPort(),
                                                openConnection.getStartTime(),
                                                new Date(),
                                                0L
                                    );

                // The domain was already normalized when the connection was opened, so the record
                // is grouped under the same key that update uses.
                addRequest(openConnection.getDomain(), stat);
                // Clearing the domain here makes a second closeConnection call a no-op.
                openConnection.init();
            }
        }
    }

    @Override
    public Map fetchClearStatisticsMap() {
        // Entries are moved into a new map and the source is cleared under the lock, so the caller
        // owns the returned lists; addRequest then finds no list and starts a new one. For
        // example, {a.com: [s1, s2]} is returned and the stored map is left empty.
        Map returnValue = new HashMap();

        synchronized (requestStats) {
            Iterator it = requestStats.keySet().iterator();

            while (it.hasNext()) {
                String key = (String)it.next();
                List value = (List)requestStats.get(key);
                returnValue.put(key, value);
            }
            requestStats.clear();
        }

        return returnValue;
    }

    /**
     * The domain is read without the lock and is null when no connection is open.
     */
    public String getOpenConnectionDomain() {
        return openConnection.getDomain();
    }

    @Override
    public boolean isConnectionDormant(Context context, ConnectionType connectionType) {
        if (connectionType != ConnectionType.WIFI && leftDormantState == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void openConnection(String statSource, String statSourceName,
                String refererDomain, String domain, String resource, boolean isTunneled,
                String operatingMode, boolean isDomainCached,
                ConnectionType connectionType, String connectionSubType,
                int optimizationLevel, String serverRegionHost,
                int serverRegionPort) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("openConnection domain: " + domain +
                    " OptimizationLevel: " + optimizationLevel +
                    " ServerRegionHost: " + serverRegionHost +
                    " ServerRegionPort: " + serverRegionPort
                    );
        }

        if (domain == null) {
            return;
        }

        if (!MoboConfigInstance.get().getGlobal().isDataUsageStatsEnabled()) {
            LOGGER.info("Skipping data usage stats collection");
            return;

        }

        // An open connection is closed and recorded before the type check, so even a WIFI request
        // ends the current one.
        if (openConnection.getDomain() != null) {
            closeConnection();
        }

        // A WIFI request is only logged, which leaves no connection open after the close above.
        if (connectionType == ConnectionType.WIFI)
            LOGGER.warn("Received Open Dormant Connection request with connection type = WIFI ");
        else {

            synchronized(openConnection) {
                // The domain is normalized inside the lock so that the stored key matches the
                // domains recorded by update.
                domain = Utils.normalizeDomain(domain);

                openConnection.setDomain(domain);
                openConnection.setStatSource(statSource);
                openConnection.setStatSourceName(statSourceName);
                openConnection.setRefererDomain(refererDomain);
                openConnection.setResource(resource);
                openConnection.setTunnelled(isTunneled);
                openConnection.setOperatingMode(operatingMode);
                openConnection.setDomainCached(isDomainCached);
                openConnection.setConnectionType(connectionType);
                openConnection.setConnectionSubType(connectionSubType);
                openConnection.setOptimizationLevel(optimizationLevel);
                openConnection.setServerRegionHost(serverRegionHost);
                openConnection.setServerRegionPort(serverRegionPort);
                // Only the start is stored here; closeConnection supplies the end time.
                openConnection.setStartTime(new Date());
            }
        }
    }

    @Override
    public void setLeftDormantState(Date leftDormantState) {
        this.leftDormantState = leftDormantState;
    }

    /**
     * Sets the statistics reporter for the server.
     *
     * @param reporter the server statistics reporter.
     */
    @Override
    public void setStatisticsReporter(StatisticsReporter reporter) {
        // Starts the reporter thread, so each reporter must be passed here only once, because
        // Thread.start throws IllegalThreadStateException on a thread that was already started.
        statisticsReporter = reporter;
        statisticsReporter.start();
    }

    /**
     * Terminates the statistics server
     *
     * @param timeout
     *            the time limit in millis to wait for this operation to complete
     */
    @Override
    public void terminate(int timeout) {
        if (statisticsReporter != null) {
            statisticsReporter.terminate(timeout);
        }
    }

    /**
     * Handles updating the requestStats using a request for a particular
     * domain and the bytes received and bytes sent.
     */
    @Override
    public void update(String statSource, String statSourceName,
            String referrerUrl, String domain, String resource,
            long bytesInThisHost, long bytesOutThisHost,
            long bytesFromCacheThisHost, long bytesInOtherHosts,
            boolean isTunneled, boolean isDomainCached, String operatingMode,
            boolean isCacheResponse, ConnectionType connectionType,
            String connectionSubType, int optimizationLevel,
            String serverRegionHost, int serverRegionPort, boolean isSuccessful,
            long duration,
            Long originalBytesIn, Long bytesSaven, long bytesCompressed, long bytesEncrypted, long bytesRetried, long bytesSkipped)
    {
        // Like openConnection, this ignores null domains and returns early when stats are
        // disabled, so disabled periods leave no records.
        if (domain == null) {
            return;
        }

        if (!MoboConfigInstance.get().getGlobal().isDataUsageStatsEnabled()) {
            LOGGER.info("Skipping data usage stats collection");
            return;
        }

        domain = Utils.normalizeDomain(domain);
        String refererDomain;
        try {
            URL refererUrl = new URL(referrerUrl);
            refererDomain = refererUrl.getHost();
            refererDomain = Utils.normalizeDomain(refererDomain);
        } catch (MalformedURLException e) {
            refererDomain = Utils.normalizeDomain(referrerUrl);
        }

        // The two boxed counts may be null and are then recorded as 0.
        long bytesSaved = 0;

        if (bytesSaven != null) {
            bytesSaved = bytesSaven.longValue();
        }

        long originalBytesTransfered = 0;

        if (originalBytesIn != null) {
            originalBytesTransfered = originalBytesIn.longValue();
        }

        addRequest(domain, new RequestStatistic(domain, statSource,
                statSourceName, refererDomain, resource, bytesInThisHost,
                bytesOutThisHost, bytesFromCacheThisHost, bytesInOtherHosts,
                isTunneled, isDomainCached, operatingMode, isCacheResponse,
                connectionType, connectionSubType, optimizationLevel,
                serverRegionHost, serverRegionPort, isSuccessful, duration,
                originalBytesTransfered, bytesSaved, bytesCompressed,
                bytesEncrypted, bytesRetried, bytesSkipped));



    }

    /**
     * Holds the details of the currently open connection.
     */
    class OpenConnection {
        /**
         * The domain is normalized by openConnection; null here means no connection is open.
         */
        private String domain;
        private String statSource;
        private String statSourceName;
        private String refererDomain;
        private String resource;
        private boolean isTunnelled;
        private String operatingMode;
        private boolean isDomainCached;
        private ConnectionType connectionType;
        private String connectionSubType;
        private int optimizationLevel;
        private String serverRegionHost;
        private int serverRegionPort;
        private Date startTime;


        /**
         * operatingMode starts as an empty string rather than null, and init restores that value.
         */
        OpenConnection() {
            // Initialize object

            domain = null;
            statSource = null;
            statSourceName = null;
            refererDomain = null;
            resource = null;
            startTime = null;
            isTunnelled = false;
            operatingMode = "";
            isDomainCached = false;
            connectionType = null;
            connectionSubType = null;
            optimizationLevel = 0;
            serverRegionHost = null;
            serverRegionPort = 0;
        }

        public String getConnectionSubType() {
            return connectionSubType;
        }

        public ConnectionType getConnectionType() {
            return connectionType;
        }

        public String getDomain() {
            return domain;
        }

        public String getOperatingMode() {
            return operatingMode;
        }

        public int getOptimizationLevel() {
            return optimizationLevel;
        }

        public String getRefererDomain() {
            return refererDomain;
        }

        public String getResource() {
            return resource;
        }

        public String getServerRegionHost() {
            return serverRegionHost;
        }

        public int getServerRegionPort() {
            return serverRegionPort;
        }

        public Date getStartTime() {
            return startTime;
        }

        public String getStatSource() {
            return statSource;
        }

        public String getStatSourceName() {
            return statSourceName;
        }

        /**
         * Called by closeConnection after recording; setting domain to null is what marks the
         * connection as closed.
         */
        public void init() {
            domain = null;
            statSource = null;
            resource = null;
            startTime = null;
            isTunnelled = false;
            operatingMode = "";
            isDomainCached = false;
            connectionType = null;
            connectionSubType = null;
            optimizationLevel = 0;
            serverRegionHost = null;
            serverRegionPort = 0;
        }

        public boolean isDomainCached() {
            return isDomainCached;
        }

        public boolean isTunnelled() {
            return isTunnelled;
        }

        public void setConnectionSubType(String connectionSubtype) {
            this.connectionSubType = connectionSubtype;
        }

        public void setConnectionType(ConnectionType connectionType) {
            this.connectionType = connectionType;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setDomainCached(boolean isDomainCached) {
            this.isDomainCached = isDomainCached;
        }

        public void setOperatingMode(String mode) {
            this.operatingMode = mode;
        }

        public void setOptimizationLevel(int level) {
            this.optimizationLevel = level;
        }

        public void setRefererDomain(String referer) {
            this.refererDomain = referer;
        }

        public void setResource(String resource) {
            this.resource = resource;
        }

        public void setServerRegionHost(String host) {
            this.serverRegionHost = host;
        }

        public void setServerRegionPort(int port) {
            this.serverRegionPort = port;
        }

        public void setStartTime(Date time) {
            this.startTime = time;
        }

        public void setStatSource(String statSource) {
            this.statSource = statSource;
        }

        public void setStatSourceName(String statSourceName) {
            this.statSourceName = statSourceName;
        }

        public void setTunnelled(boolean isTunnelled) {
            this.isTunnelled = isTunnelled;
        }


    }
}
