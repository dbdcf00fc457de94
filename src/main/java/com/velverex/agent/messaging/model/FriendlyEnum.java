/*
 * Contract for enums with a display description and a hidden flag; Enum itself already supplies
 * ordinal and name.
 */
package com.velverex.agent.messaging.model;

public interface FriendlyEnum<E> extends Comparable<E> {
	public int ordinal();
	public String name();
	public String getDescription();
	public boolean isHidden();
}
