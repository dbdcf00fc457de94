/*
 * Applies a JSON settings string taken from the EX_SETTING property, of which only
 * clientGlobalEnable is acted on. That value sets the user-disabled preference to its inverse. The
 * preferences are then saved, disabled mode is reapplied and the tray icon is refreshed.
 */
package com.velledex.manager.agent;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.ManagerUtility;
import com.velledex.manager.SystemTrayIcon;
import com.velledex.utilities.JacksonUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;

public class ApplyExSettingsTaskDelegate extends AbstractTaskDelegate{
	private static final String CLIENT_ENABLE = "clientGlobalEnable";
	private static final Logger LOGGER = Logger.getLogger(ApplyExSettingsTaskDelegate.class.getName());
	private String jsonSettingsStr;
	
	private void enableClient(boolean clientGlobalEnable){
		Preferences preferences = ManagerUtility.getActualPreference();     		
		// The value is inverted, so clientGlobalEnable true stores userDisabled false.
		preferences.setUserDisabled(!clientGlobalEnable);

		try {
			ManagerUtility.savePreferences(preferences);

			ManagerUtility.setDisabledMode(preferences.isDisableAll());
		} catch (ObjectManagerException ex) {
			LOGGER.fatal("Unable to access global preferences", ex);
		}
		// This call is outside the try, so the tray refreshes even when saving fails.
		SystemTrayIcon.getInstance().updateSystemTray();
	}

	@Override
	public void configureTask(Map properties){
		jsonSettingsStr = (String) properties.get("EX_SETTING");
	}
	
	@Override
	public String processTask(String agentGuid){
		JsonNode jsonSettings = JacksonUtils.readJsonObject(jsonSettingsStr);
		
		Boolean clientGlobalEnable = null;
		
		// If the json contains clientGlobalEnable setting, get the value
		if(jsonSettings.has(CLIENT_ENABLE)){
			clientGlobalEnable = JacksonUtils.readBooleanValue(jsonSettings, CLIENT_ENABLE, true);
		}
		
		if(clientGlobalEnable == null){
			LOGGER.info("No recognized settings found in: "+jsonSettingsStr);
			// Both paths return null result data, which the processor still records as OK.
			return null;
		}
		
		if(clientGlobalEnable != null) enableClient(clientGlobalEnable);
		return null;
	}
}
