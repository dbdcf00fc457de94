/*
 * Describes the domain_statistic table, whose rows hold per-domain traffic, cache and compression
 * counters, a second set of last_post_ counters and three dates. The column name constants feed
 * COLUMN_DEFINITIONS, and the base TableDefinition constructor turns that array into a single
 * create table statement, available through toString. INDEX_STATEMENTS holds three create index
 * statements that getIndexes returns; because they name the table, they can only succeed after
 * that create statement has run. A second constructor lets the class be built with a different
 * table name and columns while keeping the same index list.
 */
package com.velledex.common.database.tables.datausage;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.TableDefinition;

public class DomainStatisticTableDefinition extends TableDefinition {

    /**
     * Used by the default constructor and when INDEX_STATEMENTS is built, so changing it renames
     * the table and every index together.
     */
    public static final String TABLE_NAME = "domain_statistic";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DOMAIN = "domain";
    public static final String COLUMN_STAT_SOURCE = "stat_source";
    public static final String COLUMN_STAT_SOURCE_NAME = "stat_source_name";
    /**
     * connection_type is an INTEGER that may be null, while connection_sub_type is TEXT and not
     * null, so the two are stored differently although they sit side by side.
     */
    public static final String COLUMN_CONNECTION_TYPE = "connection_type";
    public static final String COLUMN_CONNECTION_SUB_TYPE = "connection_sub_type";
    /**
     * is_tunnelled and is_domain_cached are INTEGER columns declared not null, so every insert
     * must supply a number for each.
     */
    public static final String COLUMN_IS_TUNNELLED = "is_tunnelled";
    public static final String COLUMN_OPERATING_MODE = "operating_mode";
    public static final String COLUMN_IS_DOMAIN_CACHED = "is_domain_cached";
    public static final String COLUMN_OPTIMIZATION_LEVEL = "optimization_level";
    /**
     * The region host is nullable text but the port is a not-null INTEGER, so a row without a host
     * still needs a port number.
     */
    public static final String COLUMN_SERVER_REGION_HOST = "server_region_host";
    public static final String COLUMN_SERVER_REGION_PORT = "server_region_port";
    /**
     * Constant names and SQL names differ from here on: COLUMN_BYTES_IN holds "bytes_in_total" and
     * COLUMN_REQUESTS holds "requests_total". SQL must therefore be built from the constants'
     * values, not their identifiers.
     */
    public static final String COLUMN_BYTES_IN = "bytes_in_total";
    public static final String COLUMN_BYTES_IN_CACHABLE = "bytes_in_cachable";
    public static final String COLUMN_BYTES_OUT = "bytes_out_total";
    public static final String COLUMN_BYTES_OUT_CACHABLE = "bytes_out_cachable";
    public static final String COLUMN_BYTES_OUT_FROM_CACHE = "bytes_out_from_cache";
    public static final String COLUMN_BYTES_IN_FROM_CACHE = "bytes_in_from_cache";
    public static final String COLUMN_REQUESTS = "requests_total";
    public static final String COLUMN_REQUESTS_CACHABLE = "requests_cachable";
    /**
     * Both chunked_processed counters are declared null, so rows may leave them out, unlike the
     * not-null counters around them.
     */
    public static final String COLUMN_RESPONSES_CHUNKED_PROCESSED = "responses_chunked_processed";
    public static final String COLUMN_BYTES_IN_FROM_NETWORK_CHUNKED_PROCESSED = "bytes_in_from_network_chunked_processed";
    public static final String COLUMN_OPEN_CONNECTIONS_COUNT = "open_connections_count";
    public static final String COLUMN_OPEN_CONNECTIONS_DURATION = "open_connections_duration";
    public static final String COLUMN_REQUESTS_SERVED_FROM_CACHE = "requests_served_from_cache";
    public static final String COLUMN_DURATION_MILLIS = "duration_millis";
    public static final String COLUMN_DURATION_MILLIS_FROM_CACHE = "duration_millis_from_cache";
    /**
     * Each last_post_ constant mirrors one counter above, with a last_post_ prefix on its SQL
     * name; for example, bytes_in_total pairs with last_post_bytes_in_total. The column array
     * lists both sets in the same order.
     */
    public static final String COLUMN_LAST_POST_BYTES_IN = "last_post_bytes_in_total";
    public static final String COLUMN_LAST_POST_BYTES_IN_CACHABLE = "last_post_bytes_in_cachable";
    public static final String COLUMN_LAST_POST_BYTES_OUT = "last_post_bytes_out_total";
    public static final String COLUMN_LAST_POST_BYTES_OUT_CACHABLE = "last_post_bytes_out_cachable";
    public static final String COLUMN_LAST_POST_BYTES_OUT_FROM_CACHE = "last_post_bytes_out_from_cache";
    public static final String COLUMN_LAST_POST_BYTES_IN_FROM_CACHE = "last_post_bytes_in_from_cache";
    public static final String COLUMN_LAST_POST_REQUESTS = "last_post_requests_total";
    public static final String COLUMN_LAST_POST_REQUESTS_CACHABLE = "last_post_requests_cachable";
    public static final String COLUMN_LAST_POST_RESPONSES_CHUNKED_PROCESSED = "last_post_responses_chunked_processed";
    public static final String COLUMN_LAST_POST_BYTES_IN_FROM_NETWORK_CHUNKED_PROCESSED = "last_post_bytes_in_from_network_chunked_processed";
    public static final String COLUMN_LAST_POST_OPEN_CONNECTIONS_COUNT = "last_post_open_connections_count";
    public static final String COLUMN_LAST_POST_OPEN_CONNECTIONS_DURATION = "last_post_open_connections_duration";
    public static final String COLUMN_LAST_POST_REQUESTS_SERVED_FROM_CACHE = "last_post_requests_served_from_cache";
    public static final String COLUMN_LAST_POST_DURATION_MILLIS = "last_post_duration_millis";
    public static final String COLUMN_LAST_POST_DURATION_MILLIS_FROM_CACHE = "last_post_duration_millis_from_cache";
    /**
     * All three date columns are INTEGER and not null, so each row needs a numeric value for every
     * one of them, post_to_mmc_date included.
     */
    public static final String COLUMN_CREATE_DATE = "create_date";
    public static final String COLUMN_UPDATE_DATE = "update_date";
    public static final String COLUMN_POST_TO_MMC_DATE = "post_to_mmc_date";
    /**
     * The content length and compressed request counters follow the same pattern as the earlier
     * block: four totals here, then their four last_post_ twins below.
     */
    public static final String COLUMN_ORIGINAL_CONTENT_LENGTH_FROM_NETWORK = "original_content_length_from_network";
    public static final String COLUMN_COMPRESSED_CONTENT_LENGTH_FROM_NETWORK = "compressed_content_length_from_network";
    public static final String COLUMN_COMPRESSED_REQUESTS_TOTAL = "compressed_requests_total";
    public static final String COLUMN_COMPRESSED_REQUESTS_LARGER_THAN_ORIGINAL = "compressed_requests_larger_than_original";
    public static final String COLUMN_LAST_POST_ORIGINAL_CONTENT_LENGTH_FROM_NETWORK = "last_post_original_content_length_from_network";
    public static final String COLUMN_LAST_POST_COMPRESSED_CONTENT_LENGTH_FROM_NETWORK = "last_post_compressed_content_length_from_network";
    public static final String COLUMN_LAST_POST_COMPRESSED_REQUESTS_TOTAL = "last_post_compressed_requests_total";
    public static final String COLUMN_LAST_POST_COMPRESSED_REQUESTS_LARGER_THAN_ORIGINAL = "last_post_compressed_requests_larger_than_original";


