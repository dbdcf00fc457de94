package com.velledex.manager.agent;

import com.velledex.common.database.core.ObjectManagerException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

/**
 * The processor uses a new instance for each plugin setting: setAccountStore, then configureTask,
 * then processTask once. A RuntimeException from configureTask is reported as MISCONFIGURED.
 */
public interface AgentTaskDelegate {

	/**
	 * This is called to configure the Delegate For its use, by reading and
	 * translating the properies from the map to well defined instance fields.
	 * 
	 * @param properties a Map containing String to String properties.
	 * @throws RuntimeException if the Delegate is not properly configured.
	 */
	public void configureTask(Map properties);

	/**
	 * Executes the code which implements the task.
	 * 
	 * @param agentGuid the Agent's GUID, which can be shared with the plugin.
	 * @return a string to pass back as the task's result data.
	 * @throws IOException if the task fails.
	 * @throws ParseException if the task fails.
	 */
	public String processTask(String agentGuid) throws ObjectManagerException, IOException, ParseException;
	
	/**
	 * Used to unconditionally set the AccountStore.
	 * @param accountStore the AccountStore to use.
	 */
	public void setAccountStore(AccountStore accountStore);
}
