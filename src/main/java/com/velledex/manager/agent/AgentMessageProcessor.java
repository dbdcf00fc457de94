/*
 * Runs agent task lists: each plugin setting of an "agentUtil" task becomes a delegate that is
 * configured, run and recorded as one result. processTaskList walks the tasks and
 * processTask(AgentTask) routes them by task enum. processTask(AgentUtilTask) looks up each
 * setting's task type in AgentUtilTaskDef and gives the new delegate a fresh DefaultAccountStore.
 * It then calls the delegate's configureTask and processTask, in that order. Every result,
 * whatever the outcome, is handed to ManagementConsoleManager. The constructor also copies the
 * configured base GUID into the saved preferences when it has changed.
 */
package com.velledex.manager.agent;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.statistics.ManagementConsoleManager;
import com.velledex.utilities.MobolizeSharedPrefsApi;
import com.velledex.utilities.logging.MoboLogger;
import com.velverex.agent.messaging.model.AgentConfig;
import com.velverex.agent.messaging.model.AgentPluginSetting;
import com.velverex.agent.messaging.model.AgentTask;
import com.velverex.agent.messaging.model.AgentUtilTask;
import com.velverex.agent.messaging.model.AgentUtilTaskResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * This class handles the agent tasks.
 * It fully dispatches the tasks to the different delegate classes.
 *
 */
public class AgentMessageProcessor {

	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(AgentMessageProcessor.class.getName());

	private final AgentConfig _config;

	private final Preferences _preferences;
	private final PreferencesManager _preferencesManager;
    private final MobolizeSharedPrefsApi androidSharedPrefs;

	public AgentMessageProcessor(AgentConfig config, Preferences preferences, PreferencesManager preferencesManager, MobolizeSharedPrefsApi androidSharedPrefs) throws ObjectManagerException {
		_config = config;
		_preferences = preferences;
		_preferencesManager = preferencesManager;
		this.androidSharedPrefs = androidSharedPrefs;
		// This runs during construction, so a failing preference save surfaces as an
		// ObjectManagerException from the constructor.
		handleBaseGuid();
	}

	private void configureTask(AgentTaskDelegate target) {
		// Each delegate gets its own new store, so the accountsChanged flag of DefaultAccountStore
		// is never shared between tasks.
		target.setAccountStore(new DefaultAccountStore());
		if(target instanceof UpdateSettingsTaskDelegate){
		    ((UpdateSettingsTaskDelegate)target).setAndroidDebugMode(androidSharedPrefs);
        }
	}

	private void handleBaseGuid() throws ObjectManagerException {
		if (_config.getBaseGuid() != null) {
			// Preferences are written only when the GUID differs, so an unchanged GUID causes no
			// save.
			if (!_preferences.getManagementConsoleBaseGuid().equals(_config.getBaseGuid())) {
				_preferences.setManagementConsoleBaseGuid(_config.getBaseGuid());
				_preferencesManager.savePreferences(_preferences);
			}
		}
	}

	private void processTask(AgentTask task) {
		if ("agentUtil".equals(task.getTaskEnum())) {
			processTask((AgentUtilTask) task);
		} else {
			throw new IllegalStateException("Unhandled task type: " + task.getTaskEnum());
		}
	}

	private void processTask(AgentUtilTask task) {
		List pluginDefs = task.getAgentPluginSettingList();
		// A missing setting list is treated as empty, so the task produces no results at all.
		if (pluginDefs == null) pluginDefs = new ArrayList();

		for (int i = 0; i < pluginDefs.size(); i++) {
			assert pluginDefs.get(i) instanceof AgentPluginSetting;
			AgentPluginSetting pluginDef = (AgentPluginSetting) pluginDefs.get(i);

			String agentGuid = _preferences.getManagementConsoleAgentGuid();
			String taskType = pluginDef.getTaskType();

			long taskStartDate = System.currentTimeMillis();
			AgentUtilTaskResult result = new AgentUtilTaskResult();
			result.setAgentGuid(agentGuid);
			result.setTaskType(taskType);
			// The result starts as a failure with code FAILED. It is switched to OK only after the
			// delegate returns normally, and every other path keeps the failure flag.
			result.setSuccessFlag(false);
			result.setResultCode("FAILED");
			result.setTransactionId(task.getTransactionId());
			result.setDateTimeMillis(taskStartDate);

			try {

				LOGGER.info("Processing task: " + taskType);
				// Task types are matched against the enum's external names. An unknown type keeps
				// the FAILED result, with an explanatory text as its result data.
				AgentUtilTaskDef taskDef = (AgentUtilTaskDef) AgentUtilTaskDef.MAPPING_BY_EXTERNAL_NAME.get(taskType);

				if (taskDef == null) {
					result.setResultData("Unhandled Task type: " + taskType);
					LOGGER.info("Unrecognized task type: " + taskType);
				} else {
					AgentTaskDelegate taskDelegate = taskDef.createDelegate();
					configureTask(taskDelegate);

					try {
						taskDelegate.configureTask(pluginDef.getPropertyMap());
					} catch (RuntimeException ex) {
						result.setExceptionMessage(ex.getMessage());
						result.setResultCode("MISCONFIGURED");
						LOGGER.info("Task misconfigured: " + ex.getMessage(), ex);
						// continue still runs the finally block, so the MISCONFIGURED result is
						// recorded with its duration before the next setting.
						continue;
					}

					try {
						String data = taskDelegate.processTask(agentGuid);
						result.setResultData(data);
						result.setResultCode("OK");
						result.setSuccessFlag(true);
					} catch (RuntimeException ex) {
						result.setExceptionMessage(ex.getMessage());
						LOGGER.warn("Error processing task [" + taskType + "]: " + ex.getMessage(), ex);
					} catch (Exception ex) {
						result.setExceptionMessage(ex.getMessage());
						LOGGER.warn("Error processing task [" + taskType + "]: " + ex.getMessage(), ex);
					}
				}
			} finally {
				// Duration counts from before the type lookup, so it includes configuration time.
				// For example, a start at 1000 ms and a finish at 1250 ms give 250.
				result.setDuration(System.currentTimeMillis() - taskStartDate);
				ManagementConsoleManager.addAgentUtilTaskResult(result);
			}
		}
	}

	public void processTaskList(List tasks) {

		if (tasks != null) {
			for (int i = 0; i < tasks.size(); i++) {
				assert tasks.get(i) instanceof AgentTask;
				try {
					processTask((AgentTask) tasks.get(i));
				} catch (IllegalStateException ex) {
					LOGGER.warn("processTaskList: error processing task: " + ex.getMessage());
				}
			}
		}
	}

}
