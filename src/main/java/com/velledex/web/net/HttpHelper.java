package com.velledex.web.net;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpDate;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public final class HttpHelper {

	public static final String ACCESS_CONTROL_ALLOW_HEADER_VAL = "Access-Control-Allow-Origin: *\r\n";

	/**
	 * Parsed by getResponseFromFile(String); its lines must stay CRLF-terminated to parse.
	 */
	public static final String DEFAULT_HEADER = "HTTP/1.1 200 OK\r\n"
	    + "Server: Mobolize\r\n" + ACCESS_CONTROL_ALLOW_HEADER_VAL;

	private static final String GZIP_VALUE = "gzip";

	private HttpHelper() {
		// Prevent instantiation of utility class
		throw new AssertionError();
	}

	/**
	 * Get content length of headers.
	 * 
	 * @param headers
	 *          Parsed headers.
	 * @throws NotFoundException
	 *           if no content-length header or if it is not an integer.
	 */
	public static int getContentLength(HttpHeaders headers)
	    throws NotFoundException {
		// Integer.valueOf accepts a sign, so "-1" comes back as -1. Padded values or values above
		// Integer.MAX_VALUE become NotFoundException.
		String value = headers.getValue(HttpHeaderType.CONTENT_LENGTH);
		if (value == null) {
			throw new NotFoundException("No content-length header");
		}
		try {
			return Integer.valueOf(value);
		}
		catch (NumberFormatException e) {
			throw new NotFoundException("Invalid content-length value: " + value
			    + " error: " + e.getMessage());
		}
	}

	public static int getContentLength(HttpResponse response)
	    throws NotFoundException {
		// A null response is reported the same way as a missing header.
		if (response == null) {
			throw new NotFoundException("No response headers");
		}

		String value = response.getHeaders()
		    .getValue(HttpHeaderType.CONTENT_LENGTH);
		if (value == null) {
			throw new NotFoundException("No content-length header");
		}
		try {
			return Integer.valueOf(value);
		}
		catch (NumberFormatException e) {
			throw new NotFoundException("Invalid content-length value: " + value
			    + " error: " + e.getMessage());
		}
	}

	/**
	 * Pull header from HTTP headers.
	 * 
	 * @param text
	 *          headers
	 * @param headerType
	 * @return value of header
	 */
	public static String getHeader(String text, String headerType) {
		// The limit stops the split at 100 pieces, so only the first 99 lines are matched alone.
		// The header name is case-sensitive and must be followed by exactly one space: "Host:x" is
		// not found.
		String[] headers = text.split("\r\n", 100);
		for (String header : headers) {
			if (header.startsWith(headerType + ": ")) {
				return header.substring(headerType.length() + 2);
			}
		}
		return null;
	}

	/**
	 * Get HTML page for a give response stored in the cache.
	 * 
	 * @param response
	 * @return HTML page.
	 * @throws NotFoundException
	 *           if the response is not HTML or has no body.
	 */
	public static String getHtml(HttpResponse response)
	    throws NotFoundException, IOException {
		HttpHeaderType headerType = HttpHeaders.HttpHeaderType.CONTENT_TYPE;
		String contentType = response.getHeaders().getHeaderLine(headerType);
		// A substring test, so "text/html; charset=utf-8" passes.
		if (contentType == null || !contentType.contains("text/html")) {
			throw new NotFoundException("Response does not contain HTML.");
		}
		byte[] bytes = response.getBody();
		if (bytes == null) {
			throw new NotFoundException("Response has no body.");
		}

		// Decompress if need be.
		headerType = HttpHeaders.HttpHeaderType.CONTENT_ENCODING;
		String contentEncoding = response.getHeaders().getHeaderLine(headerType);
		// The body has to be inflated before the charset decode. Decoding the compressed bytes
		// would give garbage text.
		if (contentEncoding != null && contentEncoding.contains(GZIP_VALUE)) {
			bytes = HttpHelper.gunzipData(bytes);
		}

		// Extract charset and return string.
		Charset charset = HttpResponse.getCharset(response.getHeaders());
		return new String(bytes, charset);
	}

	/**
	 * Return a response from a file, with body from file.
	 * 
	 * @param response
	 *          HttpResponse to use, whose headers will be modified for the file.
	 * @param filePathStr
	 *          Full path to file to get body from.
	 * @return HttpResponse, same as "response" passed in.
	 * @throws NotFoundException
	 * @throws IOException
	 */
	public static HttpResponse getResponseFromFile(HttpResponse response,
	    String filePathStr) throws NotFoundException, IOException {

		File file = null;
		BufferedInputStream bis = null;
		FileInputStream fis = null;

		try {
			file = new File(filePathStr);
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);

			response.getHeaders().addValue(HttpHeaders.HttpHeaderType.LAST_MODIFIED,
			    HttpDate.getTimeString(file.lastModified()));
			response.setBody(bis);

			return response;
		}
		catch (FileNotFoundException e) {
			throw new NotFoundException("File not found: " + file.getName());
		}
		finally {
			if (fis != null) {
				fis.close();
			}
			if (bis != null) {
				bis.close();
			}
		}
	}

	/**
	 * Starts from DEFAULT_HEADER, a 200 OK with an open CORS origin.
	 */
	public static HttpResponse getResponseFromFile(String filePathStr)
	    throws NotFoundException, IOException {
		HttpResponse response = null;

		try {
			response = new HttpResponse(DEFAULT_HEADER);
		}
		catch (ParseException e) {
			// DEFAULT_HEADER is a constant, so this branch only runs if that constant is broken.
			assert false;
			throw new IllegalStateException("Bad headers");
		}

		// The suffix is checked without a dot, so any name ending in "js" or "css" gets the type.
		// All other files get no Content-Type here.
		if (filePathStr.endsWith("js")) {
			response.getHeaders().addValue(HttpHeaders.HttpHeaderType.CONTENT_TYPE,
			    "text/javascript");
		}
		else if (filePathStr.endsWith("css")) {
			response.getHeaders().addValue(HttpHeaders.HttpHeaderType.CONTENT_TYPE,
			    "text/css");
		}

		return getResponseFromFile(response, filePathStr);
	}

	/**
	 * Headers come from the first file and are parsed into the response. The body comes from the
	 * second file.
	 */
	public static HttpResponse getResponseFromFile(String headersFilePathStr,
	    String filePathStr) throws NotFoundException, IOException, ParseException {

		File file = null;
		BufferedInputStream bis = null;
		FileInputStream fis = null;

		try {
			file = new File(headersFilePathStr);
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);

			// Last-Modified is taken from the body file, not the headers file.
			return getResponseFromFile(new HttpResponse(bis), filePathStr);

		}
		catch (FileNotFoundException e) {
			throw new NotFoundException("File not found: " + file.getName());
		}
		finally {
			if (fis != null) {
				fis.close();
			}
			if (bis != null) {
				bis.close();
			}
		}
	}

	/**
	 * Uses gzip decompression method to create an unzipped version of the inputed
	 * gzipped data.
	 * 
	 * @param data
	 *          A gzipped byte array representation of the data.
	 * @return A byte array representation of uncompressed data.
	 */
	public static byte[] gunzipData(byte[] data) throws IOException {

		InputStream in = null;
		try {
			in = new GZIPInputStream(new ByteArrayInputStream(data));
			return IOUtils.toByteArray(in);
		}
		finally {
			IOUtils.closeQuietly(in);
		}
	}

	public static HttpResponse gunzipResponse(HttpResponse response)
	    throws IOException {
		assert response != null;
		byte[] responseBody = response.getBody();
		if (responseBody != null) {
			String contentEncoding = response.getHeaders().getValue(
			    HttpHeaders.HttpHeaderType.CONTENT_ENCODING);
			if ((contentEncoding != null) && (contentEncoding.contains(GZIP_VALUE))) {
				// Dropping Content-Encoding after inflating stops a second call from inflating the
				// body again.
				response.setBody(gunzipData(responseBody));
				response.getHeaders().remove(
				    HttpHeaders.HttpHeaderType.CONTENT_ENCODING);
			}
		}

		return response;
	}

	public static boolean hasNoStoreHeader(HttpResponse response) {
		assert response != null;
		boolean hasNoStore =
				hasNoStoreValue(response.getHeaders()
				        .getValues(HttpHeaders.HttpHeaderType.CACHE_CONTROL));
		if (!hasNoStore) {
			hasNoStore =
					hasNoStoreValue(response.getHeaders().getValues("pragma"));
		}
		return hasNoStore;
	}

	private static boolean hasNoStoreValue(List<String> cacheValues) {
		if (cacheValues != null) {
			for (String value : cacheValues) {
				// A case-insensitive substring match, so "No-Store" counts too.
				if (value.toLowerCase().contains("no-store")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Check if HTTP status code indicates a redirection.
	 * 
	 * @param statusCode
	 * @return true if status code is a redirection (301, 302).
	 */
	public static boolean isRedirect(int statusCode) {
		// Only 301 and 302 count. 303, 307 and 308 return false.
		switch (statusCode) {
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_MOVED_PERM:
				return true;
			default:
				return false;
		}
	}
}
