package com.velledex.common.database.core;

/**
 * The Interface LocalObjectServer.
 */
public interface LocalObjectServer {
	
	/**
	 * Gets the my name.
	 * 
	 * @return the my name
	 */
	String getMyName();
	
	/**
	 * Start.
	 */
	void start();
	
	/**
	 * Stop.
	 */
	void stop();
	
}
