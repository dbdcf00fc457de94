package com.velledex.manager.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.ManagerTestEnv;
import com.velledex.manager.servers.LocalPreferencesManager;
import com.velverex.agent.messaging.AgentControlMessage;
import com.velverex.agent.messaging.AgentResponseMessage;
import com.velverex.agent.messaging.model.AgentConfig;
import com.velverex.agent.messaging.model.AgentMessage;
import com.velverex.agent.messaging.model.AgentPluginSetting;
import com.velverex.agent.messaging.model.AgentUtilTask;
import com.velverex.agent.messaging.model.ConnectionType;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.console.ManagementConsoleStandIn;
import standin.problemreport.ProblemReportServerStandIn;

/** The console client against stand-in console and problem-report servers on 127.0.0.1. */
public class ManagementConsoleManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ManagementConsoleStandIn console;
	private ProblemReportServerStandIn reports;

	@Before
	public void setUp() throws Exception {
		console = new ManagementConsoleStandIn();
		reports = new ProblemReportServerStandIn();
		ManagerTestEnv.start(tmp.getRoot(), config(60000));
	}

	/**
	 * The request interval is the one value the test later changes, by replacing 60000 in the
	 * written file.
	 */
	private String config(long requestInterval) {
		return "  managementConsoleAddress: 127.0.0.1\n  managementConsolePort: " + console.getPort()
				+ "\n  downloadUrl: http://127.0.0.1:" + console.getPort() + "/download/\n  managementConsoleRequestInterval: "
				+ requestInterval + "\n  problemReportSSL: false\n  problemReportServerAddress: 127.0.0.1\n  problemReportServerPort: "
				+ reports.getPort() + "\n";
	}

	private static AgentPluginSetting setting(String taskType, String key, String value) {
		AgentPluginSetting setting = new AgentPluginSetting();
		setting.setTaskType(taskType);
		setting.getPropertyMap().put(key, value);
		return setting;
	}

	@After
	public void tearDown() {
		ManagementConsoleManager.getInstance().stop();
		ManagerTestEnv.stop();
		console.close();
		reports.close();
	}

	@Test
	public void runsTheConsolesTasksAndPostsTheirResults() throws Exception {
		AgentUtilTask task = new AgentUtilTask();
		task.setTransactionId(5L);
		task.addAgentPluginSetting(setting("SET_OWNER_GUID", "OWNER_GUID", "owner-7"));
		task.addAgentPluginSetting(setting("CLIENT_CONTEXT_PROPERTIES", "PARENT_NAME", "parent-3"));
		task.addAgentPluginSetting(setting("OVERRIDE_ODB", "CT_JSON", "{}"));
		task.addAgentPluginSetting(setting("REQUEST_PROBLEM_REPORT", "PROBLEM_REPORT_OPTIONS", "{\"adminNotes\":\"note-9\"}"));
		String yaml = FileUtils.readFileToString(new File(tmp.getRoot(), "mobo_config.yml"), "UTF-8");
		// The served config differs only in its request interval of 1234, so the check below
		// proves the client fetched and applied the owner's file.
		console.serve("/resourceGroupProperty/yamlFile/owner-7", yaml.replace("60000", "1234").getBytes("UTF-8"));
		AgentMessage msg = new AgentMessage();
		msg.setAgentConfig(new AgentConfig());
		msg.setAgentTaskList(Arrays.asList(task));
		AgentResponseMessage resp = new AgentResponseMessage();
		resp.setResponseCode(200);
		resp.setAgentGuid("agent-1");
		resp.setBody(msg);
		console.answer("getAgentMessage", resp);

		ManagementConsoleManager.setConnectionType(ConnectionType.WIFI);
		ManagementConsoleManager.setConnected(true);
		ManagementConsoleManager.getInstance().start(null, null, "device-1");
		// Polls every 100 ms for up to 200 tries, about 20 seconds, until the preferences record a
		// post time, which marks the results as sent.
		for (int i = 0; i < 200 && LocalPreferencesManager.getInstance().getFirst(null).getLastMmcPostTime() == 0; i++)
			Thread.sleep(100);

		// Exactly two requests reached the console: the message fetch and the results post.
		assertEquals(2, console.requests.size());
		AgentControlMessage get = console.requests.get(0);
		assertEquals("getAgentMessage", get.getRequestMethod());
		assertEquals("device-1", get.getPhoneNumber());
		AgentControlMessage post = console.requests.get(1);
		assertEquals("postLogs", post.getRequestMethod());
		assertTrue(post.getContentText(), post.getContentText().contains("<resultData>Owner GUID: owner-7</resultData>"));
		// Splitting on the OK result code gives one more piece than there are codes, so 4 means
		// each of the four settings succeeded.
		assertEquals(post.getContentText(), 4, post.getContentText().split("<resultCode>OK</resultCode>").length - 1);
		assertEquals(1234, MoboConfigInstance.get().getGlobal().getManagementConsoleRequestInterval());
		Preferences prefs = LocalPreferencesManager.getInstance().getFirst(null);
		assertEquals("owner-7", prefs.getManagementConsoleOwnerGuid());
		// The agent GUID comes from the response set up above, not from any task.
		assertEquals("agent-1", prefs.getManagementConsoleAgentGuid());
		assertEquals("parent-3", prefs.getClientContextProperties().get("PARENT_NAME"));
		String[] report = reports.reports.get(0);
		assertEquals("/problem/report/owner-7/agent-1", report[0]);
		assertTrue(report[1].startsWith("multipart/form-data; boundary="));
		assertTrue(report[2].contains("note-9") && report[2].contains("name=\"errorzip\"; filename=\"errorzip.zip\""));
	}
}
