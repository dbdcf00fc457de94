package com.velledex.common.database.core;

import com.velledex.rmi.Remote;

/**
 * The Interface RemoteObjectServer.
 */
public interface RemoteObjectServer extends Remote {
	
	/**
	 * Start.
	 */
	void start();
}
