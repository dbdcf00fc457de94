/*
 * Builds a response with the same status line, headers and body as a cached one, and marks it
 * no-cache when it has no max-age directive and its Expires time is not after its Date. The static
 * process helpers feed the super call with status and reason before any instance exists. The
 * constructor then sets headers and body taken from the source response. When no-cache is added,
 * it is written through the source response's getHeaders().
 */
package com.velledex.cache.util;

import com.velledex.web.http.HttpDate;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.text.ParseException;

/** Utility class to construct cache-responses that are already
 * expired.
 */
public class ExpiredHttpResponse extends HttpResponse {
	private static final long serialVersionUID = -2295766480308731290L;
	private static final String NO_CACHE = "no-cache";
	
	public ExpiredHttpResponse(HttpResponse httpResponse) throws ParseException {
		super(processStatusCode(httpResponse), processReasonPhrase(httpResponse),
				null, null);
		this.setHeaders(processHeaders(httpResponse));
		this.setBody(processBody(httpResponse));
	}
	
	private static byte[] processBody(HttpResponse httpResponse) {
		return httpResponse.getBody();
	}

	private static HttpHeaders processHeaders(HttpResponse httpResponse) {
		boolean setNoCache = true;
		
		// see if the cache-control has max-age
		String maxAge = httpResponse.getHeaders().getValue(HttpHeaderType.CACHE_CONTROL);
		// A max-age directive anywhere in Cache-Control, matched case-insensitively, leaves the
		// headers untouched whatever Expires says.
		if (maxAge != null && maxAge.matches("(?i).*max-age.*")) {
			setNoCache = false;
		}
		
		// see if the expiration is before the date
		if (setNoCache) {
			String expiration = httpResponse.getHeaders().getValue(HttpHeaderType.EXPIRES);
			if (expiration != null) {
				try {
					// No-cache is added when Expires is at or before Date, for example when
					// Expires equals Date. An unparsable date keeps setNoCache true, while a
					// NullPointerException clears it.
					setNoCache =
						HttpDate.getTimeFromHttpDate(expiration) <=
						HttpDate.getTimeFromHttpDate(httpResponse.getHeaders().getValue(HttpHeaderType.DATE));
				} catch (ParseException e) {
					// expiration is invalid -> don't cache
				} catch (NullPointerException e){
					setNoCache = false;
				}
				
				// set no-cache if need be
				if (setNoCache) {
					httpResponse = setNotCachable(httpResponse, maxAge);
				}
			}
		}
		
		return httpResponse.getHeaders();
	}

	private static String processReasonPhrase(HttpResponse httpResponse) {
		return httpResponse.getStatusLine().getReasonPhrase();
	}

	private static int processStatusCode(HttpResponse httpResponse) {
		return httpResponse.getStatusLine().getStatusCode();
	}
	
	private static HttpResponse setNotCachable(HttpResponse cacheResponse, String cacheControl) {
		String newValue = null;
		
		// add no-cache to the cache control
		if (cacheControl == null) {
			newValue = NO_CACHE;
		} else {
			// The existing Cache-Control value is kept and no-cache appended, so 'private' becomes
			// 'private, no-cache'. Values containing max-age never reach here.
			newValue = cacheControl + ", ";  // add separator
			newValue += NO_CACHE;
		}
		cacheResponse.getHeaders().setValue(HttpHeaderType.CACHE_CONTROL, newValue);
		
		return cacheResponse;
	}
}
