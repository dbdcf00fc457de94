/*
 * Stores and reads per-domain, per-source traffic counters in the monthly_statistics SQLite table,
 * through the shared DataUsageOpenHelper. Rows are written by create or update. Every read goes
 * through the private selectAll, which builds a query string, runs it and maps each result row to
 * a MonthlyStatisticRow with cursorToUserStatistic. The byte-total methods use that same path with
 * SUM projections whose aliases equal the plain column names, so the one mapper fills the summed
 * values into the usual row fields. A weekly throttle for monthly updates is kept in the
 * SharedPreferences given to the constructor.
 */
package com.velledex.common.database.datasources;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.format.DateUtils;

import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.MonthlyStatisticRow;
import com.velledex.common.database.rows.Row;
import com.velledex.common.database.sqlite.DataUsageOpenHelper;
import com.velledex.common.database.tables.datausage.MonthlyStatisticTableDefinition;
import com.velledex.utilities.logging.MoboLogger;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class MonthlyStatisticDataSource extends DataSource implements UserStatisticDataSourceAPI {
	
	/**
	 * Each SUM alias repeats the column name so that cursorToUserStatistic, which looks columns up
	 * by name, finds the aggregate where it expects the raw column.
	 */
	private static final String SUM_BYTES_OUT_ENCRYPTED = "sum(bytes_out_encrypted) as bytes_out_encrypted";
	private static final String SUM_BYTES_IN_ENCRYPTED = "sum(bytes_in_encrypted) as bytes_in_encrypted";
	private static final String SUM_BYTES_IN_NON_ENCRYPTED = "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted";
	private static final String SUM_BYTES_OUT_NON_ENCRYPTED = "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted";
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(MonthlyStatisticDataSource.class.getName());
	/**
	 * With GROUP this yields one row per referer_domain and stat_source pair with every counter
	 * summed; create_date is not aggregated, so SQLite takes it from one of the group's rows.
	 */
	private static final String[] SELECTION_BY_DATE_COLUMNS = new String[] { "referer_domain", "stat_source", "create_date",
			"sum(bytes_from_cache_total) as bytes_from_cache_total", "sum(bytes_total) as bytes_total",
			"sum(cached_request_time) as cached_request_time",
			"sum(non_cached_request_time) as non_cached_request_time",
			"sum(original_content_length_from_network) as original_content_length_from_network",
			"sum(compressed_content_length_from_network) as compressed_content_length_from_network", SUM_BYTES_IN_ENCRYPTED,
			SUM_BYTES_OUT_ENCRYPTED, SUM_BYTES_IN_NON_ENCRYPTED, SUM_BYTES_OUT_NON_ENCRYPTED };
	private static final String GROUP = "referer_domain,stat_source";
	/**
	 * Holds the "monthly_stats_update" timestamp read and written by isMonthlyStatsUpdateRequired.
	 */
	private SharedPreferences prefs;

	public MonthlyStatisticDataSource(Object appContext, SharedPreferences prefs) {
		// The open helper comes from DataUsageOpenHelper.getInstance, and the column definitions
		// passed to the superclass are the same ones createTable joins into its DDL.
		super(DataUsageOpenHelper.getInstance(appContext), MonthlyStatisticTableDefinition.COLUMN_DEFINITIONS);
		this.prefs = prefs;
	}

	@Override
	public void createTable() {
		LOGGER.warn("Recreating table monthly_statistics");
		StringBuilder sb = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append("monthly_statistics").append("(");
		for (int i = 0; i < MonthlyStatisticTableDefinition.COLUMN_DEFINITIONS.length; i++) {
			sb.append(MonthlyStatisticTableDefinition.COLUMN_DEFINITIONS[i].toString());
			if (i != MonthlyStatisticTableDefinition.COLUMN_DEFINITIONS.length - 1) {
				sb.append(",");
			}
		}
		sb.append(");");
		database.execSQL(sb.toString());
	}

	/**
	 * Sets only the fields whose column is in the cursor's projection, so a SUM-only query yields
	 * a row whose other fields keep their defaults from the MonthlyStatisticRow constructor.
	 */
	private MonthlyStatisticRow cursorToUserStatistic(Cursor cursor) {
		MonthlyStatisticRow userStat = new MonthlyStatisticRow();
		int columnIndex = -1;
		columnIndex = cursor.getColumnIndex("_id");
		if (columnIndex != -1) {
			userStat.setId(cursor.getLong(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("stat_source");
		if (columnIndex != -1) {
			userStat.setStatSource(cursor.getString(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("connection_type");
		if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
			// connection_type holds the enum ordinal written by create, so reordering
			// ConnectionType changes what stored rows decode to; a NULL column leaves the field
			// unset.
			userStat.setConnectionType(ConnectionType.values()[(int) cursor.getLong(columnIndex)]);
		}
		columnIndex = cursor.getColumnIndex("optimization_level");
		if (columnIndex != -1) {
			userStat.setOptimizationLevel(cursor.getInt(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("server_region_host");
		if (columnIndex != -1) {
			userStat.setServerRegionHost(cursor.getString(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("server_region_port");
		if (columnIndex != -1) {
			userStat.setServerRegionPort(cursor.getInt(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("referer_domain");
		if (columnIndex != -1) {
			userStat.setReferrerDomain(cursor.getString(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("bytes_from_cache_total");
		if (columnIndex != -1) {
			userStat.setBytesFromCache(cursor.getLong(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("bytes_total");
		if (columnIndex != -1) {
			userStat.setBytesTotal(cursor.getLong(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("cached_request_time");
		if (columnIndex != -1) {
			userStat.setCachedRequestTime(cursor.getLong(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("non_cached_request_time");
		if (columnIndex != -1) {
			userStat.setNoncachedRequestTime(cursor.getLong(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("connection_type");
		if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
			userStat.setConnectionType(ConnectionType.values()[(int) cursor.getLong(columnIndex)]);
		}
		columnIndex = cursor.getColumnIndex("create_date");
		if (columnIndex != -1) {
			userStat.setCreateDate(cursor.getLong(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("original_content_length_from_network");
		if (columnIndex != -1) {
			userStat.setOriginalContentLengthFromNetwork(cursor.getLong(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("compressed_content_length_from_network");
		if (columnIndex != -1) {
			userStat.setCompressedContentLengthFromNetwork(cursor.getLong(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("bytes_in_encrypted");
		if (columnIndex != -1) {
			userStat.setBytesInEncrypted(cursor.getLong(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("bytes_out_encrypted");
		if (columnIndex != -1) {
			userStat.setBytesOutEncrypted(cursor.getLong(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("bytes_in_non_encrypted");
		if (columnIndex != -1) {
			userStat.setBytesInNonEncrypted(cursor.getLong(columnIndex));
		}
		columnIndex = cursor.getColumnIndex("bytes_out_non_encrypted");
		if (columnIndex != -1) {
			userStat.setBytesOutNonEncrypted(cursor.getLong(columnIndex));
		}
		return userStat;
	}

	/**
	 * Inlines selectionArgs into selection itself, builds the SELECT with SQLiteQueryBuilder and
	 * maps every result row. Failures are logged and not thrown, so callers get whatever rows were
	 * collected before the error, possibly none.
	 */
	private List selectAll(String[] projections, String selection, String[] selectionArgs, String groupby, String having, String orderBy,
			boolean printQuery) {
		List list = new LinkedList<>();
		if (selection != null) {
			// each '?' in turn gets the next argument, with single quotes doubled so it stays inside its literal
			StringBuilder selectionWithQuestionMarksReplaces = new StringBuilder();
			int start = 0;
			// Example: "create_date>=? AND create_date<?" with {"100","200"} becomes
			// "create_date>=100 AND create_date<200", and a domain a'b in "referer_domain='?'"
			// becomes "referer_domain='a''b'". Numeric marks take the value bare, so a quoted
			// placeholder must carry its own quotes in the selection.
			for (String s : selectionArgs) {
				int mark = selection.indexOf('?', start);
				// Args beyond the last '?' are ignored. Marks beyond the last arg stay in the text
				// as literal '?' characters.
				if (mark < 0) {
					break;
				}
				selectionWithQuestionMarksReplaces.append(selection, start, mark).append(s.replace("'", "''"));
				start = mark + 1;
			}
			selectionWithQuestionMarksReplaces.append(selection.substring(start));
			selection = selectionWithQuestionMarksReplaces.toString();
		}
		Cursor cursor = null;
		try {
			String query;
			query = SQLiteQueryBuilder.buildQueryString(false, "monthly_statistics", projections, selection, groupby, having, orderBy, null);
			// The arguments are already in the SQL text, so rawQuery gets no bind arguments.
			cursor = database.rawQuery(query, null);
			if (printQuery) {
				LOGGER.info("Query: " + query);
				DatabaseUtils.dumpCursor(cursor);
			}
			// An empty result leaves the list empty; otherwise every row from first to last is
			// mapped in cursor order.
			if (cursor.moveToFirst()) {
				do {
					MonthlyStatisticRow stat = cursorToUserStatistic(cursor);
					list.add(stat);
				} while (cursor.moveToNext());
			}
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
		} finally {
			if (cursor != null) {
				// The cursor is closed on both the success and the error path.
				cursor.close();
			}
		}
		return list;
	}

	@Override
	public DataSourceAPI getDataSource() {
		return this;
	}

	@Override
	public String getDeleteStatement(long id) {
		// Returns SQL text only and runs nothing; the id is appended as a number, so no quoting is
		// needed.
		return "delete from monthly_statistics where _id=" + id;
	}

	@Override
	public String getUpdateStatement(Row row) {
		StringBuilder sb = new StringBuilder();
		sb.append("update ").append("monthly_statistics").append(" set ").append("referer_domain").append("='").append(escapeQuotes(row.getReferrerDomain()))
				.append("',").append("stat_source").append("='").append(escapeQuotes(row.getStatSource())).append("',").append("connection_type").append("='")
				.append(row.getConnectionType() == null ? null : Integer.valueOf(row.getConnectionType().ordinal())).append("',").append("optimization_level").append("='").append(row.getOptimizationLevel())
				.append("',").append("server_region_host").append("='").append(escapeQuotes(row.getServerRegionHost())).append("',").append("server_region_port")
				.append("='").append(row.getServerRegionPort()).append("',").append("bytes_from_cache_total").append("=")
				.append(row.getBytesFromCache()).append(",").append("bytes_total").append("=").append(row.getBytesTotal()).append(",")
				.append("cached_request_time").append("=").append(row.getCachedRequestTime()).append(",").append("non_cached_request_time")
				.append("=").append(row.getNoncachedRequestTime()).append(",").append("original_content_length_from_network").append("=")
				.append(row.getOriginalContentLengthFromNetwork()).append(",").append("compressed_content_length_from_network").append("=")
				.append(row.getCompressedContentLengthFromNetwork()).append(",").append("bytes_in_encrypted").append("=").append(row.getBytesInEncrypted())
				.append(",").append("bytes_out_encrypted").append("=").append(row.getBytesOutEncrypted()).append(",").append("bytes_in_non_encrypted")
				.append("=").append(row.getBytesInNonEcrypted()).append(",").append("bytes_out_non_encrypted").append("=")
				.append(row.getBytesOutNonEncrypted()).append("  where ").append("_id").append("=").append(row.getId());
		return sb.toString();
	}

	// doubles single quotes for use inside an SQL string literal; null stays null
	private static String escapeQuotes(Object value) {
		return value == null ? null : value.toString().replace("'", "''");
	}

	@Override
	public boolean executeSQL(String sql) {
		// Runs any SQL text as given. Errors from execSQL propagate, so true only means the call
		// returned.
		database.execSQL(sql);
		return true;
	}

	@Override
	public boolean isMonthlyStatsUpdateRequired() {
		boolean updaterequired = false;
		// A missing preference reads as 0, so the first call on a device always returns true.
		long lastTime = prefs.getLong("monthly_stats_update", 0L);
		// at most once a week
		if (System.currentTimeMillis() - lastTime >= DateUtils.WEEK_IN_MILLIS) {
			// The new timestamp is committed before returning true, so each call that reports true
			// also uses up the slot. Any further call within DateUtils.WEEK_IN_MILLIS (seven days)
			// returns false.
			prefs.edit().putLong("monthly_stats_update", System.currentTimeMillis()).commit();
			updaterequired = true;
		}
		return updaterequired;
	}

	@Override
	public void reset() throws DBException {
		try {
			// A null where clause deletes every row; the table itself stays.
			int rowsDeleted = database.delete("monthly_statistics", null, null);
			LOGGER.info("Deleted " + rowsDeleted + " rows from monthly_statistics");
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		}
	}

	@Override
	public List selectAll() {
		// All rows, largest bytes_from_cache_total first.
		return selectAll(ALL_COLUMNS, null, null, null, null, "bytes_from_cache_total DESC", false);
	}

	@Override
	public List selectAll(long startTime, long endTime) {
		// Half-open range: a row at startTime is included and one at endTime is not. Results are
		// oldest first.
		return selectAll(ALL_COLUMNS, "create_date>=? AND create_date<?", new String[] { String.valueOf(startTime),
				String.valueOf(endTime) }, null, null, "create_date ASC", false);
	}

	@Override
	public List selectAll(String refererDomain, long startTime) {
		// Exact match on create_date, not a range. The domain placeholder is quoted in the
		// selection and escaped by selectAll.
		return selectAll(ALL_COLUMNS, "referer_domain='?' AND create_date=?", new String[] { refererDomain, String.valueOf(startTime) },
				null, null, null, false);
	}

	@Override
	public List selectAllByDate(long startTime, long endTime) {
		// Range (startTime, endTime]: it excludes the start and includes the end, unlike
		// selectAll(long, long). One summed row per domain and source pair, largest cache bytes
		// first.
		return selectAll(SELECTION_BY_DATE_COLUMNS, "create_date>? AND create_date<=?", new String[] { String.valueOf(startTime),
				String.valueOf(endTime) }, GROUP, null, "bytes_from_cache_total DESC", false);
	}

	@Override
	public List selectAllGroupByRefererAndStatSource(long startTime, long endTime) {
		// Same query as selectAllByDate, giving identical results for the same bounds.
		return selectAll(SELECTION_BY_DATE_COLUMNS, "create_date>? AND create_date<=?", new String[] { String.valueOf(startTime),
				String.valueOf(endTime) }, GROUP, null, "bytes_from_cache_total DESC", false);
	}

	@Override
	public List selectByDomainAndStatSource(String refererDomain, String statSource, long startDate, long endDate) {
		// Both text filters are quoted placeholders; the date range is half-open, [startDate,
		// endDate).
		return selectAll(ALL_COLUMNS, "referer_domain='?' AND stat_source='?' AND create_date>=? AND create_date <?",
				new String[] { refererDomain, statSource, String.valueOf(startDate), String.valueOf(endDate) }, null, null, "create_date ASC",
				false);
	}

	@Override
	public List selectByStatSource(String statSource, long startDate, long endDate) {
		// Half-open date range as in selectByDomainAndStatSource, filtered only by source.
		return selectAll(ALL_COLUMNS, "stat_source='?' AND create_date>=? AND create_date <?", new String[] { statSource,
				String.valueOf(startDate), String.valueOf(endDate) }, null, null, "create_date ASC", false);
	}

	@Override
	public Row create(String statSource, String domain, ConnectionType connectionType, int optimizationLevel, String serverRegionHost,
			int serverRegionPort, long bytesFromCache, long bytesTotal, long cachedRequestTime, long nonCachedRequestTime, long date,
			long originalContentLengthFromNetwork, long compressedContentLengthFromNetwork, long bytesInEncrypted, long bytesOutEncrypted,
			long bytesInNonEncrypted, long bytesOutNonEncrypted) throws DBException {

		// Inserts one row, then reads it back by the returned _id, so the result carries the
		// database-assigned id and stored values. If insert returns -1, no row matches and reading
		// the empty cursor throws, which is reported as DBException like any other failure.
		Cursor cursor = null;
		try {
			ContentValues row = new ContentValues();
			row.put("stat_source", statSource);
			row.put("referer_domain", domain);
			// A null connection type is stored as SQL NULL, which cursorToUserStatistic reads back
			// as an unset field.
			row.put("connection_type", connectionType == null ? null : Long.valueOf(connectionType.ordinal()));
			row.put("optimization_level", optimizationLevel);
			row.put("server_region_host", serverRegionHost);
			row.put("server_region_port", serverRegionPort);
			row.put("bytes_from_cache_total", bytesFromCache);
			row.put("bytes_total", bytesTotal);
			row.put("cached_request_time", cachedRequestTime);
			row.put("non_cached_request_time", nonCachedRequestTime);
			row.put("create_date", date);
			row.put("original_content_length_from_network", originalContentLengthFromNetwork);
			row.put("compressed_content_length_from_network", compressedContentLengthFromNetwork);
			row.put("bytes_in_encrypted", bytesInEncrypted);
			row.put("bytes_out_encrypted", bytesOutEncrypted);
			row.put("bytes_in_non_encrypted", bytesInNonEncrypted);
			row.put("bytes_out_non_encrypted", bytesOutNonEncrypted);
			long insertId = database.insert("monthly_statistics", null, row);
			cursor = database.query("monthly_statistics", ALL_COLUMNS, "_id=" + insertId, null, null, null, null);
			cursor.moveToFirst();
			return cursorToUserStatistic(cursor);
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
	public int update(Row row) throws DBException {
		ContentValues contentValues = new ContentValues();
		// The cast sits outside the try, so a Row of another type throws ClassCastException to the
		// caller rather than DBException.
		MonthlyStatisticRow s = (MonthlyStatisticRow) row;
		// Only source, domain and the counters are written. connection_type, optimization_level
		// and the server region columns keep their stored values.
		contentValues.put("stat_source", s.getStatSource());
		contentValues.put("referer_domain", s.getReferrerDomain());
		contentValues.put("bytes_from_cache_total", s.getBytesFromCache());
		contentValues.put("bytes_total", s.getBytesTotal());
		contentValues.put("cached_request_time", s.getCachedRequestTime());
		contentValues.put("non_cached_request_time", s.getNoncachedRequestTime());
		contentValues.put("original_content_length_from_network", s.getOriginalContentLengthFromNetwork());
		contentValues.put("compressed_content_length_from_network", s.getCompressedContentLengthFromNetwork());
		contentValues.put("bytes_in_encrypted", s.getBytesInEncrypted());
		contentValues.put("bytes_out_encrypted", s.getBytesOutEncrypted());
		contentValues.put("bytes_in_non_encrypted", s.getBytesInNonEcrypted());
		contentValues.put("bytes_out_non_encrypted", s.getBytesOutNonEncrypted());
		try {
			// Returns the number of rows changed: 1 when the _id exists, 0 when it does not.
			return database.update("monthly_statistics", contentValues, "_id=?", new String[] { String.valueOf(((MonthlyStatisticRow) row).getId()) });
		} catch (Throwable e) {
			LOGGER.error("Database error", e);
			throw new DBException(e);
		}
	}

	@Override
	public long getTotalBytesToFromServer(long startDate, long endDate) {
		long totalBytes = 0;
		// With no GROUP BY the SUM projection returns a single row covering the whole closed range
		// [startDate, endDate]. The loop adds that row's four summed counters.
		List l = selectAll(new String[] { SUM_BYTES_IN_ENCRYPTED, SUM_BYTES_OUT_ENCRYPTED, SUM_BYTES_IN_NON_ENCRYPTED, SUM_BYTES_OUT_NON_ENCRYPTED },
				"create_date>=? AND create_date<=?", new String[] { String.valueOf(startDate), String.valueOf(endDate) }, null, null,
				null, false);
		for (Object object : l) {
			Row row = (Row) object;
			totalBytes += row.getBytesInEncrypted() + row.getBytesOutEncrypted() + row.getBytesInNonEcrypted() + row.getBytesOutNonEncrypted();
		}
		return totalBytes;
	}

	@Override
	public long getTotalEncryptedBytes(long startDate, long endDate) {
		long totalBytes = 0;
		// Single aggregate row over [startDate, endDate]; adds encrypted in and out.
		List l = selectAll(new String[] { SUM_BYTES_IN_ENCRYPTED, SUM_BYTES_OUT_ENCRYPTED }, "create_date>=? AND create_date<=?",
				new String[] { String.valueOf(startDate), String.valueOf(endDate) }, null, null, null, false);
		for (Object object : l) {
			Row row = (Row) object;
			totalBytes += row.getBytesInEncrypted() + row.getBytesOutEncrypted();
		}
		return totalBytes;
	}

	@Override
	public long getTotalNonEncryptedBytes(long startDate, long endDate) {
		long totalBytes = 0;
		// Single aggregate row over [startDate, endDate]; adds non-encrypted in and out.
		List list = selectAll(new String[] { SUM_BYTES_IN_NON_ENCRYPTED, SUM_BYTES_OUT_NON_ENCRYPTED }, "create_date>=? AND create_date<=?",
				new String[] { String.valueOf(startDate), String.valueOf(endDate) }, null, null, null, false);
		for (Object object : list) {
			Row row = (Row) object;
			totalBytes += row.getBytesInNonEcrypted() + row.getBytesOutNonEncrypted();
		}
		return totalBytes;
	}

	@Override
	public long getBytesInEncrypted(long startDate, long endDate) {
		long totalBytes = 0;
		// Only the bytes_in_encrypted sum is projected, so the other row fields stay at their
		// defaults and only this one is read.
		List list = selectAll(new String[] { SUM_BYTES_IN_ENCRYPTED }, "create_date>=? AND create_date<=?", new String[] {
				String.valueOf(startDate), String.valueOf(endDate) }, null, null, null, false);
		for (Object object : list) {
			Row row = (Row) object;
			totalBytes += row.getBytesInEncrypted();
		}
		return totalBytes;
	}

	@Override
	public long getBytesOutEncrypted(long startDate, long endDate) {
		long totalBytes = 0;
		// Same pattern as getBytesInEncrypted, for outgoing encrypted bytes over [startDate,
		// endDate].
		List list = selectAll(new String[] { SUM_BYTES_OUT_ENCRYPTED }, "create_date>=? AND create_date<=?", new String[] {
				String.valueOf(startDate), String.valueOf(endDate) }, null, null, null, false);
		for (Object object : list) {
			Row row = (Row) object;
			totalBytes += row.getBytesOutEncrypted();
		}
		return totalBytes;
	}

	@Override
	public long getBytesInNonEncrypted(long startDate, long endDate) {
		long totalBytes = 0;
		// Same pattern, for incoming non-encrypted bytes over the closed range.
		List list = selectAll(new String[] { SUM_BYTES_IN_NON_ENCRYPTED }, "create_date>=? AND create_date<=?", new String[] {
				String.valueOf(startDate), String.valueOf(endDate) }, null, null, null, false);
		for (Object object : list) {
			Row row = (Row) object;
			totalBytes += row.getBytesInNonEcrypted();
		}
		return totalBytes;
	}

	@Override
	public long getBytesOutNonEncrypted(long startDate, long endDate) {
		long totalBytes = 0;
		// Same pattern, for outgoing non-encrypted bytes over the closed range.
		List list = selectAll(new String[] { SUM_BYTES_OUT_NON_ENCRYPTED }, "create_date>=? AND create_date<=?", new String[] {
				String.valueOf(startDate), String.valueOf(endDate) }, null, null, null, false);
		for (Object object : list) {
			Row row = (Row) object;
			totalBytes += row.getBytesOutNonEncrypted();
		}
		return totalBytes;
	}

}
