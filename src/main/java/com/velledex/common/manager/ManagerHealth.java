/*
 * Immutable serializable record that pairs a health flag with a process id, both fixed at
 * construction and read back through two getters.
 */
package com.velledex.common.manager;

import java.io.Serializable;

/**
 * Implements Serializable, so its field layout is part of the serialized form; the fixed
 * serialVersionUID keeps the stream version check stable.
 */
public class ManagerHealth implements Serializable {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -3580235438636066055L;

    /**
     * Final, like the process id: a different health value needs a new instance.
     */
    private final boolean _isHealthy;

    private final int _processId;

    /**
     * @param isHealthy
     *            the manager's health
     * @param processId
     *            the manager's process id
     */
    public ManagerHealth(final boolean isHealthy, final int processId) {
        this._isHealthy = isHealthy;
        this._processId = processId;
    }

    public int getProcessId() {
        return this._processId;
    }

    public boolean isHealthy() {
        return this._isHealthy;
    }

}
