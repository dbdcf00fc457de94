/*
 * Represents an HTTP request as a parsed request line on top of the header-and-body message. A
 * request can be built from a stream, from a string holding the request line and headers, or from
 * a method and URI. addIncrementalData drives the incremental path: it reads the request line,
 * then the headers, then the body, and returns false whenever input runs out, so the caller calls
 * again with more data and the same work vars. The nested HttpRequestLine parses or builds the
 * first line, keeping both the URL as given and a normalized path. When a chunked body completes,
 * the headers are rewritten to describe the de-chunked body.
 */
package com.velledex.web.http;

import com.velledex.web.net.UrlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * This class encapsulates an HTTP request.
 *
 */
public class HttpRequest extends HttpMessage implements Cloneable {
    
    private static final long serialVersionUID = -2134239317032186488L;
    /**
     * Set by every constructor except the no-argument one; getHeadersString dereferences it, so it
     * must be set before that call.
     */
    private HttpRequestLine _requestLine;
    /** true, if headers are complete. */
    private boolean headersComplete = false;

    /**
     * Leaves the request line unset and the headers empty; addIncrementalData fills them in.
     */
    public HttpRequest() {
    }

    /**
     * Constructs a request using streams for input data.
     * @param inStream streaming data to populate the request with.
     * @throws IOException deals with invalid HTTP requests.
     * @throws ParseException thrown when not able to parse headers.
     */
    public HttpRequest(final InputStream inStream) throws IOException, ParseException {
        // The first raw line is decoded with the header charset before the headers are parsed, and
        // then the body is read to end of stream.
        setRequestLine(new String(HttpUtils.readRawLine(inStream), DEFAULT_CHARSET));
        setHeaders(inStream);
        setBody(inStream);
    }

    /**
     * Constructor accepting the request line and headers as a single string.
     * @param urlEncodedParsedRequest request line and headers separated by "\r\n".
     * @throws ParseException when not able to parse headers.
     */
    public HttpRequest(final String urlEncodedParsedRequest) throws ParseException {
        this( urlEncodedParsedRequest, false );
    }

    /**
     * A short constructor useful for creating requests.
     * @param _method HTTP _method to use.
     * @param _uri the requested resource.
     */
    public HttpRequest(final String _method, final String _uri) {
        // Uses DEFAULT_VERSION; the headers start empty from the parent constructor.
        setRequestLine(_method, _uri);
    }

    /**
     * A full constructor useful for creating requests and passing all parameters.
     * @param _method HTTP _method to use.
     * @param _uri the requested resource.
     * @param headerString headers to set, separated by "\r\n"
     * @param _body the body of the request.
     * @throws ParseException thrown if headers fail to parse.
     */
    public HttpRequest(final String _method, final String _uri, final String headerString, final byte[] _body ) throws ParseException {
        // Headers are parsed and the body array stored before the request line is built from the
        // method and URI.
        super( headerString, _body);
        setRequestLine(_method, _uri);
    }

    /**
     * Constructor accepting request data, optionally Java-escaped.
     * @param stream request line and headers, separated by "\r\n".
     * @param urlEncodedData whether given string is Java-escaped.
     * @throws ParseException thrown if headers fail to parse.
     */
    public HttpRequest(String stream, boolean urlEncodedData) throws ParseException {
        // Java escape sequences are unescaped first, so an escaped CR LF becomes a real line break
        // before the split.
        if (urlEncodedData) stream = StringEscapeUtils.unescapeJava(stream);

        // Splits only at the first CRLF: "GET / HTTP/1.1\r\nHost: a\r\nX: b" gives the request
        // line and "Host: a\r\nX: b"; a string with no CRLF gives one element, and reading
        // headerTokens[1] then throws ArrayIndexOutOfBoundsException.
        final String[] headerTokens = stream.split("\r\n", 2);

        setRequestLine(headerTokens[0]);
        setHeaders(headerTokens[1], DEFAULT_CHARSET);
    }

