/*
 * Opens the single SQLite database behind the data-usage statistics. One helper is created lazily
 * and shared; when the database is first created it builds every table listed in TABLE_DEFINITIONS
 * in array order, each with its indexes, and when the stored version is older than
 * DATABASE_VERSION it hands migration to DBUpgrader.
 */
package com.velledex.common.database.sqlite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velledex.common.database.sqlite.upgrade.DBUpgrader;
import com.velledex.common.database.tables.TableDefinition;
import com.velledex.common.database.tables.datausage.DailyDomainStatisticTableDefinition;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition;
import com.velledex.common.database.tables.datausage.MonthlyStatisticTableDefinition;
import com.velledex.common.database.tables.datausage.ResourceStatisticTableDefinition;
import com.velledex.common.database.tables.datausage.ResponseHashRequestTableDefinition;
import com.velledex.common.database.tables.datausage.ResponseHashTableDefinition;
import com.velledex.common.database.tables.datausage.UserStatisticTableDefinition;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

public class DataUsageOpenHelper extends SQLiteOpenHelper{
	
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DataUsageOpenHelper.class.getName());
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on databases created with a lower version.
	 */
	public static final int DATABASE_VERSION = 22;
    public static final String DATABASE_NAME = "datausage.db";
    private static DataUsageOpenHelper INSTANCE;
    public static final TableDefinition[] TABLE_DEFINITIONS = new TableDefinition[]{new DomainStatisticTableDefinition(), 
    		new ResourceStatisticTableDefinition(), new DailyDomainStatisticTableDefinition(),  
    		new ResponseHashTableDefinition(), new ResponseHashRequestTableDefinition(), new UserStatisticTableDefinition(), new MonthlyStatisticTableDefinition()};
    
	private DataUsageOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		assert TABLE_DEFINITIONS != null && TABLE_DEFINITIONS.length > 0;
	}
	
	/**
	 * Synchronized so concurrent first calls build one instance; the argument is cast to Context
	 * only on the first call and ignored afterwards.
	 */
	public static synchronized DataUsageOpenHelper getInstance(Object c) {
		if(INSTANCE == null) {
			INSTANCE = new DataUsageOpenHelper((Context)c);
		}
		return INSTANCE;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LOGGER.info("onCreate entered");
		for(TableDefinition t: TABLE_DEFINITIONS) {
			// Each table and its indexes run in their own transaction, committed only if
			// setTransactionSuccessful is reached; otherwise endTransaction rolls that table back.
			db.beginTransaction();
			try {
				db.execSQL(t.toString());
				if(t.getIndexes() != null) {
					for(String idx: t.getIndexes()) {
						db.execSQL(idx);
					}
				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				LOGGER.error("Error executing statement: " + t.toString(), e);
				// Rethrows after logging so database creation fails instead of continuing with a
				// missing table.
				throw e;
			} finally {
				db.endTransaction();
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOGGER.info("onUpgrade entered, oldVersion=" + oldVersion + " newVersion=" + newVersion);
		// Migration between the two versions is left to DBUpgrader, which also receives this
		// helper.
		DBUpgrader.upgrade(db, oldVersion, newVersion, this);
	}

}
