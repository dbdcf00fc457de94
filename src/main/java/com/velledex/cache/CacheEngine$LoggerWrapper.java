package com.velledex.cache;

import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

class CacheEngine$LoggerWrapper
{
    static final Logger CACHELOGGER = MoboLogger.INSTANCE.getLogger(CacheEngine.class.getName());

    /**
     * use to log all requests
     * to turn on, set the level to DEBUG
     */
    private static final Logger REQSLOGGER = MoboLogger.INSTANCE.getLogger("REQUESTS");

    /**
     * Runs once, on first use of the class. The request log is rolled only when DEBUG is on, and
     * the marker is logged whenever WARN is enabled.
     */
    static
    {
        if(REQSLOGGER.isDebugEnabled())
        {
            MoboLogger.rollOver(REQSLOGGER);
        }

        REQSLOGGER.warn("NEW PROCESS INSTANCE");
    }

    /**
     * Holder for static loggers only; never instantiated.
     */
    private CacheEngine$LoggerWrapper(){}
}
