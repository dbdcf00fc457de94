/*
 * Callback for the incremental HTTP parser. Once headers are parsed, it asks the cache engine
 * whether the response may be stored. After the last body read, it drops Transfer-Encoding from a
 * chunked response and adds a Content-Length taken from the byte count when none is present, then
 * writes the headers to the cache once. WriteToCacheHandler reads isNoStore to choose between
 * storing and cancelling.
 */
package com.velledex.proxyserver;

import com.velledex.cache.CacheEngineAPI;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.http.IncrementalDataHandlerAPI;
import com.velledex.web.http.IncrementalWorkVars;

import org.apache.log4j.Logger;

public class WriteToCacheIncrementalDataHandler implements IncrementalDataHandlerAPI
{
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(WriteToCacheIncrementalDataHandler.class.getName());

    /**
     * False until onHeadersComplete sets it from the engine's no-store test.
     */
    private boolean _noStore = false;
    /**
     * Guards onRequestComplete so that headers are written at most once per instance.
     */
    private boolean _wroteHeaders = false;
    private final CacheEngineAPI _cacheEngine;

    public WriteToCacheIncrementalDataHandler(CacheEngineAPI cacheEngine)
    {
        super();
        _cacheEngine = cacheEngine;
    }

    public boolean isNoStore()
    {
        return _noStore;
    }

    @Override
    public void onBodyRead(Long cacheHandle, IncrementalWorkVars workVars, HttpResponse httpResponse)
    {
        assert cacheHandle != null;
        // Only the final body read changes the headers; earlier reads leave them as received.
        if (workVars.isRequestComplete())
        {
            if (workVars.isChunked())
            {
                // Removes Transfer-Encoding so the headers written at completion describe a body
                // of fixed length.
                httpResponse.getHeaders().remove(HttpHeaders.HttpHeaderType.TRANSFER_ENCODING);
                if( LOGGER.isDebugEnabled() )
                {
                    LOGGER.debug("HttpResponse.onBodyRead: 'Removed the Transfer-Encoding header'  cacheHandle: " + Long.toHexString(cacheHandle));
                }
            }
        }
    }

    @Override
    public void onHeadersComplete(Long cacheHandle, HttpResponse httpResponse)
    {
        _noStore = _cacheEngine.isNoStoreResponse(httpResponse);
        if(_noStore)
        {
            if(LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Response has no-store header: " + httpResponse);
            }
        }
    }

    @Override
    public void onRequestComplete(Long cacheHandle, int bodyLength, HttpResponse httpResponse)
    {
        assert cacheHandle != null && _cacheEngine != null;
        if(!_wroteHeaders)
        {
            // An existing Content-Length is kept, and only a missing one is filled in. For
            // example, a 2048-byte chunked body gains Content-Length 2048.
            if(httpResponse.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH) == null)
            {
                httpResponse.getHeaders().setValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH, Integer.toString(bodyLength));
                if( LOGGER.isDebugEnabled() )
                {
                    LOGGER.debug("HttpResponse.onRequestComplete: 'Added Content-Length header'  Length: "
                                  + bodyLength + " cacheHandle: " + Long.toHexString(cacheHandle));
                }
            }
            // Write the complete headers (with Content-Length) to the cache once
            _cacheEngine.writeHeaders(cacheHandle, httpResponse.getHeadersString(), null, null);
            _wroteHeaders = true;
        }
    }
}
