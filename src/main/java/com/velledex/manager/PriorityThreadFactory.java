/*
 * Creates daemon threads in one shared thread group, each with the priority given to the
 * constructor. Threads are numbered from 1 after the given name, e.g. "CacheCleaner-1", and as
 * daemons they do not keep the JVM running.
 */
package com.velledex.manager;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread Factory that uses daemon threads of a priority and name supplied in the constructor
 */
class PriorityThreadFactory implements ThreadFactory {
    /**
     * getAndIncrement keeps thread numbers unique even when threads are created concurrently.
     */
    private AtomicInteger _threadNumber = new AtomicInteger(1);
    private final String _name;
    private final int _threadPriority;
    private ThreadGroup _group;

    public PriorityThreadFactory(String name, int priority) {
        _name = name;
        _threadPriority = priority;
        _group = new ThreadGroup(_name);
    }

    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(_group, runnable);
        thread.setName(_name + "-" + _threadNumber.getAndIncrement());
        thread.setPriority(_threadPriority);
        thread.setDaemon(true);
        return thread;
    }
}
