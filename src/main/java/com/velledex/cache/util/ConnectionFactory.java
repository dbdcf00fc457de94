/*
 * Hands out sequential connection handles, starting at 0, under a lock.
 */
package com.velledex.cache.util;

public enum ConnectionFactory {

    INSTANCE;

    private long _idGen = 0;

    public synchronized long createConnectionHandle() {
        return _idGen++;
    }

}
