package com.velledex.proxyserver;

import com.velledex.cache.CacheEngineAPI;
import com.velledex.cache.OpenCacheResponse;
import com.velledex.channelserver.ChannelFactory;
import com.velledex.channelserver.ChannelHandler;
import com.velledex.proxyserver.stats.StatisticHandler;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.text.ParseException;

/**
 * Provides handling of user's requests, revalidating cached content with the server.
 */
public class NormalHandler extends WriteToCacheHandler {

    /** The handler that will serve data from the cache if we get a 304. */
    private ServeFromCacheHandler serveFromCacheHandler = null;
    /** A flag indicating whether or not this object serves data from the cache instead of from the internet. */
    private Boolean is304Mode = null;
    /** A flag indicating whether or not this object has read the entire response from the server. */
    private boolean isResponseComplete = false;

    /**
     * Constructor.
     *
     * @param channelFactory
     *            The channel factory.
     * @param statHandler
     *            The statistics engine.
     * @param cacheEngine
     *            The cache engine.
     * @param trackerAPI
     *            Tunnel information.
     * @param forwardingControllerAPI
     *            Controller that handles forwarding data.
     */
    public NormalHandler(final ChannelFactory channelFactory,
            final StatisticHandler statHandler, final CacheEngineAPI cacheEngine,
            final TunnelTrackerAPI trackerAPI,
            final DataCompressionProxyForwardingControllerAPI forwardingControllerAPI) {
        // No other setup is done here; per-request state is reset in init, because instances are
        // recycled.
        super(channelFactory, statHandler, cacheEngine, trackerAPI, forwardingControllerAPI);
    }

