package com.velledex.cache.util;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP cache control header parser.
 */
public class CacheControlHeader
{

	/**
	 * Comma separated to represent one header value.
	 */
	private static final String HEADER_SEPARATOR = ",";

	/**
	 * Equals separating the value from the header name.
	 */
	private static final int VALUE_SEPARATOR = '=';

	/**
	 * Regular expression used to parse the "max-age" tag.
	 */
	private static final String MAX_AGE = "(?i)max-age.*";

	/**
	 * Regular expression used to parse the "no-cache" tag.
	 */
	private static final String NO_CACHE = "(?i)no-cache";

	/**
	 * Regular expression used to parse the "must-revalidate" tag.
	 */
	private static final String MUST_REVALIDATE = "(?i)must-revalidate";

	/**
	 * Regular expression used to parse the "s-maxage" tag.
	 */
	private static final String S_MAXAGE = "(?i)s-maxage.*";

	/**
	 * These hold the raw text after '=' and are only parsed in getMaxAge, so a non-numeric value
	 * fails there, not here.
	 */
	private String _maxAge = null;
	private String _s_maxAge = null;
	private String _mobo_maxAge = null;
	private boolean _noCache = false;
	private boolean _mustRevalidate = false;

	/**
	 * Collection (LinkedList) of HTTP headers from the response that must not be cached. These headers will be
	 * removed before saving the response to the HTTP cache. If the list is <code>null</code>, it means that the
	 * response does not specify that any field must not be cached.
	 */
	private List _noCacheFields = null;

	/**
	 * Prepare to parse the provided HTTP response.
	 * 
	 * @param resp The HTTP response to parse.
	 */
	public CacheControlHeader(HttpResponse resp)
	{
		// Read even when there is no Cache-Control header, and getMaxAge prefers it over s-maxage
		// and max-age.
		_mobo_maxAge = resp.getHeaders().getValue(HttpHeaderType.MOBO_MAXAGE);
		
		String cacheControlHeaderValue = resp.getHeaders().getValue(HttpHeaderType.CACHE_CONTROL);
		if (cacheControlHeaderValue != null)
		{
			/*
			 * Directives that carry a value after a separator (=) are only parsed when the separator is present.
			 */
			String[] headerValues = cacheControlHeaderValue.split(HEADER_SEPARATOR);
			for (String headerVal : headerValues)
			{
				headerVal = headerVal.trim();

				// matches() must cover the whole directive, so "s-maxage=60" never matches
				// MAX_AGE. A repeated directive overwrites the earlier value, e.g. "max-age=300"
				// gives "300".
				if (headerVal.matches(MAX_AGE) && (headerVal.indexOf(VALUE_SEPARATOR) != -1))
					_maxAge = headerVal.substring(headerVal.indexOf(VALUE_SEPARATOR) + 1);
				else if (headerVal.matches(NO_CACHE))
					_noCache = true;
				else if (headerVal.matches(MUST_REVALIDATE))
					_mustRevalidate = true;
				else if (headerVal.matches(S_MAXAGE) && (headerVal.indexOf(VALUE_SEPARATOR) != -1))
					_s_maxAge = headerVal.substring(headerVal.indexOf(VALUE_SEPARATOR) + 1);
			}
		}

		// Parse the HTTP response for 'no-cache' HTTP headers.
		parseNoCacheFields(resp);
	}

	/**
	 * Matches only when the quoted list ends the header value. For example, private,
	 * no-cache="Set-Cookie,X-Foo" yields the fields Set-Cookie and X-Foo. An empty quoted list ""
	 * does not match.
	 */
	private static final String NOCACHE_FIELDS_REGEX = "(?i).*no-cache=\"([^\"]+)\"";
	
	private static final Pattern NOCACHE_FIELDS_PATTERN = Pattern.compile(NOCACHE_FIELDS_REGEX);

	/**
	 * Parse for cache control fields that may not be cached.
	 * 
	 * @param resp The HTTP response to parse.
	 */
	private void parseNoCacheFields(HttpResponse resp)
	{
		// If there are no headers...
		HttpHeaders headers = resp.getHeaders();
		if (headers == null)
			return;

		// If there are no 'CACHE-CONTROL' headers...
		List values = headers.getValues(HttpHeaderType.CACHE_CONTROL);
		if (values == null)
			return;

		// Every Cache-Control value is scanned, and fields from all of them add up in one list.
		Iterator iter = values.iterator();
		while (iter.hasNext())
		{
			String headerVal = (String)iter.next();

			Matcher matcher = NOCACHE_FIELDS_PATTERN.matcher(headerVal);
			if (matcher.matches())
			{
				// The group of interest is the last one.
				String[] noCacheFields = matcher.group(matcher.groupCount()).split(",");
				for (int i = 0; i < noCacheFields.length; i++)
				{
					// The list is created lazily so that null keeps meaning "none specified",
					// which getNoCacheFields reports as NotFoundException. Each name is
					// trimmed.
					if (_noCacheFields == null) // No non-cached fields have yet been added for this response...
						_noCacheFields = new LinkedList();

					_noCacheFields.add(noCacheFields[i].trim());
				}
			}
		}
	}

    /**
	 * @return The max-age header value.
	 * @throws NotFoundException If max-age was not set.
	 */
	public long getMaxAge() throws NotFoundException
	{
		// The precedence is the MOBO_MAXAGE header, then s-maxage, then max-age. With s-maxage=60
		// and max-age=300 the result is 60. A non-numeric chosen value makes Long.valueOf throw
		// NumberFormatException.
		if ((_s_maxAge == null) && (_maxAge == null) && (_mobo_maxAge == null))
			throw new NotFoundException("No max-age set in response");
		
		return Long.valueOf((_mobo_maxAge == null) ? ((_s_maxAge == null) ? _maxAge : _s_maxAge) : _mobo_maxAge);
	}

	/**
	 * @return The mustRevalidate.
	 */
	public boolean getMustRevalidate()
	{
		return _mustRevalidate;
	}

	/**
	 * @return The noCache.
	 */
	public boolean getNoCache()
	{
		return _noCache;
	}

	/**
	 * @return <code>Linked List</code> of <code>String</code> items (HTTP header names) that should not be cached.
	 *         If the response did not specify any no-cache headers, this method will throw a
	 *         <code>NotFoundException</code>.
	 * @throws NotFoundException If no no-cache fields were set.
	 */
	public List getNoCacheFields() throws NotFoundException
	{
		// Null means no no-cache="..." list was found. A matched list always has at least one
		// entry.
		if (_noCacheFields == null)
			throw new NotFoundException("No no-cache fields set");

		return _noCacheFields;
	}
}