    /**
     * Array order is the column order of the generated create statement, and it matches the
     * constant order above. Only _id carries a key constraint. stat_source, stat_source_name,
     * connection_type, server_region_host and the four chunked_processed columns are declared
     * null; every other column is not null. Because ColumnDefinition.toString appends the
     * constraint text, the entry (COLUMN_DOMAIN, TEXT, "not null") adds "domain text not null" to
     * the statement.
     */
    public static final ColumnDefinition[] COLUMN_DEFINITIONS = new ColumnDefinition[] {
        new ColumnDefinition(COLUMN_ID, DataType.INTEGER, "primary key autoincrement"),
        new ColumnDefinition(COLUMN_DOMAIN, DataType.TEXT, "not null"),
        new ColumnDefinition(COLUMN_STAT_SOURCE, DataType.TEXT, "null"),
        new ColumnDefinition(COLUMN_STAT_SOURCE_NAME, DataType.TEXT, "null"),
        new ColumnDefinition(COLUMN_CONNECTION_TYPE, DataType.INTEGER, "null"),
        new ColumnDefinition(COLUMN_CONNECTION_SUB_TYPE, DataType.TEXT, "not null"),
        new ColumnDefinition(COLUMN_IS_TUNNELLED, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_OPERATING_MODE, DataType.TEXT, "not null"),
        new ColumnDefinition(COLUMN_IS_DOMAIN_CACHED, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_OPTIMIZATION_LEVEL, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_SERVER_REGION_HOST, DataType.TEXT, "null"),
        new ColumnDefinition(COLUMN_SERVER_REGION_PORT, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_BYTES_IN, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_BYTES_IN_CACHABLE, DataType.INTEGER, "not null"),    
        new ColumnDefinition(COLUMN_BYTES_OUT, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_BYTES_OUT_CACHABLE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_BYTES_OUT_FROM_CACHE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_BYTES_IN_FROM_CACHE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_REQUESTS, DataType.INTEGER, "not null"),        
        new ColumnDefinition(COLUMN_REQUESTS_CACHABLE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_RESPONSES_CHUNKED_PROCESSED, DataType.INTEGER, "null"),
        new ColumnDefinition(COLUMN_BYTES_IN_FROM_NETWORK_CHUNKED_PROCESSED, DataType.INTEGER, "null"),
        new ColumnDefinition(COLUMN_OPEN_CONNECTIONS_COUNT, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_OPEN_CONNECTIONS_DURATION, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_REQUESTS_SERVED_FROM_CACHE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_DURATION_MILLIS, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_DURATION_MILLIS_FROM_CACHE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_BYTES_IN, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_BYTES_IN_CACHABLE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_BYTES_OUT, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_BYTES_OUT_CACHABLE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_BYTES_OUT_FROM_CACHE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_BYTES_IN_FROM_CACHE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_REQUESTS, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_REQUESTS_CACHABLE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_RESPONSES_CHUNKED_PROCESSED, DataType.INTEGER, "null"),
        new ColumnDefinition(COLUMN_LAST_POST_BYTES_IN_FROM_NETWORK_CHUNKED_PROCESSED, DataType.INTEGER, "null"),
        new ColumnDefinition(COLUMN_LAST_POST_OPEN_CONNECTIONS_COUNT, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_OPEN_CONNECTIONS_DURATION, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_REQUESTS_SERVED_FROM_CACHE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_DURATION_MILLIS, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_DURATION_MILLIS_FROM_CACHE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_CREATE_DATE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_UPDATE_DATE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_POST_TO_MMC_DATE, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_ORIGINAL_CONTENT_LENGTH_FROM_NETWORK, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_COMPRESSED_CONTENT_LENGTH_FROM_NETWORK, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_COMPRESSED_REQUESTS_TOTAL, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_COMPRESSED_REQUESTS_LARGER_THAN_ORIGINAL, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_ORIGINAL_CONTENT_LENGTH_FROM_NETWORK, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_COMPRESSED_CONTENT_LENGTH_FROM_NETWORK, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_COMPRESSED_REQUESTS_TOTAL, DataType.INTEGER, "not null"),
        new ColumnDefinition(COLUMN_LAST_POST_COMPRESSED_REQUESTS_LARGER_THAN_ORIGINAL, DataType.INTEGER, "not null")
    };

