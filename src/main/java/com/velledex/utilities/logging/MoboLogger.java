package com.velledex.utilities.logging;

import com.velledex.utilities.DebugHelper;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

/**
 * Enum singleton; creating INSTANCE runs initLogger. It publishes no MoboPaths folder: a published
 * folder counts as a setting, which would keep CacheUtilities.initApplication from choosing it.
 */
public enum MoboLogger
{
	INSTANCE;

	private Level _levelDefault;

	private List _loggerClasses = new LinkedList();

	public static void rollOver(Logger logger)
	{
		try
		{
			// force a rollover on every rolling file appender of this logger
			Enumeration appenders = logger.getAllAppenders();
			while (appenders.hasMoreElements())
			{
				Appender appender = (Appender) appenders.nextElement();
				// Only rolling file appenders are rolled; other appenders are left alone.
				if (appender != null && appender instanceof RollingFileAppender)
				{
					((RollingFileAppender) appender).rollOver();
				}
			}
		}
		catch (ClassCastException e)
		{
			logger.error("Unable to rollover, ignoring: " + e.getMessage());
		}
	}

	private MoboLogger()
	{
		initLogger();
	}

	public Logger getLogger(String name)
	{
		synchronized (_loggerClasses)
		{
			// Names are added on every call, so duplicates occur; setLoggingLevel simply sets
			// those loggers again.
			_loggerClasses.add(name);
			final Logger logger = Logger.getLogger(name);
			// Null until setDefaultLevel is called, which in log4j means the level is inherited
			// from the parent logger.
			logger.setLevel(_levelDefault);
			return logger;
		}
	}

	public void initLogger()
	{
		initLogger(DebugHelper.IS_DEBUG || DebugHelper.IS_ADMIN_MODE);
	}

	public void initLogger(boolean enableDebug)
	{
		getLogger(MoboLogger.class.getName()).debug("Initialized logger ");
	}

	public void resetLogging()
	{
		setLoggingLevel(_levelDefault);
	}

	public void setDefaultLevel(Level level)
	{
		_levelDefault = level;
	}

	public void setLoggingLevel(Level level)
	{
		synchronized (_loggerClasses)
		{
			for (final Iterator iterator = _loggerClasses.iterator(); iterator.hasNext();)
			{
				String className = (String) iterator.next();
				Logger.getLogger(className).setLevel(level);
			}

			// also covers loggers not registered here
			Logger.getRootLogger().setLevel(level);
		}
	}

	public void setSuffix(String suffix)
	{
		System.setProperty("mobo_log_suffix", suffix);
		// Re-runs initialization after publishing the suffix property.
		initLogger();
	}
}
