/*
 * Keeps per-domain traffic statistics in the SQLite table domain_statistic and converts between
 * its rows and DomainStatisticRow or TopDomainRow objects. Each row holds running counters plus a
 * last_post_ copy of most of them: create writes the counters with zeroed copies, selectPostToMMC
 * picks rows whose counters differ from their copies, and markAsPostedToMMC copies the current
 * counters into the copies and stamps post_to_mmc_date in a single transaction. getTopSites groups
 * rows by domain into summed totals, and selectAll reads the whole table in pages sized from
 * configuration. Every database call is wrapped so that any Throwable is logged and rethrown as
 * DBException.
 */
package com.velledex.common.database.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.DomainStatisticRow;
import com.velledex.common.database.rows.TopDomainRow;
import com.velledex.common.database.sqlite.DataUsageOpenHelper;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition;
import com.velledex.utilities.logging.MoboLogger;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The database handle and ALL_COLUMNS used throughout come from DataSource, set up by the
 * constructor call to super.
 */
public class DomainStatisticDataSource extends DataSource implements
		DomainStatisticDataSourceAPI {

	/**
	 * Shared class logger; every catch block logs through it before wrapping the failure in
	 * DBException.
	 */
	private static final Logger LOGGER = MoboLogger.INSTANCE
			.getLogger(DomainStatisticDataSource.class.getName());

	/**
	 * Hands DataSource the open helper obtained from argInitObject and this table's column
	 * definitions, so the inherited database and column list refer to domain_statistic.
	 */
	public DomainStatisticDataSource(Object argInitObject) {
		super(DataUsageOpenHelper.getInstance(argInitObject),
				DomainStatisticTableDefinition.COLUMN_DEFINITIONS);
	}

	/**
	 * Builds one DomainStatisticRow from the row the cursor currently points at; it never moves
	 * the cursor, so callers must position it first with moveToFirst or moveToNext. Most columns
	 * are looked up by name and copied only when getColumnIndex finds them (not -1), which lets a
	 * cursor with a partial projection still map. Columns it reads without that check
	 * (operating_mode, duration_millis, duration_millis_from_cache and their last_post_ forms)
	 * must be in the projection.
	 */
	private DomainStatisticRow cursorToDomainStatistic(Cursor cursor) {

		DomainStatisticRow domainStatisticRow = new DomainStatisticRow();

		// An absent _id column leaves the row's id unset rather than failing.
		int indexColId = cursor.getColumnIndex("_id");
		if (indexColId != -1) {
			domainStatisticRow.setId(cursor.getLong(indexColId));
		}

		int indexColDomain = cursor.getColumnIndex("domain");
		if (indexColDomain != -1) {
			domainStatisticRow.setDomain(cursor.getString(indexColDomain));
		}

		// No presence check here: operating_mode must be in the cursor's projection.
		domainStatisticRow.setOperatingMode(cursor.getString(cursor
				.getColumnIndex("operating_mode")));

		// connection_type holds the enum ordinal written by create and update; a NULL column is
		// skipped so the field stays unset instead of being mapped.
		int connectionTypeColIndex = cursor.getColumnIndex("connection_type");
		if ((connectionTypeColIndex != -1)
				&& (!cursor.isNull(connectionTypeColIndex))) {
			// Decoding indexes ConnectionType.values() by the stored number, so the enum's
			// constant order must not change once rows are stored; a number outside the range
			// throws ArrayIndexOutOfBoundsException, which callers see wrapped in DBException.
			domainStatisticRow.setConnectionType(ConnectionType.values()[(int) cursor
					.getLong(connectionTypeColIndex)]);
		}

		int connectionSubTypeColIndex = cursor
				.getColumnIndex("connection_sub_type");
		if (connectionSubTypeColIndex != -1) {
			domainStatisticRow.setConnectionSubType(cursor
					.getString(connectionSubTypeColIndex));
		}

		// Booleans are stored as 0 or 1 by create and update; any nonzero value reads back as
		// true.
		int tunnelledColIndex = cursor.getColumnIndex("is_tunnelled");
		if (tunnelledColIndex != -1) {
			domainStatisticRow
					.setTunnelled(cursor.getLong(tunnelledColIndex) != 0L);
		}

		// Both duration columns are read unchecked and must be present in the cursor.
		domainStatisticRow.setDurationMillis(cursor.getLong(cursor
				.getColumnIndex("duration_millis")));

		domainStatisticRow.setDurationMillisFromCache(cursor.getLong(cursor
				.getColumnIndex("duration_millis_from_cache")));

		int indexColIsDomainCached = cursor.getColumnIndex("is_domain_cached");
		if (indexColIsDomainCached != -1) {
			domainStatisticRow.setDomainCached(cursor
					.getLong(indexColIsDomainCached) != 0L);
		}

		int indexColumnOperatingMode = cursor
				.getColumnIndex("optimization_level");
		if (indexColumnOperatingMode != -1) {
			domainStatisticRow.setOptimizationLevel(cursor
					.getInt(indexColumnOperatingMode));
		}

		int indexColServerRegionHost = cursor
				.getColumnIndex("server_region_host");
		if (indexColServerRegionHost != -1) {
			domainStatisticRow.setServerRegionHost(cursor
					.getString(indexColServerRegionHost));
		}

		int indexColServerRegionPort = cursor
				.getColumnIndex("server_region_port");
		if (indexColServerRegionPort != -1) {
			domainStatisticRow.setServerRegionPort(cursor
					.getInt(indexColServerRegionPort));
		}

		// The last_post_ duration pair is also read without a presence check.
		domainStatisticRow.setLastPostDurationMillis(cursor.getLong(cursor
				.getColumnIndex("last_post_duration_millis")));

		domainStatisticRow
				.setLastPostDurationMillisFromCache(cursor.getLong(cursor
						.getColumnIndex("last_post_duration_millis_from_cache")));

		int indexColBytesInTotal = cursor.getColumnIndex("bytes_in_total");
		if (indexColBytesInTotal != -1) {
			domainStatisticRow.setBytesInTotal(cursor
					.getLong(indexColBytesInTotal));
		}

		int indexColBytesInCachable = cursor.getColumnIndex("bytes_in_cachable");
		if (indexColBytesInCachable != -1) {
			domainStatisticRow.setBytesInCachable(cursor
					.getLong(indexColBytesInCachable));
		}

		int indexColBytesOutTotal = cursor.getColumnIndex("bytes_out_total");
		if (indexColBytesOutTotal != -1) {
			domainStatisticRow.setBytesOutTotal(cursor
					.getLong(indexColBytesOutTotal));
		}

		int indexColBytesOutCachable = cursor
				.getColumnIndex("bytes_out_cachable");
		if (indexColBytesOutCachable != -1) {
			domainStatisticRow.setBytesOutCachable(cursor
					.getLong(indexColBytesOutCachable));
		}

		int indexColBytesOutFromCache = cursor
				.getColumnIndex("bytes_out_from_cache");
		if (indexColBytesOutFromCache != -1) {
			domainStatisticRow.setBytesOutFromCache(cursor
					.getLong(indexColBytesOutFromCache));
		}

		int indexColBytesInFromCache = cursor
				.getColumnIndex("bytes_in_from_cache");
		if (indexColBytesInFromCache != -1) {
			domainStatisticRow.setBytesInFromCache(cursor
					.getLong(indexColBytesInFromCache));
		}

		int indexColRequests = cursor.getColumnIndex("requests_total");
		if (indexColRequests != -1) {
			domainStatisticRow.setRequests(cursor.getLong(indexColRequests));
		}

		int indexColRequestsCachable = cursor
				.getColumnIndex("requests_cachable");
		if (indexColRequestsCachable != -1) {
			domainStatisticRow.setRequestsCachable(cursor
					.getLong(indexColRequestsCachable));
		}

		int indexColOpenConnections = cursor
				.getColumnIndex("open_connections_count");
		if (indexColOpenConnections != -1) {
			domainStatisticRow.setOpenConnectionCount(cursor
					.getLong(indexColOpenConnections));
		}

		int indexColOpenConnectionsDuration = cursor
				.getColumnIndex("open_connections_duration");
		if (indexColOpenConnectionsDuration != -1) {
			domainStatisticRow.setOpenConnectionDuration(cursor
					.getLong(indexColOpenConnectionsDuration));
		}

		int indexColBytesInTotalLastPost = cursor
				.getColumnIndex("last_post_bytes_in_total");
		if (indexColBytesInTotalLastPost != -1) {
			domainStatisticRow.setLastPostBytesInTotal(cursor
					.getLong(indexColBytesInTotalLastPost));
		}

		int indexColBytesInCachableLastPost = cursor
				.getColumnIndex("last_post_bytes_in_cachable");
		if (indexColBytesInCachableLastPost != -1) {
			domainStatisticRow.setLastPostBytesInCachable(cursor
					.getLong(indexColBytesInCachableLastPost));
		}

		int indexColBytesOutTotalLastPost = cursor
				.getColumnIndex("last_post_bytes_out_total");
		if (indexColBytesOutTotalLastPost != -1) {
			domainStatisticRow.setLastPostBytesOutTotal(cursor
					.getLong(indexColBytesOutTotalLastPost));
		}

		int indexColBytesOutCachableLastPost = cursor
				.getColumnIndex("last_post_bytes_out_cachable");
		if (indexColBytesOutCachableLastPost != -1) {
			domainStatisticRow.setLastPostBytesOutCachable(cursor
					.getLong(indexColBytesOutCachableLastPost));
		}

		int indexColBytesOutFromCacheLastPost = cursor
				.getColumnIndex("last_post_bytes_out_from_cache");
		if (indexColBytesOutFromCacheLastPost != -1) {
			domainStatisticRow.setLastPostBytesOutFromCache(cursor
					.getLong(indexColBytesOutFromCacheLastPost));
		}

		int indexColBytesInFromCacheLastPost = cursor
				.getColumnIndex("last_post_bytes_in_from_cache");
		if (indexColBytesInFromCacheLastPost != -1) {
			domainStatisticRow.setLastPostBytesInFromCache(cursor
					.getLong(indexColBytesInFromCacheLastPost));
		}

		int indexColRequestsLastPost = cursor
				.getColumnIndex("last_post_requests_total");
		if (indexColRequestsLastPost != -1) {
			domainStatisticRow.setLastPostRequests(cursor
					.getLong(indexColRequestsLastPost));
		}

		int indexColRequestsCachableLastPost = cursor
				.getColumnIndex("last_post_requests_cachable");
		if (indexColRequestsCachableLastPost != -1) {
			domainStatisticRow.setLastPostRequestsCachable(cursor
					.getLong(indexColRequestsCachableLastPost));
		}

		int indexColOpenConnectionsLastPost = cursor
				.getColumnIndex("last_post_open_connections_count");
		if (indexColOpenConnectionsLastPost != -1) {
			domainStatisticRow.setLastPostOpenConnectionCount(cursor
					.getLong(indexColOpenConnectionsLastPost));
		}

		int indexColOpenConnectionsDurationLastPost = cursor
				.getColumnIndex("last_post_open_connections_duration");
		if (indexColOpenConnectionsDurationLastPost != -1) {
			domainStatisticRow.setLastPostOpenConnectionDuration(cursor
					.getLong(indexColOpenConnectionsDurationLastPost));
		}

		// stat_source and stat_source_name are copied only when the column exists and is not NULL,
		// so a NULL leaves the row's field as it was after construction.
		int indexColumnStatSource = cursor.getColumnIndex("stat_source");
		if ((indexColumnStatSource != -1)
				&& (!cursor.isNull(indexColumnStatSource))) {
			domainStatisticRow.setStatSource(cursor
					.getString(indexColumnStatSource));
		}

		int indexColumnStatSourceName = cursor.getColumnIndex("stat_source_name");
		if ((indexColumnStatSourceName != -1)
				&& (!cursor.isNull(indexColumnStatSourceName))) {
			domainStatisticRow.setStatSourceName(cursor
					.getString(indexColumnStatSourceName));
		}

		int indexColResponsesChunkedProcessed = cursor
				.getColumnIndex("responses_chunked_processed");
		if ((indexColResponsesChunkedProcessed != -1)
				&& (!cursor
						.isNull(indexColResponsesChunkedProcessed))) {
			domainStatisticRow
					.setResponsesChunkedProcessed(cursor
							.getLong(indexColResponsesChunkedProcessed));
		}

		int indexColBytesInFromNetworkChunkedProcessed = cursor
				.getColumnIndex("bytes_in_from_network_chunked_processed");
		if ((indexColBytesInFromNetworkChunkedProcessed != -1)
				&& (!cursor
						.isNull(indexColBytesInFromNetworkChunkedProcessed))) {
			domainStatisticRow
					.setBytesInFromNetworkChunkedProcessed(cursor
							.getLong(indexColBytesInFromNetworkChunkedProcessed));
		}

		int indexColResponsesChunkedProcessedLastPost = cursor
				.getColumnIndex("last_post_responses_chunked_processed");
		if ((indexColResponsesChunkedProcessedLastPost != -1)
				&& (!cursor.isNull(indexColResponsesChunkedProcessedLastPost))) {
			domainStatisticRow
					.setLastPostResponsesChunkedProcessed(cursor
							.getLong(indexColResponsesChunkedProcessedLastPost));
		}

		int indexColBytesInFromNetworkChunkedProcessedLastPost = cursor
				.getColumnIndex("last_post_bytes_in_from_network_chunked_processed");
		if ((indexColBytesInFromNetworkChunkedProcessedLastPost != -1)
				&& (!cursor
						.isNull(indexColBytesInFromNetworkChunkedProcessedLastPost))) {
			domainStatisticRow
					.setLastPostBytesInFromNetworkChunkedProcessed(cursor
							.getLong(indexColBytesInFromNetworkChunkedProcessedLastPost));
		}

		// Dates are raw long values; create fills create_date with Date.getTime(), which is
		// milliseconds since the epoch.
		int indexColCreateDate = cursor.getColumnIndex("create_date");
		if (indexColCreateDate != -1) {
			domainStatisticRow.setCreateDate(cursor
					.getLong(indexColCreateDate));
		}

		int indexColUpdateDate = cursor.getColumnIndex("update_date");
		if (indexColUpdateDate != -1) {
			domainStatisticRow.setUpdateDate(cursor
					.getLong(indexColUpdateDate));
		}

		int indexColPostToMmcDate = cursor.getColumnIndex("post_to_mmc_date");
		if (indexColPostToMmcDate != -1) {
			domainStatisticRow.setPostToMmcDate(cursor
					.getLong(indexColPostToMmcDate));
		}

		int indexColLastPostRequestsServedFromCache =
				cursor.getColumnIndex("last_post_requests_served_from_cache");
		if(indexColLastPostRequestsServedFromCache != -1){
			domainStatisticRow.setLastPostRequestsServedFromCache(
					cursor.getLong(indexColLastPostRequestsServedFromCache));
		}

		int indexColRequestsServedFromCache =
				cursor.getColumnIndex("requests_served_from_cache");
		if(indexColRequestsServedFromCache != -1){
			domainStatisticRow.setRequestsServedFromCache(
					cursor.getLong(indexColRequestsServedFromCache));
		}

		int indexColOriginalContentLengthFromNetwork =
				cursor.getColumnIndex("original_content_length_from_network");
		if(indexColOriginalContentLengthFromNetwork != -1){
			domainStatisticRow.setOriginalContentLengthFromNetwork(
					cursor.getLong(indexColOriginalContentLengthFromNetwork));
		}

		int indexColCompressedContentLengthFromNetwork =
				cursor.getColumnIndex("compressed_content_length_from_network");
		if(indexColCompressedContentLengthFromNetwork != -1){
			domainStatisticRow.setCompressedContentLengthFromNetwork(
					cursor.getLong(indexColCompressedContentLengthFromNetwork));
		}


		int indexColCompressedRequestsTotal =
				cursor.getColumnIndex("compressed_requests_total");
		if(indexColCompressedRequestsTotal != -1){
			domainStatisticRow.setCompressedRequestsTotal(
					cursor.getLong(indexColCompressedRequestsTotal));
		}

		int indexColCompressedRequestsLargerThanOriginal =
				cursor.getColumnIndex("compressed_requests_larger_than_original");
		if(indexColCompressedRequestsLargerThanOriginal != -1){
			domainStatisticRow.setCompressedRequestsLargerThanOriginal(
					cursor.getLong(indexColCompressedRequestsLargerThanOriginal));
		}

		int indexColLastPostOriginalContentLengthFromNetwork =
				cursor.getColumnIndex("last_post_original_content_length_from_network");

		if(indexColLastPostOriginalContentLengthFromNetwork!= -1){
			domainStatisticRow.setLastPostOriginalContentLengthFromNetwork(
					cursor.getLong(indexColLastPostOriginalContentLengthFromNetwork));
		}

		int indexColLastPostCompressedContentLengthFromNetwork =
				cursor.getColumnIndex("last_post_compressed_content_length_from_network");
		if(indexColLastPostCompressedContentLengthFromNetwork != -1){
			domainStatisticRow.setLastPostCompressedContentLengthFromNetwork(
					cursor.getLong(indexColLastPostCompressedContentLengthFromNetwork));
		}


		int indexColLastPostCompressedRequestsTotal =
				cursor.getColumnIndex("last_post_compressed_requests_total");
		if(indexColLastPostCompressedRequestsTotal != -1){
			domainStatisticRow.setLastPostCompressedRequestsTotal(
					cursor.getLong(indexColLastPostCompressedRequestsTotal));
		}

		int indexColLastPostCompressedRequestsLargerThanOriginal =
				cursor.getColumnIndex("last_post_compressed_requests_larger_than_original");
		if(indexColLastPostCompressedRequestsLargerThanOriginal != -1){
			domainStatisticRow.setLastPostCompressedRequestsLargerThanOriginal(
					cursor.getLong(indexColLastPostCompressedRequestsLargerThanOriginal));
		}

		// The row is fully detached from the cursor, so callers may close the cursor right after
		// this returns.
		return domainStatisticRow;
	}

	/**
	 * Maps one grouped row from getTopSites; the lookups by plain column name work only because
	 * TOP_DOMAIN_COLUMNS aliases each sum back to its column name.
	 */
	private TopDomainRow cursorToTopDomainRow(Cursor cursor) {
		TopDomainRow topDomainRow = new TopDomainRow();

		// All four columns are read unchecked; this mapper is meant only for cursors built from
		// TOP_DOMAIN_COLUMNS.
		topDomainRow.setDomain(cursor.getString(cursor
				.getColumnIndex("domain")));
		topDomainRow.setBytesInTotal(cursor.getLong(cursor
				.getColumnIndex("bytes_in_total")));
		topDomainRow.setBytesOutTotal(cursor.getLong(cursor
				.getColumnIndex("bytes_out_total")));
		topDomainRow.setBytesOutFromCache(cursor.getLong(cursor
				.getColumnIndex("bytes_out_from_cache")));

		return topDomainRow;
	}

	/**
	 * Inserts a new statistic row and returns it as read back from the table, so the result
	 * carries the database-assigned _id and stored forms of every value. The last_post_ copies all
	 * start at 0 and create_date is set to the current time, whatever the caller passes.
	 */
	@Override
	public DomainStatisticRow create(String domain,
			String statSource,
			String statSourceName,
			ConnectionType connectionType,
			String connectionSubType, boolean isTunnelled,
			String operatingMode, boolean isDomainCached,
			int optimizationLevel, String serverRegionHost,
			int serverRegionPort, long bytesInTotal,
			long bytesInCachable, long bytesOutTotal,
			long bytesOutCachable, long bytesOutFromCache,
			long bytesInFromCache, long requests,
			long requestsCachable,
			long responsesChunkedProcessed,
			long bytesInFromNetworkChunkedProcessed,
			long openConnectionCount,
			long openConnectionDuration, long updateDate,
			long postToMmcDate,
			long requestsServedFromCache, long durationMillis,
			long durationMillisFromCache,
			long originalContentLengthFromNetwork,
			long compressedContentLengthFromNetwork,
			long compressedRequestsTotal,
			long compressedRequestsLargerThanOriginal)
			throws DBException {
		// Declared outside try so finally can close the read-back cursor whether the query
		// succeeds or throws.
		Cursor cursor = null;

		try {
			ContentValues values = new ContentValues();
			values.put("domain", domain);
			values.put("stat_source", statSource);
			values.put("stat_source_name", statSourceName);
			// A null connection type is stored as SQL NULL; otherwise its ordinal is stored, which
			// cursorToDomainStatistic turns back into the enum.
			values.put(
					"connection_type",
					connectionType == null ? null : Long
							.valueOf(connectionType.ordinal()));
			// A null sub-type is stored as the literal "UNKNOWN", so this column never holds NULL
			// from this path.
			values.put("connection_sub_type",
					connectionSubType == null ? "UNKNOWN" : connectionSubType);
			// Booleans become 1 or 0 because SQLite has no boolean type; the reader treats any
			// nonzero value as true.
			long tunnelledValue = 0L;
			if (isTunnelled) {
				tunnelledValue = 1L;
			}
			values.put("is_tunnelled", Long.valueOf(tunnelledValue));
			values.put("operating_mode", operatingMode);
			long domainCachedValue = 0L;
			if (isDomainCached) {
				domainCachedValue = 1L;
			}
			values.put("is_domain_cached", Long.valueOf(domainCachedValue));
			values.put("optimization_level", Integer.valueOf(optimizationLevel));
			values.put("server_region_host", serverRegionHost);
			values.put("server_region_port", Integer.valueOf(serverRegionPort));
			values.put("bytes_in_total", Long.valueOf(bytesInTotal));
			values.put("bytes_in_cachable", Long.valueOf(bytesInCachable));
			values.put("bytes_out_total", Long.valueOf(bytesOutTotal));
			values.put("bytes_out_cachable", Long.valueOf(bytesOutCachable));
			values.put("bytes_out_from_cache", Long.valueOf(bytesOutFromCache));
			values.put("bytes_in_from_cache", Long.valueOf(bytesInFromCache));
			values.put("requests_total", Long.valueOf(requests));
			values.put("requests_cachable", Long.valueOf(requestsCachable));
			values.put("responses_chunked_processed",
					Long.valueOf(responsesChunkedProcessed));
			values.put(
					"bytes_in_from_network_chunked_processed",
					Long.valueOf(bytesInFromNetworkChunkedProcessed));
			values.put("open_connections_count",
					Long.valueOf(openConnectionCount));
			values.put("open_connections_duration",
					Long.valueOf(openConnectionDuration));
			values.put("duration_millis", Long.valueOf(durationMillis));
			values.put("duration_millis_from_cache",
					Long.valueOf(durationMillisFromCache));
			// Zeroing every last_post_ copy makes any nonzero counter differ from its copy, so a
			// fresh row with, say, bytes_in_total 120 against last_post_bytes_in_total 0 satisfies
			// the counter comparison in selectPostToMMC.
			values.put("last_post_bytes_in_total", Integer.valueOf(0));
			values.put("last_post_bytes_in_cachable", Integer.valueOf(0));
			values.put("last_post_bytes_out_total", Integer.valueOf(0));
			values.put("last_post_bytes_out_cachable", Integer.valueOf(0));
			values.put("last_post_bytes_out_from_cache", Integer.valueOf(0));
			values.put("last_post_bytes_in_from_cache", Integer.valueOf(0));
			values.put("last_post_requests_total", Integer.valueOf(0));
			values.put("last_post_requests_cachable", Integer.valueOf(0));
			values.put("last_post_responses_chunked_processed",
					Integer.valueOf(0));
			values.put(
					"last_post_bytes_in_from_network_chunked_processed",
					Integer.valueOf(0));
			values.put("last_post_open_connections_count", Integer.valueOf(0));
			values.put("last_post_open_connections_duration",
					Integer.valueOf(0));
			values.put("last_post_duration_millis", Integer.valueOf(0));
			values.put("last_post_duration_millis_from_cache",
					Integer.valueOf(0));
			// create_date is stamped here only; update never writes this column, so the value set
			// at insert is kept.
			values.put("create_date", Long.valueOf(new Date().getTime()));
			// update_date comes from the caller here, whereas update always overwrites it with the
			// current time.
			values.put("update_date", Long.valueOf(updateDate));
			values.put("post_to_mmc_date", Long.valueOf(postToMmcDate));
			values.put("requests_served_from_cache",
					Long.valueOf(requestsServedFromCache));
			values.put("last_post_requests_served_from_cache",
					Integer.valueOf(0));
			values.put("original_content_length_from_network",
					Long.valueOf(originalContentLengthFromNetwork));
			values.put("compressed_content_length_from_network",
					Long.valueOf(compressedContentLengthFromNetwork));
			values.put("compressed_requests_total",
					Long.valueOf(compressedRequestsTotal));
			values.put("compressed_requests_larger_than_original",
					Long.valueOf(compressedRequestsLargerThanOriginal));
			values.put("last_post_original_content_length_from_network",
					Integer.valueOf(0));
			values.put(
					"last_post_compressed_content_length_from_network",
					Integer.valueOf(0));
			values.put("last_post_compressed_requests_total",
					Integer.valueOf(0));
			values.put(
					"last_post_compressed_requests_larger_than_original",
					Integer.valueOf(0));

			// insert returns the new row's _id, which the following query uses to read the row
			// back.
			long id = this.database.insert("domain_statistic", null, values);

			// Reading the row back, rather than building it from the arguments, yields the stored
			// values including the generated _id and the "UNKNOWN" sub-type default.
			cursor = this.database.query("domain_statistic", ALL_COLUMNS, "_id="
					+ id, null, null, null, null);
			cursor.moveToFirst();

			// The cursor is mapped before finally closes it, since the mapper reads from the live
			// cursor.
			return cursorToDomainStatistic(cursor);
		} catch (Throwable t) {
			LOGGER.error("Database error", t);
			throw new DBException(t);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Deletes every row whose domain equals the argument exactly and returns how many rows were
	 * removed, 0 when none match.
	 */
	@Override
	public int delete(String domain) throws DBException {
		int deletedRows = 0;
		try {
			// The domain goes in as a bound argument, so its text is matched literally and not
			// parsed as SQL.
			deletedRows = this.database.delete("domain_statistic", "domain=?",
					new String[] { domain });
		} catch (Throwable t) {
			LOGGER.error("Database error", t);
			throw new DBException(t);
		}
		return deletedRows;
	}

	/**
	 * Returns this object itself as its DataSourceAPI.
	 */
	@Override
	public DataSourceAPI getDataSource() {
		return this;
	}

	/**
	 * Projection for getTopSites: one row per domain with summed byte counters, each alias
	 * matching the name cursorToTopDomainRow looks up.
	 */
	private static final String[] TOP_DOMAIN_COLUMNS = {
		"domain",
		"sum(bytes_out_total) as bytes_out_total",
		"sum(bytes_in_total) as bytes_in_total",
		"sum(bytes_out_from_cache) as bytes_out_from_cache" };

	private static final String TOP_DOMAIN_GROUP_BY = "domain";

	/**
	 * Ranking uses the summed bytes_in_cachable, a column that is not part of the returned
	 * projection.
	 */
	private static final String TOP_DOMAIN_ORDER_BY = "sum(bytes_in_cachable) desc";

	/**
	 * Returns up to limit domains with their summed totals, highest summed bytes_in_cachable
	 * first. Example: rows a.com (bytes_in_cachable 10 and 30) and b.com (25) give a.com with 40
	 * ahead of b.com with 25; with limit 1 only a.com is returned.
	 */
	@Override
	public List<TopDomainRow> getTopSites(int limit) throws DBException {

		Cursor cursor = null;

		try {
			LinkedList<TopDomainRow> topDomainsRowList = new LinkedList<TopDomainRow>();

			// Null selection means every row takes part in the grouping; the limit is passed as
			// text because SQLiteDatabase.query takes LIMIT as a string.
			cursor = this.database.query("domain_statistic",
					TOP_DOMAIN_COLUMNS, (String) null, (String[]) null,
					TOP_DOMAIN_GROUP_BY, (String) null, TOP_DOMAIN_ORDER_BY,
					String.valueOf(limit));

			// An empty table makes moveToFirst false, so an empty list is returned rather than an
			// error.
			if (cursor.moveToFirst()) {
				do {

					TopDomainRow domainRow = cursorToTopDomainRow(cursor);

					topDomainsRowList.add(domainRow);
				} while (cursor.moveToNext());
			}

			// The list is returned before finally runs, and the cursor is closed afterwards in
			// finally.
			return topDomainsRowList;
		} catch (Throwable t) {
			LOGGER.error("Database error", t);
			throw new DBException(t);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Records that the given rows were posted: each row's current counters are copied into its
	 * last_post_ columns and post_to_mmc_date is set to postedDate. Returns the total number of
	 * rows updated, which is lower than rows.size() when some ids no longer exist.
	 */
	@Override
	public int markAsPostedToMMC(List<DomainStatisticRow> rows, long postedDate)
			throws DBException {

		int updatedRows = 0;

		// An empty list returns 0 at once without opening a transaction.
		if (rows.size() != 0) {
			// All per-row updates share one transaction, so either all rows are marked or, on any
			// failure, none are.
			this.database.beginTransaction();
			try {
				for (Iterator<DomainStatisticRow> iterator = rows.iterator(); iterator
						.hasNext();) {
					DomainStatisticRow row = iterator.next();
					updatedRows += updatePostToMMC(row,
							postedDate);
				}
				// Reached only after every update succeeded; without this call endTransaction
				// rolls back all updates.
				this.database.setTransactionSuccessful();
			} catch (Throwable t) {
				LOGGER.error("Database error", t);
				throw new DBException(t);
			} finally {
				// endTransaction runs on both paths, committing when marked successful and rolling
				// back otherwise, including when a DBException from updatePostToMMC is wrapped and
				// rethrown.
				this.database.endTransaction();
			}
		}

		return updatedRows;
	}

	/**
	 * Deletes every row in the table and logs how many were removed.
	 */
	@Override
	public void reset() throws DBException {

		try {
			int deleted = this.database.delete("domain_statistic", null, null);

			LOGGER.info("Deleted " + deleted + " rows from domain_statistic");
		} catch (Throwable t) {
			LOGGER.error("Database error", t);
			throw new DBException(t);
		}
	}

	/**
	 * Deletes only rows whose stat_source_name matches; a null argument deletes the rows whose
	 * stat_source_name is NULL.
	 */
	public void reset(String statSourceName) throws DBException {
		try{
			// A null name needs IS NULL with no bound arguments, because in SQL "= NULL" matches
			// no row.
			String[] whereArgs = statSourceName == null ? null : new String[] { statSourceName };
			int deleted = this.database.delete("domain_statistic",
					statSourceName == null ? "stat_source_name IS NULL" : "stat_source_name = ?", whereArgs);
			LOGGER.info("Deleted " + deleted + " rows from domain_statistic");
		}catch (Throwable t) {
			LOGGER.error("Database error", t);
			throw new DBException(t);
		}
	}

	/**
	 * Returns every row ordered by domain, read in pages so that no single query returns the whole
	 * table. The row count is taken first and drives how many pages are requested.
	 */
	@Override
	public List<DomainStatisticRow> selectAll() throws DBException {

		Cursor cursor = null;

		List<DomainStatisticRow> domainRows = new LinkedList<DomainStatisticRow>();
		try {
			// count(*) always yields one row, so the guarded read sets cursorSize to the table's
			// row count.
			String sql = "select count(*) from domain_statistic";
			cursor = database.rawQuery(sql, null);
			int cursorSize = 0;
			if (cursor.moveToFirst()) {
				cursorSize = cursor.getInt(0);
			}
			// The count cursor is closed and cleared here so the page loop can reuse the variable
			// and finally never closes it twice.
			cursor.close();
			cursor = null;

			// An empty table skips paging and returns the empty list.
			if (cursorSize > 0) {

				// The page size comes from the global configuration's sqlimit value; the loop
				// below advances by this amount each time.
				int highLimit = MoboConfigInstance.get().getGlobal()
						.getSqlimit();

				// read the table in pages of highLimit rows
				for (int lowLimit = 0; lowLimit < cursorSize; lowLimit += highLimit) {

					// The limit string "offset,count" is SQLite's LIMIT form. Example: 250 rows
					// with a page size of 100 gives LIMIT 0,100, then 100,100, then 200,100, the
					// last returning 50 rows.
					cursor = this.database
							.query("domain_statistic", ALL_COLUMNS,
									(String) null, new String[0], null,
									(String) null, "domain", lowLimit + ","
											+ highLimit);

					if (cursor.moveToFirst()) {
						do {
							DomainStatisticRow domainRow = cursorToDomainStatistic(cursor);
							domainRows.add(domainRow);
						} while (cursor.moveToNext());
					}

					// dumpCursor writes the page's rows to standard output before the cursor is
					// closed.
					DatabaseUtils.dumpCursor(cursor);
					// Closing and clearing each page's cursor before the next query keeps one
					// cursor open at a time and lets finally close only a cursor left by a
					// failure.
					cursor.close();
					cursor = null;
				}

			}
		} catch (Throwable t) {
			LOGGER.error("Database error", t);
			throw new DBException(t);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return domainRows;
	}

	/**
	 * Returns every row whose domain equals the argument, in no specified order; an unknown domain
	 * gives an empty list.
	 */
	@Override
	public List<DomainStatisticRow> selectAll(String domain)
			throws DBException {

		List<DomainStatisticRow> domainRows = new LinkedList<DomainStatisticRow>();
		Cursor cursor = null;

		try {
			// The domain is a bound argument, so it is matched as literal text.
			cursor = this.database.query("domain_statistic", ALL_COLUMNS,
					"domain=?", new String[] { domain }, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					DomainStatisticRow domainRow = cursorToDomainStatistic(cursor);
					domainRows.add(domainRow);
				} while (cursor.moveToNext());
			}

			return domainRows;
		} catch (Throwable t) {
			LOGGER.error("Database error", t);
			throw new DBException(t);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Snapshots the in-memory row's counters into its last_post_ columns and sets
	 * post_to_mmc_date, matching by _id. Values come from the object, not the table, so a counter
	 * that grew in the table after the row was read still differs from its copy afterwards.
	 * Returns rows updated, 0 or 1.
	 */
	private int updatePostToMMC(DomainStatisticRow domainStatisticRow, long postedDate)
			throws DBException {
		ContentValues values = new ContentValues();

		// Once a copy equals its counter, for example bytes_in_total 500 copied to
		// last_post_bytes_in_total 500, that pair no longer satisfies selectPostToMMC's comparison
		// until the counter changes again.
		values.put("last_post_bytes_in_total",
				Long.valueOf(domainStatisticRow.getBytesInTotal()));
		values.put("last_post_bytes_in_cachable",
				Long.valueOf(domainStatisticRow.getBytesInCachable()));
		values.put("last_post_bytes_out_total",
				Long.valueOf(domainStatisticRow.getBytesOutTotal()));
		values.put("last_post_bytes_out_cachable",
				Long.valueOf(domainStatisticRow.getBytesOutCachable()));
		values.put("last_post_bytes_out_from_cache",
				Long.valueOf(domainStatisticRow.getBytesOutFromCache()));
		values.put("last_post_bytes_in_from_cache",
				Long.valueOf(domainStatisticRow.getBytesInFromCache()));
		values.put("last_post_requests_total",
				Long.valueOf(domainStatisticRow.getRequests()));
		values.put("last_post_requests_cachable",
				Long.valueOf(domainStatisticRow.getRequestsCachable()));
		values.put("last_post_responses_chunked_processed",
				Long.valueOf(domainStatisticRow.getResponsesChunkedProcessed()));
		values.put("last_post_bytes_in_from_network_chunked_processed",
				Long.valueOf(domainStatisticRow
						.getBytesInFromNetworkChunkedProcessed()));
		values.put("last_post_open_connections_count",
				Long.valueOf(domainStatisticRow.getOpenConnectionCount()));
		values.put("last_post_open_connections_duration",
				Long.valueOf(domainStatisticRow.getOpenConnectionDuration()));
		values.put("last_post_requests_served_from_cache",
				Long.valueOf(domainStatisticRow.getRequestsServedFromCache()));
		values.put("last_post_duration_millis",
				Long.valueOf(domainStatisticRow.getDurationMillis()));
		values.put("last_post_duration_millis_from_cache",
				Long.valueOf(domainStatisticRow.getDurationMillisFromCache()));

		values.put("last_post_original_content_length_from_network",
				Long.valueOf(domainStatisticRow.getOriginalContentLengthFromNetwork()));

		values.put("last_post_compressed_content_length_from_network",
				Long.valueOf(domainStatisticRow.getCompressedContentLengthFromNetwork()));

		values.put("last_post_compressed_requests_total",
				Long.valueOf(domainStatisticRow.getCompressedRequestsTotal()));

		values.put("last_post_compressed_requests_larger_than_original",
				Long.valueOf(domainStatisticRow.getCompressedRequestsLargerThanOriginal()));

		// postedDate is written as the row's new post_to_mmc_date, the value selectPostToMMC
		// compares against its first bound argument.
		values.put("post_to_mmc_date", Long.valueOf(postedDate));

		int updated = 0;
		try {
			// Failures are wrapped in DBException here; markAsPostedToMMC catches and wraps them
			// once more.
			updated = this.database.update("domain_statistic", values, "_id=?",
					new String[] { String.valueOf(domainStatisticRow.getId()) });
		} catch (Throwable t) {
			LOGGER.error("Database error", t);
			throw new DBException(t);
		}
		return updated;
	}

	/**
	 * Overwrites every column of the row with the given _id from the object, except create_date,
	 * and returns rows changed: 1 on a match, 0 when the id is absent.
	 */
	@Override
	public int update(DomainStatisticRow domainStatisticRow) throws DBException {

		ContentValues values = new ContentValues();

		// domain is rewritten too, so an object with a changed domain moves the row to that
		// domain.
		values.put("domain", domainStatisticRow.getDomain());

		values.put("stat_source", domainStatisticRow.getStatSource());
		values.put("stat_source_name", domainStatisticRow.getStatSourceName());

		// Same encoding as create: NULL for a missing connection type, else its ordinal.
		values.put(
				"connection_type",
				domainStatisticRow.getConnectionType() == null ? null
						: Long.valueOf(domainStatisticRow.getConnectionType()
								.ordinal()));
		// A null sub-type is stored as "UNKNOWN", as in create.
		values.put(
				"connection_sub_type",
				domainStatisticRow.getConnectionSubType() == null ? "UNKNOWN"
						: domainStatisticRow.getConnectionSubType());
		long tunnelledValue = 0L;
		if (domainStatisticRow.isTunnelled()) {
			tunnelledValue = 1L;
		}
		values.put("is_tunnelled", Long.valueOf(tunnelledValue));

		long domainCachedValue = 0L;
		if (domainStatisticRow.isDomainCached()) {
			domainCachedValue = 1L;
		}
		values.put("is_domain_cached", Long.valueOf(domainCachedValue));

		values.put("operating_mode", domainStatisticRow.getOperatingMode());
		values.put("optimization_level",
				Integer.valueOf(domainStatisticRow.getOptimizationLevel()));

		values.put("server_region_host",
				domainStatisticRow.getServerRegionHost());
		values.put("server_region_port",
				Integer.valueOf(domainStatisticRow.getServerRegionPort()));

		values.put("bytes_in_total",
				Long.valueOf(domainStatisticRow.getBytesInTotal()));

		values.put("bytes_in_cachable",
				Long.valueOf(domainStatisticRow.getBytesInCachable()));

		values.put("bytes_out_total",
				Long.valueOf(domainStatisticRow.getBytesOutTotal()));

		values.put("bytes_out_cachable",
				Long.valueOf(domainStatisticRow.getBytesOutCachable()));

		values.put("bytes_out_from_cache",
				Long.valueOf(domainStatisticRow.getBytesOutFromCache()));
		values.put("bytes_in_from_cache",
				Long.valueOf(domainStatisticRow.getBytesInFromCache()));

		values.put("requests_total",
				Long.valueOf(domainStatisticRow.getRequests()));

		values.put("requests_cachable",
				Long.valueOf(domainStatisticRow.getRequestsCachable()));

		values.put("responses_chunked_processed",
				Long.valueOf(domainStatisticRow.getResponsesChunkedProcessed()));

		values.put("bytes_in_from_network_chunked_processed", Long
				.valueOf(domainStatisticRow
						.getBytesInFromNetworkChunkedProcessed()));

		values.put("open_connections_count",
				Long.valueOf(domainStatisticRow.getOpenConnectionCount()));

		values.put("open_connections_duration",
				Long.valueOf(domainStatisticRow.getOpenConnectionDuration()));

		values.put("duration_millis",
				Long.valueOf(domainStatisticRow.getDurationMillis()));

		values.put("duration_millis_from_cache",
				Long.valueOf(domainStatisticRow.getDurationMillisFromCache()));

		values.put("last_post_bytes_in_total",
				Long.valueOf(domainStatisticRow.getLastPostBytesInTotal()));

		values.put("last_post_bytes_in_cachable",
				Long.valueOf(domainStatisticRow.getLastPostBytesInCachable()));

		values.put("last_post_bytes_out_total",
				Long.valueOf(domainStatisticRow.getLastPostBytesOutTotal()));

		values.put("last_post_bytes_out_cachable", Long
				.valueOf(domainStatisticRow.getLastPostBytesOutCachable()));

		values.put("last_post_bytes_out_from_cache", Long
				.valueOf(domainStatisticRow.getLastPostBytesOutFromCache()));

		values.put("last_post_bytes_in_from_cache",
				Long.valueOf(domainStatisticRow.getLastPostBytesInFromCache()));

		values.put("last_post_requests_total",
				Long.valueOf(domainStatisticRow.getLastPostRequests()));

		values.put("last_post_requests_cachable",
				Long.valueOf(domainStatisticRow.getLastPostRequestsCachable()));

		values.put("last_post_responses_chunked_processed", Long
				.valueOf(domainStatisticRow
						.getLastPostResponsesChunkedProcessed()));

		values.put("last_post_bytes_in_from_network_chunked_processed", Long
				.valueOf(domainStatisticRow
						.getLastPostBytesInFromNetworkChunkedProcessed()));

		values.put("last_post_open_connections_count", Long
				.valueOf(domainStatisticRow.getLastPostOpenConnectionCount()));

		values.put("last_post_open_connections_duration", Long
				.valueOf(domainStatisticRow.getLastPostOpenConnectionDuration()));

		values.put("last_post_duration_millis",
				Long.valueOf(domainStatisticRow.getLastPostDurationMillis()));

		values.put("last_post_duration_millis_from_cache", Long
				.valueOf(domainStatisticRow.getLastPostDurationMillisFromCache()));

		// update_date is always set to the current time, ignoring whatever value the object holds.
		values.put("update_date", Long.valueOf(new Date().getTime()));

		// post_to_mmc_date is copied back from the object unchanged, so a plain update does not
		// alter the posting mark.
		values.put("post_to_mmc_date",
				Long.valueOf(domainStatisticRow.getPostToMmcDate()));

		values.put("last_post_requests_served_from_cache", Long
				.valueOf(domainStatisticRow
						.getLastPostRequestsServedFromCache()));

		values.put("requests_served_from_cache",
				Long.valueOf(domainStatisticRow
						.getRequestsServedFromCache()));

		values.put("original_content_length_from_network",
				Long.valueOf(domainStatisticRow.getOriginalContentLengthFromNetwork()));

		values.put("compressed_content_length_from_network",
				Long.valueOf(domainStatisticRow.getCompressedContentLengthFromNetwork()));

		values.put("compressed_requests_total",
				Long.valueOf(domainStatisticRow.getCompressedRequestsTotal()));

		values.put("compressed_requests_larger_than_original",
				Long.valueOf(domainStatisticRow.getCompressedRequestsLargerThanOriginal()));
		values.put("last_post_original_content_length_from_network",
				Long.valueOf(domainStatisticRow.
						getLastPostOriginalContentLengthFromNetwork()));

		values.put("last_post_compressed_content_length_from_network",
				Long.valueOf(domainStatisticRow.
						getLastPostCompressedContentLengthFromNetwork()));

		values.put("last_post_compressed_requests_total",
				Long.valueOf(domainStatisticRow.
						getLastPostCompressedRequestsTotal()));

		values.put("last_post_compressed_requests_larger_than_original",
				Long.valueOf(domainStatisticRow.
						getLastPostCompressedRequestsLargerThanOriginal()));

		int updated = 0;
		try {
			// _id is passed as a bound string argument; SQLite compares it numerically against the
			// integer key.
			updated = this.database.update("domain_statistic", values, "_id=?",
					new String[] { String
							.valueOf(domainStatisticRow.getId()) });
		} catch (Throwable t) {
			LOGGER.error("Database error", t);
			throw new DBException(t);
		}

		return updated;
	}

	/**
	 * Selects rows due for posting, oldest update_date first, up to hardLimit rows. A row
	 * qualifies when post_to_mmc_date differs from timeWindow, update_date is 0 or below
	 * timeWindow, and at least one counter in the listed pairs differs from its last_post_ copy.
	 * Example: timeWindow 1000 and a row with update_date 900, post_to_mmc_date 0 and
	 * bytes_in_total 500 against a copy of 300 is selected.
	 */
	@Override
	public List<DomainStatisticRow> selectPostToMMC(long mmcThreshold,
			long timeWindow, String hardLimit) throws DBException {
		Cursor cursor = null;

		List<DomainStatisticRow> domainRows = new ArrayList<DomainStatisticRow>();

		try {

			// Both placeholders are bound to timeWindow, and hardLimit is used as the LIMIT text.
			cursor = this.database
					.query("domain_statistic",
							ALL_COLUMNS,
							"post_to_mmc_date != ? AND ((update_date = 0 OR update_date < ?) AND (bytes_in_total != last_post_bytes_in_total OR bytes_in_cachable != last_post_bytes_in_cachable OR bytes_out_total != last_post_bytes_out_total OR bytes_out_cachable != last_post_bytes_out_cachable OR bytes_out_from_cache != last_post_bytes_out_from_cache OR bytes_in_from_cache != last_post_bytes_in_from_cache OR requests_total != last_post_requests_total OR requests_cachable != last_post_requests_cachable OR responses_chunked_processed != last_post_responses_chunked_processed OR bytes_in_from_network_chunked_processed != last_post_bytes_in_from_network_chunked_processed OR open_connections_count != last_post_open_connections_count OR open_connections_duration != last_post_open_connections_duration OR duration_millis != last_post_duration_millis OR duration_millis_from_cache != last_post_duration_millis_from_cache))",
							new String[] { String.valueOf(timeWindow),
									String.valueOf(timeWindow) }, null,
							null, "update_date", hardLimit);

			// When no row qualifies the list stays empty and is returned as such.
			if (cursor.moveToFirst()) {
				do {
					DomainStatisticRow domainRow = cursorToDomainStatistic(cursor);
					domainRows.add(domainRow);
				} while (cursor.moveToNext());
			}

			return domainRows;
		} catch (Throwable t) {
			LOGGER.error("Database error", t);
			throw new DBException(t);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
