/*
 * Relays one client request or CONNECT tunnel to a server over a selector-driven SocketChannel,
 * optionally routing it through a data compression proxy (DCP) and an SSL session. register
 * resolves the target with getAddress and, if the target is not already connected, calls
 * connectTo. connectTo may swap the target for the DCP address through getSocketAddress, then
 * opens the channel; onConnected then either queues a CONNECT reply into bufferIn or serializes
 * the request into bufferOut. process handles each selector event on the server key: it moves
 * bytes between the channel and the two ProxyBuffers, counts them against a quota, checks the DCP
 * response and falls back to a direct connection on a DCP error; updateOps then recomputes
 * interest ops. init must run before each use, and recycle ends it by reporting stats and handing
 * back the server channel for reuse.
 */
package com.velledex.proxyserver;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velledex.cache.CacheEngine;
import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.manager.DataCompressionProxyNotificationState;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.channelserver.ChannelFactory;
import com.velledex.channelserver.ChannelHandler;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.NonSecureDCPRetryPromptConfig;
import com.velledex.common.config.ProxyConfig;
import com.velledex.proxyserver.stats.ProcReader;
import com.velledex.proxyserver.stats.StatisticHandler;
import com.velledex.utilities.MobolizeSharedPrefsApi;
import com.velledex.utilities.exceptions.DataCompressionProxyException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.http.IncrementalWorkVars;
import com.velverex.agent.messaging.model.ConnectionType;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a client request
 */
public class PassThroughHandler extends RequestHandler {

	/**
	 * Put into bufferIn, the side that goes back to the client, when a connection attempt fails
	 * and the global config asks for a 502 reply; it holds only a status line and an empty header
	 * block.
	 */
	protected static final byte[] BAD_GATEWAY_RESPONSE = "HTTP/1.1 502 Bad Gateway\r\n\r\n"
			.getBytes();

	/**
	 * Offset into whichever of headersData or bodyData is being copied into bufferOut; it returns
	 * to 0 when that array is finished and when onConnected starts a new request.
	 */
	protected int dataWritten;

	/**
	 * Serialized request headers still waiting for bufferOut; set to null once fully copied, which
	 * lets onBufferOutEmpty move on to bodyData.
	 */
	protected byte[] headersData;

	/**
	 * Request body queued behind the headers; null when there is none or once it has been copied.
	 */
	protected byte[] bodyData;

	protected Logger LOG;
	/**
	 * Per-handler logger named after the class and id; it is created in init, so it is null until
	 * init runs.
	 */
	protected org.apache.log4j.Logger LOGGER;

	protected int id;

	/**
	 * Bytes read from the server since the last updateStats, which reports and zeroes it.
	 */
	protected long bytesIn;
	/**
	 * Encrypted counts traffic through the SSL session, and NonEncrypted counts plain traffic only
	 * while forwarding to the DCP; unlike bytesIn, these are zeroed only by init.
	 */
	protected long bytesInEncrypted;
	protected long bytesInNonEncrypted;

	/**
	 * Bytes written to the server since the last updateStats; zeroed there along with bytesIn.
	 */
	protected long bytesOut;
	protected long bytesOutEncrypted;
	protected long bytesOutNonEncrypted;

	/**
	 * Set in onConnected only for GET requests and passed to statHandler.
	 */
	protected boolean isCacheable;

	protected final ChannelFactory factory;
	/**
	 * True once the connect has completed; updateOps does nothing while it is false.
	 */
	protected boolean isConnected;

	protected HttpRequest httpRequest;
	protected SocketChannel serverChannel;

	protected final StatisticHandler statHandler;
	protected TunnelTrackerAPI tunnelTracker;
	protected final DataCompressionProxyForwardingControllerAPI dcpController;
	protected InetSocketAddress address;
	protected String hostName;
	/**
	 * Set by init, or by onConnected on a CONNECT request; while true, onConnected forwards no
	 * request headers.
	 */
	protected boolean isTunnel;
	protected boolean isDomainCached;

	/**
	 * True when onConnected used the fallback connect response for this host.
	 */
	protected boolean isAlternateConnect;

	/**
	 * Counts connects that found the connection dormant; isOpeningDormant tells the next
	 * onConnected to report the opening through openDormantConnection.
	 */
	protected long dormantCount = 0;
	protected boolean isOpeningDormant = false;

	/**
	 * Passed unchanged to statHandler.update.
	 */
	protected boolean isChunkedBytesIn = false;
	/**
	 * Three states: null means no DCP routing is in force, TRUE means this connection goes to the
	 * DCP, and FALSE is set after a DCP error so that getSocketAddress stops choosing the DCP
	 * until init resets it.
	 */
	protected Boolean connectToDataCompressionProxy = null;
	/**
	 * Ensures validateDataCompressionProxyResponse examines only the first complete set of
	 * response headers per request.
	 */
	private boolean isDataCompressionProxyResponseValidated = false;
	/**
	 * Set once the retry prompt has replaced a DCP error response; process then discards
	 * everything read after it.
	 */
	private boolean isDcpPromptSent = false;
	/**
	 * Server address from before the redirect to the DCP; process reconnects to it after a
	 * DataCompressionProxyException.
	 */
	private SocketAddress originalServerAddress = null;

	/**
	 * Captured in connectTo when the connection opens and reused by updateStats and
	 * openDormantConnection, so stats describe the connection as it was opened.
	 */
	private SocketAddress statServerRegionAddress = null;
	private int statOptimizationLevel = 0;
	private ConnectionType statConnectionType = null;
	private String statConnectionSubType = null;
	/**
	 * httpResponse is used by subclasses to store response.
	 */
	protected HttpResponse httpResponse = null;
	/**
	 * Incremental parser state used by onBufferInFilled; init replaces it with a fresh instance
	 * using an 8192-byte buffer.
	 */
	protected IncrementalWorkVars workVars = new IncrementalWorkVars();

	/**
	 * Selection key of serverChannel in the selector; its attachment is parent. A null key makes
	 * needsSelector return true.
	 */
	protected SelectionKey ourKey;
	/**
	 * bufferIn carries bytes from the server toward the client, and bufferOut carries bytes going
	 * to the server.
	 */
	protected ProxyBuffer bufferIn;
	protected ProxyBuffer bufferOut;

