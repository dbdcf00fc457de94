package com.velledex.cache.protocol;

import com.velledex.common.cache.authentication.ClientCredentials;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.net.UrlHelper;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * OpenCacheRequest parses out all of the request data from the data sent to
 * the http_open_cache native. Just like the name implies, it represents a <i>request</i>
 * made by the client to the cache.
 *
 */
public class OpenCacheRequest
{
    private static final Logger _logger =
      MoboLogger.INSTANCE.getLogger(OpenCacheRequest.class.getName());
    
    // maximum length for debug message body output
    private static final int MAX_LOGLEN_BODY = 1024;
    
    private final long _hinternetHandle;
    
    private final long _connectionHandle; 
    
    /** The http url for the request, i.e. the url to fetch */
    private final String _url;
    
    /** The headers to use for this request */
    private final String _headers;
    
    /** The HttpRequest object for this request */
    private final HttpRequest _httpRequest;
    
    /** The cache option flags */
    private final int _cacheOptionFlags;
    
    private final ClientCredentials _credentials;

    /** flag if the open_cache request has logged itself */
    private boolean _loggedRequest = false;
  
    /**
     * OpenCacheRequest construtor.
     * @param hinternetHandle the hinternet handle
     * @param connectionHandle the connection handle
     * @param url the url of the request
     * @param username the user name for the request
     * @param password the password for the request
     * @param clientHeaders the string that represents the client headers
     * @param body the byte[] that represents the request body
     * @param cacheOptionFlags the flags that represent the cache options
     */
    public OpenCacheRequest
    (long hinternetHandle, long connectionHandle, String url,
     String username, String password, String clientHeaders, byte[] body,
     int cacheOptionFlags)
     throws ParseException
    {
        _hinternetHandle = hinternetHandle;
        _connectionHandle = connectionHandle;

        // a space may appear in the URL; we get around the
        // issue by having the url encoded
        // first check to see if a space is in the string at all
        String escapedUrl = url;
        // Escaping runs only when the URL has a space after its first character; otherwise it is
        // stored unchanged.
        if (url.indexOf(' ') > 0)
        {
            try
            {
                escapedUrl = UrlHelper.escapePath(url);                
            }
            catch (UnsupportedEncodingException uee)
            {
                // should never happen
                _logger.debug(uee, uee);
                // On encoding failure the unescaped URL is kept.
                escapedUrl = url;
            }                
        }
        
        _url = escapedUrl;
    
        if (_logger.isDebugEnabled())
        {
            _logger.trace("openCacheRequest:  " + _url);
        }
        
        _headers = clientHeaders;
        _httpRequest = new HttpRequest(clientHeaders);
        _httpRequest.setBody(body);
        _cacheOptionFlags = cacheOptionFlags;
        
        // Credentials get the URL as passed in, not the escaped _url.
        _credentials = new ClientCredentials(url, username, password,
                                             clientHeaders, body);
    }
    
    public int getCacheOptionFlags() { return _cacheOptionFlags; }
    public long getConnectionHandle() { return _connectionHandle; }
    public final ClientCredentials getCredentials() { return _credentials; }
    public final String getHeaders() { return _headers; }
    public long getHinternetHandle() { return _hinternetHandle; }
    public final HttpRequest getHttpRequest() { return _httpRequest; }
    public boolean getLoggedRequest() { return _loggedRequest; }
    public final String getUrl() { return _url; }

    /**
     * Returns a string appropriate for logging to the MoboLogger. The returned
     * string contains all data for the openCache request.
     * @param hasPreferences a boolean flag if the cache engine has been
     * initialized. That is, whether we have user preferences to decide whether
     * we're allowed to include unencrypted passwords in the log.
     * @return the logging information
     */
    public String getLogMsg(boolean hasPreferences)
    {
        // Hide the url at INFO level (or higher) unless debugging or
        // preferences are available (*after* cache engine has been initialized)
        String url = (! DebugHelper.IS_DEBUG &&
        				_logger.getEffectiveLevel().isGreaterOrEqual(Level.INFO) &&
        				!hasPreferences) ?
                     "<url>" : _url;
        // A null body counts as length 0.
        int bodyLen = (_httpRequest.getBody() != null ? _httpRequest.getBody().length :
                       0);
        // Sized for the URL plus about 120 characters for the other fields; the builder grows if
        // more is needed.
        StringBuilder retval = new StringBuilder(url.length() + 120);
        
        // The handle is printed as at least 8 zero-padded hex digits, e.g. 255 gives 000000ff. The
        // password itself is never appended, only "<pwd>" when it is non-empty.
        retval.append("openCache(").
          append(String.format("%08x", _hinternetHandle)).append(", ").
          append(_connectionHandle).append(", ").
          append(this.getHttpRequest().getRequestLine().getMethod()).
          append(" ").append(url).append(", ").
          append(_credentials.getUsername()).append(
            (_credentials.getPassword().length() > 0) ? ", <pwd>" : "").
          append(", hdrLen=").append(_headers.length()).append(", bodyLen=").
          append(bodyLen).append(", cacheOptionFlags=").
          append(_cacheOptionFlags);
        
        // Headers and body are appended only at DEBUG or TRACE.
        if (! _logger.getEffectiveLevel().isGreaterOrEqual(Level.INFO))
        {
            // debug logs headers and body; trace logs all body bytes including
            // posted content which might include passwords and other personal
            // info ... important to exclude this from the INFO level
            retval.append(", ").append(_headers).append(", ");
            // Inside this branch only DEBUG truncates. Example: a 3000-byte body shows its first
            // 1024 bytes and then " ...[1976 more bytes]"; TRACE shows all 3000.
            if (_logger.getEffectiveLevel().isGreaterOrEqual(Level.DEBUG) &&
            		bodyLen > MAX_LOGLEN_BODY)
            {
                bodyLen = MAX_LOGLEN_BODY;
            }
            
            if (bodyLen > 0)
            {
                // Decoded with the platform default charset; a cut at MAX_LOGLEN_BODY can split a
                // multibyte character.
                retval.append(new String(_httpRequest.getBody(), 0, bodyLen));
                if (bodyLen < _httpRequest.getBody().length)
                {
                    retval.append(" ...").
                      append("[").
                      append(_httpRequest.getBody().length - bodyLen).
                      append(" more bytes]");
                }
            }
        }
        retval.append(")");
        
        return retval.toString();
    }
    
    /**
     * indicates whether there's data associated with the request
     * @return true if there's a post body, false otherwise
     */
    public boolean hasPostBody()
    {
        // A null body and an empty body both mean there is no post body.
        return (_httpRequest.getBody() != null) &&
               (_httpRequest.getBody().length > 0);
    }

    /**
     * Logs itself to the MoboLogger
     */
    public void log()
    {
        // Logs only when the effective level is below WARN. Passing false means the URL is shown
        // as <url> unless this is a debug build or the level is below INFO.
        if (! _logger.getEffectiveLevel().isGreaterOrEqual(Level.WARN))
        {
            // Set only when the message is actually written.
            _loggedRequest = true;
            _logger.info(getLogMsg(false));
        }
    }
    
    /**
     * Returns a string that represents this object. Useful for debugging/
     * logging and testing.
     * @return a string that represents this object. Useful for debugging/
     * logging and testing
     */
    public String toString()
    {
        return "OpenCacheRequest: " +
               this.getHttpRequest().getRequestLine().getMethod() + " " +
               this.getUrl();
    }
}
