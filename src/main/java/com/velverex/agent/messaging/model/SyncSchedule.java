/*
 * Describes when and how a synchronization runs: an interval of hours, days or weeks scaled by
 * relativeInterval, a start type deciding which times of day apply, weekdays for weekly runs, and
 * a sync mode that isEnabled(boolean) weighs against the ignoreScouts flag. Setters accept any
 * value, and isValid checks the combination afterwards, using validateStartTimes for the times.
 * toEquivalentIntervalHours reduces the schedule to one period in hours. clone, equals and
 * hashCode all cover the same twelve fields, so a copy compares equal to its source until either
 * changes.
 */
package com.velverex.agent.messaging.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents a synchronization schedule.
 */
public class SyncSchedule implements Serializable, Cloneable {
	/**
	 * Interval type enum.
	 */
	public static enum Interval {
		HOURLY, DAILY, WEEKLY;
	}

	/**
	 * Sync mode enum.
	 */
	public static enum SyncMode {
		ALL, SCOUTS_ONLY, NON_SCOUT;
	}

	/**
	 * Start type enum.
	 */
	public static enum StartType {
		EXACT, RANGE, RELATIVE;
	}

	private static final long serialVersionUID = 1L;

	/**
	 * A new schedule is disabled, HOURLY and RELATIVE with relativeInterval 24, so it already
	 * passes isValid and toEquivalentIntervalHours gives 24.
	 */
	private boolean enabled = false;
	private int depth = 2;
	private Interval interval = Interval.HOURLY;
	private StartType startType = StartType.RELATIVE;
	private boolean rescheduleMissedWindow = false;
	/**
	 * Multiplier for the interval: hours for HOURLY, days for DAILY and, when above 1, weeks for
	 * WEEKLY; isValid needs it to be at least 1.
	 */
	private int relativeInterval = 24;

	/** days of the week, required for weekly schedules */
	private Set daysOfWeek = new HashSet();

	/** start and end times, checked against the start type */
	private TimeOfDay timeOfDayStart;
	private TimeOfDay timeOfDayEnd;

	private boolean purgeBeforeSync = false;
	private boolean onlyWhenIdle = true;
	/**
	 * A null mode is read as ALL by isEnabled(boolean).
	 */
	private SyncMode syncMode = SyncMode.ALL;

	/**
	 * Validates times against the provided interval.
	 */
	private boolean validateStartTimes() {
		// Checks the times only against the start type: EXACT needs a start and no end, RANGE
		// needs both, and RELATIVE never passes, so a DAILY or WEEKLY schedule must use EXACT or
		// RANGE to be valid.
		boolean result = false;
		switch (this.startType) {
		case EXACT:
			result = this.timeOfDayStart != null && this.timeOfDayEnd == null;
			break;
		case RANGE:
			result = this.timeOfDayStart != null && this.timeOfDayEnd != null;
			break;
		case RELATIVE:
			result = false;
			break;
		default:
			result = false;
		}
		return result;
	}

	/**
	 * Builds a new instance field by field; the TimeOfDay values, whose fields are final, are
	 * shared between the copies.
	 */
	public Object clone() {
		SyncSchedule syncSchedule = new SyncSchedule();
		syncSchedule.enabled = this.enabled;
		syncSchedule.depth = this.depth;
		syncSchedule.interval = this.interval;
		syncSchedule.startType = this.startType;
		syncSchedule.rescheduleMissedWindow = this.rescheduleMissedWindow;
		// A fresh set means adding or removing days on the clone leaves this schedule's days
		// unchanged; a null set stays null.
		syncSchedule.daysOfWeek = (this.daysOfWeek == null) ? null : new HashSet(this.daysOfWeek);
		syncSchedule.timeOfDayStart = this.timeOfDayStart;
		syncSchedule.timeOfDayEnd = this.timeOfDayEnd;
		syncSchedule.relativeInterval = this.relativeInterval;
		syncSchedule.purgeBeforeSync = this.purgeBeforeSync;
		syncSchedule.onlyWhenIdle = this.onlyWhenIdle;
		syncSchedule.syncMode = this.syncMode;
		return syncSchedule;
	}

