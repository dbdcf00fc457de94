/*
 * Formats elapsed milliseconds as clock-style or unit-lettered text through one shared routine,
 * and formats absolute milliseconds as dates. Each public elapsed method differs only in
 * delimiters, padding and whether tenths are forced.
 */
package com.velledex.utilities;

import java.sql.Date;
import java.text.SimpleDateFormat;

public final class TimeHelper
{
	/**
	 * kk is the 1-24 hour field.
	 */
	private static final String timeFormat = "MM-dd-yyyy kk:mm:ss,SSS";

	private static final String[] DELIMS_COLON = { ":", ":", "" };
	private static final String[] DELIMS_ENGLISH = { "h", "m", "s" };

	private TimeHelper()
	{
		// Do not allow instantiation
	}

	/**
	 * Hours appear only if nonzero, minutes and seconds when padded or nonzero, and tenths when
	 * forced or under a minute unpadded. Examples: 3723456 padded gives "01:02:03"; units 65400
	 * gives "1m5s"; units 500 gives "0.5s".
	 */
	private static String convertElapsed(long elapsedMillis, String[] delims,
			                               boolean padHours, boolean forceMillis)
	{
		// Produces "%02d" when padding, else "%1d".
		String format = String.format("%%0%dd", (padHours ? 2 : 1));
		assert(delims.length == 3);

		// Integer division drops sub-second time, which returns only as the tenths digit.
		long elapsedSecs = elapsedMillis / 1000;

		StringBuilder sb = new StringBuilder();
		long len = elapsedSecs / 3600;
		if (len > 0) {
			sb.append(String.format(format, len)).append(delims[0]);
		}

		len = (elapsedSecs % 3600) / 60;
		if (padHours || len > 0) {
			sb.append(String.format(format, len)).append(delims[1]);
		}

		len = elapsedSecs % 60;
		// The elapsedSecs < 1 case keeps a sub-second value from producing empty output.
		if (padHours || len > 0 || elapsedSecs < 1) {
			sb.append(String.format(format, len));
			if (forceMillis || (elapsedSecs < 60 && !padHours)) {
				// Appends tenths of a second, not milliseconds: 1250 ms gives "1.2".
				sb.append('.').append((elapsedMillis % 1000) / 100);
			}
			sb.append(delims[2]);
		}

		return sb.toString();
	}

	public static String elapsedToTime(long elapsedMillis)
	{
		return convertElapsed(elapsedMillis, DELIMS_COLON, true, false);
	}

	public static String elapsedToTime(long elapsedMillis, boolean padHours)
	{
		return convertElapsed(elapsedMillis, DELIMS_COLON, padHours, false);
	}

	public static String elapsedToTime(long elapsedMillis, boolean padHours, boolean includeMillis)
	{
		return convertElapsed(elapsedMillis, DELIMS_COLON, padHours, includeMillis);
	}

	public static String elapsedToUnits(long elapsedMillis)
	{
		return convertElapsed(elapsedMillis, DELIMS_ENGLISH, false, false);
	}

	/**
	 * A null or empty pattern falls back to the default; a new formatter per call means none is
	 * shared between threads.
	 */
	public static String formatMillis(long millis, String optionalFormat)
	{
		String pattern = ((optionalFormat == null || optionalFormat.isEmpty()) ?
				      timeFormat : optionalFormat);
		java.text.SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		return formatter.format(new Date(millis));
	}
}
