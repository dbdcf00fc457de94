package com.velledex.channelserver;

/**
 * This SPI is used to schedule transfer operations into a
 * {@link ChannelHandler}, which in turn deals with data transfer for new connections.
 *
 *
 */
public interface ChannelHandlerScheduler {
    /**
     * Schedules {@link ChannelHandler} to process a new
     * conversation.
     *
     * @param req handler to schedule.
     */
    void schedule(ChannelHandler req);
}
