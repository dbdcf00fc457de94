/*
 * Cached prompt response that carries a bypass cookie. For each prompt it builds a cookie string
 * from the configured cookie name and the request's Host header, stores it as the BYPASS_COOKIE
 * variable on the inherited response config, and then asks the parent class for the response.
 */
package com.velledex.common.config;

import com.velledex.common.datausage.Utils;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class NonSecureDCPRetryPromptHtmlConfig extends CacheResponseConfig
{
	private static final String BYPASS_COOKIE_VAR_NAME = "BYPASS_COOKIE";
	private static final long serialVersionUID = 13674189812428155L;

	private String bypassCookieName = "4CB1314A-52C7-43B8-9E97-DFBEA9EDB9AB";

	private String makeCookieValue(HttpRequest request)
	{
		// Requires a non-null request, since its headers are read unconditionally.
		StringBuilder result = new StringBuilder(this.bypassCookieName);

		// The value is always 1, so with the name "skip" and no Host header the result is just
		// "skip=1".
		result.append("=1");

		// Get the domain from the host header
		String host = request.getHeaders().getValue(HttpHeaderType.HOST);
		if (host != null)
		{
			String domain = Utils.normalizeDomain(host);
			// The leading dot makes the cookie apply to the normalized domain and its subdomains.
			result.append(";domain=").append(".").append(domain);
		}

		return result.toString();
	}

	private ParsedRequestValue[] makeVars(String requestUrl, HttpRequest request)
	{
		List vars = new ArrayList();

		vars.add(new ParsedRequestValue(BYPASS_COOKIE_VAR_NAME, makeCookieValue(request)));

		return (ParsedRequestValue[]) vars.toArray(new ParsedRequestValue[0]);
	}

	/**
	 * @return the bypassCookieName
	 */
	public String getBypassCookieName()
	{
		return bypassCookieName;
	}

	public HttpResponse getPromptHtml(String requestUrl, HttpRequest request) throws ParseException
	{
		// Set the vars for this request
		setVars(makeVars(requestUrl, request));

		// The vars are stored on this shared instance before getResponse, which builds the
		// response from them.
		return getResponse(requestUrl, request, 0);
	}

	/**
	 * @param bypassCookieName
	 *            the bypassCookieName to set
	 */
	public void setBypassCookieName(String bypassCookieName)
	{
		this.bypassCookieName = bypassCookieName;
	}
}
