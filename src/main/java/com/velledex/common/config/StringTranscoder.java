/*
 * Static lookup that turns a codec name into a Transcoding constant and applies that constant's
 * transcode method to the value.
 */
package com.velledex.common.config;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Named string codecs, looked up by the name of their Transcoding constant.
 */
public class StringTranscoder
{
	public enum Transcoding
	{
		/** A URL-encoded query argument to text escaped for XML. */
		URI_ARG_TO_ESCAPED_XML
		{
			public String transcode(String value)
			{
				try
				{
					// Decodes first, then escapes: a%26b becomes a&b, then a&amp;b.
					return StringEscapeUtils.escapeXml10(URLDecoder.decode(value, "UTF-8"));
				}
				catch(UnsupportedEncodingException e)
				{
					// UTF-8 is a charset every Java runtime must support, so this branch is not
					// expected to run.
					throw new IllegalStateException(e);
				}
			}
		};

		public abstract String transcode(String value);
	}

	private StringTranscoder()
	{
	}

	/**
	 * @throws IllegalArgumentException if no codec has that name
	 */
	public static String transcode(String value, String codecName)
	{
		return Transcoding.valueOf(codecName).transcode(value);
	}
}
