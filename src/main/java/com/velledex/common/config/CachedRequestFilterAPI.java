package com.velledex.common.config;

import com.velledex.web.http.HttpRequest;

import java.text.ParseException;

/**
 * Filters a request down to the parts that make up its cache lookup key.
 */
public interface CachedRequestFilterAPI
{
	HttpRequest apply(HttpRequest request) throws ParseException;
}
