/*
 * Process-wide singleton that wraps a Registry made by connect and hands bind, list, lookup,
 * rebind and unbind on to it. initInstance must run first: it records host and port, sets the RMI
 * response timeout from its argument or else from the RMI_TIMEOUT_MAX environment variable, and
 * writes the hostname and security policy system properties. getInstance then creates the instance
 * lazily. Each of the five forwarded calls that throws ConnectException replaces the inner
 * registry through connect and retries exactly once, so a second failure reaches the caller.
 * deinitInstance stops and clears the instance but leaves host and port set.
 */
package com.velledex.common.database.core;

import com.velledex.rmi.AlreadyBoundException;
import com.velledex.rmi.ConnectException;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.Remote;
import com.velledex.rmi.registry.Registry;
import com.velledex.rmi.registry.RegistryImpl;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Wrapper class for the underlying RMI Registry used. Reconnects when a call fails to connect.
 */
public final class ObjectRegistry implements Registry {
	
	private static final String PROPERTY_HOST = "com.velledex.rmi.server.hostname"; //$NON-NLS-1$
	private static final String PROPERTY_SECURITY = "java.security.policy"; //$NON-NLS-1$
	private static final String ENVVAR_TIMEOUT = "RMI_TIMEOUT_MAX"; //$NON-NLS-1$
	private static final String PROPERTY_TIMEOUT = "sun.rmi.transport.tcp.responseTimeout"; //$NON-NLS-1$
	private static ObjectRegistry _INSTANCE;
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ObjectRegistry.class.getName());
	
	private static String _host = null;
	private static int _port = 0;
	
	private Registry _rmiReg = null;
	
	private boolean _isClient;
	
	private ObjectRegistry(boolean isClient) {
		super();
		
		_isClient = isClient;
		// Connecting here means the inner registry exists before any forwarded call.
		connect();
	}
	
	private void connect() {
		_rmiReg = new RegistryImpl();
	}
	
	/**
	 * Stops and discards the current instance.
	 */
	public static synchronized void deinitInstance() {
		
		// stop runs before the reference is cleared, so its own check on _INSTANCE still passes.
		if (_INSTANCE != null) {
			_INSTANCE.stop();
		}
		
		_INSTANCE = null;
	}
	
	public static String getHost() {
		return _host;
	}
	
	public static synchronized ObjectRegistry getInstance(boolean isClient) {
		// With assertions on, calling this before initInstance fails here.
		assert _host != null && _port != 0;
		
		// Only the first call's isClient is kept; later calls get the same instance whatever flag
		// they pass.
		if (_INSTANCE == null) {
			_INSTANCE = new ObjectRegistry(isClient);
		}
		
		return _INSTANCE;
	}
	
	public static int getPort() {
		return _port;
	}
	
	public static void initInstance(String host, int port, String policy, Integer rmiTimeout) {
		
		// Singleton creation
		if (_INSTANCE != null) {
			
			// A repeat call with the same host and port is accepted but changes nothing, not even
			// timeout or policy; a different pair throws.
			if (!_host.equals(host) || (_port != port)) {
				throw new IllegalStateException("Registry already initialized differently:" + _host + " " + " ?= " + host + ", " + _port + " ?= " + port); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			
		}
		else {
			_host = host;
			_port = port;
			
			// Set up RMI
			if (rmiTimeout != null) {
				// calling directly (only if value is set)
				setRmiTimeout(rmiTimeout);
			}
			else {
				// Otherwise read the RMI timeout from the environment.
				String rmi_timeout = System.getenv(ENVVAR_TIMEOUT);
				if (rmi_timeout != null) {
					String nullSafeString = StringUtils.defaultString(rmi_timeout);
					
					try {
						setRmiTimeout(NumberUtils.toInt(nullSafeString));
					} catch (Exception e) {
						LOGGER.error("Unparseable RMI timeout value, ignoring: " + nullSafeString); //$NON-NLS-1$
					}
				}
				
			}
			
			// Make sure the server name is the hostname or ip address.
			LOGGER.debug("Setting RMI hostname: from=" + StringUtils.defaultString(System.getProperty(PROPERTY_HOST)) + " to=" + _host); //$NON-NLS-1$ //$NON-NLS-2$
			// Both properties are process-wide and written only on first initialization; a null
			// policy makes System.setProperty throw NullPointerException after host and port are
			// already recorded.
			System.setProperty(PROPERTY_HOST, _host);
			LOGGER.debug("Setting RMI security policy: from=" + StringUtils.defaultString(System.getProperty(PROPERTY_SECURITY)) + " to=" + policy); //$NON-NLS-1$ //$NON-NLS-2$
			System.setProperty(PROPERTY_SECURITY, policy);
			
		}
		
	}
	
	private static void setRmiTimeout(int rmi_timeout) {
		
		// Negative values are only logged; zero or more is stored as text, e.g. 30000 becomes
		// "30000".
		if (rmi_timeout < 0) {
			LOGGER.error("RMI timeout must be >= 0, ignoring: " + rmi_timeout); //$NON-NLS-1$
		}
		else {
			LOGGER.error("Setting RMI timeout: from=" + StringUtils.defaultString(System.getProperty(PROPERTY_TIMEOUT)) + " to=" + rmi_timeout); //$NON-NLS-1$ //$NON-NLS-2$
			System.setProperty(PROPERTY_TIMEOUT, Integer.toString(rmi_timeout));
		}
		
	}
	
	public void bind(String name, Remote rem) throws AlreadyBoundException {
		
		try {
			_rmiReg.bind(name, rem);
		} catch (ConnectException ce) {
			// After reconnecting, bind is tried once more; a second ConnectException or an
			// AlreadyBoundException goes to the caller.
			connect();
			_rmiReg.bind(name, rem);
		}
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		try {
			// stop only logs, so finalization releases nothing else.
			stop();
		} finally {
			super.finalize();
		}
		
	}
	
	public String[] list() {
		
		try {
			return _rmiReg.list();
		} catch (ConnectException ce) {
			connect();
			return _rmiReg.list();
		}
		
	}
	
	public Remote lookup(String name) throws NotBoundException {
		
		try {
			return _rmiReg.lookup(name);
		} catch (ConnectException ce) {
			connect();
			return _rmiReg.lookup(name);
		}
		
	}
	
	public void rebind(String name, Remote obj) {
		
		try {
			_rmiReg.rebind(name, obj);
		} catch (ConnectException ce) {
			connect();
			_rmiReg.rebind(name, obj);
		}
		
	}
	
	/**
	 * Stops the current instance if the registry is not the client.
	 */
	public void stop() {
		
		// Checks the static singleton rather than this object, so an instance finalized after
		// deinitInstance logs nothing.
		if (_INSTANCE != null) {
			
			if (!_isClient) {
				LOGGER.debug("Stopped object registry: " + _host + "@" + _port); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
		}
		
	}
	
	public void unbind(String name) {
		
		try {
			_rmiReg.unbind(name);
		} catch (ConnectException ce) {
			connect();
			_rmiReg.unbind(name);
		}
		
	}
	
}
