/*
 * Backs the clock with System.nanoTime for elapsed time and System.currentTimeMillis for wall
 * time.
 */
package com.velledex.manager.statistics;

public class DefaultClock implements Clock {
    public long currentElapsedTimeNanos() {
        return System.nanoTime();
    }

    public long currentElapsedTimeMillis() {
        // Whole nanoseconds are truncated by division, so the result keeps nanoTime's arbitrary
        // origin.
        return System.nanoTime() / 1000000L;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
