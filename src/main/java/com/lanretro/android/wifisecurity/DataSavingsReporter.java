/*
 * Sums data savings per app from the engine's statistics content provider, and finds the latest
 * day's VPN-server traffic in the user statistics database. getDataSavings queries the provider
 * path for the chosen period and adds up the rows by package; getTotalDataSavings then sums that
 * map. The traffic method reads the user statistics rows directly and keeps only those that name a
 * server region host.
 */
package com.lanretro.android.wifisecurity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.lanretro.android.wifisecurity.mobolize.MobolizeConstants;
import com.velledex.common.database.datasources.UserStatisticDataSource;
import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.Row;
import com.velledex.common.datausage.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the engine's savings statistics from the statistics provider: one row per app (column
 * "source", its package name) with its savings ("saving") and traffic ("total_traffic") in bytes.
 */
public class DataSavingsReporter {

    /** The provider's periods: the last seven days, the last four weeks. */
    public enum DataSavingsFrequency {
        DAILY("daily"), WEEKLY("weekly");

        final String mPath;

        DataSavingsFrequency(String path) {
            mPath = path;
        }
    }

    private final Context mContext;

    public DataSavingsReporter(Context context) {
        mContext = context;
    }

    /** Bytes saved by all apps in the period. */
    public long getTotalDataSavings(DataSavingsFrequency frequency) {
        long total = 0;
        // An empty map, as when the provider returns no cursor, gives 0.
        for (Long saving : getDataSavings(frequency).values()) {
            total += saving;
        }
        return total;
    }

    /** Bytes saved in the period, by package name. */
    public Map<String, Long> getDataSavings(DataSavingsFrequency frequency) {
        Map<String, Long> savings = new HashMap<>();
        Cursor cursor = query(frequency);
        // ContentResolver.query may return null, and that case yields an empty map.
        if (cursor != null) {
            try {
                int source = cursor.getColumnIndexOrThrow("source");
                int saving = cursor.getColumnIndexOrThrow("saving");
                while (cursor.moveToNext()) {
                    String pkg = cursor.getString(source);
                    Long before = savings.get(pkg);
                    // Several rows for the same package are added together: rows of 100 and 40
                    // bytes for one package store 140.
                    savings.put(pkg, (before == null ? 0 : before) + cursor.getLong(saving));
                }
            } finally {
                // Closing happens in finally, so even when getColumnIndexOrThrow throws for a
                // missing column the cursor is released.
                cursor.close();
            }
        }
        return savings;
    }

    /**
     * Traffic through the VPN server on the latest day the statistics hold.
     *
     * @return first: that day (start of the day, ms), second: bytes; (0, 0) when there is none
     */
    public Pair<Long, Long> getLatestDayTrafficViaVpnServer() {
        long day = 0;
        long bytes = 0;
        // The provider's daily rows are each app's sums over the week, so the day's own rows are
        // read from the user statistics the provider sums, over the same seven days.
        UserStatisticDataSource stats = new UserStatisticDataSource(mContext);
        try {
            stats.open();
            for (Object o : stats.selectAllByDate(Utils.getTimeInMillis(null, null, null, -6, 0, 0, 0, 0),
                    System.currentTimeMillis())) {
                Row row = (Row) o;
                // Only rows that name a server region host count toward the VPN-server traffic.
                if (TextUtils.isEmpty(row.getServerRegionHost())) {
                    continue;
                }
                long rowDay = Utils.normalizeTimestamp(row.getCreateDate());
                // A newer day restarts the sum, and rows from older days are ignored. For example,
                // rows (day1, 100), (day2, 50), (day1, 30) end with day2 and 50.
                if (rowDay > day) {
                    day = rowDay;
                    bytes = 0;
                }
                if (rowDay == day) {
                    bytes += row.getBytesTotal();
                }
            }
        } catch (DBException e) {
            // no statistics to read: (0, 0)
        } finally {
            // This runs even when open failed. If reading fails partway, the day and the bytes
            // gathered before the failure are returned.
            stats.close();
        }
        return new Pair<>(day, bytes);
    }

    private Cursor query(DataSavingsFrequency frequency) {
        return mContext.getContentResolver().query(
                Uri.parse(MobolizeConstants.CONTENT_PROVIDER_STATISTICS_URI + frequency.mPath),
                null, null, null, null);
    }
}
