package com.velledex.proxyserver;

import com.velledex.cache.CacheEngineAPI;
import com.velledex.cache.OpenCacheResponse;
import com.velledex.cache.ReadBuffer;
import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.channelserver.ChannelHandler;
import com.velledex.proxyserver.stats.ProcReader;
import com.velledex.proxyserver.stats.StatisticHandler;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for serving data from the cache.<br>
 * <br>
 * Data is read from the cache in chunks into the input buffer; a java nio pipe registered
 * with the selector drives the processing.
 * 
 */
public class ServeFromCacheHandler extends RequestHandler {

    /** Points to the actual data contents of this instance. */
    protected ReadBuffer body;
    /** Represents the buffer for serverChannel except this instance reads the data from the cache. */
    protected ProxyBuffer bufferIn;
    /** Represents the buffer for clientChannel. */
    protected ProxyBuffer bufferOut;
    /** Keeps track of how much data is getting sent via this instance. */
    protected long bytesIn;
    /** Keeps track of the body bytes served from the cache. */
    protected long bytesWrittenBody;
    /** Keeps track of the number of header bytes served from the cache. */
    protected long bytesWrittenHeader;
    /** Represents the cache handle in a hex representation. */
    protected String cacheHandleHex;
    /** Represents the HTTP header data. */
    protected ReadBuffer headers;
    /** The object representation of the HTTP request. */
    protected HttpRequest httpRequest;
    /** The ID of instance. */
    protected int id;
    /** The result of openResponse, specifically rx'd from the cache. */
    protected OpenCacheResponse openCacheResponse;
    /** Represents our registration with the java nio selector. */
    protected SelectionKey ourKey;
    /** Represents the java nio pipe registered with the selector. */
    protected Pipe pipe;
    /** The server socket channel, handed back on recycle. */
    protected SocketChannel serverChannel;
    /** Indicates whether or not to send the body. */
    protected boolean writeBody;
    /** Indicates whether or not to send headers. */
    protected boolean writeHeaders;

    /** SLF4j logger. */
    protected Logger LOG;
    /** Log4J logger. */
    protected org.apache.log4j.Logger LOGGER;
    /** If not from cache this is the bytes sent to server. Used for counting bytes. */
    protected long bytesOutFromNetwork = 0;
    /** If not from cache this is the bytes received from the server. Used for counting bytes. */
    protected long bytesInFromNetwork = 0;
    /** The statistics engine. */
    protected final StatisticHandler statHandler;
    /** The cache engine. */
    protected final CacheEngineAPI cacheEngine;

    /**
     * Constructor.
     * 
     * @param statisticHandler
     *            The statistics engine.
     * @param theCacheEngine
     *            The cache engine.
     */
    public ServeFromCacheHandler(final StatisticHandler statisticHandler,
            final CacheEngineAPI theCacheEngine) {
        // Logger, buffers and request are set later by init; the loggers stay null until then.
        statHandler = statisticHandler;
        cacheEngine = theCacheEngine;
    }

