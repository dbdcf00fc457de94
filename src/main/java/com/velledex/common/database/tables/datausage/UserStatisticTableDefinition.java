/*
 * Declares the user_statistics table: eighteen columns holding per-referer-domain traffic figures,
 * with server_region_host and connection_type the only nullable ones, plus six single-column
 * indexes. The no-argument constructor passes this name and column set up to
 * DomainStatisticTableDefinition. The second constructor accepts any name and columns but keeps
 * this class's getIndexes.
 */
package com.velledex.common.database.tables.datausage;

import com.velledex.common.database.tables.ColumnDefinition;

public class UserStatisticTableDefinition extends DomainStatisticTableDefinition
{

  public final static String TABLE_NAME = "user_statistics";
  
  public final static String COLUMN_REFERER_DOMAIN = "referer_domain";
  /**
   * The Java constant name and the SQL column name differ. Queries must use the string value,
   * bytes_from_cache_total.
   */
  public final static String COLUMN_BYTES_FROM_CACHE = "bytes_from_cache_total";
  public final static String COLUMN_BYTES_TOTAL = "bytes_total";  
  /**
   * Here the constant name puts "cached" last but the column name puts it first. Only the string
   * value reaches SQL.
   */
  public final static String COLUMN_REQUEST_TIME_CACHED = "cached_request_time";
  public final static String COLUMN_REQUEST_TIME_NON_CACHED = "non_cached_request_time";
  public final static String COLUMN_BYTES_IN_ENCRYPTED = "bytes_in_encrypted";
  public final static String COLUMN_BYTES_OUT_ENCRYPTED = "bytes_out_encrypted";
  public final static String COLUMN_BYTES_IN_NON_ENCRYPTED = "bytes_in_non_encrypted";
  public final static String COLUMN_BYTES_OUT_NON_ENCRYPTED = "bytes_out_non_encrypted";
    
    
  /**
   * Several columns, such as stat_source, optimization_level and create_date, appear only as
   * string literals here, with no constant. Renaming one means finding every place that spells it
   * out.
   */
  public static final ColumnDefinition[] COLUMN_DEFINITIONS = new ColumnDefinition[] {
      new ColumnDefinition("_id", ColumnDefinition.DataType.INTEGER, "primary key autoincrement"),
      new ColumnDefinition( COLUMN_REFERER_DOMAIN, ColumnDefinition.DataType.TEXT, "not null" ),
      new ColumnDefinition("stat_source", ColumnDefinition.DataType.TEXT, "not null" ),
      new ColumnDefinition( "optimization_level", ColumnDefinition.DataType.INTEGER, "not null" ),
      new ColumnDefinition("server_region_host", ColumnDefinition.DataType.TEXT, "null" ),
      new ColumnDefinition( "server_region_port", ColumnDefinition.DataType.INTEGER, "not null" ),
      new ColumnDefinition( COLUMN_BYTES_FROM_CACHE, ColumnDefinition.DataType.INTEGER, "not null" ),
      new ColumnDefinition( COLUMN_BYTES_TOTAL, ColumnDefinition.DataType.INTEGER, "not null" ),
      new ColumnDefinition( COLUMN_REQUEST_TIME_CACHED, ColumnDefinition.DataType.INTEGER, "not null" ),
      new ColumnDefinition( COLUMN_REQUEST_TIME_NON_CACHED, ColumnDefinition.DataType.INTEGER, "not null" ),        
      new ColumnDefinition("connection_type", ColumnDefinition.DataType.INTEGER, "null" ),
      new ColumnDefinition( "create_date", ColumnDefinition.DataType.INTEGER, "not null" ),

      new ColumnDefinition( "original_content_length_from_network", ColumnDefinition.DataType.INTEGER, "not null" ),
      new ColumnDefinition( "compressed_content_length_from_network", ColumnDefinition.DataType.INTEGER, "not null" ),
      new ColumnDefinition( COLUMN_BYTES_OUT_ENCRYPTED, ColumnDefinition.DataType.INTEGER, "not null" ),
      new ColumnDefinition( COLUMN_BYTES_IN_ENCRYPTED, ColumnDefinition.DataType.INTEGER, "not null" ),
      new ColumnDefinition( COLUMN_BYTES_OUT_NON_ENCRYPTED, ColumnDefinition.DataType.INTEGER, "not null" ),
      new ColumnDefinition( COLUMN_BYTES_IN_NON_ENCRYPTED, ColumnDefinition.DataType.INTEGER, "not null" )
  };
  
  /**
   * Indexes exist for referer_domain, create_date and the four encryption byte counters. Index
   * names must be unique within the database, so a new statement needs a name not already used
   * here, including the four that begin with id_x.
   */
  public static final String[] INDEX_STATEMENTS = new String[] {
      "create index idx_user_statistics_referer_domain on user_statistics(referer_domain)",      
      "create index idx_user_statistics_create_date on user_statistics(create_date)",      
      "create index id_xuser_statistics_bytes_in_encrypted on user_statistics(bytes_in_encrypted)",
      "create index id_xuser_statistics_bytes_out_encrypted on user_statistics(bytes_out_encrypted)",
      "create index id_xuser_statistics_bytes_in_non_encrypted on user_statistics(bytes_in_non_encrypted)",
      "create index id_xuser_statistics_bytes_out_non_encrypted on user_statistics(bytes_out_non_encrypted)"
  };  
  
  public UserStatisticTableDefinition()
  {
    super(TABLE_NAME, COLUMN_DEFINITIONS);
  }
  
  /**
   * A caller can reuse this class with another table name and column array. getIndexes still
   * returns the statements above, which name user_statistics explicitly.
   */
  public UserStatisticTableDefinition(String table_name, final ColumnDefinition[] column_definitions)
  {
    super(table_name, column_definitions);
  }  
    
  @Override
   public String [] getIndexes()
   {
      // Returns the shared static array, not a copy.
      return INDEX_STATEMENTS;
   }
}
