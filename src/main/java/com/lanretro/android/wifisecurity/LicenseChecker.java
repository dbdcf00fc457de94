/*
 * Talks to the licence server over HttpURLConnection and does the date arithmetic for the trial.
 * The two network calls share request, which returns a body only for HTTP 200 and turns any I/O
 * failure into code -1. The date calls share daysLeft, which parses the stored expiry day and
 * counts the days up to the end of it.
 */
package com.lanretro.android.wifisecurity;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Asks the licence server for a test seat and for the seat's expiry date, and works out from a
 * stored expiry date ("yyyy-MM-dd", the last day of the trial) whether the trial is over.
 */
public final class LicenseChecker {

    private static final String TAG = "LicenseChecker";
    private static final int TIMEOUT_MILLIS = 10000;

    private LicenseChecker() {
    }

    /**
     * Registers for a seat.
     *
     * @return first: whether the server granted a seat (HTTP 200); second: the HTTP code, or -1
     *         when the server could not be reached (no network, timeout)
     * @throws IllegalArgumentException for a URL that is not one
     */
    public static Pair<Boolean, Integer> isSeatAvailable(String url, String userAgent) {
        Pair<String, Integer> reply = request("POST", url, userAgent);
        // A code of -1 or any answer other than 200 gives false, so callers tell an unreachable
        // server from a refusal by the second value.
        return new Pair<>(reply.second == HttpURLConnection.HTTP_OK, reply.second);
    }

    /**
     * @return first: the expiry date the server gives (with HTTP 200 only); second: the HTTP
     *         code, or -1 when the server could not be reached
     */
    public static Pair<String, Integer> getExpiryDate(String url, String userAgent) {
        Pair<String, Integer> reply = request("GET", url, userAgent);
        // Trimming removes whitespace or a trailing newline around the date. The body is non-null
        // here because request reads it on every 200 reply.
        return reply.second == HttpURLConnection.HTTP_OK ? new Pair<>(reply.first.trim(), reply.second)
                : new Pair<String, Integer>(null, reply.second);
    }

    /** The trial is over once its last day has passed. */
    public static boolean isLicenseExpired(String expiryDate) throws ParseException {
        // Unlike getDaysLeft, an empty or unreadable date throws ParseException here instead of
        // counting as expired.
        return daysLeft(expiryDate) <= 0;
    }

    /**
     * Days from now to the end of the expiry date, rounded up: 1 on the last day, 0 or less once
     * it has passed. A missing or unreadable date counts as expired (0).
     */
    public static long getDaysLeft(String expiryDate) {
        try {
            return daysLeft(expiryDate);
        } catch (ParseException e) {
            Log.e(TAG, "bad expiry date: " + expiryDate);
            return 0;
        }
    }

    private static long daysLeft(String expiryDate) throws ParseException {
        if (TextUtils.isEmpty(expiryDate)) {
            throw new ParseException("no expiry date", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing rejects values such as month 13 instead of rolling them over into the
        // next year.
        format.setLenient(false);
        // The date is parsed in the device's default time zone, so the end is local midnight after
        // the expiry day.
        long end = format.parse(expiryDate).getTime() + DateUtils.DAY_IN_MILLIS;
        long left = end - System.currentTimeMillis();
        // Positive remainders round up and the others truncate toward zero. At noon on the expiry
        // day 12 hours are left, which gives 1; at noon the next day -12 hours give 0; a day and a
        // half after the end, -36 hours give -1.
        return left <= 0 ? left / DateUtils.DAY_IN_MILLIS
                : (left + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS;
    }

    /** @return the body and HTTP code, or (null, -1) when the server could not be reached */
    private static Pair<String, Integer> request(String method, String url, String userAgent) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setRequestProperty("User-Agent", userAgent);
            int code = conn.getResponseCode();
            String body = null;
            // Only a 200 body is read; any other code comes back with a null body and that code.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                body = out.toString("UTF-8");
            }
            return new Pair<>(body, code);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            // getResponseCode throws IOException when no connection or reply arrives within the
            // timeouts, and that is reported as (null, -1).
            Log.e(TAG, method + " " + url + " failed: " + e);
            return new Pair<>(null, -1);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
