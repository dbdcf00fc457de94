/*
 * Holds an HTTP message as a header set plus a byte body, and builds it either all at once from a
 * stream or string, or piece by piece as data arrives. On the blocking path the headers are parsed
 * first and the rest of the stream becomes the body. On the incremental path a subclass calls
 * setStatusLineIncremental, then setHeadersIncremental, then setBodyIncremental again and again,
 * and IncrementalWorkVars carries chunk and length state between calls. Bytes read incrementally
 * wait in a private buffer until a complete non-chunked body is copied into _body or a getter
 * first asks for it. Body text is decoded with the Content-Type charset, falling back to
 * ISO-8859-1.
 */
package com.velledex.web.http;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.HttpHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A base class from which an HTTP message can be extended (i.e. requests and responses
 * can extend this).
 *
 */
public abstract class HttpMessage implements Serializable, Cloneable {
    /** Default charset used for headers. */
    public static final Charset DEFAULT_CHARSET = HttpHeaders.DEFAULT_CHARSET;
    /** Default charset used for the body when the headers specify none. */
    private static Charset DEFAULT_CHARSETOBJ_BODY = null;

    static {
        // Resolves the body fallback charset once at class load; if the lookup throws it falls
        // back to the header charset, and then to the platform default.
        try {
            DEFAULT_CHARSETOBJ_BODY = Charset.forName("ISO-8859-1");
        } catch (Exception e) {
            try {
                DEFAULT_CHARSETOBJ_BODY = DEFAULT_CHARSET;
            } catch (Exception e1) {
                DEFAULT_CHARSETOBJ_BODY = Charset.defaultCharset();
            }
        }
    }

    /** This is the legacy default body charset. */
    public static final String DEFAULT_CHARSET_BODY = "ISO-8859-1";
    /** Default HTTP version. */
    public static final String DEFAULT_VERSION = "HTTP/1.1";
    /** Max stored body length. */
    public static final int MAX_BODYSTRING_LENGTH = 5 * 1024 * 1024; // 5 MB

    /**
     * Get a trimmed up body string from a body buffer.
     * @param _body body to convert to a trimmed up body string
     * @return a trimmed up body string
     */
    public static String bodyToString(final byte[] _body ) {
        // Caps decoding at MAX_BODYSTRING_LENGTH bytes, so a 6 MB body yields text for only its
        // first 5,242,880 bytes; this overload decodes with the header charset, not the
        // Content-Type charset.
        final int len = Math.min(_body.length, MAX_BODYSTRING_LENGTH);
        return new String( _body, 0, len, DEFAULT_CHARSET );
    }

    /**
     * Get a trimmed up body string from a body buffer.
     * @param _body body to convert to a trimmed up body string
     * @return a trimmed up body string
     */
    public static String bodyToString(final byte[] _body, Charset charset) {
        // Same cap as above but with the caller's charset; the cut can fall inside a multi-byte
        // character, which String decoding turns into a replacement character.
        final int len = Math.min(_body.length, MAX_BODYSTRING_LENGTH);
        return new String( _body, 0, len, charset );
    }

    /**
     * Gets the Charset from the message headers.
     * @param _headers the headers to scan.
     * @return the charset given by Content-Type, or the default body charset if none (or an unsupported one) is specified.
     */
    public static Charset getCharset(final HttpHeaders _headers ) {
        // Only a single charset parameter is used: zero or several values, or a name that
        // Charset.forName rejects with an illegal or unsupported charset exception (both runtime
        // exceptions), fall through to the default body charset.
        List<String> cstList = _headers.getSubValues(HttpHeaders.HttpHeaderType.CONTENT_TYPE, "charset");
        if ( cstList.size() == 1 ) {
            try {
                return Charset.forName(cstList.get(0));
            } catch (RuntimeException ise) {
                //do nothing
            }
        }

        return DEFAULT_CHARSETOBJ_BODY;
    }

    /**
     * Checks if the message body is chunked or not.
     * @param _headers the headers to check for transfer-encoding.
     * @return true if the message body is chunked, false otherwise.
     */
    public static boolean isBodyChunked(final HttpHeaders _headers) {
        final String transferEncoding = _headers.getHeaderLine(HttpHeaders.HttpHeaderType.TRANSFER_ENCODING);
        // A substring test, so a value such as "gzip, chunked" also counts as chunked; a missing
        // header returns false.
        return ((transferEncoding != null) && transferEncoding.contains("chunked"));
    }

