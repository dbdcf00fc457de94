/*
 * Stores and reads per-domain cached-byte records in the daily_domain_statistic SQLite table,
 * using the writable database that the inherited open() assigns. create inserts one record. The
 * two get overloads sum bytes_from_cache over a time range, one grouped by domain and one grouped
 * by timestamp for a single connection type. getAll returns every record unsummed, and the reset
 * methods delete rows. Each query passes its cursor through one of two row mappers and closes it
 * in a finally block. open() must run first, since until then database is null and each call fails
 * with a DBException wrapping the NullPointerException.
 */
package com.velledex.common.database.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.DailyDomainCachedBytesRow;
import com.velledex.common.database.sqlite.DataUsageOpenHelper;
import com.velledex.utilities.logging.MoboLogger;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class DailyDomainCachedBytesDataSource extends DataSource implements DailyDomainCachedBytesDataSourceAPI
{
    /**
     * Passed to the base class as ALL_COLUMNS; the queries below name their own columns and never
     * read this array.
     */
    private static final String[] COLUMN_NAMES = {
            "_id",
            "domain",
            "date",
            "bytesFromCache"
    };
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DailyDomainCachedBytesDataSource.class.getName());

    /**
     * The context only selects the helper from DataUsageOpenHelper.getInstance; no connection is
     * opened here.
     */
    public DailyDomainCachedBytesDataSource(Object context) {
        super(DataUsageOpenHelper.getInstance(context), COLUMN_NAMES);
    }

    /**
     * Both get overloads use this mapper, and their result sets differ. The domain-grouped query
     * has no connection_type column and the timestamp-grouped query has no domain, so
     * getColumnIndex returns -1 for the absent one and the guarded read skips it. timestamp and
     * bytes_from_cache are read unguarded because both queries select them.
     */
    private DailyDomainCachedBytesRow cursorToDailyDomainCachedBytes(Cursor cursor) {
        DailyDomainCachedBytesRow result = new DailyDomainCachedBytesRow();
        result.setDate(cursor.getLong(cursor.getColumnIndex("timestamp")));
        result.setBytesFromCache(cursor.getLong(cursor.getColumnIndex("bytes_from_cache")));
        try {
            final int connectionTypeIndex = cursor.getColumnIndex("connection_type");
            if (connectionTypeIndex > -1 && !cursor.isNull(connectionTypeIndex)) {
                // The stored integer is an index into ConnectionType.values(). If it falls outside
                // that array, the exception reaches the catch below, the connection type is set to
                // null and the domain read that follows is skipped.
                result.setConnectionType(ConnectionType.values()[(int) cursor.getLong(connectionTypeIndex)]);
            }
            final int domainIndex = cursor.getColumnIndex("domain");
            if (domainIndex > -1 && !cursor.isNull(domainIndex)) {
                result.setDomain(cursor.getString(domainIndex));
            }
        } catch (Throwable t) {
            LOGGER.error("Database error", t);
            result.setConnectionType(null);
        }
        return result;
    }

    /**
     * getAll's query selects all four columns, so connection_type needs only a null check, not the
     * -1 index check. A failed ordinal lookup leaves the connection type null but keeps domain,
     * date and bytes, which were read before the try.
     */
    private DailyDomainCachedBytesRow cursorToDailyDomainCachedBytesAll(Cursor cursor) {
        DailyDomainCachedBytesRow result = new DailyDomainCachedBytesRow();
        result.setDomain(cursor.getString(cursor.getColumnIndex("domain")));
        result.setDate(cursor.getLong(cursor.getColumnIndex("timestamp")));
        result.setBytesFromCache(cursor.getLong(cursor.getColumnIndex("bytes_from_cache")));
        try {
            final int connectionTypeIndex = cursor.getColumnIndex("connection_type");
            if (!cursor.isNull(connectionTypeIndex)) {
                result.setConnectionType(ConnectionType.values()[(int) cursor.getLong(connectionTypeIndex)]);
            }
        } catch (Throwable t) {
            LOGGER.error("Database error", t);
            result.setConnectionType(null);
        }
        return result;
    }

    /**
     * NONE matches rows whose connection_type is NULL or the NONE ordinal. Other types are compared
     * by ordinal, e.g. ordinal 2 gives connection_type=2. A null argument throws NullPointerException at ordinal(),
     * which the typed get wraps as DBException.
     */
    private String makeConnectionTypeWhereClause(ConnectionType connectionType) {
        String result;
        // create stores SQL NULL for a null connection type, so NONE also collects those rows. The
        // ordinal is written into the SQL text rather than bound as an argument.
        if (connectionType == ConnectionType.NONE) {
            result = "(" + "connection_type" + " is null or " + "connection_type" + '=' + connectionType.ordinal() + ")";
        } else {
            result = "connection_type" + '=' + connectionType.ordinal();
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.velledex.common.database.datasources.DailyDomainCachedBytesDataSourceAPI#create(java.lang.String, long, long, com.velverex.agent.messaging.model.ConnectionType)
     */
    @Override
    public void create(String domain, long timestamp, long bytesFromCache, ConnectionType connectionType) throws DBException {
        ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("timestamp", timestamp);
        values.put("bytes_from_cache", bytesFromCache);
        // The ordinal is stored rather than the name, so the mappers' values()[ordinal] lookup
        // returns the same constant only while the enum's order stays unchanged.
        values.put("connection_type", connectionType == null ? null : Long.valueOf(connectionType.ordinal()));
        try {
            // The row id returned by insert is not used; only a thrown error reaches the catch.
            database.insert("daily_domain_statistic", null, values);
        } catch (Throwable t) {
            LOGGER.error("Database error", t);
            throw new DBException(t);
        }
    }

    /* (non-Javadoc)
     * @see com.velledex.common.database.datasources.DailyDomainCachedBytesDataSourceAPI#get(long, long)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List get(long startTime, long endTime) throws DBException {
        List result = new LinkedList();
        Cursor cursor = null;
        try {
            // The range is half-open, with start inclusive and end exclusive. For example, a.com
            // rows at 100 (10 bytes) and 200 (5 bytes) with range 100 to 200 give one a.com row of
            // 10 bytes. timestamp is not aggregated, so SQLite takes it from one row of each
            // group.
            cursor = database.rawQuery("select " + "timestamp" + ", " +
                    "domain" + ", " +
                    "sum(" + "bytes_from_cache" + ") as " + "bytes_from_cache" +
                    " from " + "daily_domain_statistic" +
                    " where " + "timestamp" + ">=? and " +
                    "timestamp" + "<? group by " + "domain", new String[]{String.valueOf(startTime), String.valueOf(endTime)});

            // moveToFirst is false for an empty result, so an empty list is returned rather than
            // null.
            if (cursor.moveToFirst()) {
                do {
                    DailyDomainCachedBytesRow row = cursorToDailyDomainCachedBytes(cursor);
                    result.add(row);
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            LOGGER.error("Database error", t);
            throw new DBException(t);
        } finally {
            // cursor is still null if rawQuery itself threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.velledex.common.database.datasources.DailyDomainCachedBytesDataSourceAPI#get(long, long, com.velverex.agent.messaging.model.ConnectionType)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List get(long startTime, long endTime, ConnectionType connectionType) throws DBException {
        List result = new LinkedList();
        Cursor cursor = null;
        try {
            // Grouped by timestamp, so each row sums all domains for that instant, and domain is
            // not selected. Every row in a group passed the same connection filter, so for types
            // other than NONE the bare connection_type is the same across the group; for NONE it
            // may be NULL or the NONE ordinal.
            cursor = database.rawQuery("select " + "timestamp" + ", " + "connection_type" + ", " +
                    "sum(" + "bytes_from_cache" + ") as " + "bytes_from_cache" +
                    " from " + "daily_domain_statistic" +
                    " where " + makeConnectionTypeWhereClause(connectionType) + " and " +
                    "timestamp" + ">=? and " +
                    "timestamp" + "<? group by " + "timestamp", new String[]{String.valueOf(startTime), String.valueOf(endTime)});

            if (cursor.moveToFirst()) {
                do {
                    // Rows from this query have a connection type but no domain. In a NONE group
                    // whose bare connection_type is NULL, setConnectionType is never called.
                    DailyDomainCachedBytesRow row = cursorToDailyDomainCachedBytes(cursor);
                    result.add(row);
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            LOGGER.error("Database error", t);
            throw new DBException(t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.velledex.common.database.datasources.DailyDomainCachedBytesDataSourceAPI#getAll()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List getAll() throws DBException {
        List result = new LinkedList();
        Cursor cursor = null;
        try {
            // No aggregation here. The empty argument array matches a query with no placeholders.
            cursor = database.rawQuery("select " +
                            "domain" + ", " +
                            "timestamp" + ", " + "bytes_from_cache" + ", " + "connection_type" +
                            " from " + "daily_domain_statistic" + " order by " + "domain" + ", " + "timestamp",
                    new String[]{});

            if (cursor.moveToFirst()) {
                do {
                    DailyDomainCachedBytesRow row = cursorToDailyDomainCachedBytesAll(cursor);
                    result.add(row);
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            LOGGER.error("Database error", t);
            throw new DBException(t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public DataSourceAPI getDataSource() {
        // Returns this same object, so holders of the narrower interface can reach open() and the
        // transaction methods.
        return this;
    }

    /* (non-Javadoc)
     * @see com.velledex.common.database.datasources.DailyDomainCachedBytesDataSourceAPI#reset()
     */
    @Override
    public void reset() throws DBException {
        try {
            // A null where clause deletes every row; the count is only logged.
            int deleteCount = database.delete("daily_domain_statistic", null, null);
            LOGGER.info("Deleted " + deleteCount + " rows from " + "daily_domain_statistic");
        } catch (Throwable t) {
            LOGGER.error("Database error", t);
            throw new DBException(t);
        }
    }

    /**
     * This method is not declared in DailyDomainCachedBytesDataSourceAPI, so it is reachable only
     * through this class. Like reset(), it wraps any failure, including calling it before open(),
     * in DBException.
     */
    public void reset(String domain) throws DBException {
        try {
            // The domain is bound as an argument; a null domain matches rows whose domain is NULL.
            String whereClause = domain == null ? "domain" + " is null" : "domain" + " = ?";
            String[] whereArgs = domain == null ? null : new String[]{domain};
            int deleteCount = database.delete("daily_domain_statistic", whereClause, whereArgs);
            LOGGER.info("Deleted " + deleteCount + " rows from " + "daily_domain_statistic");
        } catch (Throwable t) {
            LOGGER.error("Database error", t);
            throw new DBException(t);
        }
    }
}
