/*
 * Date subclass that reads and writes the Vermeer timestamp text: day, English month abbreviation,
 * year, 24-hour time and numeric zone offset. It always formats in GMT.
 */
package com.velledex.appextenders.moss.vermeer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VermeerDate extends Date {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private static final ThreadLocal FORMATTER = new ThreadLocal() {
        @Override
        protected synchronized SimpleDateFormat initialValue() {
            // Month names are English. Z parses a numeric offset such as +0000.
            return new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.US);
        }
    };

    public VermeerDate(long timelastmodified) {
        super(timelastmodified);
    }

    public VermeerDate(String timeString) throws ParseException {
        super(getFormatter().parse(timeString).getTime());
    }

    @Override
    public String toString() {
        return getFormatter().format(this);
    }

    private static SimpleDateFormat getFormatter() {
        SimpleDateFormat formatter = (SimpleDateFormat) FORMATTER.get();
        // Set on each fetch so formatting always outputs GMT with a +0000 offset; parsing still
        // uses the offset written in the text.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter;
    }

    public static long getTimeFromVermeerDate(String timeString) throws ParseException {
        return getFormatter().parse(timeString).getTime();
    }

    public static String getTimeString(long time) {
        return getFormatter().format(time);
    }

}
