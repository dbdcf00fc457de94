/*
 * Extracts the filename from a raw Content-Disposition header line by matching it against one
 * case-insensitive, dot-matches-newline pattern. A null header and a header that does not match
 * both raise NotFoundException.
 */
package com.velledex.cache.util;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utility class that encapsulates Content-Disposition headers.
 */
public class ContentDispositionHeader {
	final String _header;
	
	public ContentDispositionHeader(String header) {
		_header = header;
	}

	static final String PATTERN = "(?si)Content-Disposition: attachment;\\s*filename=\"?([^\"\r]+)\"?.*";
	public String getFilename() throws NotFoundException {
		if (_header == null) {
			throw new NotFoundException("No Content-Disposition hdr present");
		} else {
			Pattern pattern = Pattern.compile(PATTERN);
			Matcher matcher = pattern.matcher(_header);
			if (matcher.matches()) {
				// The pattern has one capture group, so this returns it. For 'Content-Disposition:
				// attachment; filename="a.txt"' the result is a.txt, because the capture stops at
				// a quote or carriage return.
				return matcher.group(matcher.groupCount());
			} else {
				throw new NotFoundException("No filename in header: " + _header);
			}
		}
	}
}
