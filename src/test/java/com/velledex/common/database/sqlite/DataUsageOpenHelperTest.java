package com.velledex.common.database.sqlite;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** datausage.db created with its declared indexes and columns. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataUsageOpenHelperTest {
    private Context ctx;

    @Before
    public void freshHelper() throws Exception {
        Field f = DataUsageOpenHelper.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the first column of the first row, so the query must yield at least one row; a
     * count(*) query always does. The cursor is closed in the finally even when reading fails.
     */
    private static int count(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void createsTablesWithIndexes() {
        SQLiteDatabase db = DataUsageOpenHelper.getInstance(ctx).getWritableDatabase();
        String idx = "select count(*) from sqlite_master where type='index' and tbl_name=?";
        assertEquals(5, count(db, idx, "resource_statistic"));
        assertEquals(1, count(db, idx, "response_hash_request"));
        assertEquals(1, count(db, "select count(*) from pragma_table_info('monthly_statistics') where name=?", "connection_type"));
    }
}
