/*
 * Runs the cache engine as a started, unbindable service, with a channel server listening on the
 * proxy address. onCreate initializes the engine on a background thread and then starts the server
 * through startServer. startServer and onDestroy are synchronized on the service and share the
 * destroyed flag, so a service destroyed during initialization tears the engine down instead of
 * starting the server. The service is also the ChannelFactory that opens and closes the server's
 * socket and datagram channels.
 */
package com.velledex.cacheengine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velledex.cacheengine.CacheUtilities.ServiceType;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.channelserver.ChannelFactory;
import com.velledex.channelserver.ChannelServer;
import com.velledex.channelserver.ChannelServerConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxyserver.RequestManager;
import com.velledex.proxyserver.stats.StatisticHandler;
import com.velledex.proxyserver.stats.StatisticsManager;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * The caching service in proxy mode: the engine and its proxy listener on PROXY_ADDRESS and the
 * configured port, without a VPN.
 */
public class CacheService extends Service implements ChannelFactory {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CacheService.class.getName());
    private final CacheUtilities util = new CacheUtilities();
    private final StatisticHandler statHandler = new StatisticsManager();
    private ChannelServer server;
    private boolean destroyed;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The request manager is built on the calling thread before the init thread starts; the
        // engine itself is initialized on that thread later.
        final RequestManager requestManager = new RequestManager(this, statHandler,
                MobolizeSharedPrefs.INSTANCE.getPrefs(), CacheUtilities.createBitrateManager(this, LOGGER));
        new Thread(new Runnable() {
            public void run() {
                // If initialization fails, nothing is started, and onDestroy, finding no server,
                // has nothing to undo.
                if (CacheUtilities.initCacheEngine(util, statHandler, getApplicationContext(), LOGGER, null,
                        ServiceType.PROXY, CacheService.class)) {
                    requestManager.initCacheEngine();
                    startServer(new ChannelServer(new ChannelServerConfig(ProxyManager.PROXY_ADDRESS,
                            MoboConfigInstance.get().getGlobal().getProxyPort(), requestManager, 1), CacheService.this));
                }
            }
        }, "CacheServiceInit").start();
    }

    private synchronized void startServer(ChannelServer channelServer) {
        // The service was destroyed before init finished. The engine is already up but onDestroy
        // saw no server, so the engine is uninitialized here and the server is never started.
        if (destroyed) {
            CacheUtilities.uninitCacheEngine(statHandler, util, LOGGER);
            return;
        }
        server = channelServer;
        server.start();
        LOGGER.warn("Proxy started");
    }

    @Override
    public synchronized void onDestroy() {
        destroyed = true;
        // A null server means initialization is still running or has failed. In the first case the
        // init thread does the teardown; in the second there is nothing to tear down.
        if (server != null) {
            server.stop();
            server = null;
            CacheUtilities.uninitCacheEngine(statHandler, util, LOGGER);
        }
        super.onDestroy();
    }

    @Override
    public SocketChannel createChannel() {
        try {
            SocketChannel channel = SocketChannel.open();
            // Channels are non-blocking for the server. On failure the error is logged and null is
            // returned.
            channel.configureBlocking(false);
            return channel;
        } catch (IOException e) {
            LOGGER.error("Can't open a socket", e);
            return null;
        }
    }

    @Override
    public void tagSocket(SocketChannel channel, int localPort) {
    }

    @Override
    public void close(SocketChannel channel) {
        close((Channel) channel);
    }

    @Override
    public void incrementOpenSocket() {
    }

    @Override
    public DatagramChannel createDatagramChannel(boolean blocking) throws IOException {
        DatagramChannel channel = DatagramChannel.open();
        channel.configureBlocking(blocking);
        return channel;
    }

    @Override
    public void close(DatagramChannel channel) {
        close((Channel) channel);
    }

    /**
     * Accepts null and only logs close failures, so callers need no error handling.
     */
    private void close(Channel channel) {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            LOGGER.error("Could not close.", e);
        }
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }
}
