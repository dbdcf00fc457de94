/*
 * Lists three expiration choices, each with a display description; isHidden returns false for
 * every constant because the flag is a constant false.
 */
package com.velverex.agent.messaging.model;

public enum ExpirationMode implements FriendlyEnum<ExpirationMode> {
	SERVER_DEFAULT("Server Default"),
	RELATIVE("Relative"),
	ABSOLUTE("Absolute");
	
	private final boolean hidden = false;
	private final String description;
	
	ExpirationMode(String description){
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public boolean isHidden() {
		return hidden;
	}
}
