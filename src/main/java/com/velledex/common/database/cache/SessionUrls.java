package com.velledex.common.database.cache;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Keeps track of the last 5 URLs encountered from a particular browser
 */
public class SessionUrls
{
	private static final int MAX_SESSION_URLS_REMEMBERED = 5;
	
	/** For each URL and whether it has post data, we store the SessionUrlInfo */
	private final Map _sessionUrlsByUrlPost = new HashMap();
	
	/** For each browser session, we stored the last couple of URLs visited */
	private final Map _sessionUrlsByBrowser = new HashMap();
	
	/**
	 * Each browser's list is newest first. When it already holds 5 entries, the oldest is dropped
	 * from the list, and from the shared map unless a newer visit replaced it there, before the
	 * new one is added. Both maps are guarded by the lock on
	 * _sessionUrlsByBrowser.
	 */
	public void addSessionUrl(Long browserHandle, String url, 
		boolean hasPostData, String html)
	{
		synchronized (_sessionUrlsByBrowser)
		{

			LinkedList pages = (LinkedList) _sessionUrlsByBrowser.get(browserHandle);
			if (pages == null)
			{
				pages = new LinkedList();
			}
			
			// Get rid of the last one on the list if we are at the max size.
			if (pages.size() == MAX_SESSION_URLS_REMEMBERED)
			{
				SessionUrls$SessionUrlInfo removedInfo = (SessionUrls$SessionUrlInfo) pages.removeLast();
				SessionUrls$UrlPostKey removedKey = 
					new SessionUrls$UrlPostKey(removedInfo.getUrl(), removedInfo.hasPostData());
				if (_sessionUrlsByUrlPost.get(removedKey) == removedInfo)
				{
					_sessionUrlsByUrlPost.remove(removedKey);
				}
			}
			
			// Create the object and add it to both lists.
			SessionUrls$SessionUrlInfo newInfo = new SessionUrls$SessionUrlInfo(browserHandle, 
				url, hasPostData, html);
			pages.addFirst(newInfo);
			
			_sessionUrlsByBrowser.put(browserHandle, pages);
			// This map is shared by all browsers and keeps only the most recent info for each URL
			// and POST flag.
			_sessionUrlsByUrlPost.put(new SessionUrls$UrlPostKey(newInfo.getUrl(), 
				newInfo.hasPostData()), newInfo);
			
		}
	}
	
	/**
	 * Get the SessionUrlInfo for a particular URL (and whether it has POST
	 * data) if the URL has been visited.
	 * @param url [In] The URL to look for
	 * @param hasData [In] Whether the request has data. This check is required to
	 * 					   differentiate between GET and POST requests.
	 * @return The URL information.
	 * @throws NotFoundException Thrown if the URL was not recently requested.
	 */
	public SessionUrls$SessionUrlInfo getSessionUrlInfo(String url, boolean hasData) 
		throws NotFoundException
	{
		// Takes the same lock as addSessionUrl, so a lookup never sees the two maps mid-update.
		synchronized (_sessionUrlsByBrowser)
		{

			SessionUrls$SessionUrlInfo urlInfo = (SessionUrls$SessionUrlInfo) 
				_sessionUrlsByUrlPost.get(new SessionUrls$UrlPostKey(url, hasData));  
			if (urlInfo != null)
			{
				return urlInfo;
			}
			else
			{
				throw new NotFoundException("URL not recently retrieved: " + url);
			}
		}
	}
	
	/**
	 * Returns true while url with this POST flag is still among the remembered entries.
	 */
	public boolean isPreviousSessionUrl(String url, boolean posted)
	{
		try
		{
			getSessionUrlInfo(url, posted);
			return true;
		}
		catch (NotFoundException e)
		{
			return false;
		}
	}
}
