package com.velledex.manager.utilities;

import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;
import org.neodatis.tool.ILogger;

/**
 * Routes NeoDatis logging through the shared log4j logger, so its messages follow the
 * application's log settings.
 */
public class OdbLogger implements ILogger {

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(OdbLogger.class.getName());

    @Override
    public void debug(Object paramString) {
        LOGGER.debug(paramString);

    }

    @Override
    public void error(Object paramString) {
        LOGGER.error(paramString);
    }

    @Override
    public void error(Object paramString, Throwable paramThrowable) {
        LOGGER.error(paramString, paramThrowable);
    }

    @Override
    public void info(Object paramString) {
        LOGGER.info(paramString);
    }

}