    /** The headers. */
    protected HttpHeaders _headers;
    /** The body. */
    protected byte[] _body;
    private static final long serialVersionUID = 3600560687983046825L;

    //fields used for incremental reading of message
    /** true, if get-method has been parsed. */
    protected boolean haveRequestLine = false;
    /** current working requestLine fragment. */
    protected String requestLineFragment = "";
    /** current working fragment. */
    protected String lastLineFragment = "";
    /**
     * Collects the raw bytes of the first line across calls to setStatusLineIncremental until a
     * newline arrives; it is cleared once a line is complete.
     */
    private ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();

    /** true, if headers are complete. */
    protected boolean headersComplete = false;
    //this field used for incremental reading of message as well as null vs. empty body
    private ByteArrayOutputStream buf;
    /** true, if body is complete. */
    protected boolean bodyComplete = false;

    /**
     * Constructor.
     */
    public HttpMessage() {
        // Starts with an empty header set so that getCharset and header lookups never see a null
        // _headers.
        setHeaders(new HttpHeaders());
    }

    /**
     * Constructor.
     * @param inReader request input-stream
     * @throws IOException if an input-stream I/O error occurs.
     * @throws ParseException if headers are invalid.
     */
    public HttpMessage(final InputStream inReader) throws IOException, ParseException {
        // Headers must be consumed first so that setBody, which reads to end of stream, sees only
        // the body.
        setHeaders(inReader);
        setBody(inReader);
    }

    /**
     * Constructor.
     * @param headerString headers to set, separated by "\r\n".
     * @param _body the body data
     * @throws ParseException if headers fails to be resolved.
     */
    public HttpMessage(final String headerString, final byte[] _body) throws ParseException {
        setHeaders(headerString);
        setBody(_body);
    }

    @Override
    public HttpMessage clone() {
        try {
            // Object.clone makes a shallow copy, so the clone shares the headers object, the body
            // array and the incremental buffers with this message.
            return (HttpMessage) super.clone();
        } catch (CloneNotSupportedException e) { //does not happen in actual reality
            throw new AssertionError();
        }
    }

    /** Gets the field _body. @return _body. */
    public byte[] getBody() {
        // Settles the body lazily: an incrementally gathered buffer is copied out once and
        // dropped, and with neither present an empty array is stored, so after this call _body is
        // never null and later calls return the same array.
        if ( this._body == null) {
            if ( buf == null ) {
                this._body = new byte[0];
            } else {
                this._body = buf.toByteArray();
                buf = null;
            }
        }
        return this._body;
    }

    /**
     * Gets the body content.
     * @return a stream over the body.
     * @throws NotFoundException if no body is set.
     */
    public InputStream getBodyStream()throws NotFoundException {
        // Moves any incrementally read bytes into _body first; afterwards _body is null only if
        // nothing was ever set, and that case raises NotFoundException instead of giving an empty
        // stream.
        if ( _body == null && buf != null ) getBody();
        if ( _body == null ) {
            throw new NotFoundException("No body");
        }
        return new BufferedInputStream(new ByteArrayInputStream( _body ));
    }

    /**
     * Gets a trimmed up body string.
     * @return body string
     */
    public String getBodyString() {
        if ( _body == null && buf != null ) getBody();
        // Returns null rather than an empty string when no body exists; otherwise decodes with the
        // Content-Type charset, capped at MAX_BODYSTRING_LENGTH.
        return _body == null ? null : bodyToString( _body, getCharset(_headers) );
    }

    /**
     * Gets a trimmed up body string.
     * @param charsetName name of the Charset to use for decoding the bytes
     * @return body string
     */
    public String getBodyString(String charsetName ) {
        if ( _body == null && buf != null ) getBody();
        // Charset.forName throws for an unknown or illegal name, unlike getCharset, which falls
        // back to the default.
        return _body == null ? null : bodyToString( _body, Charset.forName(charsetName) );
    }

    /**
     * Gets the field _headers. @return _headers.
     */
    public HttpHeaders getHeaders() {
        return _headers;
    }

    /**
     * Check if body is chunked by checking the transfer-encoding header.
     * @return true if transfer encoding is set and chunked, false otherwise.
     */
    public boolean isBodyChunked() {
        return isBodyChunked(getHeaders());
    }

