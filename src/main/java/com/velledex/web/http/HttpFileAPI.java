/*
 * Declares an HTTP request target that is configured first (URL, method, body, credentials,
 * callback, body length) and then sent with request, which returns the parsed HttpResponse. In
 * HttpFile, changing the URL, credentials or async mode closes the open session so the next
 * request reopens it.
 */
package com.velledex.web.http;

import com.velledex.nativelib.NativeException;
import com.velledex.web.http.HttpRequesterAPI.Flag;
import com.velledex.web.http.HttpRequesterAPI.HttpRequestCallback;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

public interface HttpFileAPI {
    public void close();

    public HttpRequest getRequest();

    public String getUrl();

    public String getUser();

    public boolean isAsync();

    public HttpResponse request(final long timeoutMs,
                                final HttpRequestCallback callback,
                                final Flag... flags) throws NativeException,
                                                      ParseException,
                                                      TimeoutException;

    /**
     * Sends with the callback stored by setCallback.
     */
    public HttpResponse request(final long timeoutMs, final Flag... flags) throws NativeException,
                                                                          ParseException,
                                                                          TimeoutException;

    public void setAsync(boolean isAsync);

    public void setAuth(String user, String pw);

    public void setCallback(HttpRequestCallback callback);
    
    /**
     * Overrides the body length handed to the requester; -1 uses the
     * length of the request body.
     * 
     * @param maxBody
     *            the body length to use, or -1
     */
    public void setMaxBody(int maxBody);

    public void setProxyAuth(String user, String pw);

    /**
     * Sets up a GET for the URL with no content type or body.
     */
    public void setRequest(String url) throws MalformedURLException, ParseException;

    /**
     * Sets the method and URL together with a prepared request; in HttpFile a HEAD method also
     * sets the body length to 0.
     */
    public void setRequest(String method, String url, final HttpRequest req) throws MalformedURLException;

    public void setRequest(String method, String url, String type, byte[] body) throws MalformedURLException,
                                                                                       ParseException;

}
