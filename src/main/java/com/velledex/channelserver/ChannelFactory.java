package com.velledex.channelserver;

import android.content.Context;

import java.io.IOException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;

/**
 * A factory that creates TCP socket channels, DatagramChannels and has the notion of socket tagging
 * 
 *
 */
public interface ChannelFactory {
    /**
     * Creates a new <tt>SocketChannel</tt> for TCP protocol
     * @return -- SocketChannel
     */
    SocketChannel createChannel();

    /**
     * Tags the given socket channel
     * @param channel SocketChannel to be tagged
     * @param localPort --local port
     */
    void tagSocket(SocketChannel channel, int localPort);
    
    /**
     * Closes the associated channel
     * @param channel
     */
    void close(SocketChannel channel);
    
    /**
     * Increments the socket count
     */
    void incrementOpenSocket();

	/**
	 * Opens a datagram channel, with the flag choosing IPv4. It can throw IOException, and a
	 * channel made here is passed back through close(DatagramChannel).
	 */
	DatagramChannel createDatagramChannel(boolean isIPv4) throws IOException;
	
	/**
	 * Closes the associated channel
	 * @param channel
	 */
	void close(DatagramChannel channel);

	/**
	 * Returns the assigned <tt>Context</tt>.
	 * @return assigned <tt>Context</tt>
	 */
	Context getContext();
}