	/**
	 * Shared by all handlers, so the max-quota notification fires once until
	 * setReachedQuotaFlag(false) re-arms it.
	 */
	private static AtomicBoolean reachedQuotaFlagSet = new AtomicBoolean(false);
	public static final Object quotaLock = new Object();

	/**
	 * Set by getAddress when the request carries the MOBO_IS_SSL header; it makes
	 * encryptBufferData route traffic through session.
	 */
	private boolean isMoboSSL = false;
	private SecureIO session = null;

	/**
	 * Assigned in init; null before then.
	 */
	private MobolizeSharedPrefsApi moboPrefs;

	public PassThroughHandler(ChannelFactory factory,
			StatisticHandler statHandler, TunnelTrackerAPI tunnelTracker,
			DataCompressionProxyForwardingControllerAPI controller) {
		// Only collaborators that outlive one request are set here; all per-request state is set
		// in init.
		this.factory = factory;
		this.statHandler = statHandler;
		this.tunnelTracker = tunnelTracker;
		this.dcpController = controller;
	}

	private boolean connectWithRetries(SocketAddress address) {
		// Calls connect up to the configured count, sleeping 10 ms after each throw, and returns
		// the first result that did not throw: true if connected at once, false if the connect is
		// still pending. After the last failure it rethrows the last exception unchecked, so the
		// catch in connectTo handles it.
		int maxConnectionRetries = MoboConfigInstance.get().getGlobal()
				.getMaxConnectionRetries();
		Exception ex = null;
		for (int i = 0; i < maxConnectionRetries; i++) {
			try {
				return serverChannel.connect(address);
			} catch (Exception e) {
				LOGGER.info("Error connecting " + address.toString()
						+ " error=" + e.toString());
				try {
					// An interrupt only ends this pause early; the retry loop continues.
					Thread.sleep(10);
				} catch (InterruptedException e1) {
				}
				ex = e;
			}
		}

		assert ex != null;
		throw sneakyThrow(ex);
	}

	/**
	 * Buffer data is encrypted only for SSL requests or when it is sent to a
	 * DataCompressionProxy configured to use SSL.
	 */
	private boolean encryptBufferData() {
		return (isMoboSSL || isSecureDCP());
	}

	private Long getCompressedContentLengthFromNetwork() {
		// Estimates the compressed body size as bytes read minus the length of the header text,
		// floored at 0; for example, 1500 bytes read with 300 header characters gives 1200.
		// Returns null unless forwarding to the DCP with complete headers. bytesIn counts only
		// since the last updateStats.
		Long result = null;
		if (useDataCompressionProxy() && httpResponse != null
				&& httpResponse.isHeadersComplete()) {
			long dataLen = (bytesIn - httpResponse.getHeadersString().length());
			result = dataLen >= 0 ? dataLen : 0;
		}
		return result;
	}

	private Long getOriginalContentLengthFromNetwork() {
		// Reads the DCP's original-content-length header; returns null when the header is absent
		// or the DCP is not in use. A non-numeric value makes Long.valueOf throw
		// NumberFormatException.
		Long result = null;
		if (useDataCompressionProxy() && httpResponse != null) {
			String dcpContentLength = httpResponse.getHeaders().getValue(
					HttpHeaders.HttpHeaderType.ORIGINAL_CONTENT_LENGTH);
			if (dcpContentLength != null) {
				result = Long.valueOf(dcpContentLength);
			}
		}
		return result;
	}

	private String getServerRegion() {
		// Host name of the DCP address, used only for logging; it is empty when the DCP is not in
		// use.
		String serverRegionHost = "";
		if (useDataCompressionProxy() && statServerRegionAddress != null) {
			serverRegionHost = ((InetSocketAddress) statServerRegionAddress)
					.getHostName();

		}
		return serverRegionHost;
	}

	/**
	 * Tries to set up a DataCompressionProxy connection.
	 **/

