package com.velverex.agent.messaging.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents temporally delimited statistics.
 */
public class Statistic implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the current time in milliseconds.
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Extra stat values.
	 */
	private Map statValueMap = null;

	/**
	 * Start time.
	 */
	private Long startTimeMillis;

	/**
	 * End time.
	 */
	private Long endTimeMillis;

	/**
	 * No-arg constructor.
	 */
	public Statistic() {
	}

	/**
	 * Adds a stat value.
	 */
	public void addStatValue(final String key, final String value) {
		// The map is created on the first add. A duplicate key overwrites the earlier value.
		if (this.statValueMap == null) {
			this.statValueMap = new HashMap();
		}
		this.statValueMap.put(key, value);
	}

	/**
	 * Signals the beginning of the statistic.
	 */
	public void begin() {
		this.startTimeMillis = currentTimeMillis();
	}

	/**
	 * Signals the end of the statistic.
	 */
	public void end() {
		this.endTimeMillis = currentTimeMillis();
	}

	public Long getDurationMillis() {
		// Null until both start and end are set, by begin/end or the setters. Negative if end
		// precedes start.
		if ((this.startTimeMillis != null) && (this.endTimeMillis != null)) {
			return Long.valueOf(this.endTimeMillis.longValue() - this.startTimeMillis.longValue());
		}
		return null;
	}

	public Long getEndTimeMillis() {
		return this.endTimeMillis;
	}

	public Long getStartTimeMillis() {
		return this.startTimeMillis;
	}

	public Map getStatValueMap() {
		// With no values added, this returns a new empty map on each call, so writes to it are not
		// kept.
		return (this.statValueMap == null) ? new HashMap() : this.statValueMap;
	}

	public void setEndTimeMillis(final Long endTimeMillis) {
		this.endTimeMillis = endTimeMillis;
	}

	public void setStartTimeMillis(final Long startTimeMillis) {
		this.startTimeMillis = startTimeMillis;
	}

	public void setStatValueMap(final Map statValueMap) {
		this.statValueMap = statValueMap;
	}
}
