/*
 * Lists the reading list sync interval choices, each with display text and a hidden flag; HOURLY
 * and CUSTOM are marked hidden and the other four are not.
 */
package com.velverex.agent.messaging.model;

public enum ReadingListSyncIntervalOption implements FriendlyEnum<ReadingListSyncIntervalOption> {
	NEVER("Never"), HOURLY("Hourly", true), DAILY("Daily"), WEEKLY("Weekly"), MONTHLY("Monthly"), CUSTOM("Custom", true);

	private final String description;
	private final boolean hidden;

	/**
	 * Used by every constant that is not hidden, so hidden is fixed to false here.
	 */
	private ReadingListSyncIntervalOption(String description) {
		this.description = description;
		this.hidden = false;
	}

	private ReadingListSyncIntervalOption(String description, boolean hidden) {
		this.description = description;
		this.hidden = hidden;
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * Indicates that this option should be hidden.
	 */
	public boolean isHidden() {
		return this.hidden;
	}
}
