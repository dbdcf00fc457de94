/*
 * Builds a response from a cached one, copying its status line and body and annotating its headers
 * with the request URL, the method and the old hash taken from CachedInfo.
 */
package com.velledex.cache.util;

import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.text.ParseException;

public class MoboCustomHttpResponse extends HttpResponse 
{
    private static final long serialVersionUID = -5614153733162629995L;
    
    public MoboCustomHttpResponse(String method,
            HttpResponse cachedResponse,
            CacheRequestHandleMap.CachedInfo cachedInfo)
            throws ParseException
    { 
        // Headers and body are passed as null here and set right after from the cached response.
        super(cachedResponse.getStatusLine().getStatusCode(),
                cachedResponse.getStatusLine().getReasonPhrase(),
                null,
                null);
        setHeaders(processHeaders(method, cachedResponse, cachedInfo));
        setBody(cachedResponse.getBody());
    }

    private static  HttpHeaders processHeaders(String method, HttpResponse cachedResponse,
            CacheRequestHandleMap.CachedInfo cachedInfo)
    {
        // With null cachedInfo the cached headers come back untouched. URL and method are filled
        // only when absent, while a non-null old hash always overwrites the hash header. Values
        // are set on the object returned by cachedResponse.getHeaders(), and that object becomes
        // this response's headers.
        HttpHeaders result = null;
        if (cachedInfo != null)
        {
            if (cachedResponse.getHeaders().getValue(HttpHeaderType.MOBO_REQUEST_URL) == null)
            {
                cachedResponse.getHeaders().setValue(HttpHeaderType.MOBO_REQUEST_URL,
                    cachedInfo.getUrl());
            }
            if (cachedResponse.getHeaders().getValue(HttpHeaderType.MOBO_REQUEST_METHOD) == null)
            {
                cachedResponse.getHeaders().setValue(HttpHeaderType.MOBO_REQUEST_METHOD, 
                    method);
            }
            String oldHash = cachedInfo.getOldHash();
            if (oldHash != null)
            {
                cachedResponse.getHeaders().setValue(HttpHeaderType.MOBO_HASHCODE, oldHash);
            }
        }
        result = cachedResponse.getHeaders();
        return result;
    }
}
