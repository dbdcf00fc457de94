/*
 * Remote interface listing what a manager server offers: adding, changing and listing accounts,
 * purging and flushing cache files, connectivity tests, reports of cache, data, performance and
 * response-hash figures, event logging, license and heartbeat queries, and client registration.
 * Implementations in this document are MockManagerServer; ManagerServerProxy reaches an
 * implementation by class name.
 */
package com.velledex.common.manager;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.Remote;
import com.velledex.utilities.logging.MoboLogger$LOGGER_SOURCE;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ManagerServerAPI extends Remote {

    /**
     * Interface fields are implicitly public, static and final, so this is a constant shared by
     * every implementation.
     */
    final static String NAME = "ManagerServer";

    public void addServer(Account account, boolean startflag);

    /**
     * Declared without public, yet interface methods are implicitly public, like the others here.
     */
    void flushCacheFilesByLookupKey(Account account, String primaryKey);

    public Account[] getAccounts();

    public MoboConfig getMoboConfig();

    boolean isLoggingEnabled(MoboLogger$LOGGER_SOURCE source);

    /**
     * @return true if the Agent has connected to MOBO, else false
     */
    boolean isNetworkHeartbeatConnected();

    boolean isValidLicense();

    public void logMoboEvent(MoboLoggingEvent loggingEvent);

    public void modifyServer(Account account);

    public void notifyInterceptDisabled(String message);

    /**
     * Open the specified URL's content with the specified application
     * 
     * @param url
     *            The URL to view/open
     */
    public void openUrlWithAssociatedApplication(String url);

    /**
     * Returns an int; the mock implementation returns 0 for any input.
     */
    int purgeCache(Account account, boolean everything);

    /**
     * @throws NotBoundException
     */
    public void registerClient(String name, Class c) throws NotBoundException;

    /**
     * Raw Set and, at reportResponseHashes, a raw List, so element types are not checked at
     * compile time.
     */
    public void reportCacheUsage(int pid, Set accountsSyncResults, long indexChecksum);

    public void reportDataUsage(Map<Integer, Long> dataUsageByAccountUid);

    /**
     * Nested map: an Integer key maps to a name-to-value map of arbitrary objects.
     */
    public void reportPerformanceStatistics(Map<Integer, Map<String, Object>> perfStats);

    public void reportResponseHashes(List responseHashes);

    void startDataUsageAggregation();

    public void testConnectivityNow(Account account);

    public void triggerConnectivityTests();

    public void triggerConnectivityTests(List<Account> accounts);

    /**
     * @throws NotBoundException
     */
    public void unregisterClient(String string) throws NotBoundException;

    public void updateManagerGUI(Account account);

}
