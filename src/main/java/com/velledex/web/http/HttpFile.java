/*
 * Holds one HTTP request with its URL and sends it through its own AndroidHttpRequester. The
 * session is opened lazily on the first request from the URL's protocol, host and port plus the
 * stored credentials. setAuth, setAsync and the setRequest variants close it, so the next request
 * reopens with the new values. request takes the body length from setMaxBody or else from the
 * request body, and hands the session, request, flag mask and callback to the requester.
 */
package com.velledex.web.http;

import com.velledex.nativelib.NativeException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequesterAPI.Flag;
import com.velledex.web.http.HttpRequesterAPI.HttpRequestCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

import org.w3c.dom.Element;

public class HttpFile implements HttpFileAPI {
    /**
     * Each HttpFile has its own requester. Because openSession stores the target on it, the
     * session opened by this file decides the host and port used by its requests.
     */
    private final HttpRequesterAPI HTTPAPI = new AndroidHttpRequester();
    private HttpRequestCallback _callback = null;
    private boolean _isAsync;
    /**
     * -1 means take the body length from the request; a HEAD request sets 0.
     */
    private int _maxBody = -1;
    /**
     * The URL's explicit port, or the protocol's default when none is given (80 for http).
     */
    private int _port;
    private String _pw;
    private HttpRequest _req;
    private HttpSessionAPI _session;
    private URL _url;
    private String _user;

    public HttpFile() {
    }
    
    public HttpFile(String url) throws MalformedURLException {
        try {
            setRequest("GET", url, null, null);
        } catch (ParseException e) {
            assert false;
        }
    }
    
    public HttpFile(String method, String url, HttpRequest req) throws MalformedURLException {
        setRequest(method, url, req);
    }
    
    public HttpFile(String method, String url, String type, byte[] content) throws MalformedURLException, ParseException {
        setRequest(method, url, type, content);    
    }
    
    /**
     * Uses the element's href as a GET; DOM returns an empty string for a missing attribute, so
     * that case raises NotFoundException.
     */
    public HttpFile(Element elem) throws NotFoundException, MalformedURLException {
        String url = elem.getAttribute("href");
        if (url.length() == 0) {
            throw new NotFoundException("No href found: " + elem);
        } else {
            try {
                setRequest(url);
            } catch (ParseException e) {
                assert false;
            }
        }
    }

    /**
     * Opens at most one session; the lock keeps two concurrent first requests from opening two.
     */
    private void open() {
        synchronized (this) {
            if (_session == null) {
                _session = HTTPAPI.openSession(_url.getProtocol(),
                                               _url.getHost(),
                                               _port,
                                               _user,
                                               _pw,
                                               _isAsync);
            }
        }
    }
    
    private void setUrl(String url) throws MalformedURLException {
        _url = new URL(url);
        if (_url.getPort() == -1) {
            _port = _url.getDefaultPort();
        } else {
            _port = _url.getPort();
        }
    }

    /**
     * Also run by finalize; after it, the next request opens a fresh session.
     */
    public void close() {
        synchronized (this) {
            if (_session != null) {
                _session.close();
                _session = null;
            }
        }
    }

    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    public HttpRequest getRequest() {
        return _req;
    }

    public String getUrl() {
        return _url.toString();
    }

    public String getUser() {
        return _user;
    }

    public boolean isAsync() {
        return _isAsync;
    }

    /**
     * The body length is _maxBody if it is set, else the body's length, else 0; a 12-byte POST
     * body with _maxBody at -1 sends 12 bytes, and a HEAD with 0 sends none.
     */
    public HttpResponse request(final long timeoutMs,
                                final HttpRequestCallback callback,
                                final Flag... flags) throws NativeException, ParseException, TimeoutException {
        assert _req != null;
        open();
        return HTTPAPI.request(_session,
                               _req,
                               timeoutMs,
                               Flag.createMask(flags),
                               callback,
                               (_maxBody != -1) ? _maxBody : ((_req.getBody() == null) ? 0 : _req.getBody().length));
    }

    public HttpResponse request(final long timeoutMs, final Flag... flags) throws NativeException,
                                                                         ParseException,
                                                                         TimeoutException {
        // Uses the callback from setCallback, which is null until set.
        return request(timeoutMs, _callback, flags);
    }

    public void setAsync(boolean isAsync) {
        _isAsync = isAsync;
        close();
    }

    public void setAuth(String user, String pw) {
        // A null or empty user is stored as null, which the requester treats as no credentials.
        _user = (user == null) || (user.length() <= 0) ? null : user;
        _pw = pw;
        close();
    }

    public void setCallback(HttpRequestCallback callback) {
        _callback = callback;
    }

    public void setMaxBody(int maxBody) {
        _maxBody = maxBody;
    }

    public void setProxyAuth(String user, String pw) {
        // Goes straight to the requester without closing the session, and only matters once the
        // requester has a non-direct proxy.
        HTTPAPI.setProxyAuth(user, pw);
    }

    public void setRequest(String url) throws MalformedURLException, ParseException  {
        setRequest("GET", url, null, null);
    }

    /**
     * Keeps the caller's request object itself, so later changes to it reach the next request.
     */
    public void setRequest(String method, String url, final HttpRequest req) throws MalformedURLException {
        close();
        setUrl(url);
        _req = req;        
        if (method.equalsIgnoreCase("HEAD")) {
            setMaxBody(0);
        }
    }

    public void setRequest(String method, 
                           String url,
                           String type,
                           byte[] body) throws MalformedURLException,
                                                             ParseException {
        // The URL is parsed first so that _url.getFile() supplies the path and query for the new
        // request's URI; the three-argument setRequest then parses it again and closes the
        // session.
        setUrl(url);
        setRequest(method, url, new HttpRequest(method, _url.getFile(), type, body));
    }

    public String toString() {
        return _req.toString();
    }
}