    /**
     * Built by string concatenation when the class loads; the first entry becomes "create index
     * idx_domain_statistic_domain on domain_statistic(domain)". The entries use only this class's
     * TABLE_NAME, never a tableName passed to the second constructor, so an instance built under
     * another name still returns statements for domain_statistic.
     */
    public static final String[] INDEX_STATEMENTS
            = new String[] { "create index idx_" + TABLE_NAME + "_domain on " + TABLE_NAME + "(" + COLUMN_DOMAIN + ")",
                             "create index idx_" + TABLE_NAME + "_requests_cachable on " + TABLE_NAME + "(" + COLUMN_REQUESTS_CACHABLE + ")",
                             "create index idx_" + TABLE_NAME + "_update_date on " + TABLE_NAME + "(" + COLUMN_UPDATE_DATE + ")" };

    /**
     * Builds the standard table from TABLE_NAME and COLUMN_DEFINITIONS.
     */
    public DomainStatisticTableDefinition() {
        super(TABLE_NAME, COLUMN_DEFINITIONS);
    }

    /**
     * Passes any table name and columns straight to the base class. The create statement follows
     * these arguments, but getIndexes still returns the domain_statistic index statements.
     */
    public DomainStatisticTableDefinition(String tableName, ColumnDefinition[] definitions) {
        super(tableName, definitions);
    }

    /**
     * Overrides the base class's null result. It returns the shared static array itself, so a
     * change to any element is seen by every caller.
     */
    @Override
    public String[] getIndexes() {
        return INDEX_STATEMENTS;
    }
}