    /**
     * Adds data to this object incrementally: the request line, then the headers, then the body.
     *
     * @param inReader reader to read input from
     * @param inc working vars for incremental reading
     * @param logger for debug messages
     * @param bodyReader handler used for reading a body that is not chunked
     * @return true if the request is complete
     * @throws IOException if an I/O error occurs.
     * @throws ParseException if the request line or headers fail to parse.
     */
    public boolean addIncrementalData( final InputStream inReader, IncrementalWorkVars inc, final Logger logger, IncrementalBodyHandlerAPI bodyReader ) throws IOException, ParseException {
        // Each stage runs only until it is done; the flags persist, so repeated calls with more
        // input pick up at the first unfinished stage.
        if ( !haveRequestLine ) {
            haveRequestLine = setStatusLineIncremental( inReader, DEFAULT_CHARSET );
            if ( !haveRequestLine ) {
                return false;
            }

            // Parses the line buffered by setStatusLineIncremental, then clears the fragment.
            setRequestLine( requestLineFragment );
            requestLineFragment = "";

            if ( logger.isDebugEnabled() )
                logger.debug( "HttpRequest.addIncrementalData: Request Line: " + getRequestLine());
        }

        if ( !headersComplete ) {
            // Assigns this class's own headersComplete field, which hides the inherited one;
            // isHeadersComplete, setHeadersComplete and reset use this field as well.
            headersComplete = setHeadersIncremental( inReader );
            if ( !headersComplete ) return false;

            if ( logger.isDebugEnabled() )
                logger.debug( "addIncrementalData: Headers complete: " + getHeadersString() );
        }

        // inc belongs to the caller and carries body state between calls, so the same object must
        // be passed on every call for one request.
        inc = setBodyIncremental( inReader, inc, logger, bodyReader );

        //a de-chunked body gets a Content-Length instead of the Transfer-Encoding header
        if ( inc.isRequestComplete() ) {
            if ( inc.isChunked() ) {
                // Example: chunks of 5 and 3 bytes end with Transfer-Encoding removed and
                // Content-Length set to 8, matching the de-chunked body.
                getHeaders().remove(HttpHeaders.HttpHeaderType.TRANSFER_ENCODING);
                if ( logger.isDebugEnabled() ) logger.debug( "HttpRequest.addIncrementalData: 'Removed the Transfer-Encoding header'" );
                getHeaders().setValue( HttpHeaders.HttpHeaderType.CONTENT_LENGTH, Integer.toString(inc.getBodyLength()));
            }
        }

        return inc.isRequestComplete();
    }

    @Override
    public HttpRequest clone() {
        // Shallow copy through HttpMessage.clone, so the clone shares the same HttpRequestLine
        // object.
        return (HttpRequest) super.clone();
    }

    /**
     * Gets the full headers String as a part of _headers and request line.
     * @return request line and headers string.
     */
    public String getHeadersString() {
        return getHeadersString( false );
    }

    /**
     * Get a complete String of the _headers, including request line.
     * @param escapedValues when true, the request line shows the URL as given instead of only its file part
     * @return headers string.
     */
    public String getHeadersString(final boolean escapedValues) {
        final StringBuilder sb = new StringBuilder();
        // The request line string already ends in CRLF; an extra CRLF is appended after the header
        // text.
        sb.append(_requestLine.toString(escapedValues)).append( getHeaders().toString() ).append( "\r\n" );
        return sb.toString();
    }

    /** Gets the field _requestLine. @return _requestLine. */
    public HttpRequestLine getRequestLine() {
        return _requestLine;
    }

    /**
     * Indicates if headers are complete.
     * @return true if complete, or false otherwise.
     */
    @Override
    public boolean isHeadersComplete() {
        return headersComplete;
    }

    /**
     * Resets the body complete, headers complete and request line flags.
     */
    public void reset() {
        // Clears only the flags; headers, body, request line and any partly read line or body
        // buffer are left as they are.
        bodyComplete = false;
        headersComplete = false;
        haveRequestLine = false;
    }