    /**
     * Indicates the status of _body read.
     * @return true, if complete, or false if incomplete.
     */
    public boolean isBodyComplete() {
        return bodyComplete;
    }

    /**
     * Test if first get-line has been set.
     * @return true if method fully read, or false otherwise.
     */
    public boolean isHaveRequestLine() {
        return haveRequestLine;
    }

    /**
     * Indicates if headersComplete are complete.
     * @return true if complete, or false otherwise.
     */
    public boolean isHeadersComplete() {
        return headersComplete;
    }

    /**
     * Sets the message body from the incoming input-stream (in a single thread).
     * Note: Should only be called if there is a _body (not for a GET, for example)
     * @param inReader request (or response) input stream to read data from
     * @throws IOException if an I/O error or stream closed unexpectedly occurs.
     */
    public void setBody(final InputStream inReader ) throws IOException {
        // Starts at -1 (unknown); only a response looks at its status or Content-Length, so for
        // any other message the whole stream is read.
        int contentLen = -1;
        if ( this instanceof HttpResponse ) {
            //if there is a response with the status-code 204, don't read the
            //  body, as there is no body. This is an exception to the rule
            if ( ((HttpResponse) this).getStatusLine().getStatusCode() == 204 ) {
                // Status 204 forces an empty body whatever Content-Length says.
                contentLen = 0;
            } else {
                try {
                    contentLen = HttpHelper.getContentLength(_headers);
                } catch (NotFoundException e) {
                    // A missing Content-Length leaves the length unknown, so the body is read
                    // until end of stream.
                    contentLen = -1;
                }
            }
        }

        //Don't read anything (if we are supposed to have nothing)
        if ( contentLen == 0 ) {
            // Returns without touching _body, so any body set earlier stays as it was.
            return;
        }

        //read everything up to the end of the stream
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        // Reads byte by byte until end of stream; a known non-zero Content-Length does not limit
        // the read, so the stream must end where the body ends or this call blocks.
        int ch;
        while ((ch = inReader.read()) != -1) {
            assert ((byte) ch >= Byte.MIN_VALUE && (byte) ch <= Byte.MAX_VALUE);
            buf.write(ch);
        }
        this._body = buf.toByteArray();
    }

    /**
     * Sets the message _body.
     * @param stream the stream to read the _body data from
     * @param _length the length of _body
     * @throws IOException if an I/O error occurs.
     */
    public void setBody(InputStream stream, final int _length) throws IOException {
        // Clears the body first so that a zero or negative length leaves it null, not empty.
        _body = null;
        if ( _length > 0 ) {
            _body = new byte[_length];
            int read = 0;
            // read may return fewer bytes than asked, so the loop repeats until the length is
            // filled; an early end of stream stops it and leaves the rest of the array as zero
            // bytes.
            while ( read < _length ) {
                int n = stream.read(_body, read, _length - read);
                if ( n < 0 ) break;
                read += n;
            }
            assert read == _length;
        }
    }

    /**
     * Sets the message _body.
     * @param content _body content, encoded with the charset given by the headers
     */
    public void setBody(final String content) {
        // Encodes with the charset from the current Content-Type, so headers should be set before
        // the body; without a charset parameter ISO-8859-1 is used and unmappable characters
        // become replacement bytes.
        byte[] body = content.getBytes( getCharset(_headers));
        _body = body;
    }

    /**
     * Sets the field _body directly from a ByteBuffer
     * @param data the _body data
     * @param _length the length of _body
     */
    public void setBody(final ByteBuffer data, final int _length) {
        // Copies _length bytes from the buffer's current position and advances it; a zero or
        // negative length leaves the body null.
        _body = null;
        if ( _length > 0 ) {
            _body = new byte[_length];
            try {
                // If fewer than _length bytes remain, get throws before copying anything; with
                // assertions disabled the exception is swallowed and the body stays a zero-filled
                // array of _length bytes.
                data.get( _body, 0, _length );
            } catch (BufferUnderflowException e) {
                assert false;
            } catch (IndexOutOfBoundsException e) {
                assert false;
            }
        }
    }

    /**
     * Sets the field _body directly from a byte array
     * @param body the _body data byte array
     */
    public void setBody(final byte[] body) {
        // Stores the caller's array itself, so later changes to it show through getBody.
        this._body = body;
    }

