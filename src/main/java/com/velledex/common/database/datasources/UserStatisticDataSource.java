/*
 * Stores and reads traffic statistics in the user_statistics SQLite table, through the database
 * handle inherited from DataSource, which the constructor opens via DataUsageOpenHelper. Rows are
 * written by create and update as ContentValues. Reads go through the private selectAll, which
 * builds a query string, binds the '?' arguments and maps each cursor row with
 * cursorToUserStatistic. The byte getters ask SQLite for sum(...) over a create_date range and add
 * up what comes back. getUpdateStatement and getDeleteStatement only return SQL text, while
 * createTable builds its CREATE statement from the same column definitions handed to the
 * superclass.
 */
package com.velledex.common.database.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;

import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.Row;
import com.velledex.common.database.rows.UserStatisticRow;
import com.velledex.common.database.sqlite.DataUsageOpenHelper;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.datausage.UserStatisticTableDefinition;
import com.velledex.utilities.logging.MoboLogger;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides API to work with user statistic rows.
 */
public class UserStatisticDataSource extends DataSource implements
		UserStatisticDataSourceAPI {
	private static final Logger LOGGER = MoboLogger.INSTANCE
			.getLogger(UserStatisticDataSource.class.getName());
	/**
	 * Used only by selectAllGroupByRefererAndStatSource, giving one result row per distinct pair
	 * of referer_domain and stat_source.
	 */
	private static final String GROUP_BY_STAT_SOURCE_REFERER_DOMAIN = "referer_domain,stat_source";
	/**
	 * Each sum is aliased back to the plain column name so that cursorToUserStatistic finds it
	 * with getColumnIndex and fills the matching row field.
	 */
	private static final String SUM_BYTES_OUT_ENCRYPTED = "sum(bytes_out_encrypted) as bytes_out_encrypted";
	private static final String SUM_BYTES_IN_ENCRYPTED = "sum(bytes_in_encrypted) as bytes_in_encrypted";
	private static final String SUM_BYTES_IN_NON_ENCRYPTED = "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted";
	private static final String SUM_BYTES_OUT_NON_ENCRYPTED = "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted";
	/**
	 * Columns for the grouped query. The columns that are not summed (_id, create_date,
	 * optimization_level, server region) are bare columns in an aggregate, so SQLite takes them
	 * from one row of each group. connection_type is absent, so rows from this query leave the
	 * connection type unset.
	 */
	private static final String[] SELECTION_BY_DATE_COLUMNS = new String[] {
			"_id",
			"referer_domain",
			"stat_source",
			"create_date",
			"optimization_level",
			"server_region_host",
			"server_region_port",
			"sum(bytes_from_cache_total) as bytes_from_cache_total",
			"sum(bytes_total) as bytes_total",
			"sum(cached_request_time) as cached_request_time",
			"sum(non_cached_request_time) as non_cached_request_time",
			"sum(original_content_length_from_network) as original_content_length_from_network",
			"sum(compressed_content_length_from_network) as compressed_content_length_from_network",
			"sum(bytes_in_encrypted) as bytes_in_encrypted",
			"sum(bytes_out_encrypted) as bytes_out_encrypted",
			"sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
			"sum(bytes_out_non_encrypted) as bytes_out_non_encrypted"
			};
	public UserStatisticDataSource(Object context) {
		// The open helper for the given context supplies the database, and the column definitions
		// are the same ones createTable turns into SQL.
		super(DataUsageOpenHelper.getInstance(context),
				UserStatisticTableDefinition.COLUMN_DEFINITIONS);
	}

	/**
	 * Runs a query on the user statistics table. Each '?' in the selection is
	 * bound in turn to the matching argument.
	 * Errors are logged and whatever was read so far is returned.
	 */
	private List selectAll(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, boolean debug) {
		List results = new LinkedList();
		Cursor cursor = null;
		try {
			String query = SQLiteQueryBuilder.buildQueryString(false,
					"user_statistics", columns, selection, groupBy, having,
					orderBy, null);
			// Arguments are bound only when there is a selection to hold their placeholders; with
			// no selection an empty array is passed, so no bind values are sent.
			cursor = database.rawQuery(query,
					selection != null && selectionArgs != null ? selectionArgs : new String[0]);
			// Every caller here passes false. When true, the query and the whole cursor are logged
			// before the rows are read.
			if (debug) {
				LOGGER.info("Query: " + query);
				DatabaseUtils.dumpCursor(cursor);
			}
			// An empty result makes moveToFirst return false, so the list stays empty.
			if (cursor.moveToFirst()) {
				do {
					results.add(cursorToUserStatistic(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Throwable th) {
			// Errors are not rethrown, so the sum getters and select methods cannot tell an empty
			// range from a failed query.
			LOGGER.error("Database error", th);
		} finally {
			// The cursor is closed whether the loop completed or threw.
			if (cursor != null) {
				cursor.close();
			}
		}
		return results;
	}

	@Override
	public Row create(String statSource,
			String referrerDomain, ConnectionType connectionType,
			int optimizationLevel, String serverRegionHostName,
			int serverRegionPort, long bytesFromCache, long bytesTotal,
			long cachedRequestDuration, long nonCachedRequestDuration,
			long createDate, long originalContentLengthFromNetwork, long compressedContentLengthFromNetwork,
			long bytesInEncrypted, long bytesOutEncrypted, long bytesInNonEncrypted, long bytesOutNonEncrypted)
			throws DBException {
		ContentValues values = new ContentValues();
		values.put("stat_source",
				statSource);
		values.put(
				"referer_domain",
				referrerDomain);
		values.put(
				"connection_type",
				connectionType == null ? null : Long.valueOf(connectionType.ordinal()));
		values.put(
				"optimization_level",
				optimizationLevel);
		values.put(
				"server_region_host",
				serverRegionHostName);
		values.put(
				"server_region_port",
				serverRegionPort);
		values.put(
				"bytes_from_cache_total",
				bytesFromCache);
		values.put(
				"bytes_total",
				bytesTotal);
		values.put(
				"cached_request_time",
				cachedRequestDuration);
		values.put(
				"non_cached_request_time",
				nonCachedRequestDuration);
		values.put(
				"create_date",
				createDate);
		values.put(
				"original_content_length_from_network",
				originalContentLengthFromNetwork);
		values.put(
				"compressed_content_length_from_network",
				compressedContentLengthFromNetwork);
		values.put(
				"bytes_in_encrypted",
				bytesInEncrypted);
		values.put(
				"bytes_out_encrypted",
				bytesOutEncrypted);
		values.put(
				"bytes_in_non_encrypted",
				bytesInNonEncrypted);
		values.put(
				"bytes_out_non_encrypted",
				bytesOutNonEncrypted);

		Cursor cursor = null;

		try {
			// insert returns the rowid of the new row, which the next query uses to read that row
			// back.
			long insertId = database.insert(
					"user_statistics", null, values);
			// Reading the stored row back gives the caller a row carrying its database id rather
			// than only the values passed in.
			cursor = database.query(
					"user_statistics", ALL_COLUMNS,
					"_id=" + insertId, null, null,
					null, null);
			cursor.moveToFirst();
			UserStatisticRow statisticRow = cursorToUserStatistic(cursor);
			return statisticRow;

		} catch (Throwable th) {
			// Unlike selectAll, failures here are rethrown as DBException after logging.
			LOGGER.error("Database error", th);
			throw new DBException(th);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void createTable() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append("user_statistics");
		buffer.append("(");
		// The definitions are joined with commas, e.g. definitions a, b, c give "CREATE TABLE IF
		// NOT EXISTS user_statistics(a,b,c);".
		ColumnDefinition[] definitions = UserStatisticTableDefinition.COLUMN_DEFINITIONS;
		for (int i = 0; i < definitions.length; i++) {
			buffer.append(definitions[i].toString());

			// A comma goes only between entries, never after the last one.
			if (i != definitions.length - 1) {
				buffer.append(",");
			}
		}
		buffer.append(");");
		LOGGER.warn("Recreating table if not exist " + buffer.toString());
		// Because of IF NOT EXISTS, running this on an existing table leaves it and its rows
		// unchanged.
		database.execSQL(buffer.toString());
	}

	/**
	 * Each field is copied only when its column is present in the cursor. The sum queries return
	 * only their summed columns, so the other fields keep whatever UserStatisticRow starts with.
	 */
	protected UserStatisticRow cursorToUserStatistic(Cursor cursor) {
		UserStatisticRow row = new UserStatisticRow();

		int columnIndex = cursor
				.getColumnIndex("_id");
		if (columnIndex != -1) {
			row.setId(cursor.getLong(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("stat_source");
		if (columnIndex != -1) {
			row.setStatSource(cursor.getString(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("optimization_level");
		if (columnIndex != -1) {
			row.setOptimizationLevel(cursor.getInt(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("server_region_host");
		if (columnIndex != -1) {
			row.setServerRegionHost(cursor.getString(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("server_region_port");
		if (columnIndex != -1) {
			row.setServerRegionPort(cursor.getInt(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("referer_domain");
		if (columnIndex != -1) {
			row.setReferrerDomain(cursor.getString(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("bytes_from_cache_total");
		if (columnIndex != -1) {
			row.setBytesFromCache(cursor.getLong(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("bytes_total");
		if (columnIndex != -1) {
			row.setBytesTotal(cursor.getLong(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("cached_request_time");
		if (columnIndex != -1) {
			row.setCachedRequestTime(cursor.getLong(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("non_cached_request_time");
		if (columnIndex != -1) {
			row.setNoncachedRequestTime(cursor.getLong(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("connection_type");
		// The isNull check leaves the connection type unset for rows stored without one, instead
		// of indexing the enum with whatever getLong returns for NULL.
		if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
			row.setConnectionType(ConnectionType.values()[(int) cursor.getLong(columnIndex)]);
		}
		columnIndex = cursor
				.getColumnIndex("create_date");
		if (columnIndex != -1) {
			row.setCreateDate(cursor.getLong(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("original_content_length_from_network");
		if (columnIndex != -1) {
			row.setOriginalContentLengthFromNetwork(cursor.getLong(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("compressed_content_length_from_network");
		if (columnIndex != -1) {
			row.setCompressedContentLengthFromNetwork(cursor.getLong(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("bytes_in_encrypted");
		if (columnIndex != -1) {
			row.setBytesInEncrypted(cursor.getLong(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("bytes_out_encrypted");
		if (columnIndex != -1) {
			row.setBytesOutEncrypted(cursor.getLong(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("bytes_in_non_encrypted");
		if (columnIndex != -1) {
			row.setBytesInNonEncrypted(cursor.getLong(columnIndex));
		}
		columnIndex = cursor
				.getColumnIndex("bytes_out_non_encrypted");
		if (columnIndex != -1) {
			row.setBytesOutNonEncrypted(cursor.getLong(columnIndex));
		}
		return row;

	}

	@Override
	public boolean executeSQL(String sql) {
		// Returns true whenever execSQL returns; any SQL error surfaces as an exception from
		// execSQL instead.
		database.execSQL(sql);
		return true;
	}

	@Override
	public long getBytesInEncrypted(long from, long to) {
		// An aggregate with no GROUP BY gives a single row, so the loop adds one summed value.
		// Both bounds are inclusive: with from=100 and to=200, rows created at 100 and at 200 both
		// count.
		List rows = selectAll(
				new String[]{SUM_BYTES_IN_ENCRYPTED}, "create_date>=? AND create_date<=?",
				new String[] { String.valueOf(from), String.valueOf(to) },
				null, null, null, false);
		long result = 0;
		for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
			Row row = (Row) iterator.next();
			result +=row.getBytesInEncrypted();
		}
		return result;
	}

	@Override
	public long getBytesInNonEncrypted(long from, long to) {
		List rows = selectAll(
				new String[]{SUM_BYTES_IN_NON_ENCRYPTED}, "create_date>=? AND create_date<=?",
				new String[] { String.valueOf(from), String.valueOf(to) },
				null, null, null, false);
		long result = 0;
		for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
			Row row = (Row) iterator.next();
			// The getter keeps the spelling declared by Row.
			result +=row.getBytesInNonEcrypted();
		}
		return result;
	}

	@Override
	public long getBytesOutEncrypted(long from, long to) {
		List rows = selectAll(
				new String[]{SUM_BYTES_OUT_ENCRYPTED}, "create_date>=? AND create_date<=?",
				new String[] { String.valueOf(from), String.valueOf(to) },
				null, null, null, false);
		long result = 0;
		for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
			Row row = (Row) iterator.next();
			result +=row.getBytesOutEncrypted();
		}
		return result;
	}

	@Override
	public long getBytesOutNonEncrypted(long from, long to) {
		List rows = selectAll(
				new String[]{SUM_BYTES_OUT_NON_ENCRYPTED}, "create_date>=? AND create_date<=?",
				new String[] { String.valueOf(from), String.valueOf(to) },
				null, null, null, false);
		long result = 0;
		for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
			Row row = (Row) iterator.next();
			result +=row.getBytesOutNonEncrypted();
		}
		return result;
	}

	@Override
	public DataSourceAPI getDataSource() {
		// The object is itself the DataSourceAPI the caller asks for.
		return this;
	}

	@Override
	public String getDeleteStatement(long id) {
		// Only builds the statement text; the id is numeric, so it is appended without quoting.
		return "delete from user_statistics where _id=" + id;
	}

	@Override
	public long getTotalBytesToFromServer(long from, long to) {
		// All four sums come from one query and are added per row, e.g. 10 + 20 + 30 + 40 gives
		// 100.
		List rows = selectAll(
				new String[]{SUM_BYTES_IN_ENCRYPTED,SUM_BYTES_OUT_ENCRYPTED,SUM_BYTES_IN_NON_ENCRYPTED,SUM_BYTES_OUT_NON_ENCRYPTED}, "create_date>=? AND create_date<=?",
				new String[] { String.valueOf(from), String.valueOf(to) },
				null, null, null, false);
		long result = 0;
		for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
			Row row = (Row) iterator.next();
			result +=(row.getBytesInEncrypted()+row.getBytesOutEncrypted()
					+row.getBytesInNonEcrypted()+row.getBytesOutNonEncrypted());
		}
		return result;
	}

	@Override
	public long getTotalEncryptedBytes(long from, long to) {
		// Adds encrypted in and out over the inclusive range, e.g. 300 in and 50 out give 350.
		List rows = selectAll(
				new String[]{SUM_BYTES_IN_ENCRYPTED,SUM_BYTES_OUT_ENCRYPTED}, "create_date>=? AND create_date<=?",
				new String[] { String.valueOf(from), String.valueOf(to) },
				null, null, null, false);
		long result = 0;
		for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
			Row row = (Row) iterator.next();
			result +=(row.getBytesInEncrypted()+row.getBytesOutEncrypted());
		}
		return result;
	}

	@Override
	public long getTotalNonEncryptedBytes(long from, long to) {
		// Same as getTotalEncryptedBytes, but for the non-encrypted in and out columns.
		List rows = selectAll(
				new String[]{SUM_BYTES_IN_NON_ENCRYPTED,SUM_BYTES_OUT_NON_ENCRYPTED}, "create_date>=? AND create_date<=?",
				new String[] { String.valueOf(from), String.valueOf(to) },
				null, null, null, false);
		long result = 0;
		for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
			Row row = (Row) iterator.next();
			result +=(row.getBytesInNonEcrypted()+row.getBytesOutNonEncrypted());
		}
		return result;
	}

	@Override
	public String getUpdateStatement(Row row) {
		// Builds SQL text for the caller to run later. connection_type and create_date are not
		// part of it, so running it leaves those columns as stored.
		StringBuilder buffer = new StringBuilder();
		buffer.append("update user_statistics"
				+ " set ");
		buffer.append("referer_domain"
				+ "=");
		// Single quotes are doubled so that a value such as O'Neil becomes 'O''Neil'.
		// String.valueOf turns a null field into the text 'null', not SQL NULL.
		buffer.append("'" + String.valueOf(row.getReferrerDomain()).replace("'", "''") + "',");
		buffer.append("stat_source"
				+ "=");
		buffer.append("'" + String.valueOf(row.getStatSource()).replace("'", "''") + "',");
		buffer.append("optimization_level"
				+ "=");
		// The integer columns are written inside quotes, while the byte and time counters below
		// are written as bare numbers.
		buffer.append("'" + row.getOptimizationLevel() + "',");
		buffer.append("server_region_host"
				+ "=");
		buffer.append("'" + String.valueOf(row.getServerRegionHost()).replace("'", "''") + "',");
		buffer.append("server_region_port"
				+ "=");
		buffer.append("'" + row.getServerRegionPort() + "',");
		buffer.append("bytes_from_cache_total"
				+ "=");
		buffer.append(row.getBytesFromCache() + ",");
		buffer.append("bytes_total" + "=");
		buffer.append(row.getBytesTotal() + ",");
		buffer.append("cached_request_time"
				+ "=");
		buffer.append(row.getCachedRequestTime() + ",");
		buffer.append("non_cached_request_time"
				+ "=");
		buffer.append(row.getNoncachedRequestTime() + ",");
		buffer.append("original_content_length_from_network"
				+ "=");
		buffer.append(row.getOriginalContentLengthFromNetwork() + ",");
		buffer.append("compressed_content_length_from_network"
				+ "=");
		buffer.append(row.getCompressedContentLengthFromNetwork() + ",");
		buffer.append("bytes_in_encrypted"
				+ "=");
		buffer.append(row.getBytesInEncrypted() + ",");
		buffer.append("bytes_out_encrypted"
				+ "=");
		buffer.append(row.getBytesOutEncrypted() + ",");
		buffer.append("bytes_in_non_encrypted"
				+ "=");
		buffer.append(row.getBytesInNonEcrypted() + ",");
		buffer.append("bytes_out_non_encrypted"
				+ "=");
		buffer.append(row.getBytesOutNonEncrypted() + " ");
		// The row is identified only by its id.
		buffer.append(" where _id="
				+ row.getId());
		return buffer.toString();
	}

	@Override
	public boolean isMonthlyStatsUpdateRequired() {
		// Always false, so callers never get a monthly update request from this source.
		return false;
	}

	@Override
	public void reset() throws DBException {
		try {
			// A null where clause deletes every row, and the returned count is logged.
			int deleted = database.delete("user_statistics",
					null, null);
			LOGGER.info("Deleted " + deleted + " rows from "
					+ "user_statistics");
		} catch (Throwable th) {
			LOGGER.error("Database error", th);
			throw new DBException(th);
		}

	}

	@Override
	public List selectAll() {
		// Every row, largest bytes_from_cache_total first.
		List results = selectAll(ALL_COLUMNS, null, null, null, null,
				"bytes_from_cache_total DESC", false);
		return results;
	}
	
	@Override
	public List selectAll(long from, long to) {
		// Both bounds are inclusive; the rows are sorted by bytes_from_cache_total, largest first.
		List results = selectAll(ALL_COLUMNS, "create_date>=? AND create_date<=?",
				new String[] { String.valueOf(from), String.valueOf(to) },
				null, null, "bytes_from_cache_total DESC", false);

		return results;
	}

	@Override
	public List selectAll(String domain, long createDate) {
		// create_date must match exactly, not fall within a range.
		List results = selectAll(ALL_COLUMNS, "referer_domain=? AND create_date=?",
				new String[] { domain, String.valueOf(createDate) },
				null, null, null, false);

		return results;
	}
	

	@Override
	public List selectAllByDate(long from, long to) {
		// Same inclusive range as selectAll(from, to), but sorted by create_date, with ties broken
		// by the smallest bytes_from_cache_total first.
		List results = selectAll(ALL_COLUMNS, "create_date>=? AND create_date<=?",
				new String[] { String.valueOf(from), String.valueOf(to) },
				null, null, "create_date ASC, bytes_from_cache_total ASC", false);

		return results;
	}
	
	@Override
	public List selectAllGroupByRefererAndStatSource(long from, long to) {
		// The range is half-open, from inclusive and to exclusive. The sort name matches the alias
		// of the summed column, so groups come back with the largest total cache bytes first.
		List results = selectAll(SELECTION_BY_DATE_COLUMNS,
				"create_date>=? AND create_date<?",
				new String[] { String.valueOf(from), String.valueOf(to) },
				GROUP_BY_STAT_SOURCE_REFERER_DOMAIN, null, "bytes_from_cache_total DESC", false);
		return results;
	}

	@Override
	public List selectByDomainAndStatSource(String domain, String statSource, long from, long to) {
		// The range is from exclusive and to inclusive, so back-to-back windows such as (0,100]
		// and (100,200] never count a row twice.
		List results = selectAll(
				ALL_COLUMNS,
				"referer_domain=? AND stat_source=? AND create_date>? AND create_date <=?",
				new String[] { domain, statSource, String.valueOf(from), String.valueOf(to) },
				null, null, "create_date ASC", false);
		return results;
	}

	@Override
	public List selectByStatSource(String statSource, long from, long to) {
		// Uses the same (from, to] range as selectByDomainAndStatSource, without the domain
		// filter.
		List results = selectAll(
				ALL_COLUMNS,
				"stat_source=? AND create_date>? AND create_date <=?",
				new String[] { statSource, String.valueOf(from), String.valueOf(to) },
				null, null, "create_date ASC", false);
		return results;
	}

	@Override
	public int update(Row row) throws DBException {
		// connection_type and create_date are not put into the values, so the update leaves them
		// as stored.
		ContentValues values = new ContentValues();
		values.put("stat_source",
				row.getStatSource());
		values.put(
				"referer_domain",
				row.getReferrerDomain());
		values.put(
				"optimization_level",
				row.getOptimizationLevel());
		values.put(
				"server_region_host",
				row.getServerRegionHost());
		values.put(
				"server_region_port",
				row.getServerRegionPort());
		values.put(
				"bytes_from_cache_total",
				row.getBytesFromCache());
		values.put(
				"bytes_total",
				row.getBytesTotal());
		values.put(
				"cached_request_time",
				row.getCachedRequestTime());
		values.put(
				"non_cached_request_time",
				row.getNoncachedRequestTime());
		values.put(
				"original_content_length_from_network",
				row.getOriginalContentLengthFromNetwork());
		values.put(
				"compressed_content_length_from_network",
				row.getCompressedContentLengthFromNetwork());
		values.put(
				"bytes_in_encrypted",
				row.getBytesInEncrypted());
		values.put(
				"bytes_out_encrypted",
				row.getBytesOutEncrypted());
		values.put(
				"bytes_in_non_encrypted",
				row.getBytesInNonEcrypted());
		values.put(
				"bytes_out_non_encrypted",
				row.getBytesOutNonEncrypted());
		try {
			// Returns the number of rows changed, 0 when no row has this id.
			return database.update("user_statistics", values,
					"_id=?",
					new String[] { String.valueOf(row.getId()) });
		} catch (Throwable th) {
			LOGGER.error("Database error", th);
			throw new DBException(th);
		}
	}

}
