package com.velledex.common.database.cache;

/**
 * Immutable record of one visited page: the browser handle, URL, POST flag and page HTML. toString
 * gives the URL only.
 */
public class SessionUrls$SessionUrlInfo
{
	private final Long _browserHandle;
	private final String _url;
	private final boolean _hasPostData;
	private final String _pageHtml;
	
	public SessionUrls$SessionUrlInfo(Long browserHandle, String url, boolean hasPostData,
		String pageHtml)
	{
		_browserHandle = browserHandle;
		_url  = url;
		_hasPostData = hasPostData;
		_pageHtml = pageHtml;
	}
	
	public Long getBrowserHandle()
	{
		return _browserHandle;
	}
	
	/**
	 * Get the HTML from the page.
	 */
	public String getPageHtml() 
	{
		return _pageHtml;
	}
	
	/**
	 * Returns the URL for this object
	 */
	public String getUrl()
	{
		return _url;
	}

	/**
	 * Returns whether this URL was requested with POST parameters
	 */
	public boolean hasPostData()
	{
		return _hasPostData;
	}
	
	@Override
	public String toString()
	{
		return _url;
	}
}
