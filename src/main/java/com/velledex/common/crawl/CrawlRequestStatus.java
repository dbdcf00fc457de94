package com.velledex.common.crawl;

import com.velledex.web.http.HttpUtils;

import java.util.Locale;

/**
 * Result status of a CrawlRequest.
 */
public class CrawlRequestStatus {

	/**
	 * The time since epoch the CrawlRequest was finished.
	 */
	private final long _completionTime;

	/**
	 * An error string, null on success.
	 */
	private final String _error;

	/**
	 * Constructor to create a CrawlRequestStatus from the HTTP Response
	 * code.
	 * 
	 * @param aStatusCode
	 *            The HTTP Status code
	 */
	public CrawlRequestStatus(int aStatusCode) {
		_completionTime = System.currentTimeMillis();

		// Only 200 counts as success. 201 or 204 still record the status text as an error.
		if (aStatusCode == 200) {
			_error = null;
		} else {
			_error = HttpUtils.getStatusText(aStatusCode, Locale.US);
		}
	}

	/**
	 * Constructor to create a CrawlRequestStatus from an exception string.
	 * @param ae The exception
	 */
	public CrawlRequestStatus(Exception ae) {
		// An exception with a null message falls back to its string form, so this status reports failure.
		this(ae.getMessage() != null ? ae.getMessage() : ae.toString());
	}
	
	/**
	 * Constructor to create a CrawlRequestStatus from raw data.
	 * 
	 * @param anError
	 *            Any error returned
	 */
	public CrawlRequestStatus(String anError) {
		// A null error string means success.
		_completionTime = System.currentTimeMillis();
		_error = anError;
	}

	/**
	 * @return Return completion time since epoch from this request
	 */
	public long getCompletionTime() {
		return _completionTime;
	}

	/**
	 * @return Return true if the CrawlRequest was successful
	 */
	public boolean isSuccessful() {
		return _error == null;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return (isSuccessful() ? "Success" : "Failed: " 
				+ _error);
	}
}
