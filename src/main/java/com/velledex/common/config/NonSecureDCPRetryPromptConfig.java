package com.velledex.common.config;

import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.text.ParseException;

/**
 * Pairs request matchers with one prompt page. validate() requires the prompt whenever matchers
 * are configured.
 */
public class NonSecureDCPRetryPromptConfig implements MoboConfigBase
{
	private static final long serialVersionUID = 4754829975971250736L;

	private NonSecureDCPRetryPromptHtmlConfig promptHtml;
	private RequestMatcherConfig[] retryableRequests;

	public NonSecureDCPRetryPromptConfig()
	{
	}

	/**
	 * @return the promptHtml
	 */
	public NonSecureDCPRetryPromptHtmlConfig getPromptHtml()
	{
		return promptHtml;
	}

	/**
	 * It is expected that the calling method will have checked if the requests it plans to have the prompt applied to are
	 * in a retryable request.
	 *
	 * @throws ParseException
	 */
	public HttpResponse getPromptHtml(final String url, final HttpRequest request) throws ParseException
	{
		HttpResponse promptResponse;

		// Returns null when no prompt page is configured.
		if (promptHtml != null)
		{
			promptResponse = promptHtml.getPromptHtml(url, request);
		}
		else
		{
			promptResponse = null;
		}

		return promptResponse;
	}

	public NonSecureDCPRetryPromptHtmlConfig getPromptHtmlForRequest(final String requestUrl, final HttpRequest request)
	{
		NonSecureDCPRetryPromptHtmlConfig result = null;

		// Without matchers, or without a prompt page, no request gets a prompt.
		if ((retryableRequests != null) && (promptHtml != null))
		{
			// A null request is matched with null headers and body instead of failing.
			String headers = request == null ? null : request.getHeadersString();
			String body = request == null ? null : request.getBodyString();
			// The host is always part of the match.
			boolean matchHost = true;

			// check if the request matches any request category
			for (RequestMatcherConfig requestConfig : retryableRequests)
			{
				// The first matching entry stops the search. Any match returns the same shared
				// prompt config.
				if (requestConfig.isMatch(matchHost, requestUrl, headers, body))
				{
					result = promptHtml;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * @return the retryable request matchers
	 */
	public RequestMatcherConfig[] getRetryableRequests()
	{
		return retryableRequests;
	}

	/**
	 * @param promptHtml
	 *            the promptHtml to set
	 */
	public void setPromptHtml(NonSecureDCPRetryPromptHtmlConfig promptHtml)
	{
		this.promptHtml = promptHtml;
	}

	public void setRetryableRequests(final RequestMatcherConfig[] retryableRequests)
	{
		// Stores a copy so later edits to the caller's array do not alter matching. Null input
		// throws NullPointerException.
		this.retryableRequests = retryableRequests.clone();
	}

	@Override
	public void validate()
	{
		if (retryableRequests != null)
		{
			// verify that the request selectors can be precompiled and matched
			for (RequestMatcherConfig config : retryableRequests)
			{
				config.validate();
			}

			if (promptHtml == null) throw new IllegalArgumentException("promptHtml must be configured");

			promptHtml.validate();
		}
	}
}
