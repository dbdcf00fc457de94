package com.velledex.common.database.tables.datausage;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.TableDefinition;

/**
 * Resource Statistics table definition that holds resource statistics
 * collected as part of domain statistics.
 *
 */
public class ResourceStatisticTableDefinition extends TableDefinition {
    /**
     * The //$NON-NLS-n$ markers tell Eclipse not to flag these strings for externalization.
     */
    public static final String TABLE_NAME = "resource_statistic"; //$NON-NLS-1$

    public static final String COLUMN_ID = "_id"; //$NON-NLS-1$
    public static final String COLUMN_RESOURCE_NAME = "resource_name"; //$NON-NLS-1$
    public static final String COLUMN_DOMAIN = "domain"; //$NON-NLS-1$
    public static final String COLUMN_REQUESTS = "requests"; //$NON-NLS-1$
    public static final String COLUMN_BYTES_IN = "bytes_in"; //$NON-NLS-1$
    public static final String COLUMN_BYTES_OUT = "bytes_out"; //$NON-NLS-1$
    public static final String COLUMN_LAST_REQUEST_DATE = "last_request_date"; //$NON-NLS-1$

    /**
     * Private, unlike the column arrays of the other tables, so only this class builds from it.
     * Besides _id, every column needs a value on insert.
     */
    private static final ColumnDefinition[] COLUMN_DEFINITIONS = new ColumnDefinition[] {
            /* auto increment db */
            new ColumnDefinition(COLUMN_ID, DataType.INTEGER, "primary key autoincrement"), //$NON-NLS-1$
            /* Resource name */
            new ColumnDefinition(COLUMN_RESOURCE_NAME, DataType.TEXT, "not null"), //$NON-NLS-1$
            /* Domain containing resource */
            new ColumnDefinition(COLUMN_DOMAIN, DataType.TEXT, "not null"), //$NON-NLS-1$
            /* number of times this resource was accessed */
            new ColumnDefinition(COLUMN_REQUESTS, DataType.INTEGER, "not null"), //$NON-NLS-1$
            /* downloaded resource size */
            new ColumnDefinition(COLUMN_BYTES_IN, DataType.INTEGER, "not null"), //$NON-NLS-1$
            /* uploaded resource size */
            new ColumnDefinition(COLUMN_BYTES_OUT, DataType.INTEGER, "not null"), //$NON-NLS-1$
            /* timestamp of the last request */
            new ColumnDefinition(COLUMN_LAST_REQUEST_DATE, DataType.INTEGER, "not null") }; //$NON-NLS-1$

    /**
     * Five statements; the trailing comma adds no element. getIndexes returns them.
     */
    public static final String[] INDEX_STATEMENTS = new String[] {
            "create index idx_" + TABLE_NAME + "_domain on " + TABLE_NAME + "(" + COLUMN_DOMAIN + ")", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

            "create index idx_" + TABLE_NAME + "_resource_name on " + TABLE_NAME + "(" + COLUMN_RESOURCE_NAME + ")", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

            "create index idx_" + TABLE_NAME + "_requests on " + TABLE_NAME + "(" + COLUMN_REQUESTS + ")", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

            "create index idx_" + TABLE_NAME + "_bytes_out on " + TABLE_NAME + "(" + COLUMN_BYTES_OUT + ")", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

            "create index idx_" + TABLE_NAME + "_last_request_date on " + TABLE_NAME + "(" + COLUMN_LAST_REQUEST_DATE + ")", }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

    public ResourceStatisticTableDefinition() {
        super(TABLE_NAME, COLUMN_DEFINITIONS);
    }

    @Override
    public String[] getIndexes() {
        return INDEX_STATEMENTS;
    }
}
