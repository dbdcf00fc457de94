package com.velledex.common.database.datasources;

import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.RepeatResponsesByAccountRow;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.List;

/**
 * Manages the request instance and response hash tables used for tracking repeat
 * requests.
 */
public interface ResponseHashDataSourceAPI {
	/**
	 * Adds the given request information to the database. 
	 * @param accountUid
	 * @param requestUrl
	 * @param requestHeaders
	 * @param responseHash hash of the response
	 * @param responseSize size of the response
	 * @throws DBException
	 */
	void add(int accountUid, String requestUrl, String requestHeaders,
		String responseHash, long responseSize) throws DBException;
	
	/**
	 * Returns the associated source API that this finder uses.
	 * 
	 * @return DataSourceAPI
	 */
	DataSourceAPI getDataSource();

	/**
	 * Delete everything from all tables.
	 */
	void reset() throws DBException;

	/**
	 * @return A list of RepeatResponsesByAccountRow objects
	 * @throws DBException
	 */
	List selectAll() throws DBException;
	
	/**
	 * @param accountUid
	 * @return A single RepeatResponsesByAccount row
	 * @throws NotFoundException thrown if there is no data for the account
	 * @throws DBException
	 */
	RepeatResponsesByAccountRow selectByAccount(int accountUid) 
		throws DBException, NotFoundException;
}
