package com.velledex.web.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

/**
 * Static helpers only; never instantiated.
 */
public final class HttpUtils {
	private HttpUtils() {
	}

	public static final Charset HEADER_CHARSET = Charset.forName("US-ASCII");

	/**
	 * Get the HTTP status text for the specified status code. The HTTP status
	 * text is a short phrase matching the specified status. It returned null if
	 * no reason is determined.
	 * <p/>
	 * For example, they String "OK" is returned if the status code is 200 and
	 * "Not Found" is returned if the status code is 404.
	 * 
	 * @param sc the status code.
	 * @param locale the locale to use for determining the reason.
	 * @return the status text, null if not known.
	 * @throws IllegalArgumentException if the status code is negative.
	 */
	public static final String getStatusText(int sc, Locale locale) {
		// Negative codes throw here. Codes the catalog rejects, such as those outside its range,
		// return null like unknown ones.
		if (sc < 0) {
			throw new IllegalArgumentException("Status code may not be negative. sc=" + sc);
		}
		String result = null;
		try {
			result = EnglishReasonPhraseCatalog.INSTANCE.getReason(sc, locale);
		} catch (IllegalArgumentException ignored) {
			// treat as if value not found
		}
		return result;
	}

	/**
	 * Read a single raw line (terminated with a '\n' character) from the
	 * InputStream and return its bytes, including the line break.
	 * 
	 * @param in the InputStream to read from.
	 * @return byte array for the line, or null if no bytes could be read.
	 * @throws IOException if a problem occurs.
	 */
	public static byte[] readRawLine(InputStream in) throws IOException {
		ByteArrayOutputStream apache_cleanup_me_dst = new ByteArrayOutputStream();
		// Reads one byte at a time so nothing past the '\n' is consumed, and the next read starts
		// on the next line. The CR and LF stay in the result. At end of stream a partial line is
		// returned; null only when no byte was read.
		for (;;) {
			int ch = in.read();
			if (ch < 0)
				break;
			apache_cleanup_me_dst.write(ch);
			if (ch == '\n')
				break;
		}
		return apache_cleanup_me_dst.size() == 0 ? null : apache_cleanup_me_dst.toByteArray();
	}

}
