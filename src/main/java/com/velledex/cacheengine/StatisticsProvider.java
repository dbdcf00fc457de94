/*
 * Serves read-only savings statistics through a ContentProvider. Its query picks a report by the
 * URI's last path segment and copies each AcctDomain into one row of an in-memory MatrixCursor
 * with the eight columns in COLUMN_NAMES. The COL_* constants are the positions of those columns
 * and index both the vals arrays and the cursor rows. Insert, update and delete change nothing,
 * and getType gives no MIME type. getSavers builds a similar cursor straight from
 * UserStatisticDataSource, querying one time window at a time.
 */
package com.velledex.cacheengine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velledex.cacheengine.statistics.AcctDomain;
import com.velledex.cacheengine.statistics.StatisticsReport;
import com.velledex.common.database.datasources.UserStatisticDataSource;
import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.Row;
import com.velledex.common.datausage.Utils;

import java.util.ArrayList;
import java.util.List;

public class StatisticsProvider extends ContentProvider {

	/**
	 * Selects the calendar step getSavers uses when it builds its window boundaries.
	 */
	enum TimeUnit {
		Daily, Weekly, Monthly
	};

	public static final int COL_SOURCE = 0;
	public static final int COL_NAME = 1;
	public static final int COL_TIMESTAMP = 2;
	public static final int COL_SAVINGS = 3;
	public static final int COL_OPTIMIZATION_LEVEL = 4;
	public static final int COL_SERVER_REGION_HOST = 5;
	public static final int COL_SERVER_REGION_PORT = 6;
	public static final int COL_TOTAL_TRAFFIC = 7;

	/**
	 * The order of these names must match the COL_* indexes, since rows are filled by position and
	 * read back by these names.
	 */
	public static final String[] COLUMN_NAMES = { "source", "domain", "timestamp", "saving",
			"optimization_level", "server_region_host", "server_region_port", "total_traffic" };

	/**
	 * These are the accepted last path segments of the query URI, compared ignoring case; any
	 * other segment gives an empty cursor.
	 */
	public static final String DAILY = "daily";
	public static final String WEEKLY = "weekly";
	public static final String MONTHLY = "monthly";

	/**
	 * Fills the MatrixCursor with the top savers data. You can specify how many unit you want to
	 * analyses. For example if you want to analyses the top savers for last 3 weeks then you will
	 * pass the 3 as units param and pass Weekly as timeUnit.
	 * 
	 * @param cursor
	 *            The {@link MatrixCursor} instance
	 * @param units
	 *            The number of units.
	 * @param timeUnit
	 *            The time unit.
	 */
	private void getSavers(MatrixCursor cursor, int units, TimeUnit timeUnit) {

		// Holds the window boundaries: for units = 3 the loop passes offsets -2, -1 and 0 to
		// Utils.getTimeInMillis, and the current time is appended after them, so the list holds
		// units + 1 points.
		List<Long> timeStampList = new ArrayList<Long>();

		for (int unit = 0; unit < units; unit++) {
			int offset = unit - units + 1;
			switch (timeUnit) {
			case Daily:
				timeStampList.add(Utils.getTimeInMillis(null, null, null, offset, 0, 0, 0, 0));
				break;

			case Weekly:
				timeStampList.add(Utils.getTimeInMillis(null, null, offset, 0, 0, 0, 0, 0));
				break;
			case Monthly:
				timeStampList.add(Utils.getTimeInMillis(null, offset, 0, 0, 0, 0, 0, 0));
				break;
			}

		}

		// Closes the last window at the time of the call, so the newest period ends now.
		timeStampList.add(System.currentTimeMillis());

		UserStatisticDataSource dataSource = new UserStatisticDataSource(getContext());
		// Tracks whether open succeeded, so the finally block closes the source only if it was
		// opened.
		boolean opened = false;

		try {

			dataSource.open();
			opened = true;

			Object[] vals = new Object[COLUMN_NAMES.length];

			// Each pair of neighbouring boundaries is one window, giving units windows; with units
			// = 0 the list holds only the current time and no query runs.
			for (int index = 0; index < timeStampList.size() - 1; index++) {
				List<Row> acctStatsData = dataSource.selectAllGroupByRefererAndStatSource(timeStampList.get(index),
						timeStampList.get(index + 1));

				for (int rowIndex = 0; rowIndex < acctStatsData.size(); rowIndex++) {
					Row row = acctStatsData.get(rowIndex);
					vals[COL_SOURCE] = row.getStatSource();
					vals[COL_NAME] = row.getCreateDate();
					vals[COL_TIMESTAMP] = row.getTotalSavings();
					vals[COL_SAVINGS] = row.getTotalSavings();
					vals[COL_OPTIMIZATION_LEVEL] = row.getOptimizationLevel();
					vals[COL_SERVER_REGION_HOST] = row.getServerRegionHost();
					vals[COL_SERVER_REGION_PORT] = row.getServerRegionPort();
					cursor.addRow(vals);
				}
			}

		} catch (DBException dbException) {
			// the statistics could not be read; the cursor keeps what was added so far
		} finally {
			if (opened) {
				dataSource.close();
			}
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Statistics cannot be changed through this provider, so delete and update report zero
		// rows affected and insert returns null.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// Returning true reports the provider as loaded; nothing is set up here, because getSavers
		// opens its data source on each call.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// The cursor is created with the column names before a report is chosen, so an unmatched
		// URI still returns a cursor with the right columns and no rows.
		MatrixCursor matrix = new MatrixCursor(COLUMN_NAMES);

		StatisticsReport report = new StatisticsReport();

		// Stays null when the segment matches none of the three constants, which skips the copy
		// loop below.
		List<AcctDomain> acctStatsData = null;

		String type = uri.getLastPathSegment();

		if (DAILY.equalsIgnoreCase(type)) {
			acctStatsData = report.getWeeklyTopSaversDataPoints(getContext());
		} else if (WEEKLY.equalsIgnoreCase(type)) {
			acctStatsData = report.getMonthlyTopSaversDataPoints(getContext());
		} else if (MONTHLY.equalsIgnoreCase(type)) {
			acctStatsData = report.getAllTopSaversDataPoints(getContext());
		}

		// One array is reused for every row; all eight slots are overwritten each time, so no
		// value carries from one row into the next.
		Object[] vals = new Object[COLUMN_NAMES.length];

		if (acctStatsData != null) {
			for (int rowIndex = 0; rowIndex < acctStatsData.size(); rowIndex++) {
				AcctDomain acctStat = acctStatsData.get(rowIndex);
				vals[COL_SOURCE] = acctStat.getStatSource();
				vals[COL_NAME] = acctStat.getDomain();
				vals[COL_TIMESTAMP] = acctStat.getCreateDate();
				vals[COL_SAVINGS] = acctStat.getTotalSavings();
				vals[COL_OPTIMIZATION_LEVEL] = acctStat.getOptimizationLevel();
				vals[COL_SERVER_REGION_HOST] = acctStat.getServerRegionHost();
				vals[COL_SERVER_REGION_PORT] = acctStat.getServerRegionPort();
				vals[COL_TOTAL_TRAFFIC] = acctStat.getBytes();
				matrix.addRow(vals);
			}
		}
		return matrix;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
