/*
 * Runs in the background to ask the management console whether a problem report was requested and,
 * if so, to produce and send it. doInBackground goes on only when the scheduler says a check is
 * due. doProblemReportCheck stops early on a non-wifi network when wifi-only is set, or when the
 * preferences show MMC not disabled and isEnabled true. Otherwise it posts a checkForPR request,
 * reads the XML reply into an AgentMessage and passes each agentUtil task to processTask. Each
 * REQUEST_PROBLEM_REPORT setting then runs on its own thread, which always posts a task result
 * back. The HttpFileEx preferences requirement is switched off around each console call and
 * switched on again afterwards.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.agent.AgentUtilTaskDef;
import com.velledex.utilities.MobolizeSharedPrefsApi;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.extended.HttpFileEx;
import com.velverex.agent.messaging.AgentControlMessage;
import com.velverex.agent.messaging.AgentRequestHeader;
import com.velverex.agent.messaging.model.AgentMessage;
import com.velverex.agent.messaging.model.AgentPluginSetting;
import com.velverex.agent.messaging.model.AgentTask;
import com.velverex.agent.messaging.model.AgentUtilTask;
import com.velverex.agent.messaging.model.AgentUtilTaskResult;
import com.velverex.agent.messaging.model.ConnectionType;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.KXml2Driver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Performs Problem Report check
 */
public class ProblemReportCheckTask extends AsyncTask<Context, Void, Boolean> {
	static final Logger LOGGER = MoboLogger.INSTANCE
			.getLogger(ProblemReportCheckTask.class.getName());
	private static final XStream xStream = new XStream(new KXml2Driver());
	static {
		// XStream reads only allowed types; the console's messages are of these.
		xStream.allowTypesByWildcard(new String[] { "com.velverex.agent.messaging.**" });
	}

	private MobolizeSharedPrefsApi androidSharedPrefs;
	/**
	 * Set by doProblemReportCheck and later read by the report thread when it posts the result.
	 */
	Context mContext;
	private static final String TAG = "ProblemReportCheckTask";

	/**
	 * A null settings list is treated as empty. Entries of the wrong type and unknown task types
	 * are logged and skipped. Each REQUEST_PROBLEM_REPORT match starts its own report thread, so
	 * two matching settings send two reports. Returns true if any setting matched.
	 */
	private boolean processTask(AgentUtilTask task, final String agentGuid,
			final String ownerGuid) {
		Boolean found = false;
		List agentPluginSettingList = task.getAgentPluginSettingList();
		if (agentPluginSettingList == null) {
			agentPluginSettingList = new ArrayList();
		}
		for (int i = 0; i < agentPluginSettingList.size(); ++i) {
			if (!(agentPluginSettingList.get(i) instanceof AgentPluginSetting)) {
				LOGGER.error("Unrecognized AgentPluginSetting type: "
						+ agentPluginSettingList.get(i).getClass().getName());
			} else {
				final AgentPluginSetting setting = (AgentPluginSetting) agentPluginSettingList
						.get(i);
				final String taskType = setting.getTaskType();
				AgentUtilTaskDef taskTypeInfo = (AgentUtilTaskDef) AgentUtilTaskDef.MAPPING_BY_EXTERNAL_NAME
						.get(taskType);
				if (taskTypeInfo == null) {
					LOGGER.info("Unrecognized task type: " + taskType);
				} else {
					LOGGER.debug("Agent task: "
							+ taskTypeInfo.getExternalName());
					if (taskTypeInfo.getExternalName().equals(
							"REQUEST_PROBLEM_REPORT")) {
						found = true;
						sendProblemReport(taskType, task, taskTypeInfo, setting,
								agentGuid, ownerGuid);
					}
				}
			}
		}
		return found;
	}

	private void sendProblemReport(final String taskType,
			final AgentUtilTask task, final AgentUtilTaskDef taskTypeInfo,
			final AgentPluginSetting setting, final String agentGuid,
			final String ownerGuid) {

		// The thread is started without waiting for it, so a true result from processTask means a
		// report was started, not that it succeeded.
		Thread taskThread = new Thread(new Runnable() {
			public void run() {
				LOGGER.info("Sending Problem Report...");

				long start = System.currentTimeMillis();
				// The result begins as a failure with code "FAILED". Only a completed
				// processProblemReportTask changes it to "OK" with the success flag set.
				final AgentUtilTaskResult taskResult = new AgentUtilTaskResult();
				taskResult.setAgentGuid(agentGuid);
				taskResult.setTaskType(taskType);
				taskResult.setSuccessFlag(false);
				taskResult.setResultCode("FAILED");
				taskResult.setTransactionId(task.getTransactionId());
				taskResult.setDateTimeMillis(start);
				try {
					try {
						MmcMsgUtils.configureTask(setting.getPropertyMap());
					} catch (RuntimeException e1) {
						taskResult.setExceptionMessage(e1.getMessage());
						taskResult.setResultCode("MISCONFIGURED");
						LOGGER.info("Task misconfigured: " + e1.getMessage(),
								e1);
						// This return still runs the finally block, so a MISCONFIGURED result is
						// posted as well.
						return;
					}

					try {
						String msg = MmcMsgUtils.processProblemReportTask(
								agentGuid, ownerGuid, LOGGER);
						taskResult.setResultData(msg);
						taskResult.setResultCode("OK");
						taskResult.setSuccessFlag(true);
					} catch (RuntimeException e2) {
						taskResult.setExceptionMessage(e2.getMessage());
						LOGGER.warn("Error processing task [" + taskType + "]: "
								+ e2.getMessage(), e2);
					} catch (Exception e) {
						taskResult.setExceptionMessage(e.getMessage());
						LOGGER.warn("Error processing task [" + taskType + "]: "
								+ e.getMessage(), e);
					}
				} finally {
					// The result is posted on every path. sendpostLogs catches everything, so the
					// requirement flag is always switched back on.
					taskResult.setDuration(System.currentTimeMillis() - start);
					HttpFileEx.setRequirePreferencesObject(false);
					MmcMsgUtils.sendpostLogs(taskResult, mContext, LOGGER);
					HttpFileEx.setRequirePreferencesObject(true);
				}
			}
		});
		taskThread.start();

	}

