/*
 * Talks to the management console over HTTP for this agent, and builds the problem report that a
 * console task asks for. buildBasicParameterMap supplies the header values that every request
 * carries. sendMessage turns a request type and those values into a header, puts it in front of
 * any body, and posts the joined bytes through sendMessageByHttp. For a problem-report task,
 * configureTask must run first, because it fills the static adminNotes and requestingUser that
 * getMoreInfo reads. processProblemReportTask then writes a system-info XML file into the logs
 * folder, zips the logs and sends the report. sendpostLogs posts the task result back as a zipped
 * XML payload.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.agent.messaging.MoboPostLogType;
import com.velledex.agent.messaging.MoboSystemInfo;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.ConnectivityTesting;
import com.velledex.manager.ImplementationVersion;
import com.velledex.manager.ManagerUtility;
import com.velledex.manager.ProblemReportManager;
import com.velledex.manager.ProblemReportManager.ProblemReportParameters;
import com.velledex.manager.statistics.ManagementConsoleManager;
import com.velledex.manager.utilities.LicenseHelper;
import com.velledex.nativelib.NativeException;
import com.velledex.utilities.JacksonUtils;
import com.velledex.utilities.SystemInfoHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.http.HttpFileAPI;
import com.velledex.web.http.HttpResponse;
import com.velverex.agent.messaging.AgentControlMessage;
import com.velverex.agent.messaging.AgentRequestHeader;
import com.velverex.agent.messaging.MessageManager;
import com.velverex.agent.messaging.model.AgentUtilTaskResult;
import com.velverex.commons.util.ZipUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.KXml2Driver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;

public class MmcMsgUtils {
	/**
	 * Every POST goes to this path, joined to the scheme, console address and port in
	 * sendMessageByHttp.
	 */
	private static final String HTTP_PATH = "/client/rpc";
	private static final String REQUESTING_USER = "requestingUser";
	private static final String ADMIN_NOTES = "adminNotes";
	/**
	 * Static map reused by each sendpostLogs call. It is cleared at the start of every call, so it
	 * only ever holds the last payload built.
	 */
	private static Map payloadMap = new HashMap();
	/**
	 * Timeout value passed to each HttpFileAPI.request call in sendMessageByHttp.
	 */
	private static final int TIMEOUT_SENDRECV = 40000;
	/**
	 * Used here only to write XML: the system-info dump and the postLogs payload.
	 */
	private static final XStream xStream = new XStream(new KXml2Driver());

	/**
	 * Set by configureTask and read by getMoreInfo. Being static, they keep the values from the
	 * last task that was configured.
	 */
	private static String adminNotes = "";
	private static String requestingUser = "";

	/**
	 * The agent GUID comes from shared preferences, so it is an empty string until one has been
	 * stored. The build falls back to "unknown" when there is no current version. The license info
	 * is sent as the string form of a map.
	 */
	public static Map buildBasicParameterMap(Context applicationContext) {
		int agentVersion = MoboConfigInstance.get().getGlobal()
				.getManagementConsoleAgentVersion();
		String agentGuid = getAgentGuid(applicationContext);
		String implementationVersion = MoboConfig.getCurrentVersion();
		if (implementationVersion == null) {
			implementationVersion = "unknown";
		}

		String licenseInfo = null;
		try {
			licenseInfo = LicenseHelper.getInfo().toString();
		} catch (NotFoundException e) {
			licenseInfo = new HashMap().toString();
		}

		Map map = new HashMap();
		map.put(AgentRequestHeader.AGENT_GUID.getToken(), agentGuid);
		map.put(AgentRequestHeader.AGENT_VERSION.getToken(),
				String.valueOf(agentVersion));
		map.put(AgentRequestHeader.AGENT_BUILD.getToken(), implementationVersion);
		map.put(AgentRequestHeader.AGENT_LICENSE_INFO.getToken(), licenseInfo);

		return map;
	}

	/**
	 * Setup internal variables for problemreport handling
	 * 
	 * @param propertyMap
	 */
	public static void configureTask(Map propertyMap) {
		String options = (String) propertyMap
				.get("PROBLEM_REPORT_OPTIONS");
		// A blank or missing options value resets both fields to their defaults. A JSON object
		// that lacks requestingUser also gets "Administrator", while missing notes become empty.
		if (!StringUtils.isBlank(options)) {
			JsonNode payloadNode = JacksonUtils.readJsonObject(options);
			adminNotes = JacksonUtils.readStringValue(payloadNode,
					ADMIN_NOTES, "");
			requestingUser = JacksonUtils.readStringValue(payloadNode,
					REQUESTING_USER, "Administrator");
		} else {
			adminNotes = "";
			requestingUser = "Administrator";
		}
	}

	/**
	 * Writes the XStream XML of getSystemInfo to systeminfo.xml in dumpPath, replacing any earlier
	 * file. A write failure is only logged, so the report goes on without the dump.
	 */
	private static void dumpSystemInfo(String dumpPath, String agentGuid,
			String ownerGuid, Logger logger) {
		MoboSystemInfo sysInfo = getSystemInfo(agentGuid, ownerGuid, logger);
		String xml = xStream.toXML(sysInfo);
		File dumpFile = new File(dumpPath, "systeminfo.xml");
		try {
			FileUtils.writeStringToFile(dumpFile, xml);
		} catch (IOException e) {
			logger.warn("Unable to write system info to: " + dumpFile);
		}
	}

	/**
	 * The context argument is not used; the value is read from the shared preferences singleton
	 * under "mmc_agent_guid".
	 */
	public static String getAgentGuid(Context applicationContext) {
		return MobolizeSharedPrefs.INSTANCE.getPrefs().getString(
				"mmc_agent_guid", "");
	}

	/**
	 * With no notes the text is, for example, "This problem report was remotely requested by
	 * Administrator." followed by a blank line and then "Created on: " with the current date.
	 * Notes that are not blank go on their own line before the date.
	 */
	private static String getMoreInfo() {
		StringBuilder out = new StringBuilder();

		out.append("This problem report was remotely requested by "
				+ requestingUser + ".\n");
		out.append("\n");

		if (!StringUtils.isBlank(adminNotes)) {
			out.append(adminNotes);
			out.append("\n");
		}

		out.append("Created on: " + new Date().toString());
		return out.toString();
	}

	/**
	 * Preferences are left null and the size is fixed at zero. The login user name is filled in
	 * only when the config allows usernames to be collected.
	 */
	private static MoboSystemInfo getSystemInfo(String agentGuid,
			String ownerGuid, Logger logger) {
		MoboSystemInfo clientSystemInfo = new MoboSystemInfo();
		clientSystemInfo.setClientVersion(ImplementationVersion
				.getCurrentVersion().toString());
		Map licenseInfo = null;
		try {
			licenseInfo = LicenseHelper.getInfo();
		} catch (NotFoundException e) {
			licenseInfo = new HashMap();
		}
		clientSystemInfo.setLicenseInfo(licenseInfo);
		clientSystemInfo.setAgentGuid(agentGuid);
		clientSystemInfo.setOwnerGuid(ownerGuid);
		clientSystemInfo.setPreferences(null);
		clientSystemInfo.setOdbSize(0);
		clientSystemInfo.setIeVersion(SystemInfoHelper.getIEVersion());
		clientSystemInfo.setOfficeVersion(SystemInfoHelper.getOfficeVersion());
		clientSystemInfo.setJavaVersion(System.getProperty("java.version"));
		clientSystemInfo.setOsName(System.getProperty("os.name"));
		clientSystemInfo.setOsArch(System.getProperty("os.arch"));
		clientSystemInfo.setOsVersion(System.getProperty("os.version"));

		if (MoboConfigInstance.get().getGlobal().isCollectUsername()) {
			clientSystemInfo.setLoginUserName(System.getProperty("user.name"));
		}

		return clientSystemInfo;
	}

	/**
	 * The report is still sent, with the error added to its description and no zip file set. The
	 * exception then stops processProblemReportTask before its own send, and the task thread
	 * records the failure.
	 */
	private static void handleError(ProblemReportParameters params, String error) {
		params.description += error;
		ProblemReportManager.sendProblemReport(params);
		throw new RuntimeException(error);
	}

	/**
	 * Generates a problem report, including a system info dump, and sends it
	 * to the MMC.
	 * 
	 * @param agentGuid
	 * @param ownerGuid
	 * @return
	 */
	public static String processProblemReportTask(String agentGuid,
			String ownerGuid, Logger logger) {
		ProblemReportManager.ProblemReportParameters params = new ProblemReportParameters();

		// The email field is filled with the host name, not an address.
		params.name = ProblemReportManager.getUsername();
		params.email = ProblemReportManager.getHostname();
		params.description = "MMC problem report for client " + agentGuid
				+ " of owner " + ownerGuid;
		params.moreInfo = getMoreInfo();

		logger.debug(params.description);

		// The system info is dumped into this logs folder before the zip is created.
		String logsDir = MoboPaths.USER_DIR.getValue() + "/logs";

		// Dump system info to XML file
		dumpSystemInfo(logsDir, agentGuid, ownerGuid, logger);

		if (ProblemReportManager.createProblemReportZip(false)) {
			params.zipfile = ProblemReportManager.SUPPORT_ZIP_FILE;
		} else {
			// handleError always throws, so the send below runs only after a successful zip.
			handleError(params, "There was an error zipping the log files.");
		}

		ProblemReportManager.sendProblemReport(params, ownerGuid, agentGuid);
		// Always returns null; the task thread stores this as the result data.
		return null;
	}

	/**
	 * The header string is turned into bytes with the platform default charset and placed before
	 * postData. postData may be null, as with checkForPR, and then only the header is sent.
	 */
	public static AgentControlMessage sendMessage(String agentRequestType,
			Map requestParameterMap, byte[] postData, boolean readOutput)
			throws IOException {
		byte[] headerBytes = MessageManager.buildAgentRequestMessageHeader(
				agentRequestType, requestParameterMap).getBytes();
		return sendMessageByHttp(readOutput, headerBytes, postData);
	}

	/**
	 * Joins the arrays in order and skips null entries. For example, a 120-byte header and a
	 * 300-byte body become one 420-byte body with the header at offset 0.
	 */
	public static AgentControlMessage sendMessageByHttp(boolean readOutput,
			byte[]... postDataArray) throws IOException {
		AgentControlMessage acMsg = null;
		int statusCode = 0; // Invalid HTTP status code
		int totalLength = 0;
		for (byte[] buf : postDataArray) {
			if (buf != null) {
				totalLength += buf.length;
			}
		}
		byte[] postData = new byte[totalLength];
		int pos = 0;
		for (byte[] buf : postDataArray) {
			if (buf != null) {
				System.arraycopy(buf, 0, postData, pos, buf.length);
				pos += buf.length;
			}
		}

		String cmAddress = MoboConfigInstance.get().getGlobal()
				.getManagementConsoleAddress();
		// The same useSSL flag chooses both the port here and the scheme below, so https always
		// pairs with the SSL port.
		int cmPort = MoboConfigInstance.get().getGlobal().getUseSSL() ? MoboConfigInstance
				.get().getGlobal().getManagementConsoleSSLPort()
				: MoboConfigInstance.get().getGlobal()
						.getManagementConsolePort();
		URL url = null;
		try {
			url = new URL(MoboConfigInstance.get().getGlobal().getUseSSL() ? "https"
					: "http", cmAddress, cmPort, HTTP_PATH);
			HttpFileAPI httpRequester = ManagerUtility.createHttpRequester(
					"POST", url.toString(), null, postData);
		
			HttpResponse response = null;

			// The request's exception types are all turned into IOException, so callers handle a
			// single type. A ParseException also has the URL added to its message.
			try {
				response = httpRequester.request(TIMEOUT_SENDRECV);
			} catch (NativeException e1) {
				IOException ex = new IOException(e1);
				throw ex;
			} catch (ParseException e1) {
				IOException ex = new IOException(e1.getMessage() + " "
						+ url.toString());
				throw ex;
			} catch (TimeoutException e1) {
				throw new IOException(e1);
			}

			// Only status 200 counts as success. With readOutput false the method returns null
			// even on success. With readOutput true, a missing body is an error.
			if (response != null) {
				statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					if (readOutput) {
						byte[] outContent = response.getBody();
						if (outContent == null) {
							throw new IOException(
									"Expecting response but there was none.");
						}
						acMsg = MessageManager
								.readResponse(new BufferedInputStream(
										new ByteArrayInputStream(outContent)));
					}
					return acMsg;
				}
			}

			// A 407 response also raises the proxy error in the system tray before the request
			// fails.
			if (statusCode == HttpURLConnection.HTTP_PROXY_AUTH) {
				ConnectivityTesting.getInstance().addSystrayProxyError();
			}

			// A null response leaves statusCode at 0 and adds no status line, so the message holds
			// only the URL.
			String msg = url.toString();
			if (response != null) {
				msg += " - " + response.getStatusLine();
			}
			throw new IOException("Request failed: " + msg);
		} catch (ParseException e1) {
			throw new MalformedURLException(e1.getMessage());
		}
	}

	/**
	 * The payload maps the AGENT_UTIL type to a one-item list holding the result, and SYSTEM_INFO
	 * to a fresh packet. A packet failure is only logged, so the result is still posted.
	 */
	public static void sendpostLogs(AgentUtilTaskResult taskResult,
			Context mContext, Logger logger) {
		@SuppressWarnings("unchecked")
		List list = new ArrayList();
		list.add(taskResult);

		payloadMap.clear();
		payloadMap.put(MoboPostLogType.AGENT_UTIL.getMessageTypeString(), list);
		try {
			payloadMap.put(MoboPostLogType.SYSTEM_INFO.getMessageTypeString(),
					ManagementConsoleManager.createPacket());
		} catch (RuntimeException e2) {
			logger.warn(
					"Problem occurred while retrieving system info: "
							+ e2.getMessage(), e2);
		}
		// The map always holds at least the AGENT_UTIL entry at this point.
		if (payloadMap.size() > 0) {
			try {
				// The XML is zipped, and the content-length header gives the zipped size.
				// readOutput is false, so any response body is ignored.
				byte[] postData = ZipUtil.zipString(xStream.toXML(payloadMap));
				int dataLength = postData.length;
				
				Map parameters = MmcMsgUtils.buildBasicParameterMap(mContext);

				parameters.put(AgentRequestHeader.CONTENT_TYPE.getToken(),
						"application/zip");
				parameters.put(AgentRequestHeader.CONTENT_LENGTH.getToken(),
						String.valueOf(dataLength));
				

				MmcMsgUtils.sendMessage("postLogs",
						parameters, postData, false);
				logger.debug("Writing payload complete: bytes=" + dataLength);
			} catch (Throwable t) {
				logger.error("Unexpected error posting logs", t);
				if (t instanceof OutOfMemoryError) {
					logger.error("OutOfMemoryERror posting logs, payloadMap size: " + payloadMap.size(), t);
				}
			}
		}
	}
}