    /**
     * Reads the body incrementally from the input stream.
     *
     * For a body that is not chunked, the reading is delegated to the body adapter.
     *
     * @param inReader input stream to read from
     * @param inc working vars for incremental reading
     * @param logger for debug messages
     * @param bodyAdapter handler used for reading a body that is not chunked
     * @return the working vars; check isRequestComplete() for completion
     * @throws IOException error reading input stream
     */
    public IncrementalWorkVars setBodyIncremental(final InputStream inReader, IncrementalWorkVars inc, final Logger logger, IncrementalBodyHandlerAPI bodyAdapter ) throws IOException {
        // Assumes more input until a read hits end of stream; callers read this flag to know
        // whether to wait for more data.
        inc.setInputHasRemaining(true);

        int ch;

        //if we haven't figured out the content length yet
        if ( inc.isChunked() == null ) {
            try {
                // Length and chunking are settled only on the first call for a message, while
                // isChunked() is still null; -2 records that no Content-Length header was found.
                inc.setContentLen(HttpHelper.getContentLength(getHeaders()));
            } catch (NotFoundException e) {
                inc.setContentLen(-2);
            }
            inc.setChunked(isBodyChunked());

            if ( logger.isDebugEnabled() )
                logger.debug( "setBodyIncremental - Content-Length: " + inc.getContentLen() + " isChunked: " + inc.isChunked() );

            // if a message does not have a _body (like a GET) when Transfer-Encoding is not specified
            //   the _body is not read (may cause hang otherwise)
            if ( inc.getContentLen() == 0 && (!inc.isChunked()) ) {
                if ( logger.isDebugEnabled() )
                    logger.debug( "setBodyIncremental - No body expected " );
                inc.setRequestComplete(true);
                // Example: a GET with Content-Length 0 and no chunking completes on its first call
                // without reading, leaving _body unset so that getBody later yields an empty
                // array.
                return inc;
            }
        }

        // expectedLen counts body bytes seen so far; on later calls it resumes from what the
        // buffer already holds.
        int expectedLen = 0;
        if ( buf == null ) {
            buf = new ByteArrayOutputStream();
        } else {
            expectedLen = buf.size();
        }

        //chunked reader
        if (inc.isChunked() ) {
            int count;
            while ( true ) {
                //get next chunk length;
                if ( inc.getChunkLength() == -1 ) {
                    // A chunk length of -1 means a size line is pending; while skipCRLF is set the
                    // loop drops the CR and LF left from the previous chunk before the hex digits
                    // start.
                    logger.debug( "Need chunk length" );
                    while ( (ch = inReader.read()) != -1 ) {
                        //skip whitespace
                        if ( inc.isSkipCRLF() && (ch == '\n' || ch == '\r') ) {
                            continue;
                        }
                        inc.setSkipCRLF(false);

                        if ( ch != '\r' ) {
                            // Size digits build up in the shared builder, so a size line split
                            // across two reads continues on the next call.
                            inc.getSb().append((char)ch);
                        }
                        else {		//done with chunk length
                            inc.setSkipCRLF(true);
                            inc.setCrlfConsumed(0);
                            // A CR arriving while the builder is empty is treated as the blank
                            // line that closes the body.
                            if ( inc.getSb().length() == 0 ) {		//empty chunk-size line: closing chunk
                                inc.setRequestComplete(true);
                                if ( logger.isDebugEnabled() )
                                    logger.debug( "setBodyIncremental - request complete: Chunked found closing chunk" );
                                break;
                            }

                            int chunkLength = 0;
                            // Example: the size line "1a" gives chunk length 26; a line that is
                            // not valid hex is logged and leaves the length at 0, which is then
                            // handled as the last chunk.
                            final String line = inc.getSb().toString().toUpperCase().trim();
                            inc.getSb().setLength(0);
                            try {
                                chunkLength = Integer.parseInt(line, 16);
                            } catch (NumberFormatException nfe) {
                                logger.error( "Error parsing chunk header: "+line, nfe );
                            }
                            if ( logger.isDebugEnabled() )
                                logger.debug( "Chunk length=" + chunkLength );

                            inc.setChunkLength(chunkLength);
                            inc.setChunkConsumed(0);

                            break;
                        }
                    }
                    // ch is -1 only if input ran out before the size line ended; the partial line
                    // stays in the builder for the next call.
                    if ( ch == -1 ) {		//end of stream during header parse: get more next time
                        inc.setInputHasRemaining(false);
                    }
                }

                //stop when complete, out of input or still waiting for a chunk length
                if ( inc.isRequestComplete() || !inc.isInputHasRemaining() || inc.getChunkLength() == -1 ) {
                    // Leaving here with chunk length -1 means the next call goes back to reading
                    // the size line.
                    break;
                }

                // count only feeds the debug log.
                count = 0;

                //read data chunk
                while ( ( ch = inReader.read() ) != -1 ) {
                    //skip only the LF ending the chunk-size line (after a 0 chunk, also the CR ending the message); data CR/LF are kept
                    if ( inc.isSkipCRLF() && inc.getCrlfConsumed() < (inc.getChunkLength() == 0 ? 2 : 1) && (ch == '\n' || ch == '\r') ) {
                        // For a data chunk one terminator byte is dropped, the LF after the size
                        // line's CR; for the 0 chunk two are dropped, that LF and the CR of the
                        // closing blank line, and the second completes the message, leaving the
                        // final LF unread in the stream.
                        inc.incrementCrlfConsumed();
                        if ( inc.getCrlfConsumed() >= 2 && inc.getChunkLength() == 0 ) {		//CRLF after a chunk of length 0 ends the message
                            inc.setRequestComplete(true);
                            logger.debug("setBodyIncremental - request complete: Chunked found chunk length = 0");
                            break;
                        }

                        continue;
                    }

                    inc.setSkipCRLF(false);

                    assert ((byte)ch >= Byte.MIN_VALUE && (byte)ch <= Byte.MAX_VALUE);
                    // Chunk data goes into buf, not _body; getBody copies it out later.
                    buf.write(ch);
                    inc.incrementChunkConsumer();

                    count ++;
                    if ( inc.getChunkConsumed() == inc.getChunkLength() ) {
                        if ( logger.isDebugEnabled() )
                            logger.debug( "Done reading chunk, chunkLength=" + inc.getChunkLength() );
                        // Body length grows by whole chunks only, so after the last chunk it
                        // equals the de-chunked size.
                        inc.incrementBodyLength(inc.getChunkLength());
                        inc.setSkipCRLF(true);
                        // Setting the length back to -1 makes the next pass of the outer loop read
                        // a new size line.
                        inc.setChunkLength(-1);
                        break;
                    }
                }
                if ( logger.isDebugEnabled() )
                    logger.debug( "Consumed " + count + " of chunk" );

                if ( ch == -1 ) {		//end of stream during chunk read: get more next time
                    inc.setInputHasRemaining(false);
                    // Returning here keeps chunk length and chunk consumed in inc, so the next
                    // call resumes in the middle of the chunk.
                    return inc;
                }
            }

            logger.debug("Read body complete" );
        }
        //not chunked reader
        else {
            // The adapter decides who consumes the bytes: true means this method copies the stream
            // into buf until end of stream; false means the adapter reads them itself and reports
            // a count, which is added to the running body length.
            if ( bodyAdapter.beforeReadBodyNotChunked(inc)) {
                while ( (ch = inReader.read()) != -1) {
                    assert ((byte)ch >= Byte.MIN_VALUE && (byte)ch <= Byte.MAX_VALUE);
                    buf.write(ch);
                    expectedLen ++;
                }
            } else {
                int count = bodyAdapter.readBodyNotChunked( inReader, logger );
                inc.incrementBodyLength(count);
                expectedLen = inc.getBodyLength();
            }

            //possibly deal with connections that abort any communication connection after body (Content-Length: 0): end of stream
            inc.setInputHasRemaining(false);

            //to deal with no Content-Length, we will not read in the body when we have not been told we have one
            if ( inc.getContentLen() <= 0 && expectedLen == 0 ) {
                // With no positive Content-Length and no bytes read, the message is complete with
                // no body and the buffer is dropped, so getBody then returns an empty array.
                inc.setRequestComplete(true);
                logger.debug("setBodyIncremental - request complete: ContentLen() <= 0 &&  buf.size() == 0" );
                buf = null;
            }
            //we call this complete if the buffer length same as Content-Length
            else if ( inc.getContentLen() == expectedLen) {
                // Example: Content-Length 10 with 4 bytes on the first call and 6 on the next
                // gives expectedLen 4 + 6 = 10 on the second call, which copies buf into _body.
                inc.setRequestComplete(true);
                if ( logger.isDebugEnabled() )
                    logger.debug("setBodyIncremental - request complete: getContentLen() == buf.size()");
                this._body = buf.toByteArray();
                buf = null;
            }
            else if ( logger.isDebugEnabled() )
                logger.debug("setBodyIncremental - not-chunked waiting for more body...");
        }

        return inc;
    }

