package com.velledex.common.database.sqlite;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velledex.common.database.datasources.MonthlyStatisticDataSource;
import com.velledex.common.database.tables.TableDefinition;
import com.velverex.agent.messaging.model.ConnectionType;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** datausage.db created with its declared indexes, and upgraded from the previous version. */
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

    private static int count(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private static void assertSchema(SQLiteDatabase db) {
        String idx = "select count(*) from sqlite_master where type='index' and tbl_name=?";
        assertEquals(5, count(db, idx, "resource_statistic"));
        assertEquals(1, count(db, idx, "response_hash_request"));
        assertEquals(1, count(db, "select count(*) from pragma_table_info('monthly_statistics') where name=?", "connection_type"));
    }

    @Test
    public void createsTablesWithIndexes() {
        assertSchema(DataUsageOpenHelper.getInstance(ctx).getWritableDatabase());
    }

    @Test
    public void upgradesFromVersion22() throws Exception {
        File path = ctx.getDatabasePath(DataUsageOpenHelper.DATABASE_NAME);
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (TableDefinition t : DataUsageOpenHelper.TABLE_DEFINITIONS) {
            old.execSQL(t.toString());
        }
        old.execSQL("alter table monthly_statistics drop column connection_type");
        old.setVersion(22);
        old.close();

        SQLiteDatabase db = DataUsageOpenHelper.getInstance(ctx).getWritableDatabase();
        assertEquals(DataUsageOpenHelper.DATABASE_VERSION, db.getVersion());
        assertSchema(db);
        MonthlyStatisticDataSource monthly = new MonthlyStatisticDataSource(ctx, null);
        monthly.open();
        assertEquals(ConnectionType.WIFI,
                monthly.create("SYNC", "a.com", ConnectionType.WIFI, 0, "h", 80, 1, 2, 3, 4, 5, 0, 0, 0, 0, 0, 0).getConnectionType());
    }
}
