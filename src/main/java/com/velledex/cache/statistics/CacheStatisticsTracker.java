package com.velledex.cache.statistics;

import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.cache.util.CacheRequestHandleMap;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.PendingWriteUrlFactory;
import com.velledex.common.database.preferences.Preferences.CacheFreshnessOptions;
import com.velledex.common.manager.statistics.AccountStat;
import com.velledex.common.manager.statistics.ObjectStat;
import com.velledex.common.manager.statistics.PageStat;
import com.velledex.common.manager.statistics.StatKey;
import com.velledex.common.manager.statistics.Statistic;
import com.velledex.common.manager.statistics.StatisticsTracker;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.Iterator;

/**
 * Tracks page and object statistics driven by cache engine events.
 * Each cache handle has a {@link CacheStatisticsContext} from open until close.
 */
public class CacheStatisticsTracker extends StatisticsTracker implements CacheStatisticsTrackerAPI
{
	/**
	 * Label written in place of the NEVER read mode to record which cache held the copy.
	 */
	private static final String INTERNET_CACHE = "INTERNET_CACHE";
	private static final String INTRANET_CACHE = "INTRANET_CACHE";
	/**
	 * Created lazily by getInstance; the method is synchronized so that concurrent first calls
	 * still create only one.
	 */
	private static CacheStatisticsTracker _instance = null;

	private CacheStatisticsContextMap _contextMap = new CacheStatisticsContextMap();
	private boolean _isEnabled = true;

	private CacheStatisticsTracker()
	{
	}

	public synchronized static CacheStatisticsTrackerAPI getInstance()
	{
		if (_instance == null)
		{
			_instance = new CacheStatisticsTracker();
		}
		return _instance;
	}

	/**
	 * Case-insensitive match on two fixed URLs; a null url throws NullPointerException.
	 */
	public static boolean isSkippedUrl(String url)
	{
		if(url.equalsIgnoreCase("about:blank") || url.equalsIgnoreCase("about:tabs"))
		{
			_logger.info("Skipping N/A url=" + url);
			return true;
		}
		return false;
	}

	private void updateStatObjectSize(long handle, long size)
	{
		updateStatObjectSize(handle, size, null);
	}

