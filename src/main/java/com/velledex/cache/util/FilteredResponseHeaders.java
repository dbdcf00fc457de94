/*
 * Parses raw response headers and then removes parts that the account's cache configuration or the
 * response itself says not to keep. The superclass parses first, so filterHeaders works on the
 * parsed header set. Set-Cookie values matched by the configured exclusion rules are dropped, then
 * each header named by getNoCacheFields is removed. A NotFoundException while looking up the
 * account's cache skips only the cookie step; the no-cache step still runs.
 */
package com.velledex.cache.util;

import com.velledex.common.config.CacheConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/** Parses HTTP response headers and filters them.  Filtering is based on the cache configuration.
 */
public class FilteredResponseHeaders extends HttpResponse {
	private static final long serialVersionUID = -6921292261798662638L;
	private static final Logger _logger = MoboLogger.INSTANCE.getLogger(FilteredResponseHeaders.class.getName());
	private Account _acct;
	
	public FilteredResponseHeaders(Account acct, String headers) throws ParseException {
		this(acct, headers, DEFAULT_CHARSET);
	}	
	
	public FilteredResponseHeaders(Account acct, String headers, Charset cs) throws ParseException {
		super(headers, cs);
		_acct = acct;
		filterHeaders();		
	}

	/** Applies filtering rules */
	private void filterHeaders() {
		// ignore internal errors
		try {
			CacheConfig cache = AccountHelper.getApp(_acct).getCache();
			// Cookie filtering runs only when an exclusion setting exists; a null setting leaves
			// every Set-Cookie value in place.
			if (cache.getExcludeSetCookies() != null) {
				handleExcludeSetCookies(cache);
			}
		} catch (NotFoundException e) {
			// nothing to do for unknown cache type
		}
		
		// handle no-cache in the cache-control header
		handleNoCacheHeader();
	}

	private void handleExcludeSetCookies(CacheConfig cache) {
		// remove any Set-Cookie headers that cause problems
		List<String> values;
		if (this.getHeaders() != null) {
			values = this.getHeaders().getValues(HttpHeaderType.SET_COOKIE);
			if (values != null) {
				Iterator<String> iterator = values.iterator();
				while (iterator.hasNext()) {
					String value = iterator.next();
					_logger.debug("Examining Set-Cookie: " + value);
					if (cache.isSetCookieExcluded(value)) {
						_logger.debug("Filtered out Set-Cookie: " + value);
						// Removing through the iterator keeps the loop valid while values are
						// dropped from the list that getValues returned.
						iterator.remove();
					}
				}
			}
		}		
	}

	private void handleNoCacheHeader() {
		CacheControlHeader cacheHeader = new CacheControlHeader(this);
		try {
			// Each name this returns is removed as a header; a NotFoundException from it leaves
			// all headers as they are.
			List<String> fields = cacheHeader.getNoCacheFields();
			for (String field : fields) {
				this.getHeaders().remove(field);
			}
		} catch (NotFoundException e) {
		}
	}

	/**
	 * Prints each Cache-Control value parsed from a fixed sample header block; it builds plain
	 * HttpHeaders, so no filtering is applied.
	 */
	public static void main(String[] args) throws ParseException {
		HttpHeaders headers = new HttpHeaders(
				"Date: Sat, 19 Jun 2010 00:05:40 GMT\r\n" +
				"Expires: -1\r\n" + 
				"Cache-Control: private, max-age=0\r\n" +
				"Content-Type: text/html; charset=UTF-8\r\n" + 
				"Content-Encoding: gzip\r\n" + 
				"Server: gws\r\n" + 
				"Content-Length: 2986\r\n" + 
				"X-XSS-Protection: 1; mode=block\r\n" + 
				"X-Cache: MISS from .\r\n" + 
				"Via: 1.0 .:8000 (squid)\r\n" + 
				"Connection: keep-alive\r\n\r\n" +				
				"200 OK");
		for (String value : headers.getValues(HttpHeaderType.CACHE_CONTROL)) {
			System.out.println(value);	
		}
	}
}