    /**
     * Set the _headers for the message.
     * @param _headers _headers to set
     */
    public void setHeaders(final HttpHeaders _headers) {
        this._headers = _headers;
    }

    /**
     * Sets up the _headers.
     * @param inReader the _headers
     * @throws ParseException if _headers are invalid.
     */
    public void setHeaders(final InputStream inReader) throws ParseException {
        // Replaces any existing headers with those parsed from the stream using the header
        // charset.
        this._headers = new HttpHeaders(inReader, DEFAULT_CHARSET);
    }

    /**
     * Set the _headers from the set of strings.
     * @param line headers to set, separated by "\r\n".
     * @throws ParseException if resolving headers fails
     */
    public void setHeaders(final String line) throws ParseException {
        // Header values are decoded with DEFAULT_CHARSET.
        setHeaders(line, DEFAULT_CHARSET);
    }

    /**
     * Set the _headers from the set of strings.
     * @param line headers to set, separated by "\r\n".
     * @param charset Charset to use for decoding the header values
     * @throws ParseException if resolving headers fails
     */
    public void setHeaders(final String line, final Charset charset) throws ParseException {
        // A null string gives an empty header set rather than null, so _headers stays non-null.
        if ( line == null )
            this._headers = new HttpHeaders();
        else
            this._headers = new HttpHeaders(line, charset );
    }

