/*
 * Records, per account, which distinct requests produced which response, and reports how often
 * identical responses were fetched again. add first finds or creates a response_hash row keyed by
 * account, normalized hash and size. It then links a response_hash_request row keyed by normalized
 * URL, headers and that hash id, skipping exact duplicates. The two aggregate queries join these
 * tables, count request rows per hash and keep only hashes linked more than once; each result row
 * becomes a RepeatResponsesByAccountRow. Text keys pass through normalize, so stored values are
 * trimmed and lowercase.
 */
package com.velledex.common.database.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.RepeatResponsesByAccountRow;
import com.velledex.common.database.sqlite.DataUsageOpenHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Manages the request instance and response hash tables used for tracking repeat
 * requests.
 */
public class ResponseHashDataSource extends DataSource 
		implements ResponseHashDataSourceAPI {
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ResponseHashDataSource.class.getName());

	
	// Column Names
	private static final String COLUMN_TOTALCOUNT = "total_count", 
		COLUMN_TOTALBYTES = "total_bytes";
	
	// Expected columns from SELECT_ALL_QUERY
	private static final String []COLUMN_NAMES = {
		"account_uid",
		COLUMN_TOTALCOUNT,
		COLUMN_TOTALBYTES
	};
	
	/**
	 * The inner query groups request rows by hash and keeps hashes with more than one row,
	 * multiplying that count by the stored response size. For example, a 1000-byte hash linked to
	 * 3 request rows gives dup_count 3 and response_size_total 3000, while a hash with a single
	 * row is dropped. The outer query then sums these values per account.
	 */
	private static final String SELECT_ALL_QUERY = 
		"select a.account_uid, sum(a.dup_count) as total_count, sum(a.response_size_total) as total_bytes from " +
		" (select h.account_uid, h.response_size, r.hash_id, count(r.hash_id) as dup_count," +
		" count(r.hash_id) * h.response_size as response_size_total" +
		" from response_hash_request r join response_hash h on r.hash_id=h._id" +
		" group by r.hash_id having count(r.hash_id) > 1) a group by a.account_uid;";
	
	/**
	 * Same aggregation as SELECT_ALL_QUERY, but the account filter is applied before grouping, so
	 * at most one row comes back, for the bound account.
	 */
	private static final String SELECT_BY_ACCOUNT_QUERY = 
		"select a.account_uid, sum(a.dup_count) as total_count, sum(a.response_size_total) as total_bytes from " +
		" (select h.account_uid, h.response_size, r.hash_id, count(r.hash_id) as dup_count," +
		" count(r.hash_id) * h.response_size as response_size_total" +
		" from response_hash_request r join response_hash h on r.hash_id=h._id" +
		" where h.account_uid=?" +
		" group by r.hash_id having count(r.hash_id) > 1) a group by a.account_uid;";
	
	// Creates a new instance from a cursor.
	private RepeatResponsesByAccountRow cursorToRepeatResponsesByAccount(
		Cursor cursor) {
		// Columns are looked up by name, so the select order in the queries does not matter; both
		// sums are read as long.
		RepeatResponsesByAccountRow row = 
			new RepeatResponsesByAccountRow();
		int columnNameIndex = cursor.getColumnIndex("account_uid");
		row.setAccountUid(cursor.getInt(columnNameIndex));

		columnNameIndex = cursor.getColumnIndex(COLUMN_TOTALCOUNT);
		row.setRepeatResponseTotalCount(cursor.getLong(columnNameIndex));

		columnNameIndex = cursor.getColumnIndex(COLUMN_TOTALBYTES);
		row.setRepeatResponseTotalBytes(cursor.getLong(columnNameIndex));
		return row;
	}

    private Long cursorToResponseHashId(Cursor cursor) {
        int columnNameIndex = cursor.getColumnIndex("_id");
        return cursor.getLong(columnNameIndex);
	}

	
	/**
	 * The lookup and insert share one transaction. Database exceptions here reach the caller as
	 * thrown, without the DBException wrapping used in getResponseHashId.
	 */
	private void addHashRequest(String requestUrl, String requestHeaders, 
		Long hashId) {
		assert hashId != null;
		
		database.beginTransaction();
		
		Cursor cursor = null;
		try {
			
			cursor = database.query(
				"response_hash_request",
				new String[] { "_id" },
				"request_url=? AND " +
					"request_headers=? AND " + 
					"hash_id=?",
				new String[] {	normalize(requestUrl),
								normalize(requestHeaders),
								Long.toString(hashId)},
				null,
				null,
				null);
			
			// A row is inserted only when the same URL, headers and hash id are absent. Repeating
			// an identical request therefore adds nothing, and the counts measure distinct
			// requests per hash.
			if (!cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
		    	values.put("request_url", 
		    		normalize(requestUrl));
		    	values.put("request_headers", 
		    		normalize(requestHeaders));
		    	values.put("hash_id", hashId);
		    	database.insert("response_hash_request", null, values);
			}
			
			database.setTransactionSuccessful();
		} finally {
			if (cursor != null)
				cursor.close();
			database.endTransaction();
		}

	}
	
	/**
	 * Get-or-create: returns the id of the matching hash row, or inserts one and returns the new
	 * row id.
	 */
	private Long getResponseHashId(int accountUid, String responseHash,
		long responseSize) throws DBException {
		Long retval = null;
		
		database.beginTransaction();
		
		Cursor cursor = null;
		try {
			cursor = 
				database.query(
					"response_hash",
					new String[] { "_id" },
					"account_uid=? AND " + 
						"response_hash=? AND " +
						"response_size=?",
					new String[] {	Integer.toString(accountUid),
									normalize(responseHash), 
									Long.toString(responseSize) },
					null, 
					null, 
					null);

			if (cursor.moveToFirst()) {
				retval = cursorToResponseHashId(cursor);
			} else {
				assert cursor.getCount() == 0;
				
				ContentValues values = new ContentValues();
		    	values.put("account_uid", accountUid);
		    	values.put("response_hash", normalize(responseHash));
		    	values.put("response_size", responseSize);
		    	// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		    	retval = database.insert("response_hash", null, values);
			}
			
			database.setTransactionSuccessful();
		} catch (Throwable e) {			
			LOGGER.error("Database error", e);
			throw new DBException(e);
		}
		finally {
			if (cursor != null)
				cursor.close();
			database.endTransaction();
		}
		
		return retval;
	}

	/**
	 * The assert runs only with assertions enabled; otherwise a null argument fails at trim with a
	 * NullPointerException.
	 */
	private String normalize(String url) {
		assert url != null;
		return url.trim().toLowerCase();
	}
	
	
	/**
     * Constructs a new instance of <code>ResponseHashDataSource</code>.
     * @param context
     */
    public ResponseHashDataSource(Object context) {
        super(DataUsageOpenHelper.getInstance(context), COLUMN_NAMES);
    }

    /**
     * @see com.velledex.common.database.datasources.ResponseHashDataSourceAPI#add(int, String, String, String, long)
     */
	@Override
	public void add(int accountUid, String requestUrl, String requestHeaders, 
		String responseHash, long responseSize) throws DBException {

		// The two steps use separate transactions. A hash row committed by the first step stays
		// even if linking the request fails.
		Long hashId = getResponseHashId(accountUid, responseHash, responseSize);
		addHashRequest(requestUrl, requestHeaders, hashId);
			
	}

	/**
	 * @see com.velledex.common.database.datasources.DataSourceAPI#getDataSource()
	 */
	@Override
	public DataSourceAPI getDataSource() {
		return this;
	}

	/**
	 * Delete everything in the table
	 */
	@Override
	public void reset() throws DBException {
		// Request rows are deleted before hash rows inside one transaction, so both tables are
		// cleared together or, on failure, left as they were.
		database.beginTransaction();
		try {
			int rows = database.delete(
				"response_hash_request", 
				null, 
				null);
			LOGGER.info("Deleted " + rows + " rows from " + 
				"response_hash_request");

			rows = database.delete("response_hash", null, null);
			LOGGER.info("Deleted " + rows + " rows from " + 
				"response_hash");

			database.setTransactionSuccessful();
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		}
		finally {
			database.endTransaction();
		}
	}	
	
	/**
	 * Delete everything for the given domain from the table
	 */
	public void reset(String domain) throws DBException {
		try {
			// deletes the request rows whose URL has this host; a null domain leaves the parameters unbound and matches nothing
			final String whereClause = "request_url like ? or request_url like ?";
			final String[] whereArgs = domain == null ? null : new String[] { "%://" + normalize(domain) + "/%", "%://" + normalize(domain) + ":%" };
			// Only response_hash_request is touched. response_hash rows stay and are reused by a
			// later add with the same account, hash and size.
			int rows = database.delete("response_hash_request", whereClause, whereArgs);
			LOGGER.info("Deleted " + rows + " rows from " + "response_hash_request");
			
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		}
	}
	
	/**
	 * @see com.velledex.common.database.datasources.ResponseHashDataSourceAPI#selectAll()
	 */
	@Override
	public List selectAll() throws DBException {
		Cursor cursor = null;
		List values = new LinkedList();

		try {
			
			cursor = database.rawQuery(SELECT_ALL_QUERY, null);
			
			// An empty result skips the loop and returns an empty list.
			if (cursor.moveToFirst()) {
				do {
					RepeatResponsesByAccountRow row = 
						cursorToRepeatResponsesByAccount(cursor);
					values.add(row);
				} while (cursor.moveToNext());
			}
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	
		return values;
	}

	/**
	 * @see com.velledex.common.database.datasources.ResponseHashDataSourceAPI#selectByAccount(int)
	 */
	@Override
	public RepeatResponsesByAccountRow selectByAccount(int accountUid) 
		throws DBException, NotFoundException {
		Cursor cursor = null;
		
		try {
			cursor = 
				database.rawQuery(
					SELECT_BY_ACCOUNT_QUERY, 
					new String[] { Integer.toString(accountUid) });
			
			// When the account has no hash linked more than once, the cursor is empty. Control
			// leaves the try, closes the cursor and reaches the NotFoundException below.
			if (cursor.moveToFirst()) {
				return cursorToRepeatResponsesByAccount(cursor);
			}
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	
		throw new NotFoundException("No data for account");	}
}
