package com.velledex.cache.statistics;

import com.velledex.cache.CacheEngine;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

public class CacheStatisticsReporter extends Thread
{
	/**
	 * Written by terminate and read by the loop only after each report attempt.
	 */
	private boolean _isStopped = false;

	public CacheStatisticsReporter()
	{
		setName(getClass().getSimpleName());
		// A daemon thread, so it does not keep the JVM running on its own.
		setDaemon(true);
	}

	private static Logger getLogger() {
		return MoboLogger.INSTANCE.getLogger(CacheStatisticsReporter.class.getName());
	}

	public void run()
	{
		Logger logger = getLogger();
		logger.warn("CacheStatisticsReporter started");
		// set priority to low
		try
		{
			setPriority(Thread.MIN_PRIORITY);
			logger.debug("Indexer Thread Priority set: new= " + getPriority());
		}
		catch(Exception e)
		{
			logger.error("Unable to set Indexer Thread Priority set: current= " + getPriority());
		}
		// Read once at start, so later configuration changes do not apply. A negative value makes
		// Thread.sleep throw IllegalArgumentException, which the outer catch logs, and the thread
		// ends.
		long interval = MoboConfigInstance.get().getGlobal().getStatisticsReportingInterval();
		try
		{
			while (true)
			{
				try
				{
					logger.debug("ReportActivity...");
					CacheEngine.getInstance().reportActivity();
				}
				catch (Throwable exception)
				{
					getLogger().warn("Error reporting stats", exception);
				}
				if (_isStopped)
				{
					logger.warn("CacheStatisticsReporter stopped");
					return;
				}
				try
				{
					Thread.sleep(interval);
				}
				catch (InterruptedException ignore)
				{
					logger.debug("Awakened");
				}
			}
		}
		catch (Throwable exception)
		{
			logger.error("CacheStatisticsReporter error", exception);
		}
	}

	/**
	 * Waits at most timeout milliseconds for the thread to finish; by Thread.join, 0 means wait
	 * without limit.
	 */
	public void terminate(int timeout)
	{
		_isStopped = true;
		interrupt();
		try
		{
			join(timeout);
			getLogger().info("Exiting");
		}
		catch (InterruptedException exception)
		{
			getLogger().error(exception);
		}
	}
}
