package com.velverex.agent.messaging.model;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents a time of day in hours and minutes.
 */
public class TimeOfDay implements Serializable, Comparable {
	private static final long serialVersionUID = 1L;

	/**
	 * Factory method to instantiate an instance from a 12 hour clock.
	 * 
	 * @param hours
	 *            The hours.
	 * @param minutes
	 *            The minutes.
	 * @param meridiem
	 *            The meridiem type.
	 */
	public static TimeOfDay from12HourClock(final int hours, final int minutes, final Meridiem meridiem) {
		// 12 maps to 0 first, so 12 AM becomes 0, 12 PM becomes 12 and 7 PM becomes 19.
		int hours24 = (hours % 12);
		hours24 = Meridiem.PM == meridiem ? hours24 + 12 : hours24;
		return new TimeOfDay(hours24, minutes);
	}

	/**
	 * Factory method to instantiate an instance from a 24 hour clock.
	 */
	public static TimeOfDay from24HourClock(final int hours, final int minutes) {
		return new TimeOfDay(hours, minutes);
	}

	/**
	 * Both fields are final, so an instance never changes after construction.
	 */
	private final int hours;
	private final int minutes;

	/**
	 * Ctor.
	 */
	@JsonCreator
	public TimeOfDay(@JsonProperty("hours24") final int hours24, @JsonProperty("minutes") final int minutes) {
		// Values wrap rather than carry: 25 hours gives 1, and 75 minutes gives 15 with the hours
		// unchanged. Java's % keeps the sign, so negative input stays negative. The JSON name
		// hours24 matches getHours24.
		this.hours = hours24 % 24;
		this.minutes = minutes % 60;
	}

	/**
	 * Compares two TimeOfDay objects.
	 * 
	 * @return -1, 0, or 1 (this < timeOfDay = -1) (this == timeOfDay = 0) (this > timeOfDay = 1)
	 */
	public int compareTo(final TimeOfDay timeOfDay) {
		int result;
		// Orders by hours, then minutes. A null argument throws NullPointerException.
		if (this.hours < timeOfDay.hours) {
			result = -1;
		} else if (this.hours > timeOfDay.hours) {
			result = 1;
		} else {
			if (this.minutes < timeOfDay.minutes) {
				result = -1;
			} else if (this.minutes > timeOfDay.minutes) {
				result = 1;
			} else {
				result = 0;
			}
		}
		return result;
	}

	public int compareTo(final Object obj) {
		// An argument that is not a TimeOfDay throws ClassCastException.
		return compareTo((TimeOfDay) obj);
	}

	public boolean equals(final Object obj) {
		boolean equals = false;
		if (obj instanceof TimeOfDay) {
			final TimeOfDay timeOfDay = (TimeOfDay) obj;
			final EqualsBuilder equalsBuilder = new EqualsBuilder();
			equalsBuilder.append(this.hours, timeOfDay.hours);
			equalsBuilder.append(this.minutes, timeOfDay.minutes);
			equals = equalsBuilder.isEquals();
		}
		return equals;
	}

	/**
	 * Returns the hours on a 12 hour clock.
	 */
	public int getHours12() {
		final int hours12 = this.hours % 12;
		// Hour 0 shows as 12 and hour 13 shows as 1.
		return hours12 == 0 ? 12 : hours12;
	}

	/**
	 * Returns the hours24 value.
	 */
	public int getHours24() {
		return this.hours;
	}

	public Meridiem getMeridiem() {
		return this.hours >= 12 ? Meridiem.PM : Meridiem.AM;
	}

	/**
	 * Returns the minutes value.
	 */
	public int getMinutes() {
		return this.minutes;
	}

	/**
	 * Returns the total minutes.
	 */
	public int getTotalMinutes() {
		// For 13:30 this gives 13 * 60 + 30 = 810.
		return this.hours * 60 + this.minutes;
	}

	public int hashCode() {
		final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
		hashCodeBuilder.append(this.hours);
		hashCodeBuilder.append(this.minutes);
		return hashCodeBuilder.toHashCode();
	}

	/**
	 * Returns the value as HH:mm with 2 digits each.
	 */
	public String toString() {
		final DecimalFormat decimalFormat = new DecimalFormat("00");
		// Pads each part to two digits, so 9:05 renders as 09:05.
		return decimalFormat.format(this.hours) + ":" + decimalFormat.format(this.minutes);
	}
}
