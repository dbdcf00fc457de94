/*
 * Names the four units a relative URL expiration can be counted in, each with its display
 * description and none hidden.
 */
package com.velverex.agent.messaging.model;

/**
 * Unit of a relative URL expiration time.
 */
public enum ExpirationPeriod implements FriendlyEnum<ExpirationPeriod> {
	MINUTES("Minutes"),
	HOURS("Hours"),
	DAYS("Days"),
	WEEKS("Weeks");

	/**
	 * Fixed false for every constant, so isHidden never filters a unit out.
	 */
	private final boolean hidden = false;
	private final String description;

	ExpirationPeriod(String description){
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public boolean isHidden() {
		return hidden;
	}
}
