package com.velledex.common.database.core;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.manager.Constants;
import com.velledex.rmi.registry.Registry;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Non-beautiful helper class that correctly returns the "correct" anemic registry for connecting to and registering with.
 */
public final class ObjectRegistryFactory {
	
	private static final int MAX_PORT_RANGE = 1000;
	private static final String REGPORT_NAME = "regport"; //$NON-NLS-1$
	/**
	 * Shared by the client and server paths; whichever runs first does the initialization, and the
	 * other path then reuses it.
	 */
	private static boolean _initialized = false;
	
	// Private constructor to prevent instantiation
	private ObjectRegistryFactory() {
	}
	
	public static Registry getProcessWatcherRegistry(boolean isClient) {
		
		Integer rmi_timeout = null;
		try {
			// Without a configured value the timeout stays null, so initInstance falls back to the
			// environment variable.
			rmi_timeout = MoboConfigInstance.get().getGlobal().getProcessWatcherRmiTimeout();
		} catch (NotFoundException nfe) {
			// noop
		}
		
		return getRegistry(isClient, rmi_timeout);
	}
	
	public static Registry getRegistry(boolean isClient) {
		return getRegistry(isClient, null);
	}
	
	public static Registry getRegistry(boolean isClient, Integer rmi_timeout) {
		return isClient ? getRegistryClient(rmi_timeout) : getRegistryServer(rmi_timeout);
	}
	
	/**
	 * Initializes the registry for a client on first use, taking the port from the native preferences or the configured registry port if none is stored.
	 * 
	 * @param rmi_timeout
	 *            the RMI timeout, or null to use the environment
	 * @return the client registry
	 */
	private static synchronized Registry getRegistryClient(Integer rmi_timeout) {
		
		if (!_initialized) {
			// A stored 0 means no port has been saved yet.
			int regPort = Constants.NATIVE_PREFS_NODE.getInt(REGPORT_NAME, 0);
			
			if (regPort == 0) {
				regPort = MoboConfigInstance.get().getGlobal().getIpc().getRegPort();
			}
			
			ObjectRegistry.initInstance(MoboConfigInstance.get().getGlobal().getIpc().getRegHost(), regPort, MoboConfigInstance.get().getGlobal().getIpc().getPolicy(), rmi_timeout);
			_initialized = true;
		}
		
		// If a server initialized first, this returns that server instance, since isClient applies
		// only on creation.
		return ObjectRegistry.getInstance(true);
	}
	
	private static synchronized Registry getRegistryServer(Integer rmi_timeout) {
		
		Registry ret = null;
		if (!_initialized) {
			int regPort = Constants.NATIVE_PREFS_NODE.getInt(REGPORT_NAME, 0);
			// A saved positive port wins over the configured one, e.g. saved 0 and configured 1099
			// gives 1099.
			int range = regPort > 0 ? regPort : MoboConfigInstance.get().getGlobal().getIpc().getRegPort();
			ObjectRegistry.initInstance(MoboConfigInstance.get().getGlobal().getIpc().getRegHost(), range + 0, MoboConfigInstance.get().getGlobal().getIpc().getPolicy(), rmi_timeout);
			ret = ObjectRegistry.getInstance(false);
			_initialized = true;
			
			// Saves the port only when none was stored, so later processes reuse it.
			if (regPort == 0) {
				Constants.NATIVE_PREFS_NODE.putInt(REGPORT_NAME, ObjectRegistry.getPort());
			}
		}
		else {
			ret = ObjectRegistry.getInstance(false);
		}
		
		return ret;
	}
	
}
