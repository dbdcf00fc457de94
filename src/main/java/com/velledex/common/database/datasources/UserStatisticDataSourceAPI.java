package com.velledex.common.database.datasources;

import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.Row;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.List;

/**
 * User statistic data source API.
 */
public interface UserStatisticDataSourceAPI {

	/**
	 * Create and insert a statistic row into database.
	 * 
	 * @param statSource
	 *            stat source
	 * @param referrerDomain
	 *            referrer domain
	 * @param connectionType
	 *            connection type
	 * @param optimizationLevel
	 *            optimization level
	 * @param serverRegionHostName
	 *            region host name
	 * @param serverRegionPort
	 *            region host port
	 * @param createDate
	 *            create date
	 * @return row
	 * @throws DBException
	 *             exception
	 */
	public Row create(String statSource, String referrerDomain,
			ConnectionType connectionType, int optimizationLevel,
			String serverRegionHostName, int serverRegionPort,
			long bytesFromCache, long bytesTotal, long cachedRequestDuration,
			long nonCachedRequestDuration, long createDate,
			long originalContentLengthFromNetwork, long compressedContentLengthFromNetwork, 
			long bytesInEncrypted, long bytesOutEncrypted, long bytesInNonEncrypted, long bytesOutNonEncrypted)
			throws DBException;

	/**
	 * Create table in database.
	 */
	public void createTable();

	/**
	 * Execute SQL statements.
	 * 
	 * @param sql
	 *            sql string
	 * @return result
	 */
	public boolean executeSQL(String sql);
	
	/**
	 * @return sum of encrypted incoming bytes created between from and to
	 */
	long getBytesInEncrypted(long from, long to);

	/**
	 * @return sum of non encrypted incoming bytes created between from and to
	 */
	long getBytesInNonEncrypted(long from, long to);

	/**
	 * @return sum of encrypted outgoing bytes created between from and to
	 */
	long getBytesOutEncrypted(long from, long to);

	/**
	 * @return sum of non encrypted outgoing bytes created between from and to
	 */
	long getBytesOutNonEncrypted(long from, long to);

	/**
	 * Get data source.
	 * 
	 * @return data source
	 */
	public DataSourceAPI getDataSource();

	/**
	 * Delete statement.
	 * 
	 * @param id
	 *            id
	 * @return delete statement for the row with the given id
	 */
	public String getDeleteStatement(long id);

	/**
	 * @param from
	 *            creation date from
	 * @param to
	 *            creation date to
	 * @return sum of all incoming and outgoing bytes
	 */
	long getTotalBytesToFromServer(long from, long to);

	/**
	 * @param from
	 *            creation date from
	 * @param to
	 *            creation date to
	 * @return sum of encrypted incoming and outgoing bytes
	 */
	long getTotalEncryptedBytes(long from, long to);

	/**
	 * @return sum of non encrypted incoming and outgoing bytes
	 */
	long getTotalNonEncryptedBytes(long from, long to);

	/**
	 * Update statement.
	 * 
	 * @param row
	 *            row
	 * @return update statement for the given row
	 */
	public String getUpdateStatement(Row row);

	/**
	 * Checks if the statistics need to update.
	 * 
	 * @return whether an update is required
	 */
	public boolean isMonthlyStatsUpdateRequired();

	/**
	 * Deletes all statistic data.
	 * 
	 * @throws DBException
	 *             exception
	 */
	public void reset() throws DBException;

	/**
	 * Select all statistic data.
	 * 
	 * @return list of data
	 */
	public List selectAll();

	/**
	 * Select all measurements by creation time.
	 * 
	 * @param from
	 *            creation date from
	 * @param to
	 *            creation date to
	 * @return list of data
	 */
	public List selectAll(long from, long to);

	/**
	 * Select all measurements by domain and create date.
	 * 
	 * @param domain domain
	 * @param createDate creation date
	 * @return list of data
	 */
	public List selectAll(String domain, long createDate);

	/**
	 * Select all measurements by creation date.
	 * Returns measurements ordered by create date ascending.     
	 * @param from creation time from
	 * @param to creation time to
	 * @return list of measurements
	 */
	public List selectAllByDate(long from, long to);

	/**
	 * Selects all measurements created from ${from} up to, but not including, ${to}.
	 * Using group by on referer and stat source.
	 * 
	 * @param from
	 *            creation date from
	 * @param to
	 *            creation date to
	 * @return list of data
	 */
	public List selectAllGroupByRefererAndStatSource(long from, long to);

	/**
	 * Select data by domain and stat source.
	 * 
	 * @param domain
	 *            domain
	 * @param statSource
	 *            stat source
	 * @return list of data
	 */
	public List selectByDomainAndStatSource(String domain, String statSource, long from, long to);

	/**
	 * Select data by stat source.
	 * 
	 * @param statSource
	 *            stat source
	 * @return list of data
	 */
	public List selectByStatSource(String statSource, long from, long to);

	/**
	 * Update records in database.
	 * 
	 * @param row
	 *            row
	 * @return update status
	 * @throws DBException
	 *             exception
	 */
	public int update(Row row) throws DBException;
}
