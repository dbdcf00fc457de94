/*
 * Supplies monotonic elapsed time and wall-clock time through one replaceable interface.
 */
package com.velledex.manager.statistics;

public interface Clock {
    long currentElapsedTimeNanos();
    long currentElapsedTimeMillis();
    long currentTimeMillis();
}
