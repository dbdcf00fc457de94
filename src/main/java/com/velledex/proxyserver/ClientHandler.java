package com.velledex.proxyserver;

import com.velledex.channelserver.ChannelFactory;
import com.velledex.channelserver.ChannelHandler;
import com.velledex.proxyserver.stats.ProcReader;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.IncrementalWorkVars;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Serves one client connection. It parses the request, passes it to a RequestHandler and writes
 * responses back, throttled to the bitrate limit. Instances are pooled and reused through init,
 * close and recycle.
 */
public class ClientHandler implements ChannelHandler {

	/** Minimum elapsed time in milliseconds between throttled writes */
	protected static final int MIN_ELAPSEDMS = 1;

	/**
	 * Protocol is HTTP/1.1 Code is 200 OK Will return the magic header with some
	 * string value. Will also set to 'false' the header for proxy type.
	 */
	protected static final byte[] HEARTBEAT_RESPONSE = (
			"HTTP/1.1 200 OK\r\n" +
			HttpHeaders.HttpHeaderType.MOBO_PROXY_VALIDATE + ": POLO\r\n" +
			HttpHeaders.HttpHeaderType.MOBO_PROXY_TYPE + ": false\r\n" + 
			"\r\n").getBytes();

	//The size to throttle writes when bandwidth restrictions occur
	public static int THROTTLING_SIZE = 8192; //bytes

	/** our proxy ID */
	protected final int id;

	/** keep-alive idle time in milliseconds */
	protected long keepAlive;

	/** for request handling */
	protected final RequestHandlerFactory factory;

	/** server channel factory */
	protected ChannelFactory channelFactory;

	/** our client channel */
	protected SocketChannel clientChannel;

	/** input buffer */
	protected final ProxyBuffer bufferIn;

	/** output buffer */
	protected final ProxyBuffer bufferOut;

	/** Currently processing request */
	protected HttpRequest httpRequest = null;

	/** Variables for incremental body handling */
	protected IncrementalWorkVars workVars = null;

	/** our key */
	protected SelectionKey ourKey;

	/** our request handler, if any (note: not sticky) */
	protected RequestHandler requestHandler;

	/** are we shutting down? */
	protected boolean shouldClose = false;

	/** our server channel if not closed */
	protected SocketChannel serverChannel;

	/** Bytes tunneled in */
	protected long tunnelledBytesIn = 0;

	/** Bytes tunneled out */
	protected long tunnelledBytesOut = 0;

	/** Tunnel Tracker */
	protected TunnelTrackerAPI tunnelTracker = null;

	/** last used time */
	protected long lastUsed;

	/** source port on connection */
	protected int srcPort = 0;

	/** source uid on connection, -ve value implies from a connection that was not lookup succeeded */
	protected int srcUid = 0;

	/** Source name to be used for bitrate lookup */
	protected String statSource = null;

	/** Source name to be used for reporting */
	protected String statSourceName = null;

	/** Referer domain for logging */
	protected String refererDomain = null;

	/** Start time of the current request */
	protected long domainStatsStartTime = 0;

	/** Whether the connection is reconnecting */
	protected boolean isReconnecting = false;

	/** Max bytes per seconds allowed by the bitrate calculator */
	protected int maxBytesPerSecond = BitrateManagerAPI.UNKNOWN;

	/** Time of last write to the client, in nanoseconds */
	protected long lastWrite = 0;

	protected Logger LOGGER;

	protected BitrateManagerAPI bitrateManager;

	public ClientHandler(int id, RequestHandlerFactory factory, ChannelFactory channelFactory,
			TunnelTrackerAPI tunnelTracker, final BitrateManagerAPI bitrateManager) {
		this.id = id;
		this.factory = factory;
		this.channelFactory = channelFactory;
		this.bufferIn = new ProxyBuffer();
		this.bufferOut = new ProxyBuffer();
		// The logger name includes the proxy id, so each handler's output can be told apart.
		this.LOGGER = MoboLogger.INSTANCE.getLogger(getClass().getName() + id);
		this.tunnelTracker = tunnelTracker;
		this.bitrateManager = bitrateManager;
	}

	// Notify the tunnel tracker when the client shuts down its input
	private void onShuttingDownInput(long bytes) {
		// Only tunnelling handlers report, and only when the byte count passed in is positive.
		if (requestHandler != null && requestHandler.isTunnel()) {
			if (tunnelTracker != null) {
				if (bytes > 0) {
					tunnelTracker.onClientShuttingDownInput(tunnelledBytesIn, requestHandler.getHostName(),
							requestHandler.isAlternateConnect());
				}
			}
		}
	}

