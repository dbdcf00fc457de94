/*
 * Migrates the app's SQLite data-usage database from an older schema version up to version 22 by
 * running a chain of numbered steps in ascending order. Each step is an anonymous DBVersionUpgrade
 * whose applyUpgrade works on the database captured from upgrade's parameters. Every step whose
 * number exceeds oldVersion runs, so a database at version 15 gets steps 16 through 22. All steps
 * share one outer transaction opened at the start of upgrade, and most steps also open a nested
 * transaction of their own. A step returning false commits and ends the chain, which only the
 * version 2 step does, while any SQLException rolls back the whole pass and is rethrown.
 */
package com.velledex.common.database.sqlite.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velledex.common.database.sqlite.DataUsageOpenHelper;
import com.velledex.common.database.tables.TableDefinition;
import com.velledex.common.database.tables.datausage.MonthlyStatisticTableDefinition;
import com.velledex.common.database.tables.datausage.ResponseHashRequestTableDefinition;
import com.velledex.common.database.tables.datausage.ResponseHashTableDefinition;
import com.velledex.common.database.tables.datausage.UserStatisticTableDefinition;
import com.velledex.utilities.ApacheDigestUtils;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

/**
 * Holds no state besides the logger; all work happens in the static upgrade method.
 */
public class DBUpgrader {
  /**
   * Shared by upgrade and every step: each step logs at warn level before it runs, and failures
   * are logged at error level.
   */
  static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DBUpgrader.class.getName());

  /**
   * Contract for one schema step: applyUpgrade returns true to let the chain go on to the next
   * version, or false to make upgrade mark the outer transaction successful and return at once.
   * Failures are signalled by throwing, not by returning false.
   */
  abstract static class DBVersionUpgrade {
    public abstract boolean applyUpgrade();
  }

  /**
   * Runs the steps in order inside one outer transaction, so either every step applied in this
   * pass is committed together or, on an SQLException, none is. oldVersion picks the first step:
   * with 0 or 1 only the version 2 step runs, because it rebuilds everything and stops the chain;
   * with 21 only the version 22 step runs; with 22 no step runs and the empty transaction is
   * committed. dataUsageOpenHelper is used only by the version 2 step.
   */
  public static void upgrade(final SQLiteDatabase database,
                      final int oldVersion,
                      final int newVersion,
                      final DataUsageOpenHelper dataUsageOpenHelper) {
    // The target is fixed by the chain below, which ends at 22; this check runs only when Java
    // assertions are enabled, and otherwise any newVersion is accepted and the database is still
    // brought to 22.
    assert newVersion == 22;
    // Opened before any step so that each step's own beginTransaction nests inside it; on Android
    // a nested transaction ended without a success mark makes the outer one roll back as well.
    database.beginTransaction();
    try {
      // An upgrade returning false commits and ends the upgrade sequence
      if (oldVersion < 2) {
        LOGGER.warn("Applying DB version 2 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            // Drops every table listed in the open helper's definitions, whatever its current
            // shape, so data from versions below 2 is discarded rather than converted.
            for (final TableDefinition tableDefinition : DataUsageOpenHelper.TABLE_DEFINITIONS) {
              try {
                database.execSQL("drop table if exists " + tableDefinition.getTableName());
              } catch (final SQLException ex) {
                // Logs the failing table definition, then rethrows so the outer catch logs again
                // and rolls back the outer transaction, which also brings back any tables dropped
                // before the failure.
                LOGGER.error("Error executing statement: " + tableDefinition.toString(), ex);
                throw ex;
              }
            }
            // Recreating the tables yields the latest schema, so no further upgrades are needed
            dataUsageOpenHelper.onCreate(database);
            // Returning false makes the caller commit the drop-and-recreate and skip steps 3
            // through 22, so none of their alter statements run against the recreated tables.
            return false;
          }
        }.applyUpgrade()) {
          // Commits what the step did and leaves upgrade; the finally block still calls
          // endTransaction to close the outer transaction.
          database.setTransactionSuccessful();
          return;
        }
      }

      // Because the version 2 step returns early for any oldVersion below 2, this step and the
      // ones after it only run for databases that were already at version 2 or later.
      if (oldVersion < 3) {
        LOGGER.warn("Applying DB version 3 upgrade");
        if (!new DBVersionUpgrade() {
          // Maps a resource to the lowercase hex of the MD5 digest of its trimmed, lower-cased
          // text, so " Example.COM " and "example.com" end up with the same stored value; names
          // that differ only in case or surrounding whitespace collapse onto one digest.
          private String normalizeResource(final String resource) {
            assert resource != null;
            return ApacheDigestUtils.encodeHexString(ApacheDigestUtils.md5(resource.trim().toLowerCase()));
          }

          // Overwrites resource_name of the single row with this _id with its normalized form; an
          // affected-row count other than 1 is logged as a warning and the loop keeps going.
          private void normalizeResourceName(final SQLiteDatabase db, final long id, final String resource) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("resource_name", normalizeResource(resource));
            // The id is passed as a bound argument string, so the row is matched on its _id value
            // without building the value into the SQL text.
            if (db.update("resource_statistic", contentValues, "_id=?", new String[]{String.valueOf(id)}) != 1) {
              LOGGER.warn("Error updating resource: id=" + id + " resource=" + resource);
            }
          }

          // Walks every row of resource_statistic and rewrites its name in place. No nested
          // transaction is opened, so the updates belong to the outer transaction and commit with
          // the rest of the upgrade.
          public boolean applyUpgrade() {
            Cursor cursor = null;
            try {
              // Only _id and resource_name are fetched; selection, grouping, having, order and
              // limit are all null, so every row is read.
              cursor = database.query("resource_statistic", new String[]{"_id", "resource_name"},
                      null, null, null, null, null, null);
              // moveToFirst returns false on an empty table, so no update is attempted and the
              // step still succeeds.
              if (cursor.moveToFirst()) {
                do {
                  normalizeResourceName(database,
                          cursor.getLong(cursor.getColumnIndex("_id")),
                          cursor.getString(cursor.getColumnIndex("resource_name")));
                } while (cursor.moveToNext());
              }
            } catch (final Throwable ex) {
              // Any error, including an SQLException from an update, is logged here and not
              // rethrown, so this step never aborts the upgrade; rows updated before the error
              // stay changed within the outer transaction.
              LOGGER.error("Error normalizing resources in resource_statistic", ex);
            } finally {
              // The cursor is null only if query itself threw; otherwise it is closed whether or
              // not the loop finished.
              if (cursor != null) {
                cursor.close();
              }
            }
            // Returns true even after a logged failure, so the chain moves on to version 4.
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 4) {
        LOGGER.warn("Applying DB version 4 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            // A not-null column with default 0, so every existing domain_statistic row reads 0 for
            // it. This runs directly in the outer transaction, and an SQLException goes straight
            // to the outer catch.
            final String statement = "alter table domain_statistic add column "
                    + "bytes_in_from_cache integer not null default(0)";
            database.execSQL(statement);
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 5) {
        LOGGER.warn("Applying DB version 5 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            // Plain index on requests_cachable; with no nested transaction, a failure here rolls
            // back every step already applied in this pass, including the version 3 renames.
            final String statement = "create index idx_domain_statistic_requests_cachable on domain_statistic(requests_cachable)";
            database.execSQL(statement);
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 6) {
        LOGGER.warn("Applying DB version 6 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              // The nested transaction groups the column and its index; if either statement
              // throws, the finally ends it without a success mark, and the outer transaction is
              // then rolled back too once the exception reaches the outer catch.
              database.beginTransaction();
              // Nullable with no default, so existing rows hold null for connection_type.
              String statement = "alter table daily_domain_statistic add column connection_type integer null";
              database.execSQL(statement);

              statement = "create index idx_daily_domain_statistic_connection_type on daily_domain_statistic(connection_type)";
              database.execSQL(statement);
              // Marked successful only after both statements ran; the nested commit still takes
              // effect only when the outer transaction commits.
              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 7) {
        LOGGER.warn("Applying DB version 7 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              database.beginTransaction();
              // Both columns are nullable with no default, so rows already present hold null in
              // them.
              String statement = "alter table domain_statistic add column responses_chunked_processed integer null";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column bytes_in_from_network_chunked_processed integer null";
              database.execSQL(statement);
              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 8) {
        LOGGER.warn("Applying DB version 8 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              database.beginTransaction();
              // Both counters are not null with default 0; SQLite needs a non-null default to add
              // a not-null column to a table that may already have rows.
              String statement = "alter table domain_statistic add column open_connections_count integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column open_connections_duration integer not null default(0)";
              database.execSQL(statement);
              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 9) {
        LOGGER.warn("Applying DB version 9 upgrade");
        if (!new DBVersionUpgrade() {
          // Definitions of the two response-hash tables this step creates, in this order; each
          // supplies its create statement through toString and optional index statements through
          // getIndexes.
          TableDefinition[] TABLE_DEFINITIONS = {
                  new ResponseHashTableDefinition(),
                  new ResponseHashRequestTableDefinition(),
          };

          public boolean applyUpgrade() {
            // Each table gets its own nested transaction, so its create statement and indexes are
            // applied together.
            for (final TableDefinition tableDefinition : TABLE_DEFINITIONS) {
              database.beginTransaction();
              try {
                database.execSQL(tableDefinition.toString());
                final String[] indexes = tableDefinition.getIndexes();
                // A null index array means the table has no indexes, and only the create statement
                // runs.
                if (indexes != null) {
                  for (final String index : indexes) {
                    database.execSQL(index);
                  }
                }
                database.setTransactionSuccessful();
              } catch (final SQLException ex) {
                // The failing definition is logged before the rethrow; the nested transaction then
                // ends unmarked and the outer catch rolls back everything in the pass, including
                // the first table if the second one failed.
                LOGGER.error("Error executing statement: " + tableDefinition.toString(), ex);
                throw ex;
              } finally {
                database.endTransaction();
              }
            }

            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 10) {
        LOGGER.warn("Applying DB version 10 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              database.beginTransaction();
              // Adds fifteen columns to domain_statistic, all not null with default 0, so every
              // existing row starts at 0 for each of them.
              String statement = "alter table domain_statistic add column create_date integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column update_date integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column post_to_mmc_date integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_bytes_in_total integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_bytes_in_cachable integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_bytes_out_total integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_bytes_out_cachable integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_bytes_out_from_cache integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_bytes_in_from_cache integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_requests_total integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_requests_cachable integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_responses_chunked_processed integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_bytes_in_from_network_chunked_processed integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_open_connections_count integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_open_connections_duration integer not null default(0)";
              database.execSQL(statement);

              // The index on update_date is created after the column it covers, inside the same
              // nested transaction.
              statement = "create index idx_domain_statistic_update_date on domain_statistic(update_date)";
              database.execSQL(statement);

              // One mark covers all sixteen statements of this step; any failing statement leaves
              // the nested transaction unmarked and the whole pass rolls back.
              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 11) {
        LOGGER.warn("Applying DB version 11 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              database.beginTransaction();
              // The empty default is written in double quotes; SQLite reads a double-quoted token
              // that names no column as a string literal, so existing rows get an empty string.
              String statement = "alter table domain_statistic add column connection_sub_type text NOT NULL DEFAULT \"\"";
              database.execSQL(statement);

              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 12) {
        LOGGER.warn("Applying DB version 12 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              database.beginTransaction();
              // No not-null constraint and no default, so stat_source_name is null in every row
              // that existed before this step.
              String statement = "alter table domain_statistic add column stat_source_name text ";
              database.execSQL(statement);

              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 13) {
        LOGGER.warn("Applying DB version 13 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              database.beginTransaction();
              // Both columns default to 0, so rows already in domain_statistic start their
              // cache-served counts at 0.
              String statement = "alter table domain_statistic add column requests_served_from_cache integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_requests_served_from_cache integer not null default(0)";
              database.execSQL(statement);

              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 14) {
        LOGGER.warn("Applying DB version 14 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              database.beginTransaction();
              // Stored as an integer that defaults to 0 for every existing row.
              String statement = "alter table domain_statistic add column is_domain_cached integer not null default(0)";
              database.execSQL(statement);
              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 15) {
        LOGGER.warn("Applying DB version 15 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            // The whole table comes from its definition object: toString gives the create
            // statement and getIndexes the optional index statements, applied together in one
            // nested transaction.
            UserStatisticTableDefinition userStatisticTableDefinition = new UserStatisticTableDefinition();
            String createStatement = userStatisticTableDefinition.toString();
            try {
              database.beginTransaction();
              database.execSQL(createStatement);

              final String[] indexes = userStatisticTableDefinition.getIndexes();
              // Null means no index statements, so only the create statement is applied.
              if (indexes != null) {
                for (final String index : indexes) {
                  database.execSQL(index);
                }
              }
              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 16) {
        LOGGER.warn("Applying DB version 16 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              database.beginTransaction();
              // Existing rows get 'PROXY' as operating_mode and 0 in each of the four duration
              // columns added below.
              String statement = "alter table domain_statistic add column operating_mode text not null default('PROXY')";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column duration_millis integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column duration_millis_from_cache integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_duration_millis integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_duration_millis_from_cache integer not null default(0)";
              database.execSQL(statement);

              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 17) {
        LOGGER.warn("Applying DB version 17 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            // Same pattern as the version 15 step, applied to the monthly statistic definition.
            MonthlyStatisticTableDefinition monthlyStatisticTableDefinition = new MonthlyStatisticTableDefinition();
            String createStatement = monthlyStatisticTableDefinition.toString();
            try {
              database.beginTransaction();
              database.execSQL(createStatement);

              final String[] indexes = monthlyStatisticTableDefinition.getIndexes();
              if (indexes != null) {
                for (final String index : indexes) {
                  database.execSQL(index);
                }
              }
              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 18) {
        LOGGER.warn("Applying DB version 18 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              database.beginTransaction();
              // Adds eight columns to domain_statistic, then two each to user_statistics and
              // monthly_statistics. Those two tables are altered by name and must already exist;
              // the ordered chain runs this step after the version 15 and 17 steps that create new
              // tables.
              String statement = "alter table domain_statistic add column original_content_length_from_network integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column compressed_content_length_from_network integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column compressed_requests_total integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column compressed_requests_larger_than_original integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_original_content_length_from_network integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_compressed_content_length_from_network integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_compressed_requests_total integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column last_post_compressed_requests_larger_than_original integer not null default(0)";
              database.execSQL(statement);

              // If user_statistics or monthly_statistics is missing, the SQLException rolls back
              // this step and the whole pass.
              statement = "alter table user_statistics" +
                              " add column original_content_length_from_network" +
                              " integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table user_statistics" +
                              " add column compressed_content_length_from_network" +
                              " integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table monthly_statistics" +
                              " add column original_content_length_from_network" +
                              " integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table monthly_statistics" +
                              " add column compressed_content_length_from_network" +
                              " integer not null default(0)";
              database.execSQL(statement);

              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 19) {
        LOGGER.warn("Applying DB version 19 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              database.beginTransaction();
              // Adds the same four encrypted and non-encrypted byte counters to both
              // user_statistics and monthly_statistics, each defaulting to 0 for existing rows.
              String statement = "alter table user_statistics" +
                      " add column bytes_in_encrypted" +
                      " integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table user_statistics" +
                      " add column bytes_out_encrypted" +
                      " integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table user_statistics" +
                      " add column bytes_in_non_encrypted" +
                      " integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table user_statistics" +
                      " add column bytes_out_non_encrypted" +
                      " integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table monthly_statistics" +
                      " add column bytes_in_encrypted" +
                      " integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table monthly_statistics" +
                      " add column bytes_out_encrypted" +
                      " integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table monthly_statistics" +
                      " add column bytes_in_non_encrypted" +
                      " integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table monthly_statistics" +
                      " add column bytes_out_non_encrypted" +
                      " integer not null default(0)";
              database.execSQL(statement);
              // One mark covers all eight statements of this step.
              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 20) {
        LOGGER.warn("Applying DB version 20 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              database.beginTransaction();
              // Only domain_statistic gets optimization_level here; the version 21 step adds it to
              // user_statistics and monthly_statistics.
              String statement = "alter table domain_statistic add column optimization_level integer not null default(0)";
              database.execSQL(statement);
              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 21) {
        LOGGER.warn("Applying DB version 21 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              database.beginTransaction();
              // Adds optimization_level, server_region_host and server_region_port to both
              // user_statistics and monthly_statistics; the host defaults to an empty string and
              // the two integers to 0.
              String statement = "alter table user_statistics" +
                                      " add column optimization_level" +
                                      " integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table user_statistics" +
                      " add column server_region_host" +
                      " text not null default('')";
              database.execSQL(statement);

              statement = "alter table user_statistics" +
                      " add column server_region_port" +
                      " integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table monthly_statistics" +
                      " add column optimization_level" +
                      " integer not null default(0)";
              database.execSQL(statement);

              statement = "alter table monthly_statistics" +
                      " add column server_region_host" +
                      " text not null default('')";
              database.execSQL(statement);

              statement = "alter table monthly_statistics" +
                      " add column server_region_port" +
                      " integer not null default(0)";
              database.execSQL(statement);

              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }

      if (oldVersion < 22) {
        LOGGER.warn("Applying DB version 22 upgrade");
        if (!new DBVersionUpgrade() {
          public boolean applyUpgrade() {
            try {
              database.beginTransaction();
              // Gives domain_statistic the same server region pair that the version 21 step gave
              // the other two statistic tables, with the same defaults.
              String statement = "alter table domain_statistic add column server_region_host text not null default('')";
              database.execSQL(statement);

              statement = "alter table domain_statistic add column server_region_port integer not null default(0)";
              database.execSQL(statement);

              database.setTransactionSuccessful();
            } finally {
              database.endTransaction();
            }
            // Last step of the chain; returning true leads to the commit after the chain.
            return true;
          }
        }.applyUpgrade()) {
          database.setTransactionSuccessful();
          return;
        }
      }
      // Reached when every applicable step returned true, or when none applied because oldVersion
      // was already 22 or more; marks all steps of this pass for commit at once.
      database.setTransactionSuccessful();
    } catch (final SQLException exe) {
      // Every SQLException from any step ends up here, whether thrown directly or rethrown by a
      // step's own handler; it is logged and rethrown so the caller sees the failure, and the
      // outer transaction is left unmarked.
      LOGGER.error("Error updating DB", exe);
      throw exe;
    } finally {
      // Always closes the outer transaction: it commits when a success mark was set and no nested
      // transaction ended unmarked, and rolls back otherwise, for example after an exception.
      database.endTransaction();
    }
  }
}
