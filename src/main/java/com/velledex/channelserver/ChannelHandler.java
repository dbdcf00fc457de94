package com.velledex.channelserver;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * A context for process of writing to the given socket channel.
 *
 */
public interface ChannelHandler {
    /**
     * Registers this handler with the specified selector
     *
     * @param selector
     */
    void register(Selector selector) throws IOException;

    /**
     * Returns allowed bandwidth rate in kilo bytes per seconds.
     *
     * @return allowed bandwidth rate in kilo bytes per seconds
     */
    int getMaxKBps();

    /**
     * Sets the source uid and statistics source of this handler.
     */
    void setSrc(int srcUid, String statSource, String statSourceName);

    /**
     * The source uid and statistics values are the ones set by setSrc().
     */
    int getSrcUid();

    String getStatSource();

    String getStatSourceName();

    String getRefererDomain();

    int getPort();

    /**
     * The worker asks this only for handlers whose process() returned true. True lets the worker
     * recycle them.
     */
    boolean hasTimedOut();

    /**
     * While true, the worker keeps this handler's key even after its channel has closed.
     */
    boolean isReconnecting();

    void setReconnecting(boolean b);

    /**
     * Checked on every worker loop for every key. True makes the worker close and recycle this
     * handler.
     */
    boolean shouldClose();

    /**
     * Closes the related socket channel.
     */
    void close();

    /**
     * Processes the next iteration of download/upload process.
     *
     * @param key selection key
     * @return true if it successfully processes all data. otherwise false.
     */
    boolean process(SelectionKey key);

    /**
     * Recycles this handler
     */
    void recycle();
}
