package com.velledex.cache.util;

import com.velledex.common.database.cache.CachedFile;
import com.velledex.common.database.cache.TextFile;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

/**
 * Control and support class for handling cached file header updates safely.
 */
public class CacheHeaderUpdater {

    /**
     * Only these headers are copied from a fresh response. Any other cached header, such as
     * Content-Length, keeps its stored value.
     */
    private static HttpHeaderType[] UPDATE_LIST = new HttpHeaderType[]{
        HttpHeaderType.DATE,
        HttpHeaderType.ETAG,
        HttpHeaderType.EXPIRES,
        HttpHeaderType.CACHE_CONTROL,
        HttpHeaderType.VARY,
        HttpHeaderType.CONTENT_LOCATION,
        HttpHeaderType.MOBO_REQUEST_URL,
        HttpHeaderType.MOBO_REQUEST_METHOD,};

    /**
     * Returns null when no listed header differs. Otherwise it returns a copy of the cached
     * headers with the new values. A header missing from the fresh response never removes the
     * cached one.
     */
    private HttpHeaders getChangedHeaders(HttpResponse srcResp, HttpResponse cachedResp) throws ParseException
    {
        HttpHeaders changed = null;
        for (HttpHeaderType type : UPDATE_LIST)
        {
            String srcValue = srcResp.getHeaders().getValue(type);
            String tgtValue = cachedResp.getHeaders().getValue(type);

            // if src != null && src != tgt...
            if (srcValue != null && ((tgtValue == null) || !(srcValue.equals(tgtValue))))
            {
                if (null == changed)
                {
                    // The copy is built from text, so the cached response's own headers are left
                    // untouched.
                    changed = new HttpHeaders(cachedResp.getHeaders().toString());
                }

                changed.setValue(type, srcValue);
            }

        }
        return changed;
    }
    private final File _cachedFile;
    private final File _tempFile;
    private HttpResponse _mergedResponse;

    public CacheHeaderUpdater(File cachedFile, File tempFile) {
        this._cachedFile = cachedFile;
        this._tempFile = tempFile;
    }

    /**
     * @return Returns the mergedResponse.
     */
    public HttpResponse getMergedResponse() {
        return _mergedResponse;
    }

    /**
     * Updates the header of the _cachedFile with the headers in the HttpResponse
     * and writes to the _tempFile.
     *
     * @param httpResp the response whose headers are merged into the cached ones
     * @return # of bytes written
     */
    public long updateHeaders(final HttpResponse httpResp) throws IOException, ParseException {
        // A result of 0 means nothing was written, and _mergedResponse keeps its previous value
        // (null before any change).
        long byteCount = 0L;

        final TextFile localCacheFile = new TextFile(_cachedFile);
        final HttpResponse localCachedResp = new HttpResponse(localCacheFile.toString(), localCacheFile.getEncoding());

        final HttpHeaders changedHeaders = getChangedHeaders(httpResp, localCachedResp);

        /*
         * There are changes in header, so replace the headers in the cached file.
         */
        if (changedHeaders != null) {
            // merge into single response version
            _mergedResponse = new HttpResponse(localCachedResp.getStatusLine().getStatusCode(),
                    localCachedResp.getStatusLine().getReasonPhrase(),
                    changedHeaders.toString(),
                    null);

            // create a new CachedFile
            CachedFile cachedFile = new CachedFile(this._tempFile.getParent(), this._tempFile, false);

            // write the header into the temporary file
            cachedFile.write(localCachedResp.getStatusLine().toString().getBytes(), true);
            // Only the status line and headers go into the temporary file. The returned count is
            // that file's length.
            cachedFile.write(changedHeaders.toString().getBytes(), true);

            byteCount = cachedFile.getFile().length();
        }

        return byteCount;
    }
}
