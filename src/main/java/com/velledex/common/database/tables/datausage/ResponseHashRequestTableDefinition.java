package com.velledex.common.database.tables.datausage;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.ForeignKeyDefinition;
import com.velledex.common.database.tables.TableDefinition;

/**
 * Response hash requested url and custom user headers
 * 
 *
 */
public class ResponseHashRequestTableDefinition extends TableDefinition {
    

    /* table name for storing hash requests */
    public static final String TABLE_NAME = "response_hash_request";
    
    /* auto incrementing ID */
    public static final String COLUMN_ID = "_id";
    /* requested url */
    public static final String COLUMN_REQUESTURL = "request_url";
    /* request headers concatenated to a string */
    public static final String COLUMN_REQUESTHEADERS = "request_headers";
    /* id of the referenced response hash */
    public static final String COLUMN_HASHID = "hash_id";
    
    /**
     * Database table definition table and columns.
     */
    public static final ColumnDefinition[] COLUMN_DEFINITIONS = new ColumnDefinition[] {
        /* auto incrementing IDs */
        new ColumnDefinition(COLUMN_ID, DataType.INTEGER, "primary key autoincrement"),
        /* requested url */
        new ColumnDefinition(COLUMN_REQUESTURL, DataType.TEXT, "not null"),
        /* request headers concatenated to a string */
        new ColumnDefinition(COLUMN_REQUESTHEADERS, DataType.TEXT, "not null"),
        /* id of the referenced response hash */
        new ColumnDefinition(COLUMN_HASHID, DataType.INTEGER, null),
        /* reference values with foreign key and value pair */
        new ForeignKeyDefinition(COLUMN_HASHID, "response_hash", "_id")
    };
    
    /**
     * One index over the three columns in this order. The '_', '(' and ',' chars join as text
     * because each sits to the right of a String. getIndexes returns it.
     */
    public static final String[] INDEX_STATEMENTS
        = new String[] { "create index idx_" + TABLE_NAME + "_" + COLUMN_REQUESTURL + '_' + COLUMN_REQUESTHEADERS + '_' + COLUMN_HASHID + " on "
                       + TABLE_NAME + '(' + COLUMN_REQUESTURL + ',' + COLUMN_REQUESTHEADERS + ',' + COLUMN_HASHID + ')' };

    
    /**
     * hash_id is declared without other, so it may be null and its text ends in "integer ". The
     * foreign key entry renders as a table constraint and must stay last in the column list.
     */
    public ResponseHashRequestTableDefinition() {
        super(TABLE_NAME, COLUMN_DEFINITIONS);
    }

    @Override
    public String[] getIndexes() {
        return INDEX_STATEMENTS;
    }
}