    /**
     * Reads headers incrementally from the stream, adding them to the current headers.
     *
     * @param inReader stream to read the headers from
     * @return true if the headers are complete, false if not complete.
     * @throws java.io.IOException if an I/O error occurs.
     * @throws java.text.ParseException if a parsing error.
     */
    public boolean setHeadersIncremental(final InputStream inReader) throws IOException, ParseException {
        // Headers persist across calls, so each call adds what the stream holds so far;
        // HttpHeaders.addHeadersIncremental reports when the header block is finished.
        if ( _headers == null ) {
            this._headers = new HttpHeaders();
        }
        return _headers.addHeadersIncremental(inReader, DEFAULT_CHARSET);
    }

    /**
     * Reads the first (request or status) line incrementally. This method accumulates data in lineBuffer,
     * waiting for it to complete.
     *
     * @param inReader stream to read the line from
     * @param charset Charset to use for decoding the line
     * @return true if a complete line has been read, false if not complete.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public boolean setStatusLineIncremental(final InputStream inReader, final Charset charset) throws IOException {
        Boolean terminationFound = null;
        int ch;
        do {
            // Reads one byte at a time so nothing past the newline is consumed; the headers that
            // follow stay in the stream.
            ch = inReader.read();
            // End of stream leaves the partial line in lineBuffer for the next call and returns
            // false.
            if ( ch < 0 ) {
                terminationFound = false;
                break;
            }
            lineBuffer.write(ch);
        } while (ch != '\n');

        if ( terminationFound == null ) {
            if ( ch != '\n' ) {
                terminationFound = false;
            } else {
                // The stored line keeps its trailing CR and LF; the request-line pattern accepts
                // trailing CR and LF characters.
                requestLineFragment = new String(lineBuffer.toByteArray(), charset);
                terminationFound = true;
                // Clears the buffer so the next call starts a fresh line.
                lineBuffer.reset();
            }
        }

        return terminationFound;
    }

    /**
     * Gets the full message (header and body)
     * @return a string representation of the message
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Moves any incrementally read bytes into _body first so they appear in the output.
        if ( _body == null && buf != null ) getBody();
        sb.append(_headers.toString());
        // An extra CRLF follows the header text; a body is then appended as text decoded and
        // capped as in getBodyString.
        if (_body == null || _body.length == 0 ) {
            sb.append("\r\n");
        } else {
            sb.append("\r\n").append( getBodyString() );
        }
        return sb.toString();
    }
}