	/**
	 * Scans open statistics for an ObjectStat with this handle and ends it with OBJECT_SIZE_BYTES
	 * set to size and the given end time. A null time is passed on unchanged. The method returns
	 * right after, so each call ends at most one statistic; if nothing matches, nothing happens.
	 */
	private void updateStatObjectSize(long handle, long size, Long endStatisticTimestamp)
	{
		String key;
		Statistic statistic;
		synchronized (openStatisticMap)
		{
			if (openStatisticMap.keySet() != null)
			{
				for (Iterator i = openStatisticMap.keySet().iterator(); i.hasNext();)
				{
					key = (String) i.next();
					statistic = (Statistic) openStatisticMap.get(key);
					if (statistic.getStatKey() != null && statistic.getStatKey() instanceof ObjectStat)
					{
						ObjectStat objectStat = (ObjectStat) statistic.getStatKey();
						if(objectStat.getHInternetHandle().longValue() == handle)
						{
							endStatistic(new ObjectStat(Long.valueOf(handle)), "OBJECT_SIZE_BYTES", String.valueOf(size), null, endStatisticTimestamp);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the used-cache flag on the first matching ObjectStat that has an AccountStat; matches
	 * without one are passed over.
	 */
	private void updateStatUsedCache(long handle, boolean wasUsedCache)
	{
		String key;
		Statistic statistic;
		synchronized (openStatisticMap)
		{
			for (Iterator i = openStatisticMap.keySet().iterator(); i.hasNext();)
			{
				key = (String) i.next();
				statistic = (Statistic) openStatisticMap.get(key);
				if (statistic != null)
				{
					StatKey statKey = statistic.getStatKey();
					if (statKey != null && statKey instanceof ObjectStat)
					{
						ObjectStat objectStat = (ObjectStat) statKey;
						if (objectStat != null && objectStat.getHInternetHandle().longValue() == handle)
						{
							AccountStat accountStat = objectStat.getAccountStat();
							if (accountStat != null)
							{
								accountStat.setUsedCache(wasUsedCache);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Besides the used-cache flag, this rewrites the read mode when it is NEVER or the account is
	 * disabled. An intranet copy wins over an internet copy: with both true the mode becomes
	 * INTRANET_CACHE, and with neither it stays unchanged.
	 */
	private void updateStatUsedCache(long handle, boolean hadInternetCopy, boolean hadIntranetCopy, boolean wasUsedCache, boolean accountEnabled)
	{
		String key;
		Statistic statistic;
		synchronized (openStatisticMap)
		{
			for (Iterator i = openStatisticMap.keySet().iterator(); i.hasNext();)
			{
				key = (String) i.next();
				statistic = (Statistic) openStatisticMap.get(key);
				if (statistic != null)
				{
					StatKey statKey = statistic.getStatKey();
					if (statKey != null && statKey instanceof ObjectStat)
					{
						ObjectStat objectStat = (ObjectStat) statKey;
						if (objectStat != null && objectStat.getHInternetHandle().longValue() == handle)
						{
							AccountStat accountStat = objectStat.getAccountStat();
							if (accountStat != null)
							{
								accountStat.setUsedCache(wasUsedCache);
								String readCacheMode = accountStat.getReadCacheMode();
								if(readCacheMode.equals(CacheFreshnessOptions.NEVER.toString()) || !accountEnabled)
								{
									if(hadIntranetCopy)
									{
										accountStat.setReadCacheMode(INTRANET_CACHE);
									}
									else if(hadInternetCopy)
									{
										accountStat.setReadCacheMode(INTERNET_CACHE);
									}
								}
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A committed file marks the object as served from cache and ends its statistic with the
	 * committed size.
	 */
	public void onAddFileCommitted(long handle, long size)
	{
		updateStatUsedCache(handle, true);
		updateStatObjectSize(handle, size);
	}

	/**
	 * If the object came from cache, the length of the cached header string is added to the read
	 * size, so 1000 body bytes plus 250 header characters give 1250. Missing cached info leaves
	 * the size unchanged; other errors are logged.
	 */
	public void onCloseCache(long handle, long readBytesSize, boolean hadInternetCopy, boolean hadIntranetCopy, boolean wasUsedCache)
	{
		if(wasUsedCache)
		{
			try
			{
				String cachedHeaders = CacheRequestHandleMap.getInstance().getCachedInfo(handle).getHttpResponse().getHeadersString();
				int cachedHeadersLength = cachedHeaders.length();
				_logger.debug("Adding cachedHeadersLength to bytes from cache: " + cachedHeadersLength);
				readBytesSize += cachedHeadersLength;
			}
			catch (NotFoundException ignore)
			{
			}
			catch (Throwable exception)
			{
				_logger.error("Unexpected error retrieving cached header length", exception);
			}
		}
		// Defaults apply when there is no context. The account flag is read before the timestamp
		// getter can throw, so an unended context still reports its account flag.
		Long endStatisticTimestamp = null;
		boolean accountEnabled = true;
		try
		{
			CacheStatisticsContext context = _contextMap.getContext(handle);
			accountEnabled = context.isAccountEnabled();
			endStatisticTimestamp = context.getEndStatisticTimestamp();
		}
		catch (NotFoundException ignore)
		{
		}
		// Default mode used if the preferences cannot be read.
		CacheFreshnessOptions readCacheMode = CacheFreshnessOptions.INTELLIGENTLY_FRESH;
		try
		{
			readCacheMode = CacheEngineStatics.getInstance().getPreferencesCache().getPreferences().getReadCacheMode();
		}
		catch (Throwable exception)
		{
			_logger.warn("Error retrieving preferences", exception);
		}
		// Read modes are only rewritten for a disabled account or when preferences say NEVER.
		if(!accountEnabled || (readCacheMode != null && readCacheMode == CacheFreshnessOptions.NEVER))
		{
			updateStatUsedCache(handle, hadInternetCopy, hadIntranetCopy, wasUsedCache, accountEnabled);
		}
		try 
		{
			updateStatObjectSize(handle, readBytesSize, endStatisticTimestamp);
		}
		finally
		{
			_contextMap.deleteContext(handle);
		}
	}

	public void onEndSession(Long handle, String url, Account account, Boolean hadInternetCopy, Boolean hadIntranetCopy, String preferences, String cacheControl, String mobModifier, boolean isInternetCache, boolean isIntranetCache, ConnectionType connectionType)
	{
		// Internal crawl URLs, which parse to a request uid, and about: pages are skipped. Here a
		// NEVER mode becomes INTERNET_CACHE before INTRANET_CACHE is considered.
		if (_isEnabled)
		{
			Integer internalCrawlRequestUid = PendingWriteUrlFactory.parseCrawlRequestUidFromInternalUrl(url);
			if (internalCrawlRequestUid == null && !isSkippedUrl(url))
			{
				String readCacheMode = preferences;
				if(readCacheMode != null && readCacheMode.equals(CacheFreshnessOptions.NEVER.toString()))
				{
					if(isInternetCache)
					{
						readCacheMode = INTERNET_CACHE;
					}
					else if(isIntranetCache)
					{
						readCacheMode = INTRANET_CACHE;
					}
				}
				PageStat pageStat = new PageStat(handle);
				pageStat.setUrl(url);
				// Without an account the page statistic is discarded instead of ended.
				if(account != null)
				{
					AccountStat accountStat = buildAccountStat(account, hadIntranetCopy, hadInternetCopy, readCacheMode, cacheControl, mobModifier, connectionType);
					pageStat.setAccountStat(accountStat);
					endStatistic(pageStat, accountStat);
				}
				else
				{
					removeStatistic(pageStat);
				}
			}
			else
			{
				_logger.info("onEndSession: skipping internal url=" + url);
			}
		}
	}

	public void onOpenCacheMobilized(Account account, boolean isMobolized, boolean hadCachedCopy, long handle, String url, String readCacheMode, String cacheControl, String mobModifier, HttpRequest request, ConnectionType connectionType)
	{
		// Checked only when assertions are enabled.
		assert isMobolized || hadCachedCopy;
		if (_isEnabled)
		{
			Integer internalCrawlRequestUid = PendingWriteUrlFactory.parseCrawlRequestUidFromInternalUrl(url);
			if(internalCrawlRequestUid != null)
			{
				_logger.info("onOpenCacheMobilized: skipping internal url=" + url);
			}
			else
			{
				// The context is created before the statistic starts, so later header and body
				// callbacks for this handle find it.
				_contextMap.createContext(account, isMobolized, hadCachedCopy, handle, url, readCacheMode, cacheControl, mobModifier, request);
				ObjectStat objectStat = new ObjectStat(Long.valueOf(handle));
				objectStat.setUrl(url);
				AccountStat accountStat = buildAccountStat(account, hadCachedCopy, isMobolized, readCacheMode, cacheControl, mobModifier, connectionType);
				objectStat.setAccountStat(accountStat);
				startStatistic(objectStat);
			}
		}
	}

	/**
	 * Uses the engine's non-mobolized account with hadCachedCopy fixed to true and accountEnabled
	 * false. As a result, onCloseCache always rewrites the read mode to the cache that held the
	 * copy.
	 */
	public void onOpenCacheNonMobilized(long handle, String url, String readCacheMode, String cacheControl, String mobModifier, HttpRequest request, ConnectionType connectionType)
	{
		if (_isEnabled)
		{
			Integer internalCrawlRequestUid = PendingWriteUrlFactory.parseCrawlRequestUidFromInternalUrl(url);
			if(internalCrawlRequestUid != null)
			{
				_logger.info("onOpenCacheMobilized: skipping internal url=" + url);
			}
			else
			{
				boolean hadCachedCopy = true;
				Account account = CacheEngineStatics.getInstance().getNonMobolizedAccount();
				_contextMap.createContext(account, false, hadCachedCopy, handle, url, readCacheMode, cacheControl, mobModifier, request, false);
				ObjectStat objectStat = new ObjectStat(Long.valueOf(handle));
				objectStat.setUrl(url);
				AccountStat accountStat = buildAccountStat(account, hadCachedCopy, false, readCacheMode, cacheControl, mobModifier, connectionType);
				objectStat.setAccountStat(accountStat);
				startStatistic(objectStat);
			}
		}
	}

	// The chunk reaching the total length completes the body read
	public void onReadBody(long handle, int offset, int length, long totalLength)
	{
		// Only an exact sum triggers completion: offset 4096 plus length 1024 reaches a total of
		// 5120, but a chunk that overshoots the total does not.
		if(offset + length == totalLength)
		{
			onReadBodyComplete(handle);
		}
	}

	/**
	 * A missing context means the handle was never opened for statistics or has already closed.
	 */
	public void onReadBodyComplete(long handle)
	{
		try
		{
			_contextMap.setEndStatisticTimestamp(handle);
			if (_logger.isDebugEnabled())
			{
				_logger.trace("Setting EndStatistic timestamp for handle=" + handle);
			}
		}
		catch (NotFoundException exception)
		{
			if (_isEnabled)
			{
				_logger.warn("Unable to find CacheStatisticsContext for handle=" + handle);
			}
		}
	}

	/**
	 * Delegates to onCloseCache, so this also deletes the handle's context.
	 */
	public void onReadDataComplete(long handle, long readBytesSize, boolean hadInternetCopy, boolean hadIntranetCopy, boolean wasUsedCache)
	{
		onCloseCache(handle, readBytesSize, hadInternetCopy, hadIntranetCopy, wasUsedCache);
	}

	/**
	 * The context decides, from the content length or a HEAD method, whether the headers finish
	 * the statistic.
	 */
	public void onReadHeader(long handle, String url, HttpResponse responseHeaders)
	{
		try
		{
			CacheStatisticsContext context = _contextMap.getContext(handle);
			if (context.onReadHeader(responseHeaders))
			{
				_contextMap.setEndStatisticTimestamp(handle);
				if (_logger.isDebugEnabled())
				{
					_logger.trace("Setting EndStatistic timestamp for handle=" + handle);
				}
			}
		}
		catch (NotFoundException exception)
		{
			if (_isEnabled)
			{
				_logger.info("Unable to find CacheStatisticsContext for handle=" + handle);
			}
		}
	}

	public void onReceivedResponse(long handle, HttpResponse responseHeaders)
	{
		try
		{
			CacheStatisticsContext context = _contextMap.getContext(handle);
			if (context.onResponseHeaders(responseHeaders))
			{
				_contextMap.setEndStatisticTimestamp(handle);
				if (_logger.isDebugEnabled())
				{
					_logger.trace("Setting EndStatistic timestamp for handle=" + handle);
				}
			}
		}
		catch (NotFoundException exception)
		{
			if (_isEnabled)
			{
				_logger.warn("Unable to find CacheStatisticsContext for handle=" + handle);
			}
		}
}

	/**
	 * Starts a PageStat only for URLs that are neither internal crawl URLs nor skipped about:
	 * pages, matching the filter onEndSession applies.
	 */
	public void onStartSession(Long handle, String url)
	{
		if (_isEnabled)
		{
			Integer internalCrawlRequestUid = PendingWriteUrlFactory.parseCrawlRequestUidFromInternalUrl(url);
			if(internalCrawlRequestUid != null)
			{
				_logger.info("onStartSession: skipping internal url=" + url);
			}
			else if (!isSkippedUrl(url))
			{
				PageStat pageStat = new PageStat(handle);
				pageStat.setUrl(url);
				startStatistic(pageStat);
			}
		}
	}

	public void onWriteBody(long handle, boolean endOfBody)
	{
		// Only the final body write stamps the end time.
		if (endOfBody)
		{
			try
			{
				_contextMap.setEndStatisticTimestamp(handle);
				if (_logger.isDebugEnabled())
				{
					_logger.trace("Setting EndStatistic timestamp for handle=" + handle);
				}
			}
			catch (NotFoundException exception)
			{
				if (_isEnabled)
				{
					_logger.warn("Unable to find CacheStatisticsContext for handle=" + handle);
				}
			}
		}
	}

	public void onWriteHeaders(long handle, HttpResponse responseHeaders)
	{
		// Null headers count as status 0. A 304 marks the object as used-cache before the context
		// is consulted, so this still happens without a context.
		int statusCode = ((responseHeaders == null) ? 0 : responseHeaders.getStatusLine().getStatusCode());
		if (statusCode == 304)
		{
			updateStatUsedCache(handle, true);
		}
		try
		{
			CacheStatisticsContext context = _contextMap.getContext(handle);
			if (context.onWriteHeaders(responseHeaders))
			{
				_contextMap.setEndStatisticTimestamp(handle);
				if (_logger.isDebugEnabled())
				{
					_logger.trace("Setting EndStatistic timestamp for handle=" + handle);
				}
			}
		}
		catch (NotFoundException exception)
		{
			if (_isEnabled)
			{
				_logger.warn("Unable to find CacheStatisticsContext for handle=" + handle);
			}
		}
	}

	/**
	 * Does not touch statistics already open; it affects only later callbacks.
	 */
	public void setEnabled(boolean on)
	{
		_isEnabled = on;
	}
}
