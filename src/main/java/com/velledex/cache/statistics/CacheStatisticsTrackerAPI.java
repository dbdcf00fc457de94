package com.velledex.cache.statistics;

import com.velledex.cache.CacheEngineListener;
import com.velledex.common.database.accounts.Account;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.Map;

public interface CacheStatisticsTrackerAPI extends CacheEngineListener
{
	/**
	 * CacheStatisticsTracker does not declare this itself; it gets it from StatisticsTracker.
	 */
	public Map fetchClearStatisticsMap();

	abstract public void onEndSession(Long handle, String url, Account account, Boolean hadInternetCopy, Boolean hadIntranetCopy, String preferences, String cacheControl, String mobModifier, boolean isInternetCache, boolean isIntranetCache, ConnectionType connectionType);

	abstract public void onOpenCacheNonMobilized(long handle, String url, String preferences, String cacheControl, String mobModifier, HttpRequest request, ConnectionType connectionType);

	abstract public void onStartSession(Long handle, String url);

	abstract public void onReadHeader(long handle, String url, HttpResponse responseHeaders);

	abstract public void onWriteHeaders(long handle, HttpResponse responseHeaders);

	abstract public void onReceivedResponse(long handle, HttpResponse responseHeaders);

	/**
	 * An offset plus length equal to totalLength signals that the body is complete.
	 */
	abstract public void onReadBody(long handle, int offset, int length, long totalLength);
	abstract public void onReadBodyComplete(long handle);

	abstract public void onWriteBody(long handle, boolean endOfBody);

	/**
	 * At least one of isMobolized and hadCachedCopy is expected to be true.
	 */
	abstract public void onOpenCacheMobilized(Account account, boolean isMobolized, boolean hadCachedCopy, long handle, String url, String preferences, String cacheControl, String mobModifier, HttpRequest requestHeaders, ConnectionType connectionType);

	abstract public void onAddFileCommitted(long handle, long size);

	/**
	 * Both close variants lead to the same close handling in CacheStatisticsTracker.
	 */
	abstract public void onReadDataComplete(long handle, long readBytesSize, boolean hadInternetCopy, boolean hadIntranetCopy, boolean wasUsedCache);
	abstract public void onCloseCache(long handle, long size, boolean hadInternetCopy, boolean hadIntranetCopy, boolean wasUsedCache);

	public void setEnabled(boolean on);
}
