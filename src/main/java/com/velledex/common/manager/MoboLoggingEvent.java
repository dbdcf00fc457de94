/*
 * Plain serializable bean with no checks or defaults: every field is set through a setter, and
 * unset strings stay null and numbers zero.
 */
package com.velledex.common.manager;

import java.io.Serializable;

/**
 * A log event sent to the management console; the throwable is kept as class name and stack trace text.
 */
public class MoboLoggingEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String message;
	private long timeStamp;
	/**
	 * The time value is whatever was given to setTimeStamp; nothing here fills it in.
	 */
	private String loggerName;
	private String threadName;
	/**
	 * Numeric level as given by the caller; no mapping to level names is done here.
	 */
	private int logLevel;
	private String exceptionClassName;
	private String stackTrace;

	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
	public String getLoggerName() { return loggerName; }
	public void setLoggerName(String loggerName) { this.loggerName = loggerName; }
	public String getThreadName() { return threadName; }
	public void setThreadName(String threadName) { this.threadName = threadName; }
	public int getLogLevel() { return logLevel; }
	public void setLogLevel(int logLevel) { this.logLevel = logLevel; }
	public String getExceptionClassName() { return exceptionClassName; }
	public void setExceptionClassName(String exceptionClassName) { this.exceptionClassName = exceptionClassName; }
	public String getStackTrace() { return stackTrace; }
	public void setStackTrace(String stackTrace) { this.stackTrace = stackTrace; }
}
