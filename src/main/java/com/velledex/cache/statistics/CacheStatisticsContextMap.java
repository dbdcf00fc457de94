package com.velledex.cache.statistics;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CacheStatisticsContextMap
{
	/**
	 * A raw map, so values come back as Object and getContext casts them.
	 */
	private Map _contextMap = Collections.synchronizedMap(new HashMap());

	/**
	 * Boxes the primitive handle so that every method builds its key the same way.
	 */
	private Long makeContextMapKey(long handle)
	{
		return handle;
	}

	/**
	 * Shorter overload that passes accountEnabled as true.
	 */
	public CacheStatisticsContext createContext(Account account,
												boolean isMobolized,
												boolean hadCachedCopy,
												long handle,
												String url,
												String readCacheMode,
												String cacheControl,
												String mobModifier,
												HttpRequest request)
	{
		return createContext(account, isMobolized, hadCachedCopy, handle, url, readCacheMode, cacheControl, mobModifier, request, true);
	}

	/**
	 * The context it builds records the handle, the request headers and the account flag.
	 */
	public CacheStatisticsContext createContext(Account account,
												boolean isMobolized,
												boolean hadCachedCopy,
												long handle,
												String url,
												String readCacheMode,
												String cacheControl,
												String mobModifier,
												HttpRequest request,
												boolean accountEnabled)
	{
		CacheStatisticsContext result = new CacheStatisticsContext(handle);
		result.setRequestHeaders(request);
		result.setAccountEnabled(accountEnabled);
		Long key = makeContextMapKey(handle);
		// Replaces any context already stored for this handle. It returns the new context.
		_contextMap.put(key, result);
		return result;
	}

	public void deleteContext(long handle)
	{
		Long key = makeContextMapKey(handle);
		_contextMap.remove(key);
	}

	/**
	 * Throws rather than returning null; callers catch NotFoundException and log a missing handle.
	 */
	public CacheStatisticsContext getContext(long handle)
	throws NotFoundException
	{
		Long key = makeContextMapKey(handle);
		CacheStatisticsContext result = (CacheStatisticsContext) _contextMap.get(key);
		if (result == null)
		{
			throw new NotFoundException("No CacheStatisticsContext for handle=" + handle);
		}
		return result;
	}

	/**
	 * Stamps the current time on the stored context and puts the same instance back. It throws if
	 * the handle has no context, for example after deleteContext has already run at close.
	 */
	public void setEndStatisticTimestamp(long handle)
	throws NotFoundException
	{
		CacheStatisticsContext context = getContext(handle);
		context.endStatistic();
		updateContext(handle, context);
	}

	/**
	 * Overwrites any existing mapping for the handle.
	 */
	public void updateContext(long handle, CacheStatisticsContext context)
	{
		Long key = makeContextMapKey(handle);
		_contextMap.put(key, context);
	}
}