    /***
     * Marks headers as complete or not.
     * @param headersComplete true if the headers are complete
     */
    public void setHeadersComplete(final boolean headersComplete) {
        this.headersComplete = headersComplete;
    }

    /**
     * Sets the request line directly.
     * @param _requestLine request line to set.
     */
    public void setRequestLine( final HttpRequestLine _requestLine) {
        this._requestLine = _requestLine;
    }

    /**
     * Sets the _requestLine by parsing the given string.
     * @param _requestLine request line to set (getMethod uri HTTP/[x.y]).
     * @throws ParseException thrown when not able to parse the request line.
     */
    public void setRequestLine( final String _requestLine) throws ParseException {
        // Throws ParseException if the line does not match HttpRequestLine.PATTERN.
        this._requestLine = new HttpRequestLine(_requestLine);
    }

    /**
     * Sets the request line using the default HTTP version.
     * @param _method HTTP _method to use.
     * @param _uri the requested resource.
     */
    public void setRequestLine(final String _method, final String _uri) {
        this._requestLine = new HttpRequestLine(_method, _uri, DEFAULT_VERSION);
    }

    /**
     * Sets the request line.
     * @param _method HTTP GET/POST _method.
     * @param _uri the requested resource.
     * @param _version HTTP version of the protocol to use (normally 1.1).
     */
    public void setRequestLine(final String _method, final String _uri, final String _version) {
        this._requestLine = new HttpRequestLine(_method, _uri, _version);
    }

    /**
     * Gets a String representation of the request line and the whole message.
     * @return the request line followed by the headers and the _body.
     */
    @Override
    public String toString() {
        // The request line ends in CRLF, so the header text starts on the next line.
        return _requestLine + super.toString();
    }

    /**
     * <p>Class for holding and representing an HTTP request line, which in turn consists of
     * an HTTP _method, _uri which serves to identify the resource upon which to apply the
     * request, and that will also define the version of the protocol being used.</p>
     * <p/>
     * <p><i>RFC2616</i> (Section 5.1):</p>
     * <blockquote>The Request-Line begins with a _method token, followed by the
     * _uri and the protocol version, and ending with CRLF. The elements are separated
     * by SP characters. No CR or LF is allowed except in the final CRLF sequence...
     * </blockquote>
     * <pre>Request-Line = Method uri HTTP-Version CRLF</pre>
     * <blockquote><code>Method</code> is part of <code>_requestLine</code></blockquote>
     * <blockquote><code>uri</code> is part of <code>_requestLine</code></blockquote>
     * <blockquote><code>HTTP-Version</code> is part of <code>_requestLine</code></blockquote>
     * <blockquote><code>CRLF</code> is the final "\r\n."</blockquote>
     * <p>&nbsp;</p>
     * <p>For example:</p>
     * <pre>Request-Line = "GET" "/index.html" "HTTP1.1" "\r\n"</pre>
     *
     */
    public static class HttpRequestLine {
        /** The RegExp pattern. */
        public static final Pattern PATTERN = Pattern.compile("([^\\s]+) (.+) (HTTP/\\d\\.\\d)[\\r\\n]*");

        /** The requested HTTP _method. */
        private final String _method;
        /**
         * Caches the last string built by toString; it is rewritten on every call.
         */
        private String _full = null;
        /**
         * True when the normalized URL does not start with '/', in which case _uri holds the
         * result of hrefToFile.
         */
        private boolean fullyQualifiedUrl = false;
        /** The HTTP version. */
        private final String _version;

        /**
         * The URL exactly as given, before normalization; toString builds its output from this,
         * not from _uri.
         */
        private String url = null;
        /** The requested _uri. */
        private final String _uri;

