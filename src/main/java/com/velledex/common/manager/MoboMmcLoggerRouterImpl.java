/*
 * Delivers events to the manager server through its own proxy when one can be bound, and otherwise
 * buffers them. On the first call that finds a bound server, buffered events are sent in arrival
 * order before the new event, so ordering is kept.
 */
package com.velledex.common.manager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MoboMmcLoggerRouterImpl implements MoboMmcLoggerRouter {

    private final ManagerServerProxy managerServerProxy = new ManagerServerProxy();
    /**
     * Capacity 256: if 300 events arrive while unbound, the oldest 44 are discarded and the latest
     * 256 remain.
     */
    private final BlockingQueue queue = new LinkedBlockingQueue(256);

    @Override
    public void log(final MoboLoggingEvent loggingEvent) {
        // Null events are ignored entirely and never queued.
        if (loggingEvent != null) {
            if (this.managerServerProxy.configure()) {
                // Drains the backlog first so older events reach the server before this one.
                purgeQueue();
                this.managerServerProxy.log(loggingEvent);
            }
            else {
                // queue is bounded: drop the oldest event until the new one fits
                boolean success = false;
                while (!success) {
                    success = this.queue.offer(loggingEvent);
                    if (!success) {
                        this.queue.poll();
                    }
                }
            }
        }
    }

    protected void purgeQueue() {
        // Keeps polling until the queue is empty, sending each event in turn.
        MoboLoggingEvent loggingEvent = (MoboLoggingEvent) this.queue.poll();
        while (loggingEvent != null) {
            this.managerServerProxy.log(loggingEvent);
            loggingEvent = (MoboLoggingEvent) this.queue.poll();
        }
    }

}
