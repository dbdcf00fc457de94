/*
 * Each constant holds its length in milliseconds and converts a count of itself into any TimeUnit
 * through that length.
 */
package com.velledex.common.database.accounts;

import java.util.concurrent.TimeUnit;

/**
 * Unit of an account's reading-list sync interval.
 */
public enum ReadingListSyncInterval {
	MINUTES(60000L), HOURS(3600000L), DAYS(86400000L), WEEKS(604800000L);

	private final long _millis;

	private ReadingListSyncInterval(long millis) {
		_millis = millis;
	}

	/**
	 * Converts a value counted in this unit into the target unit.
	 */
	public long convert(TimeUnit target, long value) {
		// Example: HOURS.convert(TimeUnit.MINUTES, 2) gives 2 × 3600000 ms = 120.
		return target.convert(value * _millis, TimeUnit.MILLISECONDS);
	}
}
