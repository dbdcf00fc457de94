/*
 * Builds a logging event from a message and optional throwable, stamping it with the current time,
 * this logger's name, the calling thread's name and a level, then hands it to the router given at
 * construction. Both log overloads use the same level value, 20000, so they differ only in whether
 * the exception fields are filled.
 */
package com.velledex.common.manager;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class MoboMmcLoggerImpl implements MoboMmcLogger {

    /**
     * Fixed per instance; MoboMmcLoggerFactory passes the class name it was asked for.
     */
    private final String loggerName;
    private final MoboMmcLoggerRouter loggerRouter;

    public MoboMmcLoggerImpl(final String loggerName, final MoboMmcLoggerRouter loggerRouter) {
        this.loggerName = loggerName;
        this.loggerRouter = loggerRouter;
    }

    private MoboLoggingEvent createEvent(final int logLevel, final String msg, final Throwable t) {
        final MoboLoggingEvent loggingEvent = new MoboLoggingEvent();
        loggingEvent.setMessage(msg);
        // Milliseconds since the epoch taken at creation, so an event buffered by the router keeps
        // the time it was logged, not the time it was delivered.
        loggingEvent.setTimeStamp(System.currentTimeMillis());
        loggingEvent.setLoggerName(this.loggerName);
        // Read on the thread that called log, before routing, so the event names the logging
        // thread.
        loggingEvent.setThreadName(getThreadName());
        loggingEvent.setLogLevel( logLevel);
        setExceptionInfo(loggingEvent, t);
        return loggingEvent;
    }

    private String getThreadName() {
        return Thread.currentThread().getName();

    }

    /**
     * Without a throwable both exception fields become empty strings rather than null.
     */
    private void setExceptionInfo(final MoboLoggingEvent loggingEvent, final Throwable throwable) {
        if (throwable != null) {
            loggingEvent.setExceptionClassName(throwable.getClass().getName());
            // Full stack trace as text, including any chained causes.
            loggingEvent.setStackTrace(ExceptionUtils.getStackTrace(throwable));
        }
        else {
            loggingEvent.setExceptionClassName("");
            loggingEvent.setStackTrace("");
        }
    }

    @Override
    public void log(final String msg) {
        final MoboLoggingEvent loggingEvent = createEvent(20000, msg, null);
        this.loggerRouter.log(loggingEvent);
    }

    @Override
    public void log(final String msg, final Throwable t) {
        final MoboLoggingEvent loggingEvent = createEvent(20000, msg, t);
        this.loggerRouter.log(loggingEvent);
    }

}
