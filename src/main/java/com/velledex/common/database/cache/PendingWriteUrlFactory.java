package com.velledex.common.database.cache;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerAPI;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.rmi.RemoteException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpMessage;
import com.velledex.web.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Utility class for creating and retrieving pending write URLs. These
 * pending write URLs are used so that pending writes can store intermediate
 * responses in the response cache.
 * 
 * An intermediate response is when the server responds to a write request
 * by redirecting to another page that has the response on it.
 * 
 * These special URLs have the format:<br>
 * http://host/MoboPendingUrl/[crawl request uid]/[rest of url]
 */
public class PendingWriteUrlFactory
{
	private static final Logger LOGGER = 
		MoboLogger.INSTANCE.getLogger(PendingWriteUrlFactory.class.getName());

	private static final String INDICATOR = "MoboPendingUrl";
	private static final char SEPARATOR = '/';
	/**
	 * Matches text containing "MoboPendingUrl/<uid>/", where the uid is digits with an optional
	 * leading minus. Group 1 captures it, so "host/MoboPendingUrl/-7/" yields -7.
	 */
	private static final String INTERNAL_URL_PATTERN_BASE =
		".*"+INDICATOR+SEPARATOR+"(-?\\d+)"+SEPARATOR;
	/**
	 * Here the uid segment must end the URL: "host/MoboPendingUrl/42/" matches,
	 * "host/MoboPendingUrl/42/next" does not.
	 */
	private static final String INTERNAL_URL_PATTERN = 
		INTERNAL_URL_PATTERN_BASE+"$";  // The $ is important for pattern matching rules.
	/**
	 * This form allows trailing text, so "host/MoboPendingUrl/42/next" still yields 42.
	 */
	private static final String INTERNAL_URL_PATTERN2 =
		INTERNAL_URL_PATTERN_BASE+".*";
		
	private static final Pattern INTERNAL_URL_END_PATTERN = Pattern.compile(INTERNAL_URL_PATTERN);
	private static final Pattern INTERNAL_URL_ANY_PATTERN = Pattern.compile(INTERNAL_URL_PATTERN2);	

	/**
	 * With a uid, returns the first pending request whose uid equals it. Without a uid, returns
	 * the first request that disallows multiple pending writes, whose original form URL matches
	 * url, and that is still running or ended with an error. Returns null when the array is null
	 * or nothing matches.
	 */
	private static CrawlRequest findInternalUrlRequest(AppConfig config, 
		CrawlRequest[] pendingWriteCrawlRequests, Integer crawlRequestUid, 
		String url, HttpRequest httpRequest)
	{
		if (pendingWriteCrawlRequests != null)
		{
			CrawlRequest pendingWriteCrawlRequest;
			
			for (int i=0; i < pendingWriteCrawlRequests.length; i++)
			{
				pendingWriteCrawlRequest = pendingWriteCrawlRequests[i];
				
				if (crawlRequestUid != null)
				{
					if (pendingWriteCrawlRequest.getUid() == crawlRequestUid.intValue())
					{
						return pendingWriteCrawlRequest;
					}
				}
				else
				{
					if (pendingWriteCrawlRequest.getWriteRequestMetaInfo() != null 
						&& pendingWriteCrawlRequest.getWriteRequestMetaInfo().getWriteRequestConfig() != null
						&& pendingWriteCrawlRequest.getWriteRequestMetaInfo().getWriteRequestConfig()
									.getRequest() != null
						&& !pendingWriteCrawlRequest.getWriteRequestMetaInfo().getWriteRequestConfig()
						.getRequest().getMultiplePendingAllowed()
						&&
					    (pendingWriteCrawlRequest.getWriteRequestMetaInfo().getOriginalFormUrl() != null &&
					     pendingWriteCrawlRequest.getWriteRequestMetaInfo().isOriginalFormUrlMatch(config, url)) &&
					    (!pendingWriteCrawlRequest.isDone() || 
					    pendingWriteCrawlRequest.getStatus().getHasError()))
					{
						return pendingWriteCrawlRequest;
					}
				}
			}
		}
		return null;
		
	}
	
