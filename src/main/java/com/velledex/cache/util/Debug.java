package com.velledex.cache.util;

import com.velledex.common.database.cache.CachedFile;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;

import org.apache.log4j.Logger;

/** Routines for dumping some common objects to disk for debugging purposes.
 */
public class Debug {
	private static final Logger _logger = MoboLogger.INSTANCE.getLogger(Debug.class.getName());

	private Debug() {
	}

	/** Writes http headers for debugging purposes */
	public static void writeRequestHeaders(String headers, CacheRequestHandleMap.CachedInfo cacheInfo) {
		// write cached request headers
		CachedFile tempfile = cacheInfo.getTempRequestHeadersFile();
		// Nothing is written when the cache info has no temp request-headers file.
		if (tempfile != null) {
			try {
				if (tempfile.getFile().exists()) {
					tempfile.delete();
				}
				HttpRequest httpRequest = new HttpRequest(headers);
				// remove if-modified-since and if-none-match
				httpRequest.getHeaders().remove(HttpHeaderType.IF_MODIFIED_SINCE);
				// With the conditional headers removed, replaying the stored request asks for a
				// full response rather than a possible 304.
				httpRequest.getHeaders().remove(HttpHeaderType.IF_NONE_MATCH);
				tempfile.write(httpRequest.toString().getBytes(), false);
				tempfile.commit(
					CachedFile.makeCachedRequestHeaderFilename(cacheInfo.getLookupKey())
					, false
				);
			} catch (Exception e) {
				// Failures are only logged. The caller never sees them, and the headers file may
				// then be missing.
				_logger.warn("Unable to write request headers", e);
			}
		}		
	}
}