	/**
	 * Any object that is not a SyncSchedule, null included, gives false; otherwise every field
	 * must match, with daysOfWeek compared by set equality so element order does not matter.
	 */
	public boolean equals(final Object obj) {
		boolean result = false;
		if (obj instanceof SyncSchedule) {
			final SyncSchedule syncSchedule = (SyncSchedule) obj;
			final EqualsBuilder equalsBuilder = new EqualsBuilder();
			equalsBuilder.append(this.enabled, syncSchedule.enabled);
			equalsBuilder.append(this.depth, syncSchedule.depth);
			equalsBuilder.append(this.interval, syncSchedule.interval);
			equalsBuilder.append(this.startType, syncSchedule.startType);
			equalsBuilder.append(this.rescheduleMissedWindow, syncSchedule.rescheduleMissedWindow);
			equalsBuilder.append(this.relativeInterval, syncSchedule.relativeInterval);
			equalsBuilder.append(this.timeOfDayStart, syncSchedule.timeOfDayStart);
			equalsBuilder.append(this.timeOfDayEnd, syncSchedule.timeOfDayEnd);
			equalsBuilder.append(this.daysOfWeek, syncSchedule.daysOfWeek);
			equalsBuilder.append(this.purgeBeforeSync, syncSchedule.purgeBeforeSync);
			equalsBuilder.append(this.onlyWhenIdle, syncSchedule.onlyWhenIdle);
			equalsBuilder.append(this.syncMode, syncSchedule.syncMode);
			result = equalsBuilder.isEquals();
		}
		return result;
	}

	public Set getDaysOfWeek() {
		return this.daysOfWeek;
	}

	public int getDepth() {
		return this.depth;
	}

	public Interval getInterval() {
		return this.interval;
	}

	public int getRelativeInterval() {
		return this.relativeInterval;
	}

	public StartType getStartType() {
		return this.startType;
	}

	public SyncMode getSyncMode() {
		return this.syncMode;
	}

	public TimeOfDay getTimeOfDayEnd() {
		return this.timeOfDayEnd;
	}

	public TimeOfDay getTimeOfDayStart() {
		return this.timeOfDayStart;
	}

