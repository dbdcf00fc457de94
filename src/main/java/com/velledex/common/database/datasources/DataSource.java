/*
 * Base for the SQLite data sources. It keeps an SQLiteOpenHelper, a database handle that open()
 * fills in for subclass queries, and a fixed column-name array. The transaction methods ask the
 * helper for the writable database on each call, so they do not depend on open(). Callers pair
 * beginTransaction with endTransaction and call setTransactionSuccessful in between to commit.
 */
package com.velledex.common.database.datasources;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.tables.ColumnDefinition;

import java.util.LinkedList;
import java.util.List;

public class DataSource implements DataSourceAPI {
	protected SQLiteDatabase database;
	private SQLiteOpenHelper dbHelper;
	protected final String[] ALL_COLUMNS;

    protected DataSource(SQLiteOpenHelper dbHelper, ColumnDefinition[] columnDefinitions) {
        // These asserts are checked only when Java assertions are enabled.
        assert columnDefinitions != null && columnDefinitions.length > 0;
        this.dbHelper = dbHelper;
        List<String> columns = new LinkedList<String>();
        // The names keep the order of the definitions.
        for (ColumnDefinition cd : columnDefinitions) {
            columns.add(cd.getName());
        }
        ALL_COLUMNS = columns.toArray(new String[0]);
    }

    protected DataSource(SQLiteOpenHelper dbHelper, String[] allColumns) {
		assert allColumns != null && allColumns.length > 0;
        this.dbHelper = dbHelper;
        ALL_COLUMNS = allColumns;
    }
    
    /* (non-Javadoc)
	 * @see com.velledex.common.database.datasources.DataSourceAPI#beginTransaction()
	 */
    @Override
	public void beginTransaction() {
		dbHelper.getWritableDatabase().beginTransaction();
	}

	/* (non-Javadoc)
	 * @see com.velledex.common.database.datasources.DataSourceAPI#close()
	 */
	@Override
	public void close() {
        //don't need to close the individual data sources.
	}

	/* (non-Javadoc)
	 * @see com.velledex.common.database.datasources.DataSourceAPI#endTransaction()
	 */
	@Override
	public void endTransaction() {
		// Commits if setTransactionSuccessful was called since beginTransaction; otherwise rolls
		// back.
		dbHelper.getWritableDatabase().endTransaction();
	}

	/* (non-Javadoc)
	 * @see com.velledex.common.database.datasources.DataSourceAPI#open()
	 */
	@Override
	public void open() throws DBException {
        // Only android.database.SQLException becomes DBException; other runtime failures from the
        // helper propagate unchanged.
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLException e) {
            throw new DBException(e);
        }
	}

	/* (non-Javadoc)
	 * @see com.velledex.common.database.datasources.DataSourceAPI#setTransactionSuccessful()
	 */
	@Override
	public void setTransactionSuccessful() {
		dbHelper.getWritableDatabase().setTransactionSuccessful();
	}

}