	/**
	 * Returns false when the check is skipped, when the reply has an error or is not text/xml, or
	 * when anything throws.
	 */
	private Boolean doProblemReportCheck(Context context) {
		// Skip check if not using Wifi
		if (MoboConfigInstance.get().getGlobal().isSoftwareUpdateWifiOnly()) {
			ConnectionType connType = ServiceManager.getActiveNetwork(context);
			if (connType != ConnectionType.WIFI) {
				LOGGER.debug("Skipping Problem Report check, ConnectionType="
						+ connType);
				return false;
			}
		}

		mContext = context;
		androidSharedPrefs = MobolizeSharedPrefs.INSTANCE;
		if (!androidSharedPrefs.isMmcDisabled()
				&& androidSharedPrefs.isEnabled()) {
			LOGGER.debug("Skipping Problem Report check, CacheFront is enabled");
			return false;
		}
		Boolean found = false;
		try {

			LOGGER.debug("Check with MMC for Problem Report request");
			Map args = MmcMsgUtils.buildBasicParameterMap(context);
			final String ownerGuid = CacheUtilities.getOwnerGuid(context,
					"ProblemReportCheckTask".toString());
			args.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
			args.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");

			// Switched back on in the finally block below, on every path including the return
			// inside the try.
			HttpFileEx.setRequirePreferencesObject(false);
			AgentControlMessage respMsg = MmcMsgUtils.sendMessage(
					"checkForPR", args, null, true);

			// Task results use the agent GUID from the console's reply.
			String agentGuid = respMsg.getAgentGuid();

			// A missing or non-"200" code is thrown and caught below, which makes the check return
			// false.
			String code = respMsg.getResponseCode();
			if ((code == null) || code.equals("")) {
				throw new RuntimeException("Missing response code.");
			} else if (!code.equals("200")) {
				throw new RuntimeException(
						"Exception on server side, error code: " + code);
			}

			if (found) {
				LOGGER.warn("Send Problem report as requested!");
			}

			// Only a text/xml reply is parsed; any other content type returns false.
			if (respMsg.getContentType().equals("text/xml")) {
				LOGGER.trace("Got agent msg: len="
						+ respMsg.getContentLength());
				AgentMessage agentMessage = (AgentMessage) xStream
						.fromXML(respMsg.getContentText());
				if ((LOGGER.isDebugEnabled()) && (null != agentMessage.getAgentTaskList()))
					LOGGER.debug("Got agent tasks: "
							+ agentMessage.getAgentTaskList().size());
				if (agentMessage.getError() != null) {
					// An error carried in the message is thrown here, then logged and turned into
					// false by the catch below.
					throw agentMessage.getError();
				}
				if (agentMessage.getAgentTaskList() != null) {
					for (int i = 0; i < agentMessage.getAgentTaskList().size(); ++i) {
						if (agentMessage.getAgentTaskList().get(i) instanceof AgentTask) {
							AgentTask agentTask = (AgentTask) agentMessage
									.getAgentTaskList().get(i);
							if ("agentUtil".equals(agentTask.getTaskEnum())) {
								// found is reassigned for each agentUtil task, so the result
								// reflects the last such task processed.
								found = this.processTask(
										(AgentUtilTask) agentTask, agentGuid,
										ownerGuid);
							}
						} else {
							LOGGER.warn("doProblemReportCheck: invalid agent task type: "
									+ agentMessage.getAgentTaskList().get(i)
											.getClass().getName());
						}
					}
				}
			}

			return found;

		} catch (Throwable e) {
			LOGGER.error(e.toString(), e);
			found = false;
		} finally {
			HttpFileEx.setRequirePreferencesObject(true);
		}
		return found;
	}

	@Override
	protected Boolean doInBackground(Context... params) {
		// params[0] is the context. isCheckTime moves the schedule forward even when the check
		// then skips for the network or preferences, so a skipped check waits a full interval.
		if (ProblemReportCheckScheduler.INSTANCE.isCheckTime(params[0])) {
			return doProblemReportCheck(params[0]);
		} else {
			return false;
		}
	}
}