	/** 
	 * Returns the CrawlRequests for the account.
	 */
	public static CrawlRequest[] getCrawlRequests (
		Account account, boolean isRefreshRequested,
		AccountPendingRequestsAPI accountPendingRequests, 
		ObjectManagerAPI objectManager) 
		throws ObjectManagerException, RemoteException
	{
		// The account's cached set is used unless a refresh is requested or no set is cached yet.
		// A null set always forces the load from the database.
		Set pendingWriteUrlsSet = accountPendingRequests.getCrawlRequests(
			account.getUid());
		
		CrawlRequest[] pendingWriteCrawlRequests;	
		
		if (isRefreshRequested == true || pendingWriteUrlsSet == null)
		{
			LOGGER.debug("getCrawlRequests - retrieving CrawlRequests from DB");
			pendingWriteCrawlRequests = accountPendingRequests.refreshCrawlRequests(account.getUid(), 
					objectManager);
		}
		else
		{
			LOGGER.trace("getCrawlRequests - retrieving CrawlRequests from cache");
			if (LOGGER.getEffectiveLevel().isGreaterOrEqual(Level.DEBUG))
			{
				for (Iterator iter=pendingWriteUrlsSet.iterator(); iter.hasNext();)
				{
					LOGGER.debug("getCrawlRequests - CrawlRequest: " + iter.next());
				}
			}
			// The typed toArray returns a new array, so callers iterate a snapshot rather than the
			// cached set.
			pendingWriteCrawlRequests = (CrawlRequest[])pendingWriteUrlsSet.toArray(new CrawlRequest[pendingWriteUrlsSet.size()]);
		}
		return pendingWriteCrawlRequests;
	}
	
	/**
	 * Looks up a URL and tries to find corresponding pending crawl request.
	 * No URL is currently treated as a pending write URL, so this always
	 * throws NotFoundException.
	 * 
	 * Inputs:
	 * 		config = App Config (Needed for lookup of global variable assignments)
	 * 		account=Account to look up pending write for
	 * 		url = Url To do lookup on
	 * 		httpRequest = HttpRequest object used to do a pending write request.
	 * 		isRefreshRequested = If true, then a refresh of the pending write 
	 * 													url map will be done before looking up the URL.
	 */
	public static PendingWriteUrl getPendingWriteUrl( 
		AppConfig config, Account account, String url, HttpRequest httpRequest, 
		boolean isRefreshRequested, AccountPendingRequestsAPI accountPendingRequests,
		ObjectManagerAPI objectManager)
		throws NotFoundException
	{
		throw new NotFoundException("Url is not a pending write Url (" +
			url + ")");
	}

	/**
	 * Returns the response config to apply when url is opened for this pending request, or null.
	 * Null when the request finished without error, has no pending config, no open-response entry
	 * matches, or the matching entry says to use the cached response.
	 */
	private static WriteRequestConfig.WriteResponseConfig getWriteResponseConfig(AppConfig config, String url,
		HttpRequest httpRequest, CrawlRequest pendingWriteCrawlRequest)
	{
	
		WriteRequestConfig.WriteResponseConfig writeResponseConfig = null;
		if (pendingWriteCrawlRequest.isDone() &&  
			!pendingWriteCrawlRequest.getStatus().getHasError())
		{
			return writeResponseConfig;
		}
		
		WriteRequestMetaInfo writeRequestMetaInfo =
			pendingWriteCrawlRequest.getWriteRequestMetaInfo();
		if (writeRequestMetaInfo != null && 
			writeRequestMetaInfo.getWriteRequest() != null)
		{
			WriteRequestConfig writeRequest = 
				writeRequestMetaInfo.getWriteRequestConfig();
			
			WriteRequestConfig.PendingConfig pendingConfig;
			if (writeRequest != null && 
				(pendingConfig = writeRequest.getPending()) != null)
			{
				WriteRequestConfig.WriteResponseConfig[] writeResponseConfigs = 
					pendingConfig.getOnOpenPendingResponse();
				if (writeResponseConfigs != null)
				{
					try
					{
						// Need to url decode the URL since we need to compare it
						// to URL regular expressions. But since URL encoding has 
						// multiple forms (ex. + for spaces vs %20 for spaces) 
						// simplify the matching by changing the browser 
						// URL to the decoded form.
						url = URLDecoder.decode(url, HttpMessage.DEFAULT_CHARSET.name());
						
						// The first matching entry wins, so the order of the open-response configs
						// sets precedence.
						for (int j=0; j < writeResponseConfigs.length; j++)
						{
							
							if (writeResponseConfigs[j].isMatch(
								config.isUrlIgnoreCase(), url, httpRequest.getHeadersString(), 
											   httpRequest.getBodyString()))
							{
								// A cache-response match ends the search with null; later entries
								// are not tried even if they would match.
								if (writeResponseConfigs[j].isUseCacheResponse())
								{
									
									LOGGER.debug("Using cache " +
										"response for URL=" + url);
									return writeResponseConfig;
								}
								else
								{
									LOGGER.debug("Using pending response config for " +
										"URL=" + url);
									return writeResponseConfigs[j];
								}
							}
						}
					}
					catch (UnsupportedEncodingException e)
					{
						// Decoding uses the HTTP default charset, which is expected to be
						// supported. If it ever throws, the loop is skipped and null is returned.
						assert false;
						LOGGER.warn(e,e);
					}
				}
			}
		}
		return writeResponseConfig;
	}
	