    /**
     * Adds cache validators to the given HTTP request.
     *
     * @param request The request to add the headers to.
     * @param resp The result of open cache.
     */
    private void addCacheValidators(final HttpRequest request, final OpenCacheResponse resp) {
        // Each validator is added only when present, so a request can carry both, one or neither;
        // with neither the server has nothing to answer 304 to.
        if (resp.getCacheValidators() != null) {
            if (resp.getCacheValidators().getETags() != null) {
                request.getHeaders().addValue(HttpHeaderType.IF_NONE_MATCH.toString(),
                        resp.getCacheValidators().getETags());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Added IF_NONE_MATCH validator: "
                            + request.getRequestLine().getUrl());
                }
            }
            if (resp.getCacheValidators().getLastModifiedDate() != null) {
                request.getHeaders().addValue(HttpHeaderType.IF_MODIFIED_SINCE.toString(),
                        resp.getCacheValidators().getLastModifiedDate());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Added IF_MODIFIED_SINCE validator: "
                            + request.getRequestLine().getUrl());
                }
            }
        }
    }

    /**
     * Handles a 304 response from the network.
     *
     * @param resp The result of open cache.
     */
    private void process304(final OpenCacheResponse resp) {
        // We got a 304 so we must take our data from the cache.
        if (LOGGER.isDebugEnabled()) {
            // The id is appended to the class name with no separator, matching the logger and
            // toString naming of ServeFromCacheHandler.
            LOGGER.debug("Using ServeFromCacheHandler" + id + " (304)");
        }

        // Must update the cache with new headers sent from the server in prep for serving.
        cacheEngine.writeHeaders(resp.getCacheHandle(),
                httpResponse.getHeadersString(), null, null);

        // Complete serving the data from the cache.
        serveFromCacheHandler = new ServeFromCacheHandler(statHandler, cacheEngine);
        // Order matters: init(resp) zeroes the network byte counters and times, so the counters
        // must be set after it.
        serveFromCacheHandler.init(resp);
        // A null server channel is passed, so the serve handler's recycle returns null and the
        // server channel stays with this handler.
        serveFromCacheHandler.init(id, parent, bufferIn, bufferOut, httpRequest,
                address, null, false, false);
        serveFromCacheHandler.setBytesInFromNetwork(httpResponse);
        serveFromCacheHandler.setBytesOutFromNetwork(httpRequest);
        // The pipe is registered on the same selector as our key, and isYourKey then routes its
        // events back through this handler.
        serveFromCacheHandler.register(ourKey.selector());

        // Drops the 304 response bytes so they are not forwarded; the serve handler refills
        // bufferIn from the cache.
        bufferIn.clear();
    }

    @Override
    protected boolean doesAcctExist() {
        // True only when the cache lookup returned an account uid.
        return openCacheResponse.getAccountUid() != null;
    }

    @Override
    public void init(final int id, final ChannelHandler parent, final ProxyBuffer bufferIn,
            final ProxyBuffer bufferOut, final HttpRequest httpRequest,
            final InetSocketAddress address,
            final SocketChannel serverChannel, final boolean isAlternateConnection,
            final boolean v4UserGroup) {
        // The alternate-connection and V4 flags are always passed as false, whatever the caller
        // gave.
        super.init(id, parent, bufferIn, bufferOut, httpRequest, address, serverChannel,
                false, false);

        // Reset because a recycled instance may still hold the previous response's mode and serve
        // handler.
        is304Mode = null;
        isResponseComplete = false;
        serveFromCacheHandler = null;
        isDomainCached = openCacheResponse.getAccountUid() != null;

        // The conditional headers make a 304 possible, and only a 304 switches this handler to
        // serving from cache.
        addCacheValidators(httpRequest, openCacheResponse);
    }

    @Override
    protected boolean is304() {
        // Null means the status line has not been parsed yet, which reads as not 304.
        return is304Mode == null ? false : is304Mode;
    }

    @Override
    public boolean isYourKey(final SelectionKey selectionKey) {
        // After a 304, keys from the serve handler's pipe also count as ours, so the parent keeps
        // dispatching them here.
        return super.isYourKey(selectionKey)
                || (serveFromCacheHandler != null && serveFromCacheHandler.isYourKey(selectionKey));
    }

    @Override
    protected void onBufferInFilled() {
        // A null stream means there is nothing new to parse.
        final InputStream httpStream = bufferIn.asInputStream();
        if (httpStream != null) {
            // Created on the first data and kept across calls, so the response is parsed
            // incrementally over many reads.
            if (httpResponse == null) {
                httpResponse = new HttpResponse();
            }

            try {
                isResponseComplete = httpResponse.addIncrementalData(
                        httpStream, workVars, LOGGER, openCacheResponse.getCacheHandle(),
                        new WriteToCacheIncrementalBodyHandler(openCacheResponse.getCacheHandle(),
                                cacheEngine), incrementalDataHandler);

                // The status is judged only once, as soon as the headers or the whole response are
                // in; is304Mode is never changed again until the next init.
                if (is304Mode == null
                        && (isResponseComplete || httpResponse.isHeadersComplete())) {

                    // Process the http response headers. If we find a 304 response code then we
                    // must serve from the cache instead of from the network.
                    if (httpResponse.getStatusLine().getStatusCode() == 304) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Found 304 header: " + httpRequest.getRequestLine().getUrl());
                        }

                        is304Mode = true;
                        process304(openCacheResponse);
                    } else {
                        // Any status other than 304 is streamed from the network and may be
                        // cached.
                        is304Mode = false;
                    }
                }

                // Caches only a complete, storable, non-304 response; before the status is known
                // (null) nothing is cached.
                if (isResponseComplete && !incrementalDataHandler.isNoStore() && is304Mode != null && !is304Mode) {
                    handleResponseCompleteAndCacheable();
                }
            } catch (final ParseException ex) {
                LOGGER.error("Failed to parse response: " + httpRequest.getRequestLine().getUrl(), ex);
            } catch (final Throwable t) {
                LOGGER.error("Failed to process response: " + httpRequest.getRequestLine().getUrl(), t);
            }

        }
    }

    @Override
    public boolean process(final SelectionKey selectionKey) {
        boolean ret;

        // Both null means this handler was already recycled; returning true tells the caller the
        // work is done.
        if (serverChannel == null && serveFromCacheHandler == null) {
            LOGGER.error("serverChannel already recycled");
            ret = true;
        } else {
            // Once a 304 was seen, all further work is delegated to the cache handler.
            if (serveFromCacheHandler != null) {
                ret = serveFromCacheHandler.process(selectionKey);
            } else {
                ret = super.process(selectionKey);
            }
        }
        return ret;
    }

    @Override
    public SocketChannel recycle() {
        // The serve handler's recycle closes the cache handle, so cacheClosed is set before the
        // superclass recycles.
        if (serveFromCacheHandler != null) {
            serveFromCacheHandler.recycle();
            serveFromCacheHandler = null;
            cacheClosed = true;
        }
        return super.recycle();
    }

    @Override
    public void updateOps() {
        // Does nothing once the server channel or selection key is gone.
        if (serverChannel != null && ourKey != null) {
            super.updateOps();
        }
    }
}
