package com.velledex.common.database.accounts;

import java.util.concurrent.TimeUnit;

/**
 * Unit of an account's reading-list sync interval.
 */
public enum ReadingListSyncInterval {
	MINUTES(TimeUnit.MINUTES, 1), HOURS(TimeUnit.HOURS, 1), DAYS(TimeUnit.DAYS, 1), WEEKS(TimeUnit.DAYS, 7);

	private final TimeUnit _unit;
	private final long _factor;

	private ReadingListSyncInterval(TimeUnit unit, long factor) {
		_unit = unit;
		_factor = factor;
	}

	/**
	 * Converts a value counted in this unit into the target unit.
	 */
	public long convert(TimeUnit target, long value) {
		return target.convert(value * _factor, _unit);
	}
}
