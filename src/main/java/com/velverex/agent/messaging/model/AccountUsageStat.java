/*
 * Serializable usage reading for an account: a usage value against a maximum, both set at
 * construction, plus a timestamp and an up flag set later.
 */
package com.velverex.agent.messaging.model;

import java.io.Serializable;

public class AccountUsageStat implements Serializable {

	private static final long serialVersionUID = 1L;

	private long dateTimeMillis;
	private long maxUsage;
	/**
	 * Null until setUp runs, unlike the primitive fields.
	 */
	private Boolean up;
	private long usage;

	/**
	 * dateTimeMillis stays 0 until setDateTimeMillis runs.
	 */
	public AccountUsageStat(long usage, long maxUsage) {
		this.usage = usage;
		this.maxUsage = maxUsage;
	}

	public long getDateTimeMillis() {
		return dateTimeMillis;
	}

	public long getMaxUsage() {
		return maxUsage;
	}

	public Boolean getUp() {
		return up;
	}

	public long getUsage() {
		return usage;
	}

	public void setDateTimeMillis(long dateTimeMillis) {
		this.dateTimeMillis = dateTimeMillis;
	}

	public void setMaxUsage(long maxUsage) {
		this.maxUsage = maxUsage;
	}

	public void setUp(Boolean up) {
		this.up = up;
	}

	public void setUsage(long usage) {
		this.usage = usage;
	}

}
