package com.velledex.common.database.cache;

import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.accounts.Account;

/**
 * This class represents a URL that is in some way associated with a 
 * pending crawl request. It can be a direct match to a URL that occurs in
 * a crawl request or it can be an intermediate URL that is only part of a 
 * pending write.
 */
public class PendingWriteUrl
{
	private final String _url;
	private final Integer _acctUid;
	private final CrawlRequest _crawlRequest;
	private final boolean _isInternalUrl;
	private final WriteRequestConfig.WriteResponseConfig _writeResponseConfig;
	
	/**
	 * Only the account's uid is kept, so account must be non-null. url must be non-null.
	 * writeResponseConfig is expected to be null unless the URL is an intermediate step of a
	 * pending write.
	 */
	public PendingWriteUrl (
		Account account, String url, CrawlRequest crawlRequest,
		boolean isInternalUrl, WriteRequestConfig.WriteResponseConfig writeResponseConfig)
	{
		assert url != null;
		_url = url;
		_acctUid = account.getUid();
		_crawlRequest = crawlRequest;
		_isInternalUrl = isInternalUrl;
		_writeResponseConfig = writeResponseConfig;
	}

	/** 
	 * Get the Uid of the account that contains this URL.
	 */
	public Integer getAcctUid()
	{
		return _acctUid;
	}
	
	/**
	 * Get the CrawlRequest associated with this URL. If the URL is part of 
	 * a pending write (Ex. First page of the write), then the CrawlRequest 
	 * that represents this write is returned.
	 */
	public CrawlRequest getCrawlRequest()
	{
		return _crawlRequest;
	}

	/**
	 * Returns the WriteResponseConfig associated with this URL. The 
	 * WriteResponseConfig contains information about what to do when this URL is visited
	 * by the user. Only returns a non-null WriteResponseConfig if the URL represents
	 * an intermediate step in a pending write (ie: A Request is being generated based
	 * on the last URL). If the URL is just a URL contained in the
	 * CrawlRequest, then this will be null.
	 */
	public WriteRequestConfig.WriteResponseConfig getWriteResponseConfig()
	{
		return _writeResponseConfig;
	}

	/**
	 * Returns true if the URL for this object is an internal URL meaning that is not
	 * a candidate for doing a request to the server.
	 */
	public boolean isInternalUrl()
	{
		return _isInternalUrl;
	}


	/**
	 * Returns a string representation of this object.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Returns the bare URL, so log output shows just the URL.
		return _url;
	}
}