	// Count tunnelled bytes read
	private void onTunnelledBytesRead() {
		// Everything pending in bufferIn is counted as tunnelled input.
		int bytes = bufferIn.getRemainingData();
		tunnelledBytesIn += bytes;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Tunnelled bytes read: " + tunnelledBytesIn);
		}
	}

	// Read from our client channel
	private boolean processRead(final SelectionKey key) throws IOException, ParseException {
		boolean finished = true;
		int count;

		LOGGER.debug("Reading");

		// A count of -1 means the client ended its stream.
		count = bufferIn.readFrom(clientChannel);
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Read %d from client", count));
		}

		// Normal or abnormal death
		if (count == -1) {
			onShuttingDownInput(tunnelledBytesOut);
			return finished;
		}

		// In tunnel mode the bytes are only counted. Otherwise they go to the HTTP parser.
		if (requestHandler != null && requestHandler.isTunnel()) {
			onTunnelledBytesRead();
		} else {
			if (checkBufferForRequest()) {
				// A new handler registers with the same selector. If that fails it is recycled at
				// once.
				if (!requestHandler.register(key.selector())) {
					// failed to register, recycle the request handler
					recycleRequestHandler();
				}
			}
		}

		// Reading ends the connection only at end of stream.
		return (false);
	}

	// Write to our client channel
	private boolean processWrite() throws IOException {
		boolean finished = true;
		long currentTime = System.nanoTime();
		// Example: at 100000 bytes/s with 20 ms since the last write, allowedToWrite = 100000 * 20
		// / 1000 = 2000 bytes.
		long elapsedMilliseconds = (currentTime - lastWrite) / 1000000L;
		long allowedToWrite = (maxBytesPerSecond * elapsedMilliseconds) / 1000L;

		// Throttling
		if ((maxBytesPerSecond > 0) && (allowedToWrite < THROTTLING_SIZE) && (allowedToWrite < bufferOut.getRemainingData())) {
			// We have more data to write that we are allowed to but we should have some byte budget
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Skipping write for throttle: " + allowedToWrite);
			}
			// Be nice with CPU load if this capture this loop
			if (elapsedMilliseconds < 1) {
				long sleepingTime = 1 - elapsedMilliseconds;
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Sleeping for: " + sleepingTime);
				}
				try {
					Thread.sleep(1 - elapsedMilliseconds);
				} catch (InterruptedException i) {
					// ignore
				}
			}
			return false;
		}

		int count = bufferOut.writeTo(clientChannel);
		// Updated only on a real write, which keeps budget accumulating across skipped attempts.
		lastWrite = currentTime;
		if (count == -1) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("wrote -1 on " + serverChannel.socket());
			}
			return finished;
		}
		if (requestHandler != null) {
			// The request end time moves forward with every write to the client.
			requestHandler.setRequestEndTime((new Date()).getTime());
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Wrote %d to client", count));
		}

		// With no handler and nothing pending, the response is complete and the connection
		// finishes.
		if (bufferOut.getRemainingData() == 0 && requestHandler == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Done with request");
			}
			return finished;
		}

		if (requestHandler != null && requestHandler.isTunnel()) {
			tunnelledBytesOut += count;
		}

		return (false);
	}

	// checks buffer for request
	protected boolean checkBufferForRequest() throws IOException, ParseException {
		// Returns true when the parser accepts the data, except for a validate request answered
		// directly. bufferIn is emptied once its data has been fed in.
		boolean result = false;

		if (httpRequest == null) {
			httpRequest = new HttpRequest();
		}
		if (bufferIn.asInputStream() != null) {
			boolean valid = httpRequest.addIncrementalData(bufferIn.asInputStream(), workVars, LOGGER,
					DefaultIncrementalBodyHandler.INSTANCE);
			bufferIn.clear();

			if (valid) {
				domainStatsStartTime = (new Date()).getTime();
				// Any previous handler is recycled before a new one can replace it.
				recycleRequestHandler();
				workVars.setRequestProcessed(true);

				if (workVars.isRequestComplete() || httpRequest.isHeadersComplete()) {
					// Ask for the connection to be closed after the request
					httpRequest.getHeaders().setValue(HttpHeaders.HttpHeaderType.CONNECTION, "close");
					// If this is false we already have a manageable statSource value,
					// otherwise fall back on the user agent
					if (!ProcReader.INSTANCE.mDisplayStatsByApp) {
						String statSourceNamed = httpRequest.getHeaders().getValue(HttpHeaders.HttpHeaderType.USER_AGENT);
						if (statSourceNamed != null) {
							// The user agent is cut to 40 characters. A 120-character agent keeps
							// only its first 40.
							if (statSourceNamed.length() > 40) {
								this.statSource = statSourceNamed.substring(0, 40);
								this.statSourceName = statSourceNamed.substring(0, 40);
							} else {
								this.statSource = statSourceNamed;
								this.statSourceName = statSourceNamed;
							}
						}
					}

					this.refererDomain = httpRequest.getHeaders().getValue(HttpHeaders.HttpHeaderType.REFERER);

					// refererDomain falls back in this order: Referer, then Host, then the request
					// URL.
					if (refererDomain == null) {
						this.refererDomain = httpRequest.getHeaders().getValue(HttpHeaders.HttpHeaderType.HOST);
					}
					if (refererDomain == null) {
						this.refererDomain = httpRequest.getRequestLine().getUrl();
					}

					// check if we got Proxy Tester header
					if (httpRequest.getHeaders().getValue(HttpHeaders.HttpHeaderType.MOBO_PROXY_VALIDATE) != null) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Got Proxy Test Header...");
						}
						// A validate request gets the canned reply. No handler is created and the
						// method returns false.
						bufferOut.put(HEARTBEAT_RESPONSE);
						httpRequest = null;
						return (result);
					}

					requestHandler = factory.getHandler(httpRequest);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Init RequestHandler " + requestHandler);
					}
					requestHandler.init(id, this, bufferOut, bufferIn, httpRequest, getDestinationAddress(), serverChannel, false,
							false);
					requestHandler.setRequestStartTime(domainStatsStartTime);

					// Source uid still undetermined: wait for the lookup to finish
					if (getSrcUid() == -2) {
						ProcReader.INSTANCE.waitForLookup();
					}

					// The throttle limit is recomputed for every request.
					maxBytesPerSecond = bitrateManager.getBytesPerSecond(getSrcUid(), null, httpRequest);
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Max bytes/s " + maxBytesPerSecond);
					}
					touch();
				}
				// Parser state is reset for the next request on this connection. The buffer size
				// matches init().
				httpRequest = null;
				workVars = new IncrementalWorkVars();
				workVars.setBufferSize(8192);
				result = true;
			}
		}
		return result;
	}

	// for recycle
	@Override
	public void close() {
		// Recycling the handler stores its server channel in serverChannel, so that channel is
		// closed below as well.
		recycleRequestHandler();
		if (ourKey != null) {
			LOGGER.debug("Detach key");
			ourKey.attach(null);
			ourKey = null;
		}
		if (clientChannel != null) {
			channelFactory.close(clientChannel);
			clientChannel = null;
			LOGGER.info("Closed clientChannel");
		}
		if (serverChannel != null) {
			channelFactory.close(serverChannel);
			serverChannel = null;
			LOGGER.info("Closed serverChannel");
		}

		// Empty buffers let the pooled instance start clean on its next init.
		bufferIn.reset();
		bufferOut.reset();
	}

	protected InetSocketAddress getDestinationAddress() {
		// Returns null here. Subclasses can supply a fixed destination.
		return null;
	}

	@Override
	public int getMaxKBps() {
		// The value is in bytes per second, or -1 when unknown.
		return maxBytesPerSecond;
	}

	@Override
	public int getPort() {
		return srcPort;
	}

	@Override
	public String getRefererDomain() {
		return refererDomain;
	}

	@Override
	public int getSrcUid() {
		return srcUid;
	}

	@Override
	public String getStatSource() {
		return statSource;
	}

	@Override
	public String getStatSourceName() {
		return statSourceName;
	}

	@Override
	public boolean hasTimedOut() {
		// Both values are milliseconds taken from nanoTime. With keepAlive at 30000, more than 30
		// s idle counts as timed out.
		return ((System.nanoTime() / 1000000L) - lastUsed > keepAlive);
	}

	// for init
	protected void init() {
		// -2 marks the uid as not yet looked up. checkBufferForRequest waits on it.
		srcUid = -2;

		bufferIn.reset();
		bufferOut.reset();

		httpRequest = null;
		requestHandler = null;
		workVars = new IncrementalWorkVars();
		workVars.setBufferSize(8192);
		keepAlive = 30000L;
		tunnelledBytesIn = 0;
		tunnelledBytesOut = 0;
		shouldClose = false;
		isReconnecting = false;

		touch();
	}

	public void init(final SocketChannel clientChannel) {
		// Must run before clientChannel is set. A socket error after that is swallowed.
		init();
		this.clientChannel = clientChannel;

		try {
			// Non-blocking mode is required before the channel can be registered with a selector.
			this.clientChannel.configureBlocking(false);
			this.srcPort = this.clientChannel.socket().getPort(); // cache the socket port
		} catch (IOException e) {
			// ignore
		}
	}

	@Override
	public boolean isReconnecting() {
		return isReconnecting;
	}

	@Override
	public boolean process(SelectionKey key) {
		boolean finished = true;
		// Any selector event counts as activity for the keep-alive timeout.
		touch();

		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Key ops: " + key.readyOps());
			}

			if (key.isValid()) {
				if (key.channel() == clientChannel) {
					// Pending output is written before new input is read.
					if (key.isWritable()) {
						if (processWrite()) {
							return finished;
						}
					}
					if (key.isReadable()) {
						if (processRead(key)) {
							return finished;
						}
					}
				} else {
					// Keys for other channels belong to the request handler. Without a handler,
					// the key is detached.
					if (requestHandler == null) {
						LOGGER.error("Orphan key");
						key.attach(null);
					}
				}

				if (requestHandler != null) {
					if (requestHandler.process(key)) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Complete RequestHandler " + requestHandler);
						}
						boolean isTunnel = requestHandler.isTunnel();

						recycleRequestHandler();
						// The connection ends if the key is gone, after a tunnel, or when nothing
						// is left to send. Otherwise the rest of the response is still written.
						if (ourKey == null || isTunnel || bufferOut.getRemainingData() == 0) {
							return finished;
						}
					}
				}
				// Interest ops are recomputed from buffer state after every event.
				updateOps();
			}
		} catch (ClosedChannelException e) {
			// Done close it
			LOGGER.warn("Channel was closed by client or server.");
			return finished;
		} catch (SocketException e) {
			// Also done...
			LOGGER.warn("Socket was closed by client or server.", e);
			return finished;
		} catch (CancelledKeyException e) {
			// We'll also close
			LOGGER.warn("Key was cancelled.");
			return finished;
		} catch (IOException e) {
			// We'll also close
			LOGGER.warn("Could not process.", e);
			return finished;
		} catch (ParseException e) {
			LOGGER.warn("Could not parse Http Request.", e);
			return finished;
		}

		// still alive
		finished = (!(clientChannel != null || requestHandler != null));

		// The connection stays alive while either a client channel or a handler remains.
		return (finished);
	}

	@Override
	public void recycle() {
		if (factory != null) {
			factory.recycle(this);
		}
	}

	protected void recycleRequestHandler() {
		if (requestHandler != null) {
			// The returned server channel is kept. The next handler's init gets it, and close()
			// closes it.
			serverChannel = requestHandler.recycle();

			RequestHandler temp = requestHandler;
			requestHandler = null;

			if (factory != null) {
				factory.recycle(temp);
			}
		}
	}

	@Override
	public void register(Selector selector) throws ClosedChannelException {
		LOGGER.debug("Attach key");
		if (clientChannel == null) {
			LOGGER.error("Register null channel");
		} else {
			// Registered with no interest ops; updateOps sets them right away.
			ourKey = clientChannel.register(selector, 0, this);
			if (ourKey.channel() != clientChannel) {
				LOGGER.error("key.channel() not our channel!");
			}
			updateOps();
		}
	}

	@Override
	public void setReconnecting(boolean reconnecting) {
		isReconnecting = reconnecting;
	}

	@Override
	public void setSrc(int srcUid, String statSourceNamed, String statSourceNameNamed) {
		this.srcUid = srcUid;
		this.statSource = statSourceNamed;
		this.statSourceName = statSourceNameNamed;
	}

	@Override
	public boolean shouldClose() {
		return (shouldClose);
	}

	@Override
	public String toString() {
		return (getClass().getSimpleName() + id);
	}

	protected void touch() {
		lastUsed = System.nanoTime() / 1000000L;
	}

	protected void updateOps() throws ClosedChannelException {
		// Thrown so process() treats a missing key or channel as a closed connection.
		if (ourKey == null || !ourKey.isValid() || clientChannel == null) {
			LOGGER.debug("register null key");
			throw new ClosedChannelException();
		}

		int ops = 0;
		// Read interest requires free input space and open input. Write interest requires pending
		// output and open output. Zero ops leave the key registered but idle.
		if (bufferIn.getRemainingFree() > 0 && (!clientChannel.socket().isInputShutdown())) {
			ops |= SelectionKey.OP_READ;
		}
		if (bufferOut.getRemainingData() > 0 && (!clientChannel.socket().isOutputShutdown())) {
			ops |= SelectionKey.OP_WRITE;
		}
		ourKey.interestOps(ops);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("clientChannel registered for: " + ops);
		}
	}

}
