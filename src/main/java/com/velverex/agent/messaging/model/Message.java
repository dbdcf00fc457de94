package com.velverex.agent.messaging.model;

/**
 * All instances of message data sent to MMC needs to implement this interface.
 */
public interface Message {
	public String getMessageType();
	/**
	 * Boxed Long, so it stays null until setServerDateTimeMillis is called.
	 */
	public Long getServerDateTimeMillis();
	public boolean isRealTime();
	public void setServerDateTimeMillis(Long serverDateTimeMillis);
}
