package com.velledex.proxyserver;

import com.velledex.cache.CacheEngine;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.channelserver.ChannelHandler;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpRequest.HttpRequestLine;
import com.velverex.agent.messaging.model.ConnectionType;

import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.regex.Pattern;

/**
 * The ProxyServer uses one of these classes to handle request from the clients.
 */
public abstract class RequestHandler {

    /** This Class's parent. */
    protected ChannelHandler parent;
    /** The first byte from serverChannel arrives at request receive time. */
    protected long requestEndTime = 0;
    /** We can get the server in initialize this is when the first byte is sent to the server. */
    protected long requestStartTime = 0;

    /** @return The actual connection sub type */
    public String getConnectionSubType() {
        // Global connection info from CacheEngine, not tied to this request.
        return CacheEngine.getConnectionTypeInfo().getConnectionSubType();
    }
    /** @return The actual connection type */
    public ConnectionType getConnectionType() {
        return CacheEngine.getConnectionTypeInfo().getConnectionType();
    }

    /** @return the host name. */
    public abstract String getHostName();

    /** @return The ID */
    public abstract int getId();

    /** @return The optimization level */
    public int getOptimizationLevel() {
        // A global preference, the same for every handler.
        return MobolizeSharedPrefs.INSTANCE.getOptimizationLevel();
    }

    /** @return The referer domain, returns null if not set */
    public String getRefererDomain() {
        // Needs parent, which is set by init; calling this earlier fails.
        return parent.getRefererDomain();
    }

    /** @return The first byte from serverChannel arrives at request receive time. */
    public long getRequestEndTime() {
        // Zero means not yet set; ServeFromCacheHandler.updateStats replaces zero with the current
        // time.
        return requestEndTime;
    }

    /** @return We can get the server in initialize this is when the first byte is sent to the server */
    public long getRequestStartTime() {
        return requestStartTime;
    }

    /** @return The source IP address. */
    public String getStatSource() {
        return parent.getStatSource();
    }

    /** @return The statsource name. */
    public String getStatSourceName() {
        return parent.getStatSourceName();
    }

    /**
     * Initialize this instance.
     *
     * @param id
     *            The ID of this instance.
     * @param parent
     *            This class's parent.
     * @param clientBufferIn
     *            The input contents from the client.
     * @param clientBufferOut
     *            The contents to be sent to the client.
     * @param request
     *            The client request.
     * @param clientAddress
     *            The address of the client.
     * @param serverChannel
     *            The channel for the server.
     * @param alternateConnection
     *            <tt>true</tt> if the server connection is from the alternate http connection pool.
     * @param v4UserGroup
     *            <tt>true</tt> if the user group from the client is V4, <tt>false</tt> otherwise.
     */
    public abstract void init(final int id, final ChannelHandler parent,
            final ProxyBuffer clientBufferIn, final ProxyBuffer clientBufferOut,
            final HttpRequest request, final InetSocketAddress clientAddress,
            final SocketChannel serverChannel, final boolean alternateConnection,
            final boolean v4UserGroup);

    /** @return <tt>true</tt> if the alternate HTTP connectin is enabled. */
    public abstract boolean isAlternateConnect();

    /**
     * @param request
     *            The request to check.
     * @return <tt>true</tt> if the request is a HEAD request to a host name without dots.
     */
    public boolean isDNSRedirect(final HttpRequest request) {
        final HttpRequestLine rLine = request.getRequestLine();
        final String host = request.getHeaders().getValue(HttpHeaderType.HOST);

        // The method check ignores case. The host must be non-empty and dot-free, e.g. "intranet"
        // or "intranet:8080" match but "a.example" does not.
        return rLine != null && rLine.getMethod() != null
                && rLine.getMethod().equalsIgnoreCase("HEAD")
                && host != null && Pattern.matches("^[^.]+$", host);
    }

    /**
     * @return <tt>true</tt> if the domain is returned as having an account
     */
    public abstract boolean isDomainCached();

    /** @return <tt>true</tt> if this is a tunnel connection. */
    public abstract boolean isTunnel();

    /**
     * @param selectionKey
     *            The key to check.
     * @return <tt>true</tt> if the key is for this class.
     */
    public abstract boolean isYourKey(final SelectionKey selectionKey);

    /** @return true if this handler needs to be registered with a selector. */
    public abstract boolean needsSelector();

    /**
     * Do the work.
     *
     * @param selectionKey
     *            The selection key that makes the session move.
     * @return <tt>true</tt> if we are done with the work, <tt>false</tt> otherwise.
     */
    public abstract boolean process(final SelectionKey selectionKey);

    /**
     * Allows the instances in this class to be recycled.
     *
     * @return the recycled server socket channel to be potentially stored for later restore.
     */
    public abstract SocketChannel recycle();

    /**
     * Registeres the handler.
     *
     * @param selector
     *            The selector.
     * @return <tt>true</tt> if the handler is registered.
     * @throws ClosedChannelException
     *             If something is wrong.
     */
    public abstract boolean register(final Selector selector) throws ClosedChannelException;

    /** @param hostName hostname */
    public abstract void setHostName(final String hostName);

    /** @param r The time the Server sent the first byte of data. */
    public void setRequestEndTime(final long r) {
        // Set to 0 to mark the time as unset.
        this.requestEndTime = r;
    }

    /** @param r We can get the server in initialize this is when the first byte is sent to the server */
    public void setRequestStartTime(final long r) {
        this.requestStartTime = r;
    }

    /** Updtes the interested operations. */
    public abstract void updateOps();
}
