package com.velledex.cache.util;

import com.velledex.web.http.HttpMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** Parses form-encoded HTTP POST bodies.
 */
public class FormEncodedPostBodyParser extends PostBodyParser {
	/**
	 * & is escaped because split takes a regex.
	 */
	private static String SEPARATOR = "\\&";
	private static String ASSIGNER = "=";
	
	public FormEncodedPostBodyParser(String contentType, String body) {
		parse(contentType, body);
	}

	/** 
	 * Parses the raw HTTP request post and stores the post parameters and values so that they
	 * can easily be used later when reconstructing the http request.
	 * @param contentType The content type of the post (unused).
	 * @param body A string containing the original raw http request post body.
	 */
	private void parse(String contentType, String body){
		// A null body throws NullPointerException. Trailing empty pairs are dropped by split.
		String[] pairs = body.split(SEPARATOR);
		if (pairs != null) {
			for (int i = 0; i < pairs.length; i++) {
				// "a=" and "a=b=c" both give value "". "=x" gives name "".
				String[] nvPair = pairs[i].split(ASSIGNER);
				if (nvPair == null) {
				 // nothing to do
				} else {
					try {
						int nvPairLength = nvPair.length;
						if (nvPairLength > 0) {
							// Names and values are URL-decoded with the default HTTP charset.
							String name = nvPair[0] == null ? null : URLDecoder.decode(nvPair[0], HttpMessage.DEFAULT_CHARSET.name());
							String value = nvPair.length == 2 ? URLDecoder.decode(nvPair[1], HttpMessage.DEFAULT_CHARSET.name()) : "";

							if (name != null) {
								this.addNVPair(name, value);
							}
						}

					} catch (UnsupportedEncodingException e) {
						// we did the best we could
					}
				}
			}
		}
	}
}
