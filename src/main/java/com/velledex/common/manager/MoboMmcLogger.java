package com.velledex.common.manager;

/**
 * Delegate for quick, reliable MMC logging.
 */
public interface MoboMmcLogger {

    public void log(String msg);

    /**
     * MoboMmcLoggerImpl accepts a null Throwable and records empty exception fields.
     */
    public void log(String msg, Throwable t);

}
