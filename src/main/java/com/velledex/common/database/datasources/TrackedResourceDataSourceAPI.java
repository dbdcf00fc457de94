package com.velledex.common.database.datasources;

import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.TrackedResourceRow;

import java.util.List;

/**
 * Manages resource statistics
 */
public interface TrackedResourceDataSourceAPI {

	/**
	 * Creates the given Tracked resource
	 * 
	 * @param domain
	 * @param resourceName
	 * @param requests
	 * @param bytesIn
	 * @param bytesOut
	 * @param lastAccessed
	 * @return The newly inserted object return by the db
	 * @throws DBException
	 */
	TrackedResourceRow create(String domain, String resourceName, int requests, long bytesIn, long bytesOut,
			long lastAccessed) throws DBException;

	/**
	 * Deletes old resource statistics
	 * 
	 * @param lastAccessed
	 *            cutoff date
	 */
	int deleteOldResources(long lastAccessed) throws DBException;

	/**
	 * Selects all object from the table
	 * 
	 * @return List containing all TrackedResource objects
	 * @throws DBException
	 */
	List getAll() throws DBException;

	/**
	 * Returns the associated source API that this finder uses.
	 * 
	 * @return DataSourceAPI
	 */
	DataSourceAPI getDataSource();

	/**
	 * Returns the domains with more cachable requests and more repeat bytes than the given minimums.
	 * 
	 * @return List of DomainRepeatCachableBytesRow objects
	 * @throws DBException
	 */
	public List getDomainsMatchingRequestCriteria(int minCachableRequests, long minResponseSize) throws DBException;

	/**
	 * Returns all the domains that are being tracked along with the total bytes downloaded. Each row instance of the
	 * TrackedResourceRow will have all the fields unset except the domain and bytesIn fields.
	 * 
	 * @return List<TrackedResourceRow> list of domains being tracked along with total bytes downloaded
	 * @throws DBException
	 */
	List getTrackedDomainBytes() throws DBException;

	/**
	 * Delete everything from the resource statistics table.
	 * @throws DBException 
	 */
	void reset() throws DBException;

	/**
	 * Finds the tracked resource using domain and resource name
	 * 
	 * @param domain
	 * @param resourceName
	 * @return An instance of the object. Null if the object is not found
	 * @throws DBException
	 */
	TrackedResourceRow select(String domain, String resourceName) throws DBException;

	/**
	 * Updates the given statistics for the domain and the resource
	 * 
	 * @param domain
	 * @param resourceName
	 * @param requests
	 * @param bytesIn
	 * @param bytesOut
	 * @param lastAccessed
	 * @return The number of rows affected
	 * @throws DBException
	 */
	int update(String domain, String resourceName, int requests, long bytesIn, long bytesOut, long lastAccessed)
			throws DBException;

}