        /**
         * Constructs a new line, automatically parsing the given string and populating
         * a new instance of this class with the parse results.
         * @param _requestLine String from which a headers will be read
         * @throws ParseException header exception thrown when no match can be found
         *                        target regular expression
         */
        public HttpRequestLine(final String _requestLine) throws ParseException {
            // errLocation is 1 while reading the method, 2 for the URI and 3 for the version; it
            // becomes the ParseException offset if a step throws.
            int errLocation = 1;
            // Example: "GET /a HTTP/1.1\r\n" gives method GET, URL /a and version HTTP/1.1; the
            // greedy middle group allows spaces, so "GET /a b HTTP/1.1" gives URL "/a b".
            Matcher matcher = PATTERN.matcher(_requestLine);
            if (!matcher.matches())
                throw new ParseException("Unable to parse request line: " + _requestLine, 0);
            else {
                try {
                    this._method = matcher.group(1);
                    errLocation ++;

                    url = matcher.group(2);
                    String urlLocal = UrlHelper.normalizeUri( url );
                    // Normalized text that does not start with '/' is passed through hrefToFile
                    // and flagged as fully qualified.
                    if ( !urlLocal.startsWith("/") ) {
                        urlLocal = UrlHelper.hrefToFile( urlLocal );
                        fullyQualifiedUrl = true;
                    } else {
                        fullyQualifiedUrl = false;
                    }
                    this._uri = urlLocal;
                    errLocation ++;

                    this._version = matcher.group(3);
                } catch (Exception e) {
                    assert false;
                    throw new ParseException("Unable to parse request line: " + _requestLine, errLocation);
                }

                // Groups of a successful match are not null, so in practice this rejects a null
                // URI from hrefToFile, with offset 0.
                if ( _method == null || _uri == null || _version == null ) {
                    throw new ParseException("Unable to parse request line: " + _requestLine, 0);
                }
            }
        }

        /**
         * Constructs a fresh line with
         * @param _method desired HTTP _method to use (i.e. GET, HEAD, POST)
         * @param _url URL to act upon
         * @param _version HTTP version of the protocol to use (i.e. 1.1)
         */
        public HttpRequestLine(final String _method, final String _url, final String _version) {
            // Unlike the parsing constructor, this one does not check the method or version
            // format; nulls are caught only when assertions are enabled.
            assert _method != null && _url != null && _version != null;
            this._method = _method;
            this.url = _url;
            String urlLocal = UrlHelper.normalizeUri( _url );
            if ( !urlLocal.startsWith("/") ) {
                urlLocal = UrlHelper.hrefToFile( urlLocal );
                fullyQualifiedUrl = true;
            } else {
                fullyQualifiedUrl = false;
            }
            this._uri = urlLocal;
            this._version = _version;
        }

        /**
         * Gets the field _method. @return _method.
         */
        public String getMethod() {
            return _method;
        }

        /**
         * Gets the field _uri. @return _uri.
         */
        public String getUri() {
            return _uri;
        }

        /**
         * Gets the HTTP request-line URL. @return url.
         */
        public String getUrl() {
            return url;
        }

        /**
         * Gets the field _version. @return _version.
         */
        public String getVersion() {
            return _version;
        }

        /**
         * Test if the URL in the request-line is fully qualified.
         * @return true if fully qualified, or false otherwise.
         */
        public boolean isFullyQualifiedUrl() {
            return fullyQualifiedUrl;
        }

        @Override
        public synchronized String toString() {
            return this.toString( false );
        }

        /**
         * Gets a String representation of this line.
         * @param escapedValues when true, the URL is written as given instead of only its file part.
         * @return string representation of object.
         */
        public synchronized String toString(final boolean escapedValues) {
            try {
                URL urlObj = new URL(this.url); // if already a fully qualified _uri
                if (urlObj.getFile().isEmpty() == true && !escapedValues) {
                    _full = _method + " / " + _version + "\r\n";
                } else {
                    _full = _method + " " + (escapedValues ? this.url : urlObj.getFile()) + " " + _version + "\r\n";

                }
            } catch (MalformedURLException e) {
                _full = _method + " " + this.url + " " + _version + "\r\n";
            }
            return _full;
        }
    }
}
