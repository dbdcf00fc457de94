/*
 * Copies client context properties from a task into the global preferences, keeping one entry per
 * ClientContextProperty name.
 */
package com.velledex.manager.agent;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.manager.MoboMmcLogger;
import com.velledex.common.manager.MoboMmcLoggerFactory;
import com.velledex.manager.ManagerUtility;
import com.velverex.agent.messaging.model.ClientContextProperty;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClientContextPropertiesTaskDelegate extends AbstractTaskDelegate {
	private static final Logger LOGGER = Logger.getLogger(ClientContextPropertiesTaskDelegate.class.getName());
	private static final MoboMmcLogger MMC = MoboMmcLoggerFactory.getLogger(ClientContextPropertiesTaskDelegate.class);
	/**
	 * configureTask fills this map, and processTask hands it whole to the preferences.
	 */
	private Map properties = new HashMap();
	
	@Override
	public void configureTask(Map properties) {
		// The loop iterates the enum, not the incoming map, so unknown keys are dropped and absent
		// names are stored with null values.
		for (ClientContextProperty contextProperty : ClientContextProperty.values()) {
			String value = (String) properties.get(contextProperty.name());
			String name = contextProperty.name();
			this.properties.put(name, value);
		}
	}
	
	
	@Override
	public String processTask(String agentGuid) {
		Preferences preferences = ManagerUtility.getActualPreference();
		preferences.setClientContextProperties(properties);
		try {
			ManagerUtility.savePreferences(preferences);
		} catch (ObjectManagerException e) {
			LOGGER.fatal("Unable to update global preferences", e);
			MMC.log("Unable to update global preferences", e);
		}
		return null;
	}

}
