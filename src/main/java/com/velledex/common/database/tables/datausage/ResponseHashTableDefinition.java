/*
 * Defines the schema of the response_hash table: an autoincrement integer key plus three not-null
 * columns (account uid, a text hash and an integer size), and one composite index over those
 * three. The constructor passes the name and columns to TableDefinition, and getIndexes supplies
 * the index statement.
 */
package com.velledex.common.database.tables.datausage;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.TableDefinition;

public class ResponseHashTableDefinition extends TableDefinition
{
    public final static String TABLE_NAME = "response_hash";
    
    public final static String COLUMN_ID = "_id";
    public final static String COLUMN_ACCOUNTUID = "account_uid";
    public final static String COLUMN_RESPONSEHASH = "response_hash";
    public final static String COLUMN_RESPONSESIZE = "response_size";    
    
    public final static ColumnDefinition[] COLUMN_DEFINITIONS = new ColumnDefinition[] {
        new ColumnDefinition(COLUMN_ID, ColumnDefinition.DataType.INTEGER, "primary key autoincrement" ),
        new ColumnDefinition(COLUMN_ACCOUNTUID, ColumnDefinition.DataType.INTEGER, "not null" ),
        new ColumnDefinition(COLUMN_RESPONSEHASH, ColumnDefinition.DataType.TEXT, "not null" ),
        new ColumnDefinition(COLUMN_RESPONSESIZE, ColumnDefinition.DataType.INTEGER, "not null" ),        
    };
    
    
    /**
     * The one index lists account_uid first, then response_hash, then response_size, so lookups
     * that filter on account_uid alone, or on it plus the columns after it, can use the index.
     */
    public static final String[] INDEX_STATEMENTS = new String[] {       
        "create index idx_response_hash_account_uid_response_hash_response_size on response_hash(account_uid,response_hash,response_size)"          
    };

    public ResponseHashTableDefinition()
    {
        super(TABLE_NAME, COLUMN_DEFINITIONS);
    }
    
    @Override
    public String [] getIndexes()
    {
       // Returns the shared static array itself, not a copy, so writing into the result changes
       // the index list that every instance reports.
       return INDEX_STATEMENTS;
    }     
}
