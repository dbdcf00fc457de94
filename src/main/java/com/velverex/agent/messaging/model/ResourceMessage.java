package com.velverex.agent.messaging.model;

public interface ResourceMessage extends Message {

	/**
	 * Returns the time of an action.
	 */
	Long getDateTimeMillis();

	/**
	 * Both getters return boxed Long, so implementations may return null.
	 */
	Long getResourceOid();
}
