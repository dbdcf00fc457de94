/*
 * Holds the per-handle state of one cache request's statistic: the request headers, whether its
 * account is enabled, and the moment the statistic should end. The header callbacks all go through
 * onResponseHeaders, which decides whether the headers alone already finish the transfer. When
 * they do, the caller records the end time with endStatistic. The getters throw NotFoundException
 * instead of returning null, so callers must set the request headers and end the statistic before
 * reading them.
 */
package com.velledex.cache.statistics;

import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.cache.util.Util;
import com.velledex.common.manager.statistics.StatSource;
import com.velledex.common.manager.statistics.Statistic;
import com.velledex.utilities.SystemInfoHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.HttpHelper;

public class CacheStatisticsContext
{
	private HttpRequest _requestHeaders = null;
	/**
	 * Stays null until endStatistic runs; getEndStatisticTimestamp throws while it is null.
	 */
	private Long _endStatisticTimestamp = null;
	/**
	 * Defaults to true; CacheStatisticsContextMap overrides it when a context is created.
	 */
	private boolean _accountEnabled = true;
	private final long _cacheHandle;

	public CacheStatisticsContext(long cacheHandle)
	{
		_cacheHandle = cacheHandle;
	}

	/**
	 * Checks run in a fixed order: office plugin, then service, then crawler, else browser. A
	 * plugin therefore reports its executable name even if another flag is also set.
	 */
	public static String getStatSource()
	{
		return Util.isOfficePlugin()? CacheEngineStatics.getExeName() :
			   Util.isService()? StatSource.WEBCLIENT.toString() :
			   Util.isCrawler()? StatSource.SYNC.toString() : StatSource.BROWSER.toString();
	}

	/**
	 * Only plugins and browsers report a version; service and crawler sources get null.
	 */
	public static String getStatSourceVersion()
	{
		return Util.isOfficePlugin()? SystemInfoHelper.getOfficeVersion() :
			   Util.isBrowser()? SystemInfoHelper.getIEVersion() : null;
	}

	/**
	 * Stamped with the statistics clock rather than the system clock, so end times line up with
	 * the statistic's own start times.
	 */
	public void endStatistic()
	{
		_endStatisticTimestamp = Statistic.currentTimeMillis();
	}

	public long getCacheHandle()
	{
		return _cacheHandle;
	}

	public Long getEndStatisticTimestamp()
	throws NotFoundException
	{
		if (_endStatisticTimestamp == null)
		{
			throw new NotFoundException("No endStatisticTimestamp set");
		}
		return _endStatisticTimestamp;
	}

	public HttpRequest getRequestHeaders()
	throws NotFoundException
	{
		if (_requestHeaders == null)
		{
			throw new NotFoundException("No requestHeaders set");
		}
		return _requestHeaders;
	}

	public boolean isAccountEnabled()
	{
		return _accountEnabled;
	}

	/**
	 * onReadHeader and onWriteHeaders both delegate here, so read and write paths use the same
	 * end-of-transfer rule.
	 */
	public boolean onReadHeader(HttpResponse responseHeaders)
	{
		return onResponseHeaders(responseHeaders);
	}

	/**
	 * Returns true when the statistic can end at the headers. A Content-Length of 0 returns true
	 * at once. A missing length falls through to the method check. A HEAD request returns true,
	 * and missing request headers leave false. Example: a GET with Content-Length 512 returns
	 * false, and the end time comes later from a body callback.
	 */
	public boolean onResponseHeaders(HttpResponse responseHeaders)
	{
		boolean result = false;
		try
		{
			// If no body, statistic will end with onResponseHeaders()...
			long bodyLength = HttpHelper.getContentLength(responseHeaders);
			// Only an explicit zero counts; a response with no length header is not treated as
			// empty.
			if (bodyLength == 0)
			{
				return true;
			}
		}
		catch (NotFoundException ignore)
		{
		}
		try
		{
			// If method HEAD, statistic will end with onResponseHeaders()...
			HttpRequest requestHeaders = getRequestHeaders();
			result = requestHeaders.getRequestLine().getMethod().equals("HEAD");
		}
		catch (NotFoundException ignore)
		{
		}
		return result;
	}

	public boolean onWriteHeaders(HttpResponse responseHeaders)
	{
		return onResponseHeaders(responseHeaders);
	}

	public void setAccountEnabled(boolean isEnabled)
	{
		_accountEnabled = isEnabled;
	}

	public void setRequestHeaders(HttpRequest requestHeaders)
	{
		_requestHeaders = requestHeaders;
	}
}
