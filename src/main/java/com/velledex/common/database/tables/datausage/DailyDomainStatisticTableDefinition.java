/*
 * Defines the daily_domain_statistic table. It has five columns, which go to the base constructor
 * that builds the create statement, plus three fixed create index statements that getIndexes
 * returns. The column names are public constants so other code can refer to them. The index
 * statements, however, spell the table and column names literally, so changing a constant leaves
 * them unchanged.
 */
package com.velledex.common.database.tables.datausage;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.TableDefinition;

public class DailyDomainStatisticTableDefinition extends TableDefinition {

    public static final String TABLE_NAME = "daily_domain_statistic";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DOMAIN = "domain";
    public static final String COLUMN_BYTES_FROM_CACHE = "bytes_from_cache";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_CONNECTION_TYPE = "connection_type";
    /**
     * Array order sets the column order in the create statement. Apart from the autoincrement key,
     * only connection_type is declared null; the other three columns are not null.
     */
    public static final ColumnDefinition[] COLUMN_DEFINITIONS = new ColumnDefinition[] {
        new ColumnDefinition(COLUMN_ID, DataType.INTEGER, "primary key autoincrement"),
        new ColumnDefinition(COLUMN_DOMAIN, DataType.TEXT, "not null"),
        new ColumnDefinition(COLUMN_BYTES_FROM_CACHE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_TIMESTAMP, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_CONNECTION_TYPE, DataType.INTEGER, "null")};

    public static final String[] INDEX_STATEMENTS
            = new String[] { "create index idx_daily_domain_statistic_domain on daily_domain_statistic(domain)",
                             "create index idx_daily_domain_statistic_timestamp on daily_domain_statistic(timestamp)",
                             "create index idx_daily_domain_statistic_connection_type on daily_domain_statistic(connection_type)"};

    public DailyDomainStatisticTableDefinition() {
        super(TABLE_NAME, COLUMN_DEFINITIONS);
    }

    /**
     * Returns the shared static array itself, not a copy, so every caller gets the same instance.
     */
    public String[] getIndexes() {
        return INDEX_STATEMENTS;
    }
}