    /**
     * Signals that it is time to close the cache.
     */
    private void closeCache() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Closing cache: " + Long.toHexString(openCacheResponse.getCacheHandle()));
        }

        // Uses the cached object size from the open response, so init(OpenCacheResponse) must have
        // run first.
        cacheEngine.closeCache(openCacheResponse.getCacheHandle(),
                openCacheResponse.getCachedObjectSize(),
                false,
                false,
                true);
    }

    /**
     * Reports the served request to the statistics engine.
     */
    private void updateStats() {
        // Only reports when something was served; bytesIn is zeroed afterwards, so a second call
        // reports nothing.
        if (httpRequest != null && bytesIn > 0) {
            long fromInternet = 0;

            // Request size is counted here only when no network bytes were recorded, e.g. 300
            // header chars plus a 50-byte body gives 350.
            if (bytesOutFromNetwork == 0) {
                fromInternet = httpRequest.getHeadersString().length();
                if (null != httpRequest.getBody()) {
                    fromInternet += httpRequest.getBody().length;
                }
            }

            if (!isDNSRedirect(httpRequest)) {
                // Unset times fall back to now; if both were unset, responseTime comes out as 0 or
                // a few milliseconds.
                if (getRequestStartTime() == 0) {
                    setRequestStartTime(new Date().getTime());
                }

                if (getRequestEndTime() == 0) {
                    setRequestEndTime(new Date().getTime());
                }

                final long responseTime = getRequestEndTime() - getRequestStartTime();

                if (parent.getSrcUid() == -2) {
                    ProcReader.INSTANCE.waitForLookup();
                }

                statHandler.update(getStatSource(), getStatSourceName(), getRefererDomain(), getHostName(), 
                        httpRequest.getRequestLine().getUrl(), bytesOutFromNetwork, fromInternet, bytesInFromNetwork,
                        bytesIn, true, false, CacheEngineStatics.getInstance().getOperatingMode(),
                        true, getConnectionType(), getConnectionSubType(), getOptimizationLevel(), "", 0, false,
                        responseTime, null, null, 0L, 0L, 0L, 0L);
            } else {
                LOGGER.warn("Head request will not be added to the stats: "
                        + httpRequest.getRequestLine());
            }

            if (LOGGER.isDebugEnabled()) {
                // Strips CRLF so the request line fits on one log line.
                final String requestLine = (new String(httpRequest.getRequestLine() + "")).replace("\r\n", "");
                LOG.debug(getHostName()
                        + "," + requestLine
                        + ",true"
                        + "," + bytesIn
                        + ",OptimizationLevel"
                        + "," + getOptimizationLevel()
                        + "," + "ServerRegion"
                        + "," + "FROM-CACHE");
            }

            bytesIn = 0;
        }
    }

    @Override
    public String getHostName() {
        // Null when the request or its headers are not set.
        return httpRequest != null && httpRequest.getHeaders() != null ? 
                httpRequest.getHeaders().getValue(HttpHeaderType.HOST) : null;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void init(final int theId, final ChannelHandler theParent,
            final ProxyBuffer theBufferIn, final ProxyBuffer theBufferOut,
            final HttpRequest req, final InetSocketAddress theAddress,
            final SocketChannel theServerChannel, final boolean alternateConnection,
            final boolean v4UserGroup) {
        id = theId;
        // The logger name includes the id, so it is created here rather than in the constructor.
        LOGGER = MoboLogger.INSTANCE.getLogger(getClass().getSimpleName() + id);
        LOG = LoggerFactory.getLogger(this.getClass());
        parent = theParent;
        bufferIn = theBufferIn;
        bufferOut = theBufferOut;
        httpRequest = req;
        // Held only so recycle can hand it back.
        serverChannel = theServerChannel;
        bytesIn = 0;
    }

    /**
     * Initializes this instance of the data that is going to be re-used.
     * 
     * @param theOpenCacheResponse
     *            Represents the data that will be used to serve data.
     */
    public void init(final OpenCacheResponse theOpenCacheResponse) {
        // Both init methods must run before process or register; this one resets the per-response
        // counters and flags.
        openCacheResponse = theOpenCacheResponse;

        bytesWrittenHeader = 0;
        bytesWrittenBody = 0;
        // Headers are always served first, then the body.
        writeHeaders = true;
        writeBody = true;
        bytesOutFromNetwork = 0;
        bytesInFromNetwork = 0;

        setRequestStartTime(0);
        setRequestEndTime(0);
    }

    @Override
    public boolean isAlternateConnect() {
        return false;
    }

    @Override
    public boolean isDomainCached() {
        return true;
    }

    @Override
    public boolean isTunnel() {
        return false;
    }

    @Override
    public boolean isYourKey(final SelectionKey selectionKey) {
        // Identity match against our pipe key; null after processing finishes.
        return selectionKey == ourKey;
    }

    @Override
    public boolean needsSelector() {
        return false;
    }

    @Override
    public boolean process(final SelectionKey selectionKey) {
        boolean ret = true;

        // Refills only when the buffer has room; clear() makes each chunk start at the beginning
        // of bufferIn.
        if (bufferIn.getRemainingFree() > 0) {
            bufferIn.clear();
            long headerBytesInBuffer = 0;
            if (writeHeaders) {
                final ReadBuffer rawHeaders = cacheEngine.readHeader(
                        openCacheResponse.getCacheHandle(),
                        "All_raw_CRLF",
                        bufferIn.prepareForWrite(),
                        0);
                bufferIn.finishWrite();

                bytesWrittenHeader += rawHeaders.getSizeTotal();
                headerBytesInBuffer = rawHeaders.getSizeTotal();
                bytesIn += rawHeaders.getSizeTotal();

                cacheHandleHex = Long.toHexString(openCacheResponse.getCacheHandle());

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Served headers "
                            + bytesWrittenHeader
                            + " cacheHandle: "
                            + cacheHandleHex);
                }

                // If we put less than the size we wanted to put then we are finished
                // with the headers.
                if (rawHeaders.getSizeTotal() < ProxyBuffer.BUFFER_SIZE) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Served headers *complete* cacheHandle: " + cacheHandleHex);
                    }

                    // A header read of exactly 8192 bytes keeps writeHeaders set, so the next call
                    // reads more headers. Once they finish, the body read starts in this same call
                    // into the same buffer.
                    writeHeaders = false;
                }
            }

            // The body is served only once all headers have been sent.
            if (!writeHeaders) {
                if (writeBody) {
                    // The body offset is the running body byte count.
                    final ReadBuffer rawBody = cacheEngine.readBody(
                            openCacheResponse.getCacheHandle(),
                            (int) bytesWrittenBody,
                            bufferIn.prepareForWrite());
                    bufferIn.finishWrite();

                    // Remove the header size we wrote from the body size
                    bytesWrittenBody += (rawBody.getSizeTotal() - headerBytesInBuffer);
                    // Example: the last header chunk was 300 bytes and readBody reports 1000, so
                    // the body count grows by 700. The header count is then zeroed so later chunks
                    // count in full.
                    bytesIn += (rawBody.getSizeTotal() - headerBytesInBuffer);
                    bytesWrittenHeader = 0; // Reset this to 0
                    cacheHandleHex = Long.toHexString(openCacheResponse.getCacheHandle());

                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Served body "
                                + bytesWrittenBody
                                + " cacheHandle: "
                                + cacheHandleHex);
                    }

                    if (rawBody.getSizeTotal() == 0) {
                        LOGGER.error("Cached body is 0 cacheHandle: " + cacheHandleHex);
                        // Returns true (finished) here, skipping the flip, the stats update and
                        // the key detach below.
                        return ret;
                    }

                    // The body is complete once the count reaches the cached object size.
                    if (bytesWrittenBody >= openCacheResponse.getCachedObjectSize()) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("Served body *complete* cacheHandle: " + cacheHandleHex);
                        }

                        writeBody = false;

                        // Zeroed so a later init starts the body from offset 0.
                        bytesWrittenBody = 0;

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Cached object size: "
                                    + openCacheResponse.getCachedObjectSize()
                                    + " cacheHandle: "
                                    + cacheHandleHex);
                        }
                    }
                }
            }

            // Switches bufferIn from filling to draining for the client write.
            bufferIn.flip();
        }

        // Still working while either headers or body remain.
        if (writeHeaders || writeBody) {
            ret = false;
        }

        // If we are done then make sure to update stats.
        if (ret) {
            // Stats are reported once, after both headers and body are done.
            updateStats();

            // Detach from the selector so that this handler can be re-used.
            if (ourKey != null) {
                // Clearing the attachment stops the parent receiving further events for this pipe.
                ourKey.attach(null);
                ourKey = null;
            }
        }

        return ret;
    }

    @Override
    public SocketChannel recycle() {
        // Always closes the cache handle, so the open response must be set.
        closeCache();

        if (pipe != null) {
            try {
                // The pipe reference is cleared only if both ends close without error.
                pipe.sink().close();
                pipe.source().close();
                pipe = null;
            } catch (final IOException e) {
                LOGGER.error("Can't close pipe", e);
            }
        }

        // The reference is cleared, so a second recycle returns null.
        final SocketChannel ret = serverChannel;
        serverChannel = null;
        return ret;
    }

    @Override
    public boolean register(final Selector selector) {
        try {
            // A new pipe per registration. Nothing is written to the sink, so it stays writable
            // and OP_WRITE keeps firing, calling process until the data is served.
            pipe = java.nio.channels.Pipe.open();
            pipe.sink().configureBlocking(false);
            ourKey = pipe.sink().register(selector, SelectionKey.OP_WRITE, parent);

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Pipe registered");
            }
        } catch (final IOException e1) {
            LOGGER.error(e1);
        }

        // Returns true even if opening or registering the pipe failed.
        return true;
    }

    /**
     * Sets how much data was sent into the system from the network.
     * 
     * @param response
     *            The response that was returned from the network.
     */
    public void setBytesInFromNetwork(final HttpResponse response) {
        if (response != null && response.getHeadersString() != null) {
            // Counts only the response header length in characters; the body is not added.
            bytesInFromNetwork = response.getHeadersString().length();
        }
    }

    /**
     * Sets how much data was sent out of the system to the network.
     * 
     * @param request
     *            The request that was sent to the network.
     */
    public void setBytesOutFromNetwork(final HttpRequest request) {
        if (request != null && request.getHeadersString() != null) {
            // Header length plus body length, e.g. 400 + 120 = 520.
            bytesOutFromNetwork = request.getHeadersString().length();

            if (request.getBody() != null) {
                bytesOutFromNetwork += request.getBody().length;
            }
        }
    }

    /**
     * Ignored; the host name always comes from the request's Host header.
     */
    @Override
    public void setHostName(final String hostName) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + id;
    }

    @Override
    public void updateOps() {
        // Not used in this type of request
    }
}
