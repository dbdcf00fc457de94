/*
 * Base for object servers that serve under both the local and the remote server interface, holding
 * a name fixed at construction; start and stop here only write that name to the shared log.
 */
package com.velledex.common.database.core;

import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

/**
 * The Class AbstractLocalObjectServer.
 */
public abstract class AbstractLocalObjectServer implements LocalObjectServer, RemoteObjectServer {
	private static final long serialVersionUID = 4463841056778484561L;
	public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(AbstractLocalObjectServer.class.getName());
	
	private boolean _isStarted = false;
	private final String _myName;
	protected static final int BACKLOG = 10;
	
	/**
	 * Instantiates a new abstract local object server.
	 * 
	 * @param name
	 *            the name
	 */
	protected AbstractLocalObjectServer(String name) {
		super();
		// Final field, set once; getMyName returns it and every start and stop log line includes
		// it.
		_myName = name;
	}
	
	public String getMyName() {
		return _myName;
	}
	
	public void start() {
		LOGGER.info("Started object server: name=" + _myName); //$NON-NLS-1$
	}
	
	public void stop() {
		LOGGER.info("Stopped object server: name=" + _myName); //$NON-NLS-1$
	}
	
}
