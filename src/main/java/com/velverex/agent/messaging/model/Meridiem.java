/*
 * Names the two halves of a twelve-hour day, each with a matching display description; isHidden
 * always returns false.
 */
package com.velverex.agent.messaging.model;

public enum Meridiem implements FriendlyEnum<Meridiem> {
	
	  AM("AM"),
	  PM("PM");
	  
	  private final boolean hidden = false;
	  private final String  description;

	
	Meridiem(String description){
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}

	public boolean isHidden() {
		return hidden;
	}
}
