package com.velledex.channelserver;

import java.nio.channels.SocketChannel;

/**
 * Creates a new ChannelHandler using a pooling pattern.
 * 
 *
 */

public interface ChannelHandlerFactory {
    void recycle(ChannelHandler ph);
    /**
     * May return null. ChannelAcceptor then closes the socket itself.
     */
    ChannelHandler getChannelHandler(SocketChannel channel);
 }
