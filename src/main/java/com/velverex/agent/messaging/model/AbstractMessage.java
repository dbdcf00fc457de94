/*
 * Base class for ResourceMessage types that keeps a real-time flag and a server timestamp in
 * protected fields shared by subclasses.
 */
package com.velverex.agent.messaging.model;

public abstract class AbstractMessage implements ResourceMessage {
	
	protected boolean realTime = false;
	/**
	 * Null until setServerDateTimeMillis runs, so callers that unbox it must check for null first.
	 */
	protected Long serverDateTimeMillis = null;
	
	@Override
	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}
	
	@Override
	public boolean isRealTime() {
		return realTime;
	}

	public void setRealTime(boolean realTime) {
		this.realTime = realTime;
	}

	@Override
	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
		this.serverDateTimeMillis = serverDateTimeMillis;
	}
}
