/*
 * start() launches a daemon thread that repeats runOnce() and then sleeps for the interval
 * MmcIoScheduler gives for the current connection type. A round may first run the dynamic cache
 * allocation. Then, when connected and allowed, it calls exchange(), which fetches the agent
 * message, runs its tasks and calls postLogs(). Task results sit in a static list, and statistics
 * and cache usage sit in clientStats; other threads add to them under their locks, and postLogs
 * removes only what a successful post carried. All console traffic goes through send(), which
 * posts a header built by buildParameters and an optional zipped body.
 */
package com.velledex.manager.statistics;

import com.velledex.agent.messaging.MoboPostLogType;
import com.velledex.agent.messaging.MoboSystemInfo;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.DynamicCacheAllocator;
import com.velledex.manager.ImplementationVersion;
import com.velledex.manager.ManagerUtility;
import com.velledex.manager.agent.AgentMessageProcessor;
import com.velledex.manager.servers.OdbMainInstance;
import com.velledex.manager.utilities.LicenseHelper;
import com.velledex.utilities.MobolizeSharedPrefsApi;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.http.HttpResponse;
import com.velverex.agent.messaging.AgentControlMessage;
import com.velverex.agent.messaging.AgentRequestHeader;
import com.velverex.agent.messaging.MessageManager;
import com.velverex.agent.messaging.model.AccountUsageStat;
import com.velverex.agent.messaging.model.AgentMessage;
import com.velverex.agent.messaging.model.AgentUtilTaskResult;
import com.velverex.agent.messaging.model.ConnectionType;
import com.velverex.agent.messaging.model.MoboManagerResult;
import com.velverex.commons.util.ZipUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.KXml2Driver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Management console (MMC) client. Its thread asks the console for the agent message, runs the
 * tasks it holds through AgentMessageProcessor, posts task results, system info, statistics and
 * cache usage back, and runs the dynamic cache allocation when due (MmcIoScheduler).
 */
