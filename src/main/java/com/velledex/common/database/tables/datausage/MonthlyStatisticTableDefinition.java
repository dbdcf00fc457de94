package com.velledex.common.database.tables.datausage;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

/**
 * Monthly statistics table holding data created during one calendar month.
 * <br>
 * Statistics items inherited by extension of UserStatisticTableDefinition
 * 
 *
 */
public class MonthlyStatisticTableDefinition extends UserStatisticTableDefinition {
    
    /* table name for storing monthly statistics */
    public static final String TABLE_NAME = "monthly_statistics";
    
    /**
     * The table definition for database table and columns.
     */
    public static final ColumnDefinition[] COLUMN_DEFINITIONS = new ColumnDefinition[] {
        /* auto incrementing IDs */
        new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
        
        /* domain/referer table identifier */
        new ColumnDefinition("referer_domain", DataType.TEXT, "not null"),
        /* what daemon sent this stat item */
        new ColumnDefinition("stat_source", DataType.TEXT, "not null"),
        /* optimization level applied */
        new ColumnDefinition("optimization_level", DataType.INTEGER, "not null"),
        /* Server region the statistics sent over */
        new ColumnDefinition("server_region_host", DataType.TEXT, "null"),
        /* Server region port */
        new ColumnDefinition("server_region_port", DataType.INTEGER, "not null"),
        
        /* bytes downloaded from local cache */
        new ColumnDefinition("bytes_from_cache_total", DataType.INTEGER, "not null"),
        /* total bytes downloaded */
        new ColumnDefinition("bytes_total", DataType.INTEGER, "not null"),
        /* request time for served from local cache */
        new ColumnDefinition("cached_request_time", DataType.INTEGER, "not null"),
        /* request time for served from network */
        new ColumnDefinition("non_cached_request_time", DataType.INTEGER, "not null"),
        /* connection type (enum ordinal) */
        new ColumnDefinition("connection_type", DataType.INTEGER, "null"),
        /* timestamp of this table entry creation */
        new ColumnDefinition("create_date", DataType.INTEGER, "not null"),
        
        /* bytes in original format */
        new ColumnDefinition("original_content_length_from_network", DataType.INTEGER, "not null"),
        /* bytes in compressed format */
        new ColumnDefinition("compressed_content_length_from_network", DataType.INTEGER, "not null"),
        /* total out going bytes encrypted */
        new ColumnDefinition("bytes_out_encrypted", DataType.INTEGER, "not null"),
        /* total in coming bytes encrypted */
        new ColumnDefinition("bytes_in_encrypted", DataType.INTEGER, "not null"),
        /* total out going bytes in plain */
        new ColumnDefinition("bytes_out_non_encrypted", DataType.INTEGER, "not null"),
        /* total in coming bytes in plain */
        new ColumnDefinition("bytes_in_non_encrypted", DataType.INTEGER, "not null")
    };
    
    /**
     * The create statement is built from this class's own name and column list. Column names are
     * written as literals with no constants, so queries must spell them the same way. Here the
     * domain column is named referer_domain, and stat_source is not null.
     */
    public MonthlyStatisticTableDefinition() {
        super(TABLE_NAME, COLUMN_DEFINITIONS);
    }
    
    /* this table has no indexes */
    @Override
    public String[] getIndexes() {
        // Null, not an empty array, so callers have to check for null before creating indexes.
        return null;
    }
}
