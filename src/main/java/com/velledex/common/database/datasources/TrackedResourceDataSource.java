/*
 * Stores per-domain, per-resource request and byte counters in resource_statistic and answers
 * aggregate queries over them. select finds a row by domain and resource name, update overwrites
 * its counters, and create inserts a new one. deleteOldResources and both reset methods remove
 * rows. getTrackedDomainBytes sums downloaded bytes per domain, while
 * getDomainsMatchingRequestCriteria joins domain_statistic to pick domains whose repeated
 * resources downloaded enough bytes. Each database method logs failures and rethrows them as
 * DBException, closing any cursor in a finally block.
 */
package com.velledex.common.database.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.DomainRepeatCachableBytesRow;
import com.velledex.common.database.rows.TrackedResourceRow;
import com.velledex.common.database.sqlite.DataUsageOpenHelper;
import com.velledex.utilities.logging.MoboLogger;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Manages resource statistics
 */
public class TrackedResourceDataSource extends DataSource implements
		TrackedResourceDataSourceAPI {
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(TrackedResourceDataSource.class.getName());

	// Column Names
	private static final String COLUMN_DOMAIN = "domain", COLUMN_REPEAT_BYTES = "repeat_bytes";

	// Columns of the resource statistic table
	private static final String[] COLUMN_NAMES = { "_id", COLUMN_DOMAIN, "resource_name", "requests",
			"bytes_in", "bytes_out", "last_request_date" };

	// Used to access all sites that have cached responses
	private static final String TRACKED_DOMAIN_QUERY = "select " + COLUMN_DOMAIN + ", sum(bytes_in) as "
			+ "bytes_in" + " from resource_statistic" + " group by " + COLUMN_DOMAIN;

	/**
	 * The join keeps domains whose domain_statistic.requests_cachable exceeds the first value. The
	 * where clause keeps their resources requested more than once, and the outer query sums
	 * bytes_in per domain above the second value. Both comparisons are strict. For example, with
	 * limits 5 and 10000, a domain with 6 cachable requests and repeated resources of 4000 and
	 * 7000 bytes yields 11000 and is returned. At exactly 10000 it would not be returned.
	 */
	private static final String QUERY_FORMAT = "select domain, sum(bytes_in) as repeat_bytes from (     select         rs.domain,         rs.resource_name,         rs.bytes_in,         rs.requests     from         resource_statistic rs join         (             select distinct domain from domain_statistic where requests_cachable > %d         ) d on rs.domain = d.domain     where         requests > 1 ) group by domain having sum(bytes_in) > %d;";

	/**
	 * Creates the query string for retrieving all candidate domains
	 * 
	 * @param minCachableRequests
	 *            Minimum cachable requests
	 * @param minimumResponseSize
	 *            Minimum number of total bytes downloaded in repeat requests
	 * @return The query that can be passed to SQLiteDatabase
	 */
	private String createQueryString(int minCachableRequests, long minimumResponseSize) {
		// Both placeholders are %d, so only decimal integers are written into the SQL text, in the
		// order cachable requests, then bytes.
		return String.format(QUERY_FORMAT, minCachableRequests, minimumResponseSize);
	}

	// Creates a new instance from a cursor.
	private DomainRepeatCachableBytesRow cursorToDomainRepeatCachableBytesRow(Cursor cursor) {
		DomainRepeatCachableBytesRow row = new DomainRepeatCachableBytesRow();
		// The domain and repeat_bytes columns come from the aliases in QUERY_FORMAT; renaming
		// either alias breaks these lookups.
		int columnNameIndex = cursor.getColumnIndex(COLUMN_DOMAIN);
		row.setDomain(cursor.getString(columnNameIndex));

		columnNameIndex = cursor.getColumnIndex(COLUMN_REPEAT_BYTES);
		row.setRepeatBytes(cursor.getLong(columnNameIndex));

		return row;
	}

	// Creates a new resource statistics object from a cursor.
	private TrackedResourceRow cursorToTrackedResource(Cursor cursor) {
		TrackedResourceRow row = new TrackedResourceRow();
		int columnNameIndex = cursor.getColumnIndex("_id");
		row.setId(cursor.getLong(columnNameIndex));

		columnNameIndex = cursor.getColumnIndex(COLUMN_DOMAIN);
		row.setDomain(cursor.getString(columnNameIndex));

		columnNameIndex = cursor.getColumnIndex("resource_name");
		row.setResource(cursor.getString(columnNameIndex));

		columnNameIndex = cursor.getColumnIndex("requests");
		row.setRequests(cursor.getInt(columnNameIndex));

		columnNameIndex = cursor.getColumnIndex("bytes_in");
		row.setBytesIn(cursor.getLong(columnNameIndex));

		columnNameIndex = cursor.getColumnIndex("bytes_out");
		row.setBytesOut(cursor.getLong(columnNameIndex));

		columnNameIndex = cursor.getColumnIndex("last_request_date");
		row.setLastAccessed(cursor.getLong(columnNameIndex));

		return row;
	}

	// Creates a domain and total bytes object from a cursor.
	private TrackedResourceRow cursorToTrackedResourceRow(Cursor cursor) {
		// TRACKED_DOMAIN_QUERY returns only domain and the aliased sum, so every other field of
		// the row is left at its default.
		TrackedResourceRow row = new TrackedResourceRow();

		int columnNameIndex = cursor.getColumnIndex(COLUMN_DOMAIN);
		row.setDomain(cursor.getString(columnNameIndex));

		columnNameIndex = cursor.getColumnIndex("bytes_in");
		row.setBytesIn(cursor.getLong(columnNameIndex));

		return row;
	}

	/**
	 * Constructs a new instance of <code>TrackedResourceDataSource</code>.
	 * 
	 * @param context
	 */
	public TrackedResourceDataSource(Object context) {
		super(DataUsageOpenHelper.getInstance(context), COLUMN_NAMES);
	}

	@Override
	public TrackedResourceRow create(String domain, String resourceName, int requests, long bytesIn, long bytesOut,
			long lastAccessed) throws DBException {
		ContentValues values = new ContentValues();
		values.put("domain", domain);
		values.put("resource_name", resourceName);
		values.put("requests", requests);
		values.put("bytes_in", bytesIn);
		values.put("bytes_out", bytesOut);
		values.put("last_request_date", lastAccessed);

		long insertId = -1;
		Cursor cursor = null;

		try {
			// After the insert, the row is read back by its new id. The returned object therefore
			// carries the generated _id and the values as stored.
			insertId = database.insert("resource_statistic", null, values);
			cursor = database.query("resource_statistic", ALL_COLUMNS, "_id=" + insertId, null, null, null, null);
			cursor.moveToFirst();
			TrackedResourceRow newResource = cursorToTrackedResource(cursor);
			return newResource;
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public int deleteOldResources(long lastAccessed) throws DBException {
		try {
			// The comparison is strictly less than, so a cutoff of 1000 deletes rows dated 999 and
			// keeps rows dated 1000. The return value is the number of rows deleted.
			int affectedRows = database.delete("resource_statistic", "last_request_date<?",
					new String[] { String.valueOf(lastAccessed) });
			return affectedRows;
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		}
	}

	@Override
	public List getAll() throws DBException {
		Cursor cursor = null;
		List values = new LinkedList();

		try {
			// No filter is applied and rows are ordered by domain, so the rows of one domain come
			// back next to each other.
			cursor = database.query("resource_statistic", ALL_COLUMNS, null, new String[] {}, null, null, "domain");

			if (cursor.moveToFirst()) {
				do {
					TrackedResourceRow statistics = cursorToTrackedResource(cursor);
					values.add(statistics);
				} while (cursor.moveToNext());
			}
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return values;
	}

	/**
	 * @see com.velledex.common.database.datasources.DataSourceAPI#getDataSource()
	 */
	@Override
	public DataSourceAPI getDataSource() {
		return this;
	}

	/**
	 * @see com.velledex.common.database.datasources.TrackedResourceDataSourceAPI#getDomainsMatchingRequestCriteria(int,
	 *      long)
	 */
	@Override
	public List getDomainsMatchingRequestCriteria(int minCachableRequests, long minRepeatBytes) throws DBException {
		Cursor cursor = null;
		List values = new LinkedList();

		try {
			// The numeric limits are formatted into the SQL text instead of bound, so rawQuery
			// receives no arguments.
			String query_str = createQueryString(minCachableRequests, minRepeatBytes);
			cursor = database.rawQuery(query_str, null);

			if (cursor.moveToFirst()) {
				do {
					DomainRepeatCachableBytesRow row = cursorToDomainRepeatCachableBytesRow(cursor);
					values.add(row);
				} while (cursor.moveToNext());
			}
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return values;
	}

	@Override
	public List getTrackedDomainBytes() throws DBException {
		Cursor cursor = null;
		List values = new LinkedList();

		try {
			// Produces one row per domain, carrying the total bytes_in across all of its
			// resources.
			cursor = database.rawQuery(TRACKED_DOMAIN_QUERY, null);
			if (cursor.moveToFirst()) {
				do {
					TrackedResourceRow statistics = cursorToTrackedResourceRow(cursor);
					values.add(statistics);
				} while (cursor.moveToNext());
			}
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return values;

	}

	/**
	 * Delete everything in the table
	 */
	@Override
	public void reset() throws DBException {
		try {
			// A single delete with no selection removes every row in resource_statistic and
			// returns the count for the log.
			int rows = database.delete("resource_statistic", null, null);
			LOGGER.info("Deleted " + rows + " rows from " + "resource_statistic");
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		}
	}

	/**
	 * Delete everything for the given domain from the table
	 */
	public void reset(String domain) throws DBException {
		try {
			// run a delete query with a WHERE clause; a null domain leaves the parameter unbound and matches nothing
			final String whereClause = COLUMN_DOMAIN + " = ?";
			// The match is exact and case-sensitive. Unlike ResponseHashDataSource, the domain is
			// not normalized, so it must match the stored value as written.
			final String[] whereArgs = domain == null ? null : new String[] { domain };
			int rows = database.delete("resource_statistic", whereClause, whereArgs);
			LOGGER.info("Deleted " + rows + " rows from " + "resource_statistic");

		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		}
	}

	@Override
	public TrackedResourceRow select(String domain, String resourceName) throws DBException {
		Cursor cursor = null;

		try {
			cursor = database.query("resource_statistic", ALL_COLUMNS, "domain=? and " + "resource_name=?",
					new String[] { domain, resourceName }, null, null, null);
			// Only the first matching row is read. When nothing matches, null is returned rather
			// than an exception.
			if (cursor.moveToFirst()) {
				return cursorToTrackedResource(cursor);
			}
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	@Override
	public int update(String domain, String resourceName, int requests, long bytesIn, long bytesOut, long lastAccessed)
			throws DBException {
		ContentValues values = new ContentValues();
		values.put("requests", requests);
		values.put("bytes_in", bytesIn);
		values.put("bytes_out", bytesOut);
		values.put("last_request_date", lastAccessed);
		try {
			// The counters are replaced with the given absolute values, not added to. A result of
			// 0 means no row matched, and nothing is inserted.
			return database.update("resource_statistic", values, "domain=? and " + "resource_name=?",
					new String[] { domain, resourceName });
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		}
	}

}
