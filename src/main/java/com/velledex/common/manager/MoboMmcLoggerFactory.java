package com.velledex.common.manager;

import java.util.HashMap;
import java.util.Map;

public final class MoboMmcLoggerFactory {

    /**
     * Maps logger name to logger; guarded by synchronizing on the map itself.
     */
    private static final Map LOGGER_MAP = new HashMap();
    /**
     * One router shared by every logger, so all loggers share one queue and one proxy.
     */
    private static final MoboMmcLoggerRouter LOGGER_ROUTER = new MoboMmcLoggerRouterImpl();

    /**
     * Explicitly private to prevent creation of this class
     */
    private MoboMmcLoggerFactory() {
    }

    /**
     * Fetch a logger if one exists in the factory with the provided logger
     * name. If not, create one.
     */
    private static MoboMmcLogger fetchLogger(final String loggerName) {
        // Makes get-then-put atomic, so one name never gets two loggers.
        synchronized (LOGGER_MAP) {
            MoboMmcLogger logger = (MoboMmcLogger) LOGGER_MAP.get(loggerName);
            if (logger == null) {
                logger = new MoboMmcLoggerImpl(loggerName, LOGGER_ROUTER);
                LOGGER_MAP.put(loggerName, logger);
            }
            return logger;
        }
    }

    /**
     * Return an instance of an MMC Logger
     */
    public static MoboMmcLogger getLogger(final Class clazz) {
        // Keyed by fully qualified class name, so the same class always gets the same logger.
        return fetchLogger(clazz.getName());
    }

}