	private SocketAddress getSocketAddress(SocketAddress originalServerAddress) {
		// Chooses the DCP only when no decision is in force, the request is not a tunnel, a
		// request exists, the target is not local and the controller allows it. In that case it
		// records the original address, swaps in the DCP address and rewrites the request.
		// Otherwise a TRUE decision is dropped, so a reconnect after a DCP connection goes direct,
		// and the request is cleaned of DCP changes. Returns the DCP address or the given one.
		DataCompressionProxyForwardingConfig config = null;
		config = MoboConfigInstance.getDcpConfig(
				CacheEngine.getConnectionTypeInfo(), moboPrefs
				);
		if (connectToDataCompressionProxy == null && !isTunnel
				&& httpRequest != null
				&& originalServerAddress instanceof InetSocketAddress
				&& !isLocalAddress(CacheUtilities.getContext(),
						(InetSocketAddress) originalServerAddress)
				&& dcpController.isDCPForwardingAllowed(
						originalServerAddress.toString(), httpRequest
								.getRequestLine().getUrl(), httpRequest,
						getStatSource(), parent.getMaxKBps(), config)) {
			connectToDataCompressionProxy = true;
			this.originalServerAddress = originalServerAddress;
			try {
				originalServerAddress = dcpController
						.getDCPSocketAddress(
								config.getProxyHostname(),
								config.getProxyPort());

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Changing address from "
							+ this.originalServerAddress.toString()
							+ " to "
							+ originalServerAddress.toString());
				}
				httpRequest = config.updateDcpRequest(httpRequest);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Request headers:\n"
							+ httpRequest.getHeadersString());
				}

			} catch (UnknownHostException e) {
				LOGGER.warn("Unable to get to proxy "
						+ config.getProxyHostname(), e);
				// The assignment above did not happen, so the given address is returned and the
				// connection goes direct; the app is told that the DCP is unreachable.
				connectToDataCompressionProxy = null;
				DataCompressionProxyNotificationState.INSTANCE
						.onDcpAccessibilityChange(CacheUtilities
								.getContext(), false);
			}
		} else {
			if (Boolean.TRUE.equals(connectToDataCompressionProxy)) {
				connectToDataCompressionProxy = null;
			}
			httpRequest = config.cleanNonDcpRequest(httpRequest);
		}
		return originalServerAddress;
	}

	private boolean isSecureDCP() {
		// True only while forwarding to the DCP and the current DCP config requests SSL.
		MobolizeSharedPrefs moboPrefs = MobolizeSharedPrefs.INSTANCE;
		if (connectToDataCompressionProxy != null
				&& connectToDataCompressionProxy
				&& MoboConfigInstance.getDcpConfig(
						CacheEngine.getConnectionTypeInfo(),
						moboPrefs).isUseSSL())
		{
			return true;
		}
		return false;
	}

	/**
	 * Reports the opening of a dormant connection to the statistics handler.
	 */
	private void openDormantConnection() {
		// Reports the opening of the connection to statHandler, with the server-region host and
		// port only when using the DCP, and records the Host header in
		// CacheUtilities.opensConnectionDomain.
		if ((httpRequest != null) && (httpRequest.getHeaders() != null)) {
			String connectionSubType = getConnectionSubType();
			String serverRegionHost = "";
			int serverRegionPort = 0;
			assert connectionSubType != "UNKNOWN";

			if (useDataCompressionProxy() && statServerRegionAddress != null) {
				serverRegionHost = ((InetSocketAddress) statServerRegionAddress)
						.getHostName();
				serverRegionPort = ((InetSocketAddress) statServerRegionAddress)
						.getPort();
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("openDormantConnection() - domain: "
						+ httpRequest.getHeaders().getValue(
								HttpHeaders.HttpHeaderType.HOST)
						+ " OptimizationLevel: " + statOptimizationLevel
						+ " ServerRegionHost: " + serverRegionHost
						+ " ServerRegionPort: " + serverRegionPort);
			}
			statHandler.openConnection(getStatSource(), getStatSourceName(),
					getRefererDomain(), httpRequest.getHeaders().getValue(
							HttpHeaders.HttpHeaderType.HOST), httpRequest
							.getRequestLine().getUrl(), isTunnel,
					CacheEngineStatics.getInstance().getOperatingMode(),
					isDomainCached, getConnectionType(), connectionSubType,
					statOptimizationLevel, serverRegionHost, serverRegionPort);
			CacheUtilities.opensConnectionDomain = httpRequest.getHeaders()
					.getValue(HttpHeaders.HttpHeaderType.HOST);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Open dormant connection "
						+ CacheUtilities.getPhoneDataState(factory.getContext())
						+ " - "
						+ httpRequest.getHeaders().getValue(
								HttpHeaders.HttpHeaderType.HOST));
			}
		} else {
			LOGGER.error("Open dormant connection httpRequest is NULL!!");
		}
	}

	public static void setReachedQuotaFlag(boolean onOffFlag) {
		// Lets other code re-arm or suppress the one-time quota notification.
		reachedQuotaFlagSet.set(onOffFlag);
	}

	private void throwIfReachedQuota(long totalBytes) throws IOException {
		// totalBytes is the running total returned by incrementBytes. When the controller reports
		// the quota reached, this notifies once across all handlers and throws IOException;
		// process catches it and skips updateOps for that step.
		if (dcpController.reachedQuota(totalBytes)) {
			// The lock together with the check-then-set keeps two handlers from both sending the
			// notification.
			synchronized (quotaLock) {
				if (!reachedQuotaFlagSet.get()) {
					reachedQuotaFlagSet.set(true);
					DataCompressionProxyNotificationState.INSTANCE
							.onMaxQuotaReached(CacheUtilities.getContext());
				}
			}
			throw new IOException(
					"max allowed no. of bytes from/to the server reached.");
		}
	}

	private boolean useDataCompressionProxy() {
		// Both null and FALSE give false, so callers need not null-check the Boolean.
		if (connectToDataCompressionProxy != null) {
			if (connectToDataCompressionProxy.booleanValue()) {
				return true;
			}
		}
		return false;

	}

	private void validateDataCompressionProxyResponse(SelectionKey key)
			throws DataCompressionProxyException, ParseException {
		// Runs once per response, after its headers are complete. A status of 400 or above, except
		// 404, counts as a DCP error. With a prompt config and page, bufferIn is replaced by the
		// prompt; otherwise the method throws, and process retries directly. For example, a 502
		// with no prompt config throws, while a 404 counts as success.
		if (useDataCompressionProxy() && !isDataCompressionProxyResponseValidated) {
			if (httpResponse != null && httpResponse.isHeadersComplete()) {
				isDataCompressionProxyResponseValidated = true;
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode >= 400 && statusCode != 404) {
					DataCompressionProxyForwardingConfig config = null;
					config = MoboConfigInstance.getDcpConfig(
							CacheEngine.getConnectionTypeInfo(), moboPrefs
							);

					NonSecureDCPRetryPromptConfig nonSecureDCPRetryPromptConfig;
					if (httpRequest == null
							|| (nonSecureDCPRetryPromptConfig = config
									.getNonSecureRetryPromptConfig(httpRequest
											.getRequestLine().getUrl(),
											httpRequest)) == null
							|| nonSecureDCPRetryPromptConfig.getPromptHtml() == null) {
						throw new DataCompressionProxyException(
								"Error returned from DCP: " + statusCode,
								statusCode);
					}

					// Returning the prompt to device user asking them to retry
					// non secure.
					httpResponse = nonSecureDCPRetryPromptConfig
							.getPromptHtml(httpRequest.getRequestLine()
									.getUrl(), httpRequest);
					// Drops the error bytes already read so the client gets only the prompt
					// headers and body.
					bufferIn.clear();
					LOGGER.warn("Sending non-secure prompt");
					byte[] respBytes = httpResponse.getHeadersString()
							.getBytes();
					bufferIn.put(respBytes);
					bufferIn.put(httpResponse.getBody());
					isDcpPromptSent = true;
				}
				// Reached both after a normal status and after the prompt has been placed.
				dcpController.dcpForwardingSucceeded();
			}
		}
	}

	/**
	 * Checks if a request is the captive portal check request and, if so,
	 * enables or disables forwarding to the DCP according to its response.
	 * 
	 * @param httpRequest
	 * @param httpResponse
	 */
	protected void checkDcpForRequest(HttpRequest httpRequest,
			HttpResponse httpResponse) {
		DataCompressionProxyForwardingConfig config = null;
		// The config is read fresh on each call, so changes in connection type or prefs apply on
		// the next read.
		config = MoboConfigInstance.getDcpConfig(
				CacheEngine.getConnectionTypeInfo(), moboPrefs
				);
		if (config.isEnableForwarding() && httpRequest != null
				&& httpResponse != null) {
			// check if the url is for captive portal
			URI uri = null;
			try {
				uri = MoboConfigInstance.get().getGlobal()
						.getCaptivePortalUrl();
				if (uri.getScheme().equalsIgnoreCase("http")
						&& uri.getHost().equalsIgnoreCase(
								httpRequest.getHeaders().getValue(
										HttpHeaders.HttpHeaderType.HOST)
								)
						&& uri.getPath().equals(
								httpRequest.getRequestLine().getUri())) {
					// a 204 response enables DCP, anything else disables it
					boolean dcpEnabled = false;
					if (httpResponse.getStatusLine().getStatusCode() == 204) {
						dcpEnabled = true;
					}
					if (dcpController.isDCPEnabled() != dcpEnabled) {
						LOGGER.warn("Changing dcp mode to: " + dcpEnabled);
						dcpController.setDCPEnabled(dcpEnabled);
					}
				}
			} catch (Exception e) {
				// Any failure, such as a URL missing a scheme or host, is logged, and the DCP mode
				// is left unchanged.
				LOGGER
						.warn("Error detecting captive portal: "
								+ "url=" + uri);
			}
		}
	}

	/**
	 * Pauses the proxy if requested address is local.
	 */
	public void checkLocalAddress(Context context, InetSocketAddress address) {
		if (isLocalAddress(context, address)) {
			// The foreground app is named when pausing because it is taken to be the one reaching
			// the local address.
			String appName = ProxyManager.getForegroundApp(context);
			LOGGER.warn("Local address: " + address + ", app: " + appName);
			ServiceManager.pauseProxy(context, appName);
		}
	}

	protected boolean connectTo(Selector selector, SocketAddress address) {
		boolean success = false;
		if (address != null) {
			// The address used from here on may be the DCP's rather than the requested one;
			// statServerRegionAddress records it for stats.
			SocketAddress dcpAddress = getSocketAddress(address);
			statServerRegionAddress = dcpAddress;
			statOptimizationLevel = 0;
			statConnectionType = getConnectionType();
			statConnectionSubType = getConnectionSubType();
			statOptimizationLevel = getOptimizationLevel();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Connecting to " + dcpAddress.toString());
			}
			// The dormancy check runs only when no dormant report is already pending for
			// onConnected.
			if (!isOpeningDormant) {
				if (statHandler.isConnectionDormant(factory.getContext(), getConnectionType())) {
					LOGGER.info("Connection is dormant: " + (++dormantCount));
					this.isOpeningDormant = true;
				}
			}
			try {
				// Any previous channel is closed before a fresh one is created, so a reconnect
				// never reuses a half-closed socket.
				factory.close(serverChannel);
				serverChannel = null;
				serverChannel = factory.createChannel();
				// -2: source uid lookup still pending
				if (parent.getSrcUid() == -2) {
					ProcReader.INSTANCE.waitForLookup();
				}
				// Sockets are tagged only with a positive uid; any other value leaves the socket
				// untagged.
				if (parent.getSrcUid() > 0) {
					factory.tagSocket(serverChannel, parent.getSrcUid());
				}
				// Registers with no interest ops so that the key exists before connecting;
				// startSSLSession handshakes on it and updateOps sets its real interest ops.
				ourKey = serverChannel.register(selector, 0, parent);
				long connectCallStartTime = System.currentTimeMillis();
				if (connectWithRetries(dcpAddress)) {
					if (encryptBufferData() && session == null) {
						startSSLSession();
					}
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Finish connecting to "
								+ dcpAddress.toString());
					}
					LOGGER.debug("PassThroughHandler connect() call time is at: "
							+ (System.currentTimeMillis() - connectCallStartTime));
					isConnected = true;
					onConnected();
					updateOps();
				} else {
					LOGGER.debug("PassThroughHandler connect() call time is at: "
							+ (System.currentTimeMillis() - connectCallStartTime));
					isConnected = false;
					// The pending connect is finished by process when the key becomes connectable.
					ourKey.interestOps(SelectionKey.OP_CONNECT);
				}
				// True means the connection either completed or is pending; it does not mean the
				// server has answered.
				success = true;
			} catch (IllegalStateException e) {
				// IllegalStateException propagates to the caller instead of being turned into a
				// 502.
				throw e;
			} catch (Exception e) {
				LOGGER.info("Can't connect to " + dcpAddress + " error="
						+ e.toString());
				factory.close(serverChannel);
				serverChannel = null;
				// CONNECT requests and other requests use separate config switches to decide
				// whether the client gets a 502.
				if (httpRequest != null
						&& "CONNECT".equalsIgnoreCase(httpRequest
								.getRequestLine().getMethod())) {
					if (MoboConfigInstance.get().getGlobal()
							.isSend502ResponseForTunnel()) {
						bufferIn.clear();
						bufferIn.put(BAD_GATEWAY_RESPONSE);
					}
				} else {
					if (MoboConfigInstance.get().getGlobal()
							.getSend502Response()) {
						bufferIn.clear();
						bufferIn.put(BAD_GATEWAY_RESPONSE);
					}
				}
			}
		}
		return success;
	}

	/**
	 * Always false in the base class.
	 */
	protected boolean doesAcctExist() {
		return false;
	}

	protected void fillBufferOut() {
		// Refills only when bufferOut has free space; the pending headers or body decide what is
		// copied.
		if (bufferOut.getRemainingFree() > 0) {
			onBufferOutEmpty();
		}
	}

	/**
	 * Resolves the server address (host and port) for a request.
	 * 
	 * @param request
	 * @return the address, or null if it can't be determined
	 */
	protected InetSocketAddress getAddress(HttpRequest request) {
		// Host comes from the MOBO_IS_SSL header when present, otherwise from Host, otherwise from
		// the URL; the port defaults to 80. Returns null when the request line, URL or host is
		// missing, or when building the address throws.
		InetSocketAddress addr = null;
		HttpHeaders headers = request.getHeaders();
		String sslHost = null;
		if (headers != null) {
			sslHost = headers.getValue(HttpHeaders.HttpHeaderType.MOBO_IS_SSL);
			if (sslHost != null) {
				// This flag persists until init or recycle, so an SSL request keeps its session
				// for its whole life.
				isMoboSSL = true;
			}
		}
		if (request.getRequestLine() == null) {
			LOGGER.error("Requestline null");
			return addr;
		}
		if (request.getRequestLine().getUrl() == null) {
			LOGGER.error("getUrl null");
			return addr;
		}
		if (isMoboSSL && sslHost != null) {
			hostName = sslHost;
		} else {
			if (headers != null) {
				hostName = headers
						.getValue(HttpHeaders.HttpHeaderType.HOST);
			}
		}
		if (hostName == null) {
			hostName = request.getRequestLine().getUrl();
		}
		if (hostName == null) {
			LOGGER.error("Can't get host");
			return addr;
		}
		String[] temp = hostName.split(":");
		String[] urlTemp = request.getRequestLine().getUrl().split(":");
		int port = 80;
		if (temp.length > 1) {
			try {
				hostName = temp[0];
				port = Integer.parseInt(temp[1]);
			} catch (NumberFormatException e) {
			}
		} else if (urlTemp.length > 2) {
			try {
				// HTTP, port is part of the URL
				URL url = new URL(request.getRequestLine().getUrl());
				port = (url.getPort() != -1) ? url.getPort() : url
						.getDefaultPort();
			} catch (MalformedURLException e) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Can't parse port: "
							+ request.getHeadersString(), e);
			}
		} else if (urlTemp.length > 1
				&& !urlTemp[0].equalsIgnoreCase("http")) {
			try {
				port = Integer.parseInt(urlTemp[1]);
			} catch (NumberFormatException e) {
			}
		}
		try {
			LOGGER.debug("SSL_Request, host: " + hostName + ", port: " + port);
			LOGGER.debug("SSL_Request, is sslConnection? " + isMoboSSL);
			addr = new InetSocketAddress(hostName, port);
			// Building the address, or pausing the proxy for a local address, can throw; the
			// exception is logged and null is returned.
			checkLocalAddress(CacheUtilities.getContext(), addr);
		} catch (Exception e) {
			LOGGER.warn(hostName + ":" + port, e);
		}
		return addr;
	}

	@Override
	public String getHostName() {
		return hostName;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void init(int id, ChannelHandler parent, ProxyBuffer in,
			ProxyBuffer out, HttpRequest request, InetSocketAddress address,
			SocketChannel server, boolean isTunnel, boolean isDomainCached) {
		// Resets all per-request state because the same handler is reused after recycle; LOG and
		// LOGGER are created here.
		this.id = id;
		LOGGER = MoboLogger.INSTANCE.getLogger(
				getClass().getSimpleName() + id);
		LOG = LoggerFactory.getLogger(getClass());
		this.parent = parent;
		bufferIn = in;
		bufferOut = out;
		httpRequest = request;
		serverChannel = server;
		this.address = address;
		bytesIn = 0;
		bytesOut = 0;
		bytesInEncrypted = 0;
		bytesOutEncrypted = 0;
		bytesInNonEncrypted = 0;
		bytesOutNonEncrypted = 0;
		isCacheable = false;
		isConnected = false;
		this.isTunnel = isTunnel;
		this.isDomainCached = isDomainCached;
		isMoboSSL = false;
		// The request times are zeroed so that updateStats stamps them itself if nothing else sets
		// them.
		setRequestStartTime(0);
		setRequestEndTime(0);
		connectToDataCompressionProxy = null;
		isDataCompressionProxyResponseValidated = false;
		isDcpPromptSent = false;
		originalServerAddress = null;
		httpResponse = null;
		workVars = new IncrementalWorkVars();
		workVars
				.setBufferSize(8192);
		moboPrefs = com.velledex.cacheengine.MobolizeSharedPrefs.INSTANCE;
	}

	protected boolean is304() {
		return false;
	}

	@Override
	public boolean isAlternateConnect() {
		return isAlternateConnect;
	}

	public boolean isDhcpServer(WifiManager wifiManager,
			InetSocketAddress checkAddress) {
		boolean result = false;
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		if (dhcp != null) {
			int dhcpServer = dhcp.serverAddress;
			byte[] addrs = new byte[4];
			addrs[0] = (byte) (dhcpServer & 0xff);
			addrs[1] = (byte) ((dhcpServer >> 8) & 0xff);
			addrs[2] = (byte) ((dhcpServer >> 16) & 0xff);
			addrs[3] = (byte) ((dhcpServer >> 24) & 0xff);
			try {
				InetAddress dhcpAddr = InetAddress.getByAddress(addrs);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Request address: " + checkAddress
							+ " DHCP server: " + dhcpAddr);
				}
				if (dhcpAddr.equals(checkAddress.getAddress())) {
					result = true;
				}
			} catch (UnknownHostException e) {
			}
		}
		return result;
	}

	@Override
	public boolean isDomainCached() {
		return isDomainCached;
	}

	public boolean isLocalAddress(Context context,
			InetSocketAddress checkAddress) {
		boolean result = false;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			if (isDhcpServer(wifiManager, checkAddress)) {
				result = true;
			} else {
				WifiInfo info = wifiManager.getConnectionInfo();
				if ((info != null) && (checkAddress != null)
						&& (checkAddress.getAddress() != null)) {
					int ip = info.getIpAddress();
					byte ipAddr2 = (byte) ((ip >> 8) & 0xff);
					byte ipAddr1 = (byte) (ip & 0xff);
					if (ipAddr1 != 0) {
						byte[] checkAddr = checkAddress.getAddress()
								.getAddress();
						byte checkAddr1 = checkAddr[0];
						byte checkAddr2 = checkAddr[1];
						result = ipAddr1 == checkAddr1 && ipAddr2 == checkAddr2;
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean isTunnel() {
		return isTunnel;
	}

	@Override
	public boolean isYourKey(SelectionKey key) {
		return key == ourKey;
	}

	@Override
	public boolean needsSelector() {
		return ourKey == null;
	}

	protected void onBufferInFilled() {
		// Response headers are parsed only for DCP connections and only when the subclass allows
		// it; parse errors are swallowed and parsing is tried again on the next read.
		if (parseResponseInPassThroughHandler() && useDataCompressionProxy()) {
			if (httpResponse == null) {
				httpResponse = new HttpResponse();
			}
			if (!httpResponse.isHeadersComplete()) {
				InputStream bufInStream = bufferIn.asInputStream();
				if (bufInStream != null) {
					try {
						httpResponse.addIncrementalData(bufInStream,
								workVars, LOGGER, null, null, null);
					} catch (ParseException e) {
						// ignored, headers may still be incomplete
					} catch (Throwable e) {
						// ignored
					}
				}
			}
			if (httpResponse.isHeadersComplete()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Response headers:\n"
							+ httpResponse.getHeadersString());
				}
			}
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Not parsing response headers, "
						+ "isConnectingToDataCompressionProxy="
						+ connectToDataCompressionProxy
						+ " handler type=" + getClass().getSimpleName());
			}
		}
		// Runs after every read, whether or not parsing happened; if httpResponse is still null,
		// the captive-portal check does nothing.
		checkDcpForRequest(httpRequest, httpResponse);
	}

	protected void onBufferOutEmpty() {
		// Headers
		if (headersData != null) {
			dataWritten += bufferOut.put(headersData, dataWritten,
					headersData.length - dataWritten);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Filled out buffer with headers "
						+ dataWritten + "|" + headersData.length);
			}
			if (dataWritten == headersData.length) {
				headersData = null;
				dataWritten = 0;
			} else if (dataWritten > headersData.length) {
				LOGGER.error("Wrote more than headers.length");
				headersData = null;
				dataWritten = 0;
			}
		} else if (bodyData != null) {
			dataWritten += bufferOut.put(bodyData, dataWritten, bodyData.length
					- dataWritten);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Filled out buffer with body " + dataWritten);
			}
			if (dataWritten == bodyData.length) {
				bodyData = null;
				dataWritten = 0;
			} else if (dataWritten > bodyData.length) {
				LOGGER.error("Wrote more than body.length");
				bodyData = null;
				dataWritten = 0;
			}
		}
	}

	protected void onConnected() {
		// A successful connect ends any reconnect the parent was tracking.
		parent.setReconnecting(false);
		// Prepare to write headers to bufferOut
		dataWritten = 0;
		// For CONNECT, the request is not forwarded; the connect response goes into bufferIn for
		// the client, and the handler then acts as a tunnel.
		if (!isTunnel) {
			if ("CONNECT".equalsIgnoreCase(httpRequest.getRequestLine()
					.getMethod())) {
				isTunnel = true;
				bufferOut.clear();
				ProxyConfig proxyConfig = MoboConfigInstance.get().getProxy();
				byte[] connectResponseBytes = proxyConfig
						.getDefaultConnectResponseBytes();
				// Uses the fallback response only when config allows it and the tunnel tracker
				// lists this host.
				if (proxyConfig.isAllowFallbackConnectResponse()
						&& tunnelTracker != null
						&& tunnelTracker.isAlternateConnectHost(hostName)) {
					isAlternateConnect = true;
					connectResponseBytes = MoboConfigInstance.get()
							.getProxy().getFallbackConnectResponseBytes();
					LOGGER.warn("Using fallback connect response, request: "
							+ httpRequest
							+ "\nresponse: "
							+ new String(connectResponseBytes));
				} else {
					isAlternateConnect = false;
				}
				bufferIn.put(connectResponseBytes);
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Tunneling: " + httpRequest.getRequestLine()
							+ "\nConnect response: "
							+ new String(connectResponseBytes));
				}
			} else {
				if ("GET".equalsIgnoreCase(httpRequest.getRequestLine()
						.getMethod())) {
					isCacheable = true;
				}
				// Proxy-Connection is removed before the request is serialized for the server.
				if (httpRequest.getHeaders().getValue(
						HttpHeaders.HttpHeaderType.PROXY_CONNECTION) != null) {
					httpRequest.getHeaders()
							.remove(
									HttpHeaders.HttpHeaderType.PROXY_CONNECTION);
				}

				if (LOGGER.isDebugEnabled()) {
					CacheUtilities.writeHeadersToLog(LOGGER, httpRequest
							.getRequestLine().toString(),
							httpRequest.getHeaders(), null,
							"Request to server: ");
				}

				// Serializes the request once and queues it after clearing bufferOut; large
				// requests are spread over later onBufferOutEmpty calls.
				headersData = httpRequest.getHeadersString().getBytes();
				bodyData = httpRequest.getBody();

				bufferOut.clear();
				fillBufferOut();
			}
		}

		// Reports the dormant opening only after the connect has really completed.
		if (isOpeningDormant) {
			openDormantConnection();
			isOpeningDormant = false;
		}
	}

	/**
	 * Whether response headers are parsed in onBufferInFilled of this class.
	 * Subclasses may override.
	 */
	protected boolean parseResponseInPassThroughHandler() {
		return true;
	}

	@Override
	public boolean process(SelectionKey key) {
		// Returns true when the method exits before its final updateOps, whether early or through
		// most exceptions. Returns false when updateOps ran, or when a DCP retry connected.
		boolean lastUpdateOps = true;
		try {
			if (serverChannel == null) {
				LOGGER.error("serverChannel already recycled");
				return lastUpdateOps;
			}
			if (key.isValid()) {
				if (key.channel() == serverChannel) {
					// A pending connect from connectTo finishes here; onConnected then queues the
					// request.
					if (key.isConnectable()) {
						if (serverChannel.finishConnect()) {
							isConnected = true;
							if (serverChannel.socket() != null) {
								if (LOGGER.isInfoEnabled()) {
									LOGGER.info("Finish connecting to "
											+ serverChannel.socket()
													.getRemoteSocketAddress()
													.toString());
								} else {
									LOGGER
											.info("Finish connecting to serverChannel");
								}
							}
							onConnected();
						}
					} else {
						if (key.isWritable()) {
							int wrote = -1;
							// Encrypted writes go through the session, started lazily if needed;
							// every encrypted byte counts against the quota.
							if (encryptBufferData()) {
								if (session == null) {
									startSSLSession();
								}
								LOGGER.debug("SSL_Request, writing ");
								wrote = bufferOut.writeSSLTo(key, session);
								if (wrote != -1) {
									bytesOutEncrypted += wrote;
									throwIfReachedQuota(dcpController
											.incrementBytes(wrote));
								}
							} else {
								wrote = bufferOut.writeTo(serverChannel);
								// Plain writes count against the quota only while forwarding to
								// the DCP.
								if (connectToDataCompressionProxy != null
										&& connectToDataCompressionProxy
										&& wrote != -1) {
									bytesOutNonEncrypted += wrote;
									throwIfReachedQuota(dcpController
											.incrementBytes(wrote));
								}
							}
							if (LOGGER.isInfoEnabled()) {
								LOGGER.info("Writing " + wrote + " ("
										+ bytesOut + ")" + "  to "
										+ serverChannel.socket()
												.getRemoteSocketAddress()
												.toString());
							}
							if (wrote == -1) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("wrote -1 on "
											+ serverChannel.socket());
								}
								return lastUpdateOps;
							}
							bytesOut += wrote;
							// For tunnels, any write shorter than 8192 bytes calls updateStats, so
							// tunnel traffic is reported in pieces rather than only at recycle.
							if (isTunnel && wrote < 8192) {
								updateStats();
							}
							if (bufferOut.getRemainingFree() > 0) {
								onBufferOutEmpty();
							}
						}
						if (key.isReadable()) {
							int read = -1;
							try {
								if (encryptBufferData()) {
									if (session == null) {
										startSSLSession();
									}
									LOGGER.debug("SSL_Request, reading ");
									read = bufferIn
											.readSSLFrom(key, session, LOGGER);
									if (read != -1) {
										bytesInEncrypted += read;
										throwIfReachedQuota(dcpController
												.incrementBytes(read));
									}
								} else {
									read = bufferIn
											.readFrom(serverChannel);
									if (connectToDataCompressionProxy != null
											&& connectToDataCompressionProxy
											&& read != -1) {
										bytesInNonEncrypted += read;
										throwIfReachedQuota(dcpController
												.incrementBytes(read));
									}
								}
							} catch (SocketException e) {
								// treat a socket error on read as end of stream
								read = -1;
							}
							if (LOGGER.isInfoEnabled()) {
								LOGGER.info("Read "
										+ read
										+ " from "
										+ serverChannel.socket()
												.getRemoteSocketAddress()
												.toString());
							}
							// At end of stream, the channel is closed only if its input is not
							// already shut down.
							if (read == -1) {
								if (!serverChannel.socket().isInputShutdown()) {
									LOGGER.debug("Closing serverChannel");
									factory.close(serverChannel);
									serverChannel = null;
								}

								// With nothing left to send, the key is detached and the exchange
								// ends here.
								if (bufferOut.getRemainingData() <= 0) {
									LOGGER.debug("Detach key");
									key.attach(null);
									return lastUpdateOps;
								}

								// Unsent data is discarded and the handler reconnects to the
								// stored address; if that fails, it returns without updateOps.
								LOGGER
										.warn("Server closed with bufferOut, reconnecting");
								bufferOut.clear();
								if (!connectTo(key.selector(), address)) {
									return lastUpdateOps;
								}
							} else {
								// After the prompt replaced a DCP error, the rest of that error
								// response is dropped as it arrives.
								bytesIn += read;
								if (isDcpPromptSent) {
									// The prompt already replaced the DCP error response, so the
									// rest of that response is dropped.
									bufferIn.clear();
								}
								if (isTunnel && (read < 8192)) {
									updateStats();
								}
								onBufferInFilled();
								// Checks the DCP status only after onBufferInFilled has tried to
								// parse the headers it needs.
								if (useDataCompressionProxy()) {
									validateDataCompressionProxyResponse(key);
								}
							}
						}
					}
					// Runs after every write, read or connect step, so queued request data keeps
					// flowing.
					fillBufferOut();

				} else if (key.isConnectable()) {
					LOGGER
							.debug("Key connectable but channel is not ours!  serverChannel: "
									+ serverChannel
									+ " Key.channel: " + key.channel());
					return lastUpdateOps;
				}
			} else {
				// An invalid key is reported as true without touching the channel.
				return true;
			}
			updateOps();
			lastUpdateOps = false;
		} catch (NotYetConnectedException e) {
			LOGGER.warn("Channel not connected.", e);
		} catch (ClosedChannelException e) {
			LOGGER.info("Channel was closed by client or server ("
					+ e.toString() + ")");
		} catch (SocketException e) {
			LOGGER.info("Socket was closed by client or server ("
					+ e.toString() + ")");
		} catch (IOException e) {
			LOGGER.warn("Could not process.", e);
		} catch (DataCompressionProxyException e) {
			// On a DCP error, the buffered response and parse state are discarded and FALSE
			// forbids the DCP. The parent is marked as reconnecting, and the handler reconnects to
			// the address from before the redirect; onConnected clears the reconnecting flag once
			// connected.
			LOGGER.warn("Error from Data Compression Proxy, retrying to "
					+ originalServerAddress + " error=" + e.getMessage());
			dcpController.errorOccurred(e);
			bufferIn.clear();
			httpResponse = null;
			connectToDataCompressionProxy = Boolean.FALSE;
			this.parent.setReconnecting(true);
			if (connectTo(key.selector(), originalServerAddress)) {
				lastUpdateOps = false;
			}
		} catch (Exception e) {
			LOGGER.warn("Unexpected error", e);
		}
		return lastUpdateOps;
	}

	@Override
	public SocketChannel recycle() {
		// Stats are flushed before the request is cleared, because updateStats reads httpRequest;
		// detaching the key stops selector events from reaching parent.
		updateStats();
		httpRequest = null;
		if (ourKey != null) {
			ourKey.attach(null);
			ourKey = null;
		}
		// The open server channel is handed to the caller for possible reuse, not closed.
		SocketChannel result = serverChannel;
		serverChannel = null;
		isConnected = false;
		parent = null;
		isMoboSSL = false;
		session = null;
		httpResponse = null;
		return result;
	}

	@Override
	public boolean register(Selector selector) throws ClosedChannelException {
		boolean success = true;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Register");
		}
		// The address is resolved only once per request; a null result flows into connectTo, which
		// then does nothing and returns false.
		if (address == null) {
			address = getAddress(httpRequest);
		}
		// Without a channel, a new connection is made. An existing channel is reused only if it is
		// connected, open in both directions and already talking to this address; otherwise it is
		// closed and replaced.
		if (serverChannel == null) {
			success = connectTo(selector, address);
		} else if (serverChannel.isConnected()
				&& serverChannel.socket() != null
				&& !serverChannel.socket().isOutputShutdown()
				&& !serverChannel.socket().isInputShutdown()
				&& serverChannel.socket().getRemoteSocketAddress() != null
				&& serverChannel.socket().getRemoteSocketAddress().equals(
						address)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Reusing serverChannel: "
						+ serverChannel.socket());
			}
			if (ourKey != null) {
				LOGGER.warn("Key is not null when registering!");
			}
			try {
				ourKey = serverChannel.register(selector, 0, parent);
				if (ourKey.channel() != serverChannel) {
					LOGGER.warn("key.channel() not our channel!");
				}
				// A reused channel skips connecting, so onConnected queues the request at once.
				this.isConnected = true;
				onConnected();
				updateOps();
			} catch (CancelledKeyException e) {
				// A key cancelled on the reused channel falls back to a fresh connection.
				LOGGER.debug("Key was canceled, reconnecting");
				success = connectTo(selector, address);
			}
		} else {
			factory.close(serverChannel);
			serverChannel = null;
			success = connectTo(selector, address);
		}
		return success;
	}

	@Override
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void startSSLSession() {
		LOGGER.debug("SSL_Request, starting new session");
		// The session targets the DCP's host and port for a secure DCP, otherwise the requested
		// address; the handshake needs ourKey, which connectTo registers before connecting.
		session = new SecureIO();
		if (isSecureDCP()) {
			DataCompressionProxyForwardingConfig dcpConfig = MoboConfigInstance
					.getDcpConfig(CacheEngine.getConnectionTypeInfo(),
							moboPrefs);
			LOGGER.debug("SSL_Request, before init, host="
					+ dcpConfig.getProxyHostname() + " port="
					+ dcpConfig.getProxyPort());
			session.init(dcpConfig.getProxyHostname(), dcpConfig.getProxyPort());
		} else {
			LOGGER.debug("SSL_Request, before init, address=" + address);
			session.init(address.getHostName(), address.getPort());
		}
		LOGGER.debug("SSL_Request, handshaking");
		session.handshake(ourKey);
		LOGGER.debug("SSL_Request, handshaking complete");
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + this.id;
	}

	@Override
	public void updateOps() {
		if (isConnected && (ourKey != null) && ourKey.isValid()) {
			// Does nothing until the connection is complete and the key is valid.
			int ops = 0;

			// Reads are enabled only after the client side has drained bufferIn, so a slow client
			// stops reads from the server.
			if (bufferIn.getRemainingData() == 0) {
				if (serverChannel.socket().isInputShutdown()) {
					// A shut-down direction that still needs interest throws
					// ClosedChannelException unchecked, even though updateOps declares none.
					throw sneakyThrow(new ClosedChannelException());
				}
				ops |= SelectionKey.OP_READ;
			}

			if (bufferOut.getRemainingData() > 0) {
				if (serverChannel.socket().isOutputShutdown()) {
					throw sneakyThrow(new ClosedChannelException());
				}
				ops |= SelectionKey.OP_WRITE;
			}

			// The selector is woken only when the ops change, so it picks up the new interest
			// without waiting.
			if (ops != ourKey.interestOps()) {
				ourKey.interestOps(ops);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("serverChannel registered for: " + ops);
				}
				ourKey.selector().wakeup();
			}
		}
	}

	protected void updateStats() {
		// Does nothing when no bytes moved since the last report.
		if (bytesOut > 0 || bytesIn > 0) {
			// DNS-redirect requests are left out of the stats, but the counters below are still
			// zeroed.
			if ((httpRequest != null) && isDNSRedirect(httpRequest)) {
				LOGGER.warn("Head request will not be added to the stats: " + httpRequest.getRequestLine());
			} else {
				String domain;
				String url;
				// A missing request, for example after recycle cleared it, is reported under a
				// placeholder domain and URL.
				if (httpRequest == null) {
					domain = "!!HTTPS ON VPN!!";
					url = "!!HTTPS ON VPN!!";
				} else {
					domain = httpRequest.getHeaders().getValue(
							HttpHeaders.HttpHeaderType.HOST);
					url = httpRequest.getRequestLine().getUrl();
				}

				// Missing times are stamped now, so a request with neither time set reports a
				// response time of 0.
				if (getRequestStartTime() == 0) {
					setRequestStartTime((new Date()).getTime());
				}
				if (getRequestEndTime() == 0) {
					setRequestEndTime((new Date()).getTime());
				}

				long responseTime = getRequestEndTime() - getRequestStartTime();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("updateStats() - domain: " + domain
							+ " OptimizationLevel: " + getOptimizationLevel()
							+ " ServerRegion: " + getServerRegion());
				}
				String serverRegionHost = "";
				int serverRegionPort = 0;
				if (useDataCompressionProxy() && statServerRegionAddress != null) {
					serverRegionHost = ((InetSocketAddress) statServerRegionAddress)
							.getHostName();
					serverRegionPort = ((InetSocketAddress) statServerRegionAddress)
							.getPort();

				}
				// The encrypted and non-encrypted counters are cumulative since init, while
				// bytesIn and bytesOut cover only the period since the last report.
				statHandler.update(getStatSource(), getStatSourceName(),
						getRefererDomain(), domain, url, bytesOut, 0L, bytesIn,
						0L, isCacheable, isTunnel, CacheEngineStatics
								.getInstance().getOperatingMode(),
						isDomainCached, statConnectionType, statConnectionSubType,
						statOptimizationLevel, serverRegionHost,
						serverRegionPort, isChunkedBytesIn, responseTime,
						getOriginalContentLengthFromNetwork(),
						getCompressedContentLengthFromNetwork(),
						bytesInEncrypted, bytesOutEncrypted,
						bytesInNonEncrypted, bytesOutNonEncrypted);
			}

			if ((httpRequest != null) && LOGGER.isDebugEnabled() && !is304()) {
				String temp = new String(httpRequest.getRequestLine() + "");
				temp = temp.replace("\r\n", "");
				LOG.debug(httpRequest.getHeaders().getValue(
						HttpHeaders.HttpHeaderType.HOST)
						+ "," + temp + "," + false + "," + bytesIn);
			}
			// Zeroing the counters keeps repeated calls, from short tunnel transfers and then
			// recycle, from counting the same bytes twice.
			bytesOut = 0;
			bytesIn = 0;
		}
	}

	/**
	 * Throws the given exception without requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast is erased at runtime, so any Throwable is thrown without a throws clause; the
		// RuntimeException return type lets callers write "throw sneakyThrow(e)", and the method
		// never returns.
		throw (T) thrown;
	}
}
