/*
 * Listens on the configured address and port and hands each accepted client socket to a handler
 * from the configured handler factory. register opens a non-blocking server socket channel and
 * registers it for accept events with this acceptor as the key attachment, so the selector loop
 * calls process whenever a connection is waiting. register must run before process, because it
 * also sets the logger. The remaining handler methods return fixed values so that the selector
 * loop never closes or recycles the acceptor.
 */
package com.velledex.channelserver;

import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * Acceptor that accepts socket client connections and then registers them with the scheduler's workers as
 * Process channels.
 * 
 */
public class ChannelAcceptor implements ChannelHandler {
    /**
     * Passed as the backlog argument to bind, which caps how many connections the operating system
     * queues before they are accepted.
     */
    private static final int ACCEPT_BUFFER_SIZE = 1000; //how many connections to hold until we accept them
    
    /**
     * Static but assigned only in register, so it stays null until the first register call.
     */
    private static Logger LOGGER = null;
    private ServerSocketChannel serverChannel;
    private final ChannelServerConfig config;
    private final ChannelHandlerScheduler scheduler;
    private ChannelFactory channelFactory;
    
    public ChannelAcceptor(ChannelServerConfig config, ChannelHandlerScheduler scheduler, ChannelFactory channelFactory) {
        this.config = config;
        this.scheduler = scheduler;
        this.channelFactory = channelFactory;
    }

    public void close() {
        if (serverChannel != null) {
            // Errors on close are ignored.
            try {serverChannel.close(); LOGGER.info("Closed serverSocketChannel");} catch (IOException ioe) {/* ignore */}
        }
    }

    /**
     * These fixed values keep the acceptor registered: shouldClose is false, so the worker's key
     * sweep only drops it if the server channel itself closes.
     */
    public int getMaxKBps() {return 0;}

    public int getPort() {return 0;}

    public String getRefererDomain() {return null;}

    public int getSrcUid() {return -1;}

    public String getStatSource() {return null;}

    public String getStatSourceName() {return null;}

    public boolean hasTimedOut() {return false;}

    public boolean isReconnecting() {return false;}

    /**
     * Returns false in every case, so the worker never closes the acceptor after handling an
     * accept.
     */
    public boolean process(SelectionKey key) {
        if (key.isValid() && key.isAcceptable()) {
            //the ServerChannel is confirmed to have a connection waiting so process the connection request
            try {
                ServerSocketChannel server = (ServerSocketChannel) key.channel();
                SocketChannel clientSocket = server.accept();
                
                // Counted before a handler is looked up, so a socket that is closed right away
                // below is still counted.
                channelFactory.incrementOpenSocket();

                if(LOGGER.isDebugEnabled()) LOGGER.debug("New Connection request... ");

                //pass this socket along to a handler from the configured factory
                ChannelHandler handler = config.getHandlerFactory().getChannelHandler(clientSocket);
                // No handler available means the new socket is closed through the channel factory
                // rather than left open.
                if (handler == null) {
                    channelFactory.close(clientSocket);
                } else {
                    scheduler.schedule(handler); //schedule the new handler
                }
            } catch (IOException e) {
                // The key stays registered, so the next accept event is tried again.
                LOGGER.error("Can't accept client connection!", e);
            }
        } else {
            LOGGER.error("Received invalid connection request ");
        }
        // Always return false as it will keep us listening
        return false;
    }

    public void recycle() {}

    public void register(Selector selector) throws IOException {
        try{
        	LOGGER = MoboLogger.INSTANCE.getLogger(ChannelAcceptor.class.getName());
            //inits the server connection
            serverChannel = ServerSocketChannel.open();
            ServerSocket serverSocket = serverChannel.socket();
            serverSocket.bind(new InetSocketAddress(config.getAddress(), config.getPort()), ACCEPT_BUFFER_SIZE);
            // A channel must be non-blocking before it can be registered with a selector.
            serverChannel.configureBlocking(false);
            // Attaching this acceptor lets the worker read it back through the key attachment and
            // call process.
            serverChannel.register(selector, SelectionKey.OP_ACCEPT, this);
        } catch(IOException e) { LOGGER.error("Can't init server connection!", e); throw e; }
    }

    public void setReconnecting(boolean reconnecting) {}

    public void setSrc(int srcUid, String statSource, String statSourceName) {}

    public boolean shouldClose() { return false; }
}