	/**
	 * Appends the same twelve fields that equals compares, so equal schedules produce equal
	 * hashes.
	 */
	public int hashCode() {
		final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
		hashCodeBuilder.append(this.enabled);
		hashCodeBuilder.append(this.depth);
		hashCodeBuilder.append(this.interval);
		hashCodeBuilder.append(this.startType);
		hashCodeBuilder.append(this.rescheduleMissedWindow);
		hashCodeBuilder.append(this.timeOfDayStart);
		hashCodeBuilder.append(this.timeOfDayEnd);
		hashCodeBuilder.append(this.relativeInterval);
		hashCodeBuilder.append(this.daysOfWeek);
		hashCodeBuilder.append(this.purgeBeforeSync);
		hashCodeBuilder.append(this.onlyWhenIdle);
		hashCodeBuilder.append(this.syncMode);
		return hashCodeBuilder.toHashCode();
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * A disabled schedule is always false; when enabled, ALL is true, NON_SCOUT is true only when
	 * ignoreScouts is false, and SCOUTS_ONLY is true only when ignoreScouts is true. For example,
	 * enabled with SCOUTS_ONLY and ignoreScouts false gives false.
	 */
	public boolean isEnabled(boolean ignoreScouts) {

		boolean schedEnabled = true;
		if (!this.enabled) {
			schedEnabled = false;
		} else {
			// Falling back to ALL means a null mode never turns an enabled schedule off.
			SyncMode checkMode = (this.syncMode != null) ? this.syncMode : SyncMode.ALL;
			switch (checkMode) {
			case NON_SCOUT:
				// don't allow schedule if we're a scout
				if (ignoreScouts) {
					schedEnabled = false;
				}
				break;
			case SCOUTS_ONLY:
				// schedule is applicable but only for scouts
				schedEnabled = ignoreScouts;
				break;
			case ALL:
			default:
			}
		}
		return schedEnabled;
	}

	public boolean isOnlyWhenIdle() {
		return this.onlyWhenIdle;
	}

	public boolean isPurgeBeforeSync() {
		return this.purgeBeforeSync;
	}

	public boolean isRescheduleMissedWindow() {
		return this.rescheduleMissedWindow;
	}

	/**
	 * A null interval gives false; otherwise each interval adds its own rule: HOURLY needs
	 * RELATIVE and relativeInterval of at least 1, DAILY needs relativeInterval of at least 1 and
	 * times that pass validateStartTimes, and WEEKLY additionally needs a non-empty daysOfWeek.
	 * For example WEEKLY, RANGE, 09:00 to 17:00, relativeInterval 1 and one weekday is valid, but
	 * the same with no weekdays is not.
	 */
	public boolean isValid() {
		// requires a non-null interval
		return this.interval == null ? false : 
			// for hourly, needs a relative start type and a relative interval >= 1
			!((this.interval == Interval.HOURLY && !(this.startType == StartType.RELATIVE && this.relativeInterval >= 1))
						// for daily, needs a relative interval >= 1 and valid start times
						|| (this.interval == Interval.DAILY && !(this.relativeInterval >= 1 && validateStartTimes())) 
						// for weekly, needs a relative interval >= 1, valid start times, and one or more days of the weeks
						|| (this.interval == Interval.WEEKLY && !(this.relativeInterval >= 1 && validateStartTimes() && !this.daysOfWeek.isEmpty())));
	}

	public void setDaysOfWeek(final Set daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public void setDepth(final int depth) {
		this.depth = depth;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public void setInterval(final Interval interval) {
		this.interval = interval;
	}

	public void setOnlyWhenIdle(final boolean onlyWhenIdle) {
		this.onlyWhenIdle = onlyWhenIdle;
	}

	public void setPurgeBeforeSync(final boolean purgeBeforeSync) {
		this.purgeBeforeSync = purgeBeforeSync;
	}

	public void setRelativeInterval(final int relativeInterval) {
		this.relativeInterval = relativeInterval;
	}

	public void setRescheduleMissedWindow(final boolean rescheduleMissedWindow) {
		this.rescheduleMissedWindow = rescheduleMissedWindow;
	}

	public void setStartType(final StartType startType) {
		this.startType = startType;
	}

	public void setSyncMode(final SyncMode syncMode) {
		this.syncMode = syncMode;
	}

	public void setTimeOfDayEnd(final TimeOfDay timeOfDayEnd) {
		this.timeOfDayEnd = timeOfDayEnd;
	}

	public void setTimeOfDayStart(final TimeOfDay timeOfDayStart) {
		this.timeOfDayStart = timeOfDayStart;
	}

	/**
	 * Returns the (master) interval in hours.
	 */
	public int toEquivalentIntervalHours() {
		int intervalHours;
		switch (this.interval) {
		case HOURLY:
			// relativeInterval 6 gives 6 hours; under DAILY the same 2 gives 48.
			intervalHours = this.relativeInterval;
			break;
		case DAILY:
			intervalHours = this.relativeInterval * 24;
			break;
		case WEEKLY:
			// Above 1 the period is whole weeks: relativeInterval 2 gives 2 * 24 * 7 = 336.
			if (this.relativeInterval > 1) {
				intervalHours = this.relativeInterval * 24 * 7;
			} else {
				// At 1 or less the week is shared among the chosen days, with integer division
				// done before multiplying: 3 days gives 7 / 3 = 2, then 48; 7 days gives 24; no
				// days counts as 1 and gives 168.
				intervalHours = 7 / Math.max(this.daysOfWeek.size(), 1) * 24;
			}
			break;
		default:
			intervalHours = 24;
		}
		return intervalHours;
	}

	/**
	 * Prints every field by name, the times in TimeOfDay's HH:mm form and daysOfWeek in its set
	 * form.
	 */
	public String toString() {
		return "SyncSchedule[enabled=" + this.enabled + ", " + "depth=" + this.depth + ", " + "interval=" + this.interval + ", " + "startType=" + this.startType + ", " + "rescheduleMissedWindow="
				+ this.rescheduleMissedWindow + ", " + "timeOfDayStart=" + this.timeOfDayStart + ", " + "timeOfDayEnd=" + this.timeOfDayEnd + ", " + "relativeInterval=" + this.relativeInterval + ", " + "daysOfWeek="
				+ this.daysOfWeek + ", " + "purgeBeforeSync=" + this.purgeBeforeSync + ", " + "onlyWhenIdle=" + this.onlyWhenIdle + ", " + "syncMode=" + this.syncMode + "]";
	}
}
