package com.velledex.channelserver;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the configured number of {@link ChannelServerWorker} threads and a {@link ChannelAcceptor} on
 * them; handlers are scheduled onto the workers in turn.
 */
public class ChannelServer implements ChannelHandlerScheduler {
    private final ChannelServerConfig config;
    private final ChannelFactory channelFactory;
    private final AtomicInteger next = new AtomicInteger();
    private volatile ChannelServerWorker[] workers;

    /**
     * @param channelFactory counts and closes the sockets the acceptor takes
     */
    public ChannelServer(ChannelServerConfig config, ChannelFactory channelFactory) {
        this.config = config;
        this.channelFactory = channelFactory;
    }

    /**
     * Starts the workers, then schedules the acceptor, which binds the configured address on its worker.
     */
    public synchronized void start() {
        workers = new ChannelServerWorker[config.getWorkerCount()];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new ChannelServerWorker(i);
            workers[i].start();
        }
        schedule(new ChannelAcceptor(config, this, channelFactory));
    }

    public void schedule(ChannelHandler handler) {
        ChannelServerWorker[] w = workers;
        w[Math.floorMod(next.getAndIncrement(), w.length)].add(handler);
    }

    /**
     * Interrupts the workers and waits for them; each closes its handlers, the acceptor among them,
     * and its selector.
     */
    public synchronized void stop() {
        if (workers != null) {
            for (ChannelServerWorker worker : workers) {
                worker.interrupt();
            }
            try {
                for (ChannelServerWorker worker : workers) {
                    worker.join(5000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            workers = null;
        }
    }
}
