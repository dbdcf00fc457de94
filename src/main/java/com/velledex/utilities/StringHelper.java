package com.velledex.utilities;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.DecimalFormat;

public class StringHelper
{
	private static final int TRUNCATE_MIN_SUFFIX = 10;
	
	/**
	 * Breaks str into lines of at most lineLen characters. Existing newlines are kept, so
	 * "ab\ncdef" with lineLen 3 gives "ab\ncde\nf".
	 */
	public static String autoWrap(String str, int lineLen)
	{
		StringBuilder sb = new StringBuilder();
		
		for (int startPos = 0; startPos < str.length(); ) {
			String toCheck = str;
			if (startPos > 0) {
				toCheck = str.substring(startPos, str.length());
			}
			
			int newLinePos = toCheck.indexOf('\n');
			int copyWebsLen;
			// A newline at index lineLen or earlier ends the chunk by itself. The chunk is copied
			// through the newline and no extra break is added.
			if (newLinePos >= 0 && newLinePos <= lineLen) {
				copyWebsLen = newLinePos + 1;
				sb.append(str.substring(startPos, startPos + copyWebsLen));
			} else {
				copyWebsLen = Math.min(toCheck.length(), lineLen);
				sb.append(str.substring(startPos, startPos + copyWebsLen));
				// A break is added only when text remains, so the result never gains a trailing
				// newline.
				if (copyWebsLen < toCheck.length()) {
					sb.append('\n');
				}
			}
			
			startPos += copyWebsLen;
		}
		
		return sb.toString();
	}

	/**
	 * Returns a display suitable count description. Output will be rounded
	 * using traditional rounding rules as applied to the largest unit of
	 * measure.
	 * @param byteCount byte-based file size to be converted.
	 * @return display size in bytes, KB, MB, or GB
	 */
	public static String byteCountToDisplaySize(long byteCount)
	{
		String displaySize;

		// Integer division picks the unit. For example, 1536 gives "1.5 KB" and 1023 gives "1023
		// bytes". Negative counts always fall to the bytes branch. The decimal separator follows
		// the default locale.
		if (byteCount/(1024 * 1024 * 1024) > 0) {
			displaySize = String.format("%1$1.1f", byteCount / (1024.0 * 1024.0 * 1024.0));
			displaySize += " GB";
		} else if (byteCount / (1024 * 1024) > 0) {
			displaySize = String.format("%1$1.1f", byteCount / (1024.0 * 1024.0));
			displaySize += " MB";
		} else if (byteCount / 1024 > 0) {
			displaySize = String.format("%1$1.1f", byteCount / 1024.0);
			displaySize += " KB";
		} else {
			displaySize = String.valueOf(byteCount) + " bytes";
		}

		return displaySize;
	}

	/**
	 * Converts the content in an <code>InputStream</code> into a
	 * <code>String</code>
	 * @param is the input stream to convert
	 * @return the <code>String</code> representation of <code>InputStream</code>
	 * @throws IOException if there is an error reading the input stream or
	 * closing it.
	 */
	public static String convertStreamToString(InputStream is) throws IOException
	{
		// Bytes are decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;

		while ((line = reader.readLine()) != null) {
			// readLine strips "\n" and "\r\n", so every line, including the last, ends with a
			// single "\n".
			sb.append(line + "\n");
		}
		is.close();

		return sb.toString();
	}

	/**
	 * Transforms a duration value in milliseconds (from <code>long</code>) into
	 * a performance counter formatted <code>String</code>
	 * @param duration the long to transform (in milliseconds)
	 * @return the <code>String</code> representation of the <i>duration</i>
	 * parameter
	 */
	public static String durationToString(long duration)
	{
		String durationString = "";
		DecimalFormat df = new DecimalFormat("0.00");

		// The thresholds are strict. 60000 ms gives "60.00 Seconds" and 3600000 ms gives "60.00
		// Minutes".
		if (duration > 3600000L) {
			double hours = (double)duration / 3600000.0;
			durationString = df.format(hours);
			durationString += " Hours";
		} else if (duration > 60000L) {
			double minutes = (double)duration / 60000.0;
			durationString = df.format(minutes);
			durationString += " Minutes";
		} else {
			double seconds = (double)duration / 1000.0;
			durationString = df.format(seconds);
			durationString += " Seconds";
		}

		return durationString;
	}

	/**
	 * Returns the bytes of the String parameter after dropping the characters
	 * that cannot be mapped in the given character set.
	 * @param string the value to clean/clear
	 * @param charset the character set to create the Charset requested
	 * @return a clean representation of string (can be empty, never null)
	 * @throws CharacterCodingException when the provided <code>String</code>
	 * containes invalid byte sequences or character that cannot be translated.
	 */
	public static byte[] getCleanBytes(String string, Charset charset) throws CharacterCodingException
	{
		CharsetEncoder encoder = charset.newEncoder();
		CharsetDecoder decoder = charset.newDecoder();
		encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
		// Unmappable characters are dropped, but malformed input is still reported and throws. The
		// returned bytes are encoded in charset.
		return decoder.decode(encoder.encode(CharBuffer.wrap(string))).toString().getBytes(charset);
	}

	/**
	 * This method will always return a value appropriate for display (i.e.,
	 * <code>NULL</code> will be converted to empty string <i>not null</i>
	 * @param value the value to return, or <code>NULL</code> to get an empty
	 * string
	 * @return the non-<code>NULL</code> String value of the <i>value</i>
	 * parameter that is suitable for display (even when parameter is
	 * <code>NULL</code>)
	 */
	public static String getSafeString(/* NULL */String value)
	{
		return (value == null ? "" : value);
	}

	/**
	 * Reads bytes up to and including the next newline.
	 * @param in
	 *            an <code>InputStream</code> to read from
	 * @return the <i>line</i> read (<code>null</code> if end-of-stream is
	 *         encountered before any byte is read).
	 * @throws IOException if reading from the stream fails
	 */
	public static byte[] readRawLine(InputStream in) throws IOException
	{
		int bytesRead;

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		while ((bytesRead = in.read()) >= 0) {
			buffer.write(bytesRead);
			if (bytesRead == '\n') {
				break;
			}
		}

		// An empty buffer means the stream ended before any byte, which returns null. A final line
		// without '\n' is returned as is.
		return ((buffer.size() == 0) ? null : buffer.toByteArray());
	}

	public static String truncate(String str, int max)
	{
		// When str is longer than max, the result is exactly max characters ending in "...". For
		// example, "abcdefgh" with 6 gives "abc...". In that case max must be at least 3.
		StringBuilder sb = new StringBuilder(Math.min(str.length(), max));

		if (str.length() > max) {
			sb.append(str.substring(0, max - 3)).append("...");
		} else {
			sb.append(str);
		}

		return sb.toString();
	}

	public static String truncateMiddle(String str, int max)
	{
		StringBuilder sb = new StringBuilder(Math.min(str.length(), max));

		if (str.length() > max) {
			// Up to a max of 20, only the head is kept, the same as truncate.
			if (max > 20) {
				// Keeps the first max - 13 characters, then "...", then the last 11 characters.
				sb.append(str.substring(0, max - TRUNCATE_MIN_SUFFIX - 3)).append("...").append(str.substring(str.length() - TRUNCATE_MIN_SUFFIX - 1));
			} else {
				sb.append(str.substring(0, max - 3)).append("...");
			}
		} else {
			sb.append(str);
		}

		return sb.toString();
	}
}