public class ManagementConsoleManager {
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ManagementConsoleManager.class.getName());
	/**
	 * Path of every console call; scheme, host and port come from GlobalConfig in send().
	 */
	private static final String HTTP_PATH = "/client/rpc";
	/**
	 * Passed to request() on every send.
	 */
	private static final int TIMEOUT_SENDRECV = 40000;
	/**
	 * 15 × 60 × 1000 = 900000 ms, handed to the default intervals.
	 */
	private static final long ERROR_INTERVAL = 15 * 60 * 1000L;
	private static final XStream xStream = new XStream(new KXml2Driver());
	static {
		// XStream reads only allowed types; the console's messages are of these.
		xStream.allowTypesByWildcard(new String[] { "com.velverex.agent.messaging.**" });
	}
	private static final ManagementConsoleManager INSTANCE = new ManagementConsoleManager();
	/**
	 * Static and guarded by its own monitor: filled from any thread by addAgentUtilTaskResult and
	 * drained by postLogs.
	 */
	private static final List taskResults = new ArrayList();
	/**
	 * Set from outside; the worker reads it without a lock for the sleep time, the scheduling
	 * checks and the request headers.
	 */
	private static volatile ConnectionType connectionType;
	/**
	 * No console call is made while this is false.
	 */
	private static volatile boolean connected;

	private final MmcIoScheduler scheduler = new MmcIoScheduler(new DefaultClock(), new DefaultMmcIoIntervals(ERROR_INTERVAL));
	/** Statistic results, and per account (ManagementConsoleManager$AccountKey) the cache-usage history. */
	private final ClientStatModel clientStats = new ClientStatModel();
	private MobolizeSharedPrefsApi androidSharedPrefs;
	private Class serviceClass;
	private String deviceGuid;
	private Thread worker;

	public static ManagementConsoleManager getInstance() {
		return INSTANCE;
	}

	public static void setConnectionType(ConnectionType type) {
		connectionType = type;
	}

	public static void setConnected(boolean isConnected) {
		connected = isConnected;
	}

	/**
	 * Name-based UUID of the device id and phone number, the same for the same device.
	 */
	public static String getDeviceGuid(String deviceId, String phoneNumber) {
		// The two values are joined as deviceId:phoneNumber and hashed to a version 3 UUID; a null
		// input enters as the text null.
		return UUID.nameUUIDFromBytes((deviceId + ":" + phoneNumber).getBytes()).toString();
	}

	public static void addAgentUtilTaskResult(AgentUtilTaskResult result) {
		synchronized (taskResults) {
			taskResults.add(result);
		}
	}

	/**
	 * System info for the console; GUIDs stay null when the preferences can't be read.
	 */
	public static Object createPacket() {
		// Fills the client version, the license info (an empty map when there is none), the GUIDs,
		// the database size and the JVM and OS properties; the login user name is added only when
		// the global config allows it.
		MoboSystemInfo info = new MoboSystemInfo();
		info.setClientVersion(ImplementationVersion.getCurrentVersion().toString());
		try {
			info.setLicenseInfo(LicenseHelper.getInfo());
		} catch (NotFoundException e) {
			info.setLicenseInfo(new HashMap());
		}
		try {
			Preferences prefs = ManagerUtility.getActualPreference();
			info.setAgentGuid(prefs.getManagementConsoleAgentGuid());
			info.setOwnerGuid(prefs.getManagementConsoleOwnerGuid());
		} catch (RuntimeException e) {
			LOGGER.debug("No preferences for system info: " + e.getMessage());
		}
		info.setOdbSize(OdbMainInstance.getOdbSize());
		info.setJavaVersion(System.getProperty("java.version"));
		info.setOsName(System.getProperty("os.name"));
		info.setOsArch(System.getProperty("os.arch"));
		info.setOsVersion(System.getProperty("os.version"));
		if (MoboConfigInstance.get().getGlobal().isCollectUsername())
			info.setLoginUserName(System.getProperty("user.name"));
		return info;
	}

	/**
	 * Writes the system info as XML to dir/systeminfo.xml.
	 */
	public static void dumpSystemInfo(String dir) {
		File dumpFile = new File(dir, "systeminfo.xml");
		try {
			// A write failure is only logged; nothing is thrown to the caller.
			FileUtils.writeStringToFile(dumpFile, xStream.toXML(createPacket()));
		} catch (IOException e) {
			LOGGER.warn("Unable to write system info to: " + dumpFile);
		}
	}

	public void addCacheUsage(Account account, long usedBytes, long maxBytes) {
		// Each sample is stamped with the current time when added.
		AccountUsageStat stat = new AccountUsageStat(usedBytes, maxBytes);
		stat.setDateTimeMillis(System.currentTimeMillis());
		synchronized (clientStats) {
			Map usage = clientStats.getAccountUsageResultMap();
			ManagementConsoleManager$AccountKey key = new ManagementConsoleManager$AccountKey(account);
			// The list for a key is created on its first sample; all access happens under the
			// clientStats lock that postLogs also takes.
			if (!usage.containsKey(key))
				usage.put(key, new ArrayList());
			((List) usage.get(key)).add(stat);
		}
	}

	public void addStatisticResultList(List statList) {
		synchronized (clientStats) {
			clientStats.getStatisticResultList().addAll(statList);
		}
	}

	/**
	 * The console's disable/enable of the client goes to the Android shared preferences.
	 */
	public void setMmcDisabledMode(boolean disable) {
		LOGGER.info("MMC disabled mode: " + disable);
		// With no shared preferences yet, as before start(), the change is only logged.
		if (androidSharedPrefs != null)
			androidSharedPrefs.setMmcDisabled(disable, serviceClass);
	}

	/**
	 * Starts the client thread; deviceGuid (see getDeviceGuid) is posted as the phone number.
	 */
	public synchronized void start(MobolizeSharedPrefsApi androidSharedPrefs, Class serviceClass, String deviceGuid) {
		// The fields are replaced on every call, even when the thread already runs; only the first
		// call starts a thread.
		this.androidSharedPrefs = androidSharedPrefs;
		this.serviceClass = serviceClass;
		this.deviceGuid = deviceGuid;
		if (worker == null) {
			worker = new Thread(new Runnable() {
				public void run() {
					// Each round runs first, then the thread sleeps for the scheduler's interval
					// for the current connection type; an interrupt during the sleep ends the
					// thread.
					while (!Thread.currentThread().isInterrupted()) {
						runOnce();
						try {
							Thread.sleep(scheduler.getSleepTime(connectionType));
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}, "ManagementConsoleManager");
			worker.setDaemon(true);
			worker.start();
		}
	}

	public synchronized void stop() {
		if (worker != null) {
			// stop() interrupts and forgets the thread without waiting; a round in progress keeps
			// running until it reaches the sleep or the loop check.
			worker.interrupt();
			worker = null;
		}
	}

	private void runOnce() {
		try {
			// Allocation runs only when an allocator exists and the scheduler says it is due; the
			// usable space of the cache directory is its input.
			if (DynamicCacheAllocator.getInstance() != null && scheduler.doAllocateCaches()) {
				boolean allocated = false;
				try {
					DynamicCacheAllocator.getInstance().allocate(new File(MoboPaths.CACHE_DIR.getValue()).getUsableSpace());
					allocated = true;
				} finally {
					// Reported in finally, so the scheduler also hears of a failed allocation; the
					// exception still reaches the catch below.
					scheduler.didAllocateCaches(allocated);
				}
			}
			// Read once so that both scheduler checks use the same type even if it changes
			// meanwhile.
			ConnectionType type = connectionType;
			if (connected && scheduler.isOkToCallMMC(type)
					&& scheduler.doPostLogs(type, ManagerUtility.getActualPreference()))
				scheduler.didPostLogs(exchange());
		} catch (RuntimeException e) {
			// Runtime failures are logged so the loop keeps going; the next round starts after the
			// usual sleep.
			LOGGER.warn("Management console round failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Gets the agent message, runs its tasks, then posts the results and statistics.
	 */
	private boolean exchange() {
		try {
			Preferences prefs = ManagerUtility.getActualPreference();
			AgentControlMessage resp = send(AgentControlMessage.METHOD_GET_AGENT_MESSAGE, buildParameters(prefs), null, true);
			// The console's response code is compared as text; anything but 200 aborts before any
			// task runs.
			if (!"200".equals(resp.getResponseCode()))
				throw new IOException("Exception on server side, error code: " + resp.getResponseCode());
			String agentGuid = resp.getAgentGuid();
			// The agent GUID the console returns is saved only when it differs from the stored
			// one.
			if (agentGuid != null && !agentGuid.equals(prefs.getManagementConsoleAgentGuid())) {
				prefs.setManagementConsoleAgentGuid(agentGuid);
				ManagerUtility.savePreferences(prefs);
			}
			// Only a text/xml body is parsed into an AgentMessage; other content types go straight
			// to posting.
			if (AgentControlMessage.CONTENT_TYPE_TEXT_XML.equals(resp.getContentType())) {
				AgentMessage msg = (AgentMessage) xStream.fromXML(resp.getContentText());
				// A console error aborts the round before posting, so queued results stay for the
				// next try.
				if (msg.getError() != null)
					throw new IOException("Console error: " + msg.getError().getMessage(), msg.getError());
				if (msg.getAgentConfig() != null)
					new AgentMessageProcessor(msg.getAgentConfig(), prefs, new UtilityPreferencesManager(this),
							androidSharedPrefs).processTaskList(msg.getAgentTaskList());
			}
			// Tasks may have saved other preferences, so they are read again.
			prefs = ManagerUtility.getActualPreference();
			postLogs(prefs);
			// The last post time is saved only after postLogs succeeded.
			prefs.setLastMmcPostTime(System.currentTimeMillis());
			ManagerUtility.savePreferences(prefs);
			return true;
		} catch (Exception e) {
			// Any failure makes the round report false to the scheduler.
			LOGGER.warn("Management console exchange failed: " + e.getMessage(), e);
			return false;
		}
	}

	private Map buildParameters(Preferences prefs) {
		GlobalConfig global = MoboConfigInstance.get().getGlobal();
		String licenseInfo;
		try {
			licenseInfo = LicenseHelper.getInfo().toString();
		} catch (NotFoundException e) {
			// Missing license info is sent as the text of an empty map.
			licenseInfo = new HashMap().toString();
		}
		String version = MoboConfig.getCurrentVersion();
		Map map = new HashMap();
		// The always-present headers come first; the connection type and device GUID are added
		// only when known.
		map.put(AgentRequestHeader.AGENT_GUID.getToken(), prefs.getManagementConsoleAgentGuid());
		map.put(AgentRequestHeader.OWNER_GUID.getToken(), prefs.getManagementConsoleOwnerGuid());
		map.put(AgentRequestHeader.AGENT_VERSION.getToken(), String.valueOf(global.getManagementConsoleAgentVersion()));
		map.put(AgentRequestHeader.AGENT_BUILD.getToken(), version == null ? "unknown" : version);
		map.put(AgentRequestHeader.AGENT_LICENSE_INFO.getToken(), licenseInfo);
		map.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
		if (connectionType != null)
			map.put(AgentRequestHeader.CONNECTION_TYPE.getToken(), connectionType.name());
		if (deviceGuid != null)
			map.put(AgentRequestHeader.PHONE_NUMBER.getToken(), deviceGuid);
		return map;
	}

	/**
	 * Posts the queued task results, system info, statistics and cache usage; they are dropped
	 * only once the console took them.
	 */
	private void postLogs(Preferences prefs) throws IOException {
		List results;
		synchronized (taskResults) {
			// Copied under the lock, so results added during the send are neither posted nor lost;
			// only the copied ones are removed later.
			results = new ArrayList(taskResults);
		}
		MoboManagerResult stats = new MoboManagerResult();
		List statList;
		Map usage = new HashMap();
		List sentUsage = new ArrayList();
		synchronized (clientStats) {
			statList = new ArrayList(clientStats.getStatisticResultList());
			for (Iterator it = clientStats.getAccountUsageResultMap().entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				// Sent usage is keyed by account url; the lists are copied so that later samples
				// do not slip into this post.
				usage.put(((ManagementConsoleManager$AccountKey) e.getKey()).getAccount().getUrl(), new ArrayList((List) e.getValue()));
				sentUsage.addAll((List) e.getValue());
			}
		}
		stats.setAgentGuid(prefs.getManagementConsoleAgentGuid());
		stats.setStatisticResultList(statList);
		stats.setAccountUsageResultMap(usage);

		Map payload = new HashMap();
		payload.put(MoboPostLogType.AGENT_UTIL.getMessageTypeString(), results);
		payload.put(MoboPostLogType.SYSTEM_INFO.getMessageTypeString(), createPacket());
		payload.put(MoboPostLogType.STATS.getMessageTypeString(), stats);
		// The map is serialized to XML with the shared XStream and then zipped; the zipped length
		// is the content length sent.
		byte[] postData = ZipUtil.zipString(xStream.toXML(payload));

		Map params = buildParameters(prefs);
		params.put(AgentRequestHeader.CONTENT_TYPE.getToken(), AgentControlMessage.CONTENT_TYPE_APPLICATION_ZIP);
		params.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(postData.length));
		// If the send throws, nothing below runs, so everything stays queued for the next
		// exchange.
		send(AgentControlMessage.METHOD_POST_LOGS, params, postData, false);
		synchronized (taskResults) {
			taskResults.removeAll(results);
		}
		synchronized (clientStats) {
			clientStats.getStatisticResultList().removeAll(statList);
			for (Iterator it = clientStats.getAccountUsageResultMap().values().iterator(); it.hasNext();) {
				List l = (List) it.next();
				// Only the samples that were sent are removed; a key whose list is now empty is
				// dropped.
				l.removeAll(sentUsage);
				if (l.isEmpty())
					it.remove();
			}
		}
	}

	private static AgentControlMessage send(String method, Map params, byte[] postData, boolean readOutput) throws IOException {
		GlobalConfig global = MoboConfigInstance.get().getGlobal();
		// The request body is the header bytes followed by any post data: a 100-byte header and 20
		// bytes of data give 120.
		byte[] header = MessageManager.buildAgentRequestMessageHeader(method, params).getBytes();
		byte[] body = new byte[header.length + (postData == null ? 0 : postData.length)];
		System.arraycopy(header, 0, body, 0, header.length);
		if (postData != null)
			System.arraycopy(postData, 0, body, header.length, postData.length);
		// UseSSL picks both the scheme and which configured port is used.
		URL url = new URL(global.getUseSSL() ? "https" : "http", global.getManagementConsoleAddress(),
				global.getUseSSL() ? global.getManagementConsoleSSLPort() : global.getManagementConsolePort(), HTTP_PATH);
		HttpResponse response;
		try {
			response = ManagerUtility.createHttpRequester("POST", url.toString(), null, body).request(TIMEOUT_SENDRECV);
		} catch (Exception e) {
			throw new IOException("Request failed: " + url + " - " + e.getMessage(), e);
		}
		// A missing response or any status other than 200 fails the send.
		if (response == null || response.getStatusLine().getStatusCode() != 200)
			throw new IOException("Request failed: " + url + (response == null ? "" : " - " + response.getStatusLine()));
		// postLogs passes false and ignores the null result.
		if (!readOutput)
			return null;
		if (response.getBody() == null)
			throw new IOException("Expecting response but there was none.");
		// MessageManager parses the body into an AgentControlMessage.
		return MessageManager.readResponse(new BufferedInputStream(new ByteArrayInputStream(response.getBody())));
	}
}
