package com.velledex.web.http;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * A response is a status line plus the headers and body held by HttpMessage. It is built whole
 * from a stream or string, or fed piece by piece through addIncrementalData.
 */
public class HttpResponse extends HttpMessage {
	private static final long serialVersionUID = -8292423737427137006L;
	private static final String CHARSETTOKEN = "charset=";
	private HttpStatusLine _statusLine;

	public HttpResponse() {
	}

	/**
	 * Reads in a fixed order: status line, then headers, then body. The stream must be positioned
	 * at the first byte of the response.
	 */
	public HttpResponse(InputStream in) throws IOException, ParseException {
		setStatusLine(new String(HttpUtils.readRawLine(in), DEFAULT_CHARSET));
		setHeaders(in);
		setBody(in);
	}

	public HttpResponse(String httpResponse) throws ParseException {
		setHttpResponse(httpResponse);
	}

	public HttpResponse(String httpResponse, Charset charset) throws ParseException {
		setHttpResponse(httpResponse, charset);
	}

	/**
	 * The version is always HTTP/1.1. A null reason is looked up from the status code.
	 */
	public HttpResponse(int statusCode, String reason, String headers,
			byte[] body) throws ParseException {
		super(headers, body);
		setStatusLine("HTTP/1.1", statusCode, reason);
	}

	/**
	 * Reads and parses data from the input stream adding it to the work area in
	 * vars. It may be called repeatedly with the same vars until the response
	 * is complete.
	 * 
	 * @param in
	 *            the inputstream from which to read the response.
	 * @param vars
	 *            the parser work variables. This is the persistence between
	 *            incremental reads.
	 * @param log
	 *            the Log used to output debugging messages.
	 * @param requestHandle
	 *            (optional) value to be passed to callbacks to identify the
	 *            appropriate request processing entity.
	 * @param bodyHandlerCallback
	 *            (optional) callback API called from within the parsing code to
	 *            remove data from the stream (e.g. appropriate for dealing with
	 *            fixed sized non-chunked data).
	 * @param incrementalCallback
	 *            (optional) callback API called at various times for incremental
	 *            notification and handling of data.
	 * @return boolean value indicates if the response has been fully read. A
	 *         return value of true is an indication of this. If no exception is
	 *         thrown and this value is false, the response is not yet complete.
	 * @throws IOException
	 * @throws ParseException
	 */
	public boolean addIncrementalData(InputStream in,
			IncrementalWorkVars vars, Logger log, Long requestHandle,
			IncrementalBodyHandlerAPI bodyHandlerCallback,
			IncrementalDataHandlerAPI incrementalCallback) throws IOException, ParseException {
		
		/* still building request line? */
		if (!haveRequestLine) {
			/* wasn't already complete so now try to finish it */
			haveRequestLine = setStatusLineIncremental(in, DEFAULT_CHARSET);
			/* still not complete? */
			if (!haveRequestLine) {
				// The partial line stays in requestLineFragment, so the next call continues it.
				return false;
			}
			// Parse the line before clearing the fragment. Clearing first would parse an empty
			// string.
			setStatusLine(requestLineFragment);
			requestLineFragment = "";
			if (log.isDebugEnabled()) {
				log.debug("HttpResponse.addIncrementalData: Request Line: "
						+ getStatusLine());
			}
		}

		/* still building the headers? */
		if (!headersComplete) {
			/* wasn't already complete so now try to finish it */
			headersComplete = setHeadersIncremental(in);
			/* still not complete? */
			if (!headersComplete) {
				return false;
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("HttpResponse.addIncrementalData: 'Headers Complete' cacheHandle: ")
						.append(requestHandle == null ? "<null>" : Long.toHexString(requestHandle)).append("\n")
						.append(" ********* Begin Headers *********").append("\n")
						.append(getHeadersString()).append("\n")
						.append(" ********* End Headers *********").append("\n")
						.toString());
			}
		}