	public static boolean isInternalUrl (String url)
	{
		// Uses the pattern that allows trailing text, so a URL with more path after the uid
		// segment still counts as internal.
		Integer crawlRequestUid = parseCrawlRequestUidFromInternalUrl(url);
		return (crawlRequestUid != null);
	}
	
	/**
	 * Returns the first pending request that yields a response config for url, and stores that
	 * config in matchedResponseConfig[0] when the caller passes a non-empty array. A null or empty
	 * array only skips that output. Returns null when nothing matches.
	 */
	private static CrawlRequest lookupPendingUrl(AppConfig config,
		Account account,  
		String url, HttpRequest httpRequest, WriteRequestConfig.WriteResponseConfig[] matchedResponseConfig,
		boolean isRefreshRequested, 
		AccountPendingRequestsAPI accountPendingRequests, ObjectManagerAPI objectManager) 
		throws ObjectManagerException, RemoteException
	{
		CrawlRequest[] pendingWriteCrawlRequests = getCrawlRequests(account, 
			isRefreshRequested, accountPendingRequests, objectManager);
	
		if (pendingWriteCrawlRequests != null)
		{
			for (int i=0; i < pendingWriteCrawlRequests.length; i++)
			{
				WriteRequestConfig.WriteResponseConfig writeResponseConfig = 
					getWriteResponseConfig(config, url, httpRequest, pendingWriteCrawlRequests[i]);
				
				if (writeResponseConfig != null)
				{
					if (matchedResponseConfig != null && matchedResponseConfig.length > 0)
					{
						matchedResponseConfig[0] = writeResponseConfig; 
					}
					return pendingWriteCrawlRequests[i];
				}
			}
		}
		return null;
	}
	
	/** 
	 * Produces an internal URL for the Account.
	 */
	public static String makeInternalUrl(Account account, int crawlRequestUid)
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(account.getUrl());
		if (account.getUrl().length() > 0 && 
			account.getUrl().charAt(account.getUrl().length()-1) != SEPARATOR)
		{
			buffer.append(SEPARATOR);
		}
		buffer.append(INDICATOR);
		buffer.append(SEPARATOR);
		buffer.append(crawlRequestUid);
		buffer.append(SEPARATOR);
		
		return buffer.toString();
	}
	
	/** 
	 * Parses the crawl request uid from an internal URL, or returns null if
	 * the URL is not an internal URL.
	 */
	public static Integer parseCrawlRequestUidFromInternalUrl(String url)
	{
		return parseCrawlRequestUidFromInternalUrl(url, INTERNAL_URL_ANY_PATTERN);
	}
	
	
	private static Integer parseCrawlRequestUidFromInternalUrl(String url, Pattern pattern)
	{
		Matcher matcher = pattern.matcher(url);
		
		if (matcher.matches())
		{
			// Both patterns have one group, so the last group is the uid. Digits beyond int range,
			// such as "99999999999", make Integer.valueOf throw NumberFormatException.
			String requestUidStr = matcher.group(matcher.groupCount());
			
			return Integer.valueOf(requestUidStr);
		}
		return null;
	}
	
	/**
	 * 
	 * @param config
	 * @param account
	 * @param url [in] the url to parse
	 * @param httpRequest
	 * @param isRefreshRequested
	 * @param accountPendingRequests
	 * @param objectManager
	 * @return The pending write request of the crawl
	 * @throws ObjectManagerException
	 * @throws RemoteException
	 */
	private static CrawlRequest parseInternalUrl(AppConfig config,
		Account account, String url, HttpRequest httpRequest, 
		boolean isRefreshRequested, 
		AccountPendingRequestsAPI accountPendingRequests, ObjectManagerAPI objectManager) 
		throws ObjectManagerException, RemoteException
	{
		assert url != null;
		CrawlRequest matchingCrawlRequest = null;
		// Only GET requests are resolved; any other method returns null.
		if  (httpRequest.getRequestLine().getMethod().equals("GET"))
		{
			// With the end-anchored pattern, a URL with text after the uid segment gives a null
			// uid. That switches findInternalUrlRequest to matching by original form URL.
			Integer crawlRequestUid = parseCrawlRequestUidFromInternalUrl(url,
				INTERNAL_URL_END_PATTERN);
			
			CrawlRequest[] pendingWriteCrawlRequests = getCrawlRequests(account, 
				isRefreshRequested, accountPendingRequests, objectManager);
		
			matchingCrawlRequest = findInternalUrlRequest(
				config, pendingWriteCrawlRequests,  crawlRequestUid, url, httpRequest);
		}
		return matchingCrawlRequest;
		
	}
}
