/*
 * Adapts the NeoDatis ILogger interface to a log4j logger from MoboLogger, sending each message
 * and throwable through at the same level.
 */
package com.velledex.manager.utilities;

import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;
import org.neodatis.tool.ILogger;

public class OdbLogger implements ILogger {

    /**
     * One shared logger for all instances, named after this class.
     */
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(OdbLogger.class.getName());

    @Override
    public void debug(Object message) {
        LOGGER.debug(message);

    }

    @Override
    public void error(Object message) {
        LOGGER.error(message);
    }

    @Override
    public void error(Object message, Throwable throwable) {
        LOGGER.error(message, throwable);
    }

    @Override
    public void info(Object message) {
        LOGGER.info(message);
    }

}
