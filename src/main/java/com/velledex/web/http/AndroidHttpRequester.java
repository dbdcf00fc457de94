/*
 * Sends HTTP requests through HttpURLConnection to one target host that openSession stores on the
 * instance, so every request goes to the last host opened. request builds the URL from that target
 * and the request's URI. It copies the request headers, adds Basic credentials and a default
 * content type where they are missing, writes a fixed-length body, and turns the status line and
 * headers into an HttpResponse. Failures to connect or to read a response get up to three tries,
 * each try first releasing the previous one's connection and streams; ending with no response
 * raises TimeoutException.
 */
package com.velledex.web.http;

import com.velledex.nativelib.NativeException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse.HttpStatusLine;

import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class AndroidHttpRequester implements HttpRequesterAPI {
	
	private final Logger LOGGER = MoboLogger.INSTANCE.getLogger(getClass().getName());
	/**
	 * The target set by openSession, read by request and urlForLogging and shared by every request
	 * made through this instance.
	 */
	private String _host;
	private int _port;
	private String _protocol;
	private String _proxyPw;
	private String _proxyUser;
	private String _pw;
	private String _user;
	
	private final int MAX_RETRIES = 3;
	
	/**
	 * NO_PROXY has type DIRECT, so no Proxy-Authorization header is added until setRequestProxy
	 * supplies a non-direct proxy.
	 */
	private Proxy _requestProxy = Proxy.NO_PROXY;
	
	/**
	 * Picks the text for logs and exceptions: the localized message if non-empty, else the cause's
	 * toString, else the simple class name; an IOException with no message and no cause gives
	 * "IOException".
	 */
	private String errorMessage(Exception e) {
		return ((e.getLocalizedMessage() != null) && (e.getLocalizedMessage()
				.length() > 0)) ? e.getLocalizedMessage() : (e.getCause() != null) ? e
				.getCause().toString() : e.getClass().getSimpleName();
	}

	/**
	 * HttpURLConnection keys the status line under null, so it supplies the status code and reason
	 * of a new response, and every named header is then copied in with all its values; a missing
	 * status line raises ParseException, which request retries.
	 */
	private HttpResponse getResponseHeaders(HttpURLConnection conn)
			throws ParseException {

		Map<String, List<String>> hdrs = conn.getHeaderFields();
		assert hdrs.get(null) != null;
		if ((hdrs == null) || (hdrs.get(null) == null)) {
			throw new ParseException("Missing Status Line", 0);
		}
		HttpStatusLine sl = new HttpStatusLine(hdrs.get(null).get(0));
		HttpResponse resp = new HttpResponse(sl.getStatusCode(),
				sl.getReasonPhrase(), null, null);
		for (Entry<String, List<String>> e : hdrs.entrySet()) {
			if (e.getKey() != null) {
				for (String v : e.getValue()) {
					resp.getHeaders().addValue(e.getKey(), v);
				}
			}
		}
		return resp;
	}

	/**
	 * Any argument may be null; the connection is disconnected before the streams are closed, and
	 * an IOException from closing is only logged so cleanup carries on.
	 */
	private void requestCleanup(HttpURLConnection conn, OutputStream os,
			InputStream is) {
		if (conn != null) {
			conn.disconnect();
		}
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				LOGGER.error(
						"Closing Output Stream - IOException ", e);
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				LOGGER.error(
						"Closing Input Stream - IOException ", e);
			}
		}
	}
	/**
	 * Each header map entry becomes a request property; keys and values must be Strings or the
	 * casts fail.
	 */
	private void setRequestHeaders(HttpURLConnection conn, HttpRequest req) {
		assert req.getHeaders() != null;
		for (Entry e : (Set<Entry>) req.getHeaders().getHeadersMap()
				.entrySet()) {
			conn.addRequestProperty((String) e.getKey(), (String) e.getValue());
		}
	}

	private String urlForLogging() {
		return _protocol + "://" + _host + ":" + _port;
	}

	/**
	 * Joins user and password with a colon, a null password becoming empty, and Base64-encodes the
	 * UTF-8 bytes without line breaks so the header stays on one line; user "a" with a null
	 * password gives "Basic YTo=".
	 */
	private String basicAuth(String user, String pw) {
		String cred = user + ":" + ((pw != null) ? pw : "");
		return "Basic " + Base64.encodeToString(
				cred.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
	
	public AndroidHttpRequester() {
	}

	public Proxy getRequestProxy() {
		return _requestProxy;
	}
	
	/**
	 * The returned session's close does nothing; request reads the target from these fields, not
	 * from the session.
	 */
	public HttpSessionAPI openSession(String protocol, String host, int port,
			String user, String pw, boolean isAsync) {
		_protocol = protocol;
		_host = host;
		_port = port;
		_user = user;
		_pw = pw;
		return new HttpSessionAPI() {

			@Override
			public void close() {
			}

		};
	}


	/**
	 * Passes a body length of 0, so no body is written even when the request has one.
	 */
	public HttpResponse request(HttpSessionAPI session, HttpRequest req,
			long timeoutMs, int flags) throws NativeException, ParseException,
			TimeoutException {
		return request(session, req, timeoutMs, flags, null, 0);
	}

	public HttpResponse request(HttpSessionAPI session, HttpRequest req,
			long timeoutMs, int flags, HttpRequestCallback callback,
			int bodyLength) throws NativeException, ParseException,
			TimeoutException {
		HttpURLConnection conn = null;
		OutputStream bos = null;
		InputStream is = null;
		HttpResponse resp = null;
		for (int i = 0; i < MAX_RETRIES; i++) {
			// Releases the previous try's connection and streams before opening a new one; on the
			// first pass all three are null.
			requestCleanup(conn, bos, is);
			try {
				conn = (HttpURLConnection) new URL(_protocol, _host, _port, req
						.getRequestLine().getUri()).openConnection(_requestProxy);
				conn.setRequestMethod(req.getRequestLine().getMethod());
				conn.setReadTimeout((int)timeoutMs);
			} catch (MalformedURLException e) {
				// A malformed URL would fail the same way on every try, so it is thrown at once as
				// a ParseException.
				throw new ParseException("Error building URL, "
						+ "(" + errorMessage(e) + ") " + urlForLogging() + " file="
						+ req.getRequestLine().getUri(), 0);
			} catch (IOException e) {
				if (i >= MAX_RETRIES){
					throw new NativeException(errorMessage(e), 0, "XXX");
				}
				LOGGER.warn("HttpURLConnection.openConnection " + urlForLogging() + " - IOException ("
						+ errorMessage(e) + ") Try " + (i + 1) + " of "
						+ MAX_RETRIES);
				continue;
			}
			// A body sent without a Content-Type header is labelled text/html in UTF-8.
			if ((bodyLength > 0) && (req.getHeaders().getValue(HttpHeaderType.CONTENT_TYPE) == null)) {
				req.getHeaders().setValue(HttpHeaderType.CONTENT_TYPE, "text/html; charset=utf-8");
			}
			setRequestHeaders(conn, req);
			if ((_user != null) && (_user.length() > 0)
					&& (req.getHeaders().getValue(HttpHeaderType.AUTHORIZATION) == null)) {
				conn.setRequestProperty("Authorization", basicAuth(_user, _pw));
			}
			if ((_proxyUser != null) && (_proxyUser.length() > 0)
					&& (_requestProxy.type() != Proxy.Type.DIRECT)
					&& (req.getHeaders().getValue(HttpHeaderType.PROXY_AUTHORIZATION) == null)) {
				conn.setRequestProperty("Proxy-Authorization", basicAuth(_proxyUser, _proxyPw));
			}
			if (bodyLength > 0) {
				assert (req.getBody() != null)
						&& (req.getBody().length == bodyLength);
				// Fixed-length streaming declares bodyLength as the content length instead of
				// buffering; the body must hold at least bodyLength bytes.
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(bodyLength);
				try {
					bos = conn.getOutputStream();
					bos.write(req.getBody(), 0, bodyLength);
					bos.flush();
				} catch (IOException e) {
					LOGGER.error("Request body cannot be written to the output stream " + urlForLogging(), e);
					throw new NativeException(errorMessage(e), 0, "XXX");
				}
			}


			try {
				is = conn.getInputStream();
				resp = getResponseHeaders(conn);
				resp.setBody(is);
			} catch (ParseException e) {
				if (i >= MAX_RETRIES) {
					throw e;
				}
				LOGGER.warn("HttpURLConnection.getResponseHeaders " + urlForLogging() + " - ParseException ("
						+ errorMessage(e) + ") Try " + (i + 1) + " of "
						+ MAX_RETRIES);
				continue; // There was a ParseException so retry
			} catch (FileNotFoundException e) {
				LOGGER.warn("HttpURLConnection.getInputStream error: ", e);
				// The error answer (4xx) is handed back with its status line and headers.
				resp = getResponseHeaders(conn);
			} catch (IOException e) {
				if (i < MAX_RETRIES) {
					LOGGER.warn("HttpURLConnection.getInputStream " + urlForLogging() + " - IOException ("
							+ errorMessage(e) + ") Try " + (i + 1) + " of "
							+ MAX_RETRIES);
					continue;
				}
			}
			// Reached once a response or an error answer has been built; releases the connection
			// and streams and stops trying.
			requestCleanup(conn, bos, is);
			break;
		}
		// resp stays null only when every try failed to open a connection or read a response.
		if (resp == null) {
			throw new TimeoutException("No response for: url=" + urlForLogging());
		}
		return resp;
	}

	public void setProxyAuth(String user, String pw) {
		_proxyUser = user;
		_proxyPw = pw;
	}

	public void setRequestProxy(Proxy proxy) {
		this._requestProxy = proxy;
	}

}
