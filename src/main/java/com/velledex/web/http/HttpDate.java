/*
 * Parses and formats HTTP-style date strings, with English day and month names and the time in
 * GMT, through one SimpleDateFormat per thread.
 */
package com.velledex.web.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpDate extends Date {
    private static final long serialVersionUID = -6225015518525727903L;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private static final ThreadLocal FORMATTER = new ThreadLocal() {
        @Override
        protected synchronized SimpleDateFormat initialValue() {
            return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        }
    };

    public HttpDate(long date) {
        super(date);
    }

    /**
     * Throws ParseException when the string does not match the pattern.
     */
    public HttpDate(String dateStr) throws ParseException {
        super(getFormatter().parse(dateStr).getTime());
    }

    private static SimpleDateFormat getFormatter() {
        SimpleDateFormat fmt = (SimpleDateFormat) FORMATTER.get();
        // Set on every fetch so formatting always renders GMT.
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return fmt;
    }

    public static long getTimeFromHttpDate(String dateStr) throws ParseException {
        return getFormatter().parse(dateStr).getTime();
    }

    public static String getTimeString(long ts) {
        return getFormatter().format(ts);
    }

    public String toString() {
        return getFormatter().format(this);
    }
}
