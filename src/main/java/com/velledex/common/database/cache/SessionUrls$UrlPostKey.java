package com.velledex.common.database.cache;

/**
 * Map key for SessionUrls: the same URL requested with and without POST data gives two distinct
 * keys. equals needs a non-null URL.
 */
class SessionUrls$UrlPostKey
{
	private final String _url;
	private final boolean _hasPostData;
	
	public SessionUrls$UrlPostKey(String url, boolean hasPostData)
	{
		_url = url;
		_hasPostData = hasPostData;
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean isEqual = false;
		if (o instanceof SessionUrls$UrlPostKey)
		{
			SessionUrls$UrlPostKey header = (SessionUrls$UrlPostKey) o;
			if (_url.equals(header._url) &&
				(_hasPostData == header._hasPostData))
			{
				isEqual = true;
			}
		}
		return isEqual;
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Hashes the toString form, for example "a/b:true". Equal URL and flag always produce the
		// same string, which keeps hashCode consistent with equals.
		return toString().hashCode();
	}
	
	/**
	 * Generates a String representation of this object that is used
	 * to uniquely identify whether two requests are the same.
	 */
	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(_url);
		buffer.append(":");
		buffer.append(_hasPostData?"true":"false");
		
		return buffer.toString();
	}	
}
