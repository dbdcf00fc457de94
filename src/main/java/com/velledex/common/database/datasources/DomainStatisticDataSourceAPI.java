package com.velledex.common.database.datasources;

import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.DomainStatisticRow;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.List;

/**
 * Results are raw Lists. create takes many adjacent long parameters by position only, so swapped
 * timing or byte arguments compile without error.
 */
public interface DomainStatisticDataSourceAPI
{

   /**
    * Insert a new row into the table.
    *
    * @return new row
    */
   public DomainStatisticRow create(String uid, String hostname, String url,
            ConnectionType connectionType, String localIPAddress,
            boolean httpCached, String httpScheme, boolean httpSecure,
            int httpStatusCode, String httpMethod, int proxyPort,
            long objectRequestTime, long objectBytesSent,
            long objectBytesReceived, long objectBytesFromCache,
            long httpBytesSent, long httpBytesReceived, long httpRequestTime,
            long httpTTFBTime, long httpTDLTime, long socketConnectTime,
            long socketTTCTime, long tcpRTT, long cacheFetchTime,
            long cacheStoreTime, long dnsLookupTime, long proxyFetchTime,
            long proxyStoreTime, long tcpSynAckToFinAckTime,
            long e2eRoudTripTime, long nodelayBytesSent,
            long nodelayBytesReceived) throws DBException;

   /**
    * <p>
    * Get list of all records from the table.
    *
    * @return list of all records in the table
    */
   public List selectAll() throws DBException;

   /**
    * <p>
    * Get list of all records from the table that match the uid.
    *
    * @param uid the uid to match
    * @return list of all records in the table that match the uid
    */
   public List selectAll(String uid) throws DBException;

   /**
    * Get the top sites, at most maxCount of them.
    */
   public List getTopSites(int maxCount) throws DBException;

   public int delete(String domain) throws DBException;

   public int markAsPostedToMMC(List<DomainStatisticRow> rows, long timeStamp) throws DBException;

   /**
    * Selects the records ready to post to MMC.
    *
    * @throws DBException
    */
   public List selectPostToMMC(long before, long startTime, String contentType) throws DBException;

   /**
    * Gives access to the open and transaction calls of DataSourceAPI, so callers can wrap several
    * writes in one transaction.
    */
   DataSourceAPI getDataSource();

    void reset() throws DBException;

    public int update(DomainStatisticRow domainStatisticRow) throws DBException;
}
