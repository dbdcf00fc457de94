/*
 * Contract for collecting per-connection traffic statistics. Connections are opened and closed,
 * update reports each request's payload and cacheable bytes with its addresses and latencies, and
 * fetchClearStatisticsMap returns the collected map. Reporting goes through a StatisticsReporter
 * that is set separately.
 */
package com.velledex.proxyserver.stats;

import android.content.Context;

import com.velverex.agent.messaging.model.ConnectionType;

import java.util.Date;
import java.util.Map;

public interface StatisticHandler
{
    public void closeConnection();

    public Map fetchClearStatisticsMap();

    public boolean isConnectionDormant(Context mContext, ConnectionType connType);

    public void openConnection(String host, String accountUid, String userID, String appName, String carrierName, boolean smart,
                               String encodedAccountInfo, boolean deviceRoaming, ConnectionType connType, String sourceAddress,
                               int sourcePort, String destAddress, int destPort);

    public void setStatisticsReporter(StatisticsReporter statisticsReporter);

    public void terminate(int status);

    /**
     * Payload and cacheable bytes are passed separately for each direction, alongside upstream,
     * downstream and total latency and the connection counts.
     */
    public void update(String host, String accountUid, String userId, String carrierName, String appName, long payloadBytesDownstream, long payloadBytesUpstream, long cacheableBytesDownstream, long cacheableBytesUpstream, boolean zeroContent, boolean isSmart, String url, boolean isSecureConnection, ConnectionType connType, String sourceAddress, int sourcePort, String destAddress, int destPort, boolean isChunked, long latencyUpstream, Long latencyStart, Long latencyEnd, long latencyDownstream, long latencyTotal, long connCount, long connSuccess);

    public void setLeftDormantState(Date date);
}