		// headersComplete is always true here, since the incomplete case returned above. So this
		// fires on every call after the headers finish, not only the first, and handlers must
		// tolerate repeats.
		if (headersComplete && incrementalCallback != null) {
			incrementalCallback.onHeadersComplete(requestHandle, this);
		}
		/* still building the body? */
		if (bodyHandlerCallback != null) {
			/* wasn't already complete so now try to finish it */
			vars = setBodyIncremental(in, vars, log, bodyHandlerCallback);
		}

		/* notify that body data was read */
		if (incrementalCallback != null) {
			// Fires on every call past the header stage, even when no body bytes arrived.
			incrementalCallback.onBodyRead(requestHandle, vars, this);
		}
		
		if (vars.isRequestComplete()) {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("HttpResponse.addIncrementalData: 'Body Complete' cacheHandle: ")
						.append(requestHandle == null ? "<null>" : Long.toHexString(requestHandle))
						.toString());
			}
		}
		// vars is the only completion signal. Once it reports complete, each further call repeats
		// this notification.
		if (vars.isRequestComplete() && incrementalCallback != null) {
			incrementalCallback.onRequestComplete(requestHandle, vars.getBodyLength(), this);
		}
		return vars.isRequestComplete();
	}

	/**
	 * Get the character set from the HTTP headers. If a character set is not
	 * defined the Java default character set is returned.
	 * 
	 * @return the Charset.
	 */
	public Charset getCharset() {
		// The fallback is the platform default charset, not DEFAULT_CHARSET.
		final Charset charset = Charset.defaultCharset();
		List<String> values = getHeaders().getValues(HttpHeaders.HttpHeaderType.CONTENT_TYPE);
		if (values == null) {
			return charset;
		}

		for (String value : values) {
			// The token match is case-sensitive, so a value spelled "Charset=" is skipped.
			if (value == null || !value.contains(CHARSETTOKEN)) {
				continue;
			}
			// Takes everything after the last token. For example, "text/html; charset=UTF-8" gives
			// "UTF-8".
			String cs = value.substring(
					value.lastIndexOf(CHARSETTOKEN) + CHARSETTOKEN.length());
			try {
				if (cs != null && Charset.isSupported(cs)) {
					return Charset.forName(cs);
				}
			} catch (IllegalArgumentException e) {
				// not a valid charset name; try the next value
			}
		}
		return charset;
	}

	/**
	 * Get a copy of this response with the content (if any) decoded
	 * according to the "Content-Encoding" HTTP Header.
	 * 
	 * @return a copy of this response whose body is the decoded body of this
	 *         response. The "Content-Encoding" header is removed only if
	 *         decoding changed the body length.
	 * @throws IOException if there is a problem in decompressing the message body.
	 * @throws ParseException if the headers of this response could not be parsed again.
	 */
	public HttpResponse getContentDecodedResponse() throws IOException, ParseException {
		// The copy is rebuilt by reparsing the status line and header text. The body is filled in
		// only after decoding.
		HttpResponse result = new HttpResponse(this.getHeadersString());
		try {
			// Note character encoding of original message is not known, so
			// remove "Content-Encoding" only if the content changed.
			result.setBody(HttpHelper.getHtml(this).getBytes());
			if (result.getBody().length != getBody().length) {
				result.getHeaders().remove(HttpHeaders.HttpHeaderType.CONTENT_ENCODING);
			}
		} catch (NotFoundException e) {
			// Didn't recognize the encoding, so leave the headers as-is.
			result.setBody(getBody());
			return result;
		}
		return result;
	}

	public String getHeadersString() {
		StringBuilder resp = new StringBuilder();
		// Needs a status line to be set first; the no-argument constructor leaves it null. The
		// trailing CRLF is the blank line that ends the header block.
		resp.append(_statusLine.toString()).append(getHeaders().toString())
				.append("\r\n");
		return resp.toString();
	}

	public HttpStatusLine getStatusLine() {
		return _statusLine;
	}

	public void setHttpResponse(String httpResponse) throws ParseException {
		setHttpResponse(httpResponse, DEFAULT_CHARSET);
	}

	public void setHttpResponse(String httpResponse, Charset charset) throws ParseException {
		// With limit 2, only the first CRLF splits, and everything after it goes to setHeaders.
		// The input must contain at least one CRLF, or response[1] does not exist.
		String[] response = httpResponse.split("\r\n", 2);
		setStatusLine(response[0]);
		setHeaders(response[1], charset);
	}

	/**
	 * Unlike the String overload, this does not mark the status line as received.
	 */
	public void setStatusLine(HttpStatusLine statusLine) {
		_statusLine = statusLine;
	}

	public void setStatusLine(String statusLine) throws ParseException {
		_statusLine = new HttpStatusLine(statusLine);
		// Marks the status-line stage as done, so incremental parsing goes straight to headers.
		haveRequestLine = true;
	}

	/**
	 * Lombok lets the checked ParseException escape although the method does not declare it.
	 */
	@SneakyThrows
	public void setStatusLine(String version, int statusCode, String reason) {
		if (reason == null) {
			reason = HttpUtils.getStatusText(statusCode, Locale.US);
			// no message found
			if (reason == null) {
				// The exception offset carries the status code.
				throw new ParseException("No reason specified and unable to " +
						"determine from status code: " + statusCode, statusCode);
			}
		}
		_statusLine = new HttpStatusLine(version, statusCode, reason);
	}

	@Override
	public String toString() {
		return _statusLine + super.toString();
	}

	public static class HttpStatusLine implements Serializable {
		private static final long serialVersionUID = -6762883784051810861L;
		/**
		 * Example: "HTTP/1.1 200 OK\r\n" gives "HTTP/1.1", "200", "OK". A line such as "HTTP/1.1
		 * 204" falls through to PATTERN_NOREASON.
		 */
		private static final Pattern PATTERN = Pattern.compile("([^\\s]+) ([^\\s]+) (.*)[\\r\\n]*");
		private static final Pattern PATTERN_NOREASON = Pattern.compile("([^\\s]+) ([^\\s]+)[\\r\\n]*");
		private final String _version;
		private final int _status;
		private String _full = null;
		private final String _reason;

		/**
		 * Parse an existing HTTP Status line.
		 */
		public HttpStatusLine(String line) throws ParseException {
			Matcher m = PATTERN.matcher(line);
			if (!m.matches()) {
				m = PATTERN_NOREASON.matcher(line);
				if (!m.matches()) {
					throw new ParseException("Unable to parse status line: " + line, 0);
				}
			}
			// group records which field failed and becomes the ParseException offset.
			int group = 1;
			String temp = "";
			try {
				_version = m.group(1);
				group = 2;
				_status = Integer.parseInt(m.group(2));
				// The status line may contain extra '\n' or '\r' at the end
				// of the line; the patterns drop them.
				group = 3;
				temp = "";
				try {
					// PATTERN_NOREASON has no third group, so this throws and the reason stays
					// empty.
					temp = m.group(3);
				} catch (IndexOutOfBoundsException e) {
					// no reason phrase, temp is still empty
				}
				_reason = temp;
			} catch (Exception e) {
				// With assertions enabled this raises AssertionError instead of the
				// ParseException.
				assert false;
				throw new ParseException("Unable to parse status line: " + line, group);
			}
			// A status of 0 is rejected. A non-numeric code has already failed in parseInt.
			if(_status == 0 || _version == null || _reason == null) {
				throw new ParseException("Unable to parse status line: " + line, 0);
			}
		}

		/**
		 * Create a new Status Line.
		 */
		public HttpStatusLine(String version, int status, String reason) {
			// Only an assertion; with assertions off, nulls are stored as given.
			assert (version != null && reason != null);
			_version = version;
			_status = status;
			_reason = reason;
		}

		public String getReasonPhrase() {
			return _reason;
		}

		/**
		 * Return the status code
		 */
		public int getStatusCode() {
			return _status;
		}
		
		/**
		 * Synchronized so the cached string is built under the lock. Example: "HTTP/1.1 404 Not
		 * Found\r\n".
		 */
		@Override
		public synchronized String toString() {
			if(_full == null) {
				_full = _version + ' ' + _status + ' ' + _reason + "\r\n";
			}
			return _full;
		}
	}
}
