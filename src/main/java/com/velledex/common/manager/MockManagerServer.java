/*
 * Implements the server interface with settable answers: license validity, network heartbeat and
 * logging enablement are returned exactly as last set through their setters, and each starts as
 * false. Every other interface operation does nothing and returns null, 0 or nothing. Setters and
 * addMoboPid store values on this instance only; no shared state is touched, so separate instances
 * stay independent.
 */
package com.velledex.common.manager;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.logging.MoboLogger$LOGGER_SOURCE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MockManagerServer implements ManagerServerAPI {

    /**
     * Raw list; addMoboPid appends whatever it is given, including duplicates and null.
     */
    private final List pids = new ArrayList();

    /**
     * Starts false, so a fresh instance reports an invalid license until setValidLicense(true) is
     * called.
     */
    private boolean isValidLicense = false;

    private int processId = 0;

    /**
     * Starts false, and only setNetworkHeartbeatConnected changes it.
     */
    private boolean isNetworkHeartbeatConnected = false;

    /**
     * One flag for all sources: enabling it enables logging for every source at once.
     */
    private boolean isLoggingEnabled = false;

    private boolean isIndexerHealthy = false;

    public void addMoboPid(final Integer i) {
        this.pids.add(i);
    }

    @Override
    public void addServer(final Account account, final boolean startImmediately) {
    }

    @Override
    public void flushCacheFilesByLookupKey(final Account account, final String accound_pk) {
    }

    @Override
    public Account[] getAccounts() {
        // Null, not an empty array, so code that iterates the result must check first.
        return null;
    }

    @Override
    public MoboConfig getMoboConfig() {
        return null;
    }

    @Override
    public boolean isLoggingEnabled(final MoboLogger$LOGGER_SOURCE loggerSource) {
        // The source argument is ignored, so every source, null included, gets the same answer.
        return this.isLoggingEnabled;
    }

    @Override
    public boolean isNetworkHeartbeatConnected() {
        return this.isNetworkHeartbeatConnected;
    }

    public boolean isValidLicense() {
        return this.isValidLicense;
    }

    @Override
    public void logMoboEvent(final MoboLoggingEvent loggingEvent) {
    }

    @Override
    public void modifyServer(final Account account) {
    }

    @Override
    public void notifyInterceptDisabled(final String userMessage) {
    }

    @Override
    public void openUrlWithAssociatedApplication(final String url) {
    }

    @Override
    public int purgeCache(final Account account, final boolean expireAll) {
        // Reports 0 whatever the account or expiry flag.
        return 0;
    }

    /**
     * Leaves out NotBoundException, which Java allows when implementing a method that declares it,
     * so direct callers need no handler.
     */
    public void registerClient(String name, Class c) {
    }

    @Override
    public void reportCacheUsage(final int pid, final Set accountsSyncResults, final long indexChecksum) {
    }

    /**
     * Raw Map parameter still overrides the generic interface method because the erasures match;
     * the same holds for triggerConnectivityTests below.
     */
    @Override
    public void reportDataUsage(final Map dataUsageByAccountUid) {
    }

    @Override
    public void reportPerformanceStatistics(final Map perfStats) {
    }

    public void reportResponseHashes(List responseHashes) {
    }

    /**
     * @param isIndexerHealthy
     *            the isIndexerHealthy to set
     */
    public void setIndexerHealthy(final boolean isIndexerHealthy) {
        this.isIndexerHealthy = isIndexerHealthy;
    }

    /**
     * @param isLoggingEnabled
     *            the isLoggingEnabled to set
     */
    public void setLoggingEnabled(final boolean isLoggingEnabled) {
        this.isLoggingEnabled = isLoggingEnabled;
    }

    /**
     * @param isNetworkHeartbeatConnected
     *            the isNetworkHeartbeatConnected to set
     */
    public void setNetworkHeartbeatConnected(final boolean isNetworkHeartbeatConnected) {
        this.isNetworkHeartbeatConnected = isNetworkHeartbeatConnected;
    }

    /**
     * Stored only; no method here reads it back.
     */
    public void setProcessId(final int processId) {
        this.processId = processId;
    }

    /**
     * @param isValidLicense
     *            the isValidLicense to set
     */
    public void setValidLicense(final boolean isValidLicense) {
        this.isValidLicense = isValidLicense;
    }

    public void startDataUsageAggregation() {

    }

    @Override
    public void testConnectivityNow(final Account account) {
    }
    
    @Override
    public void triggerConnectivityTests() {
    }

    @Override
    public void triggerConnectivityTests(List accounts) {
    }

    public void unregisterClient(String name) {
    }

    @Override
    public void updateManagerGUI(final Account account) {
    }

}
