/*
 * Streams a non-chunked response body straight into an open cache entry while the response is
 * parsed bit by bit. Each instance is bound to one cache handle and engine, and
 * WriteToCacheHandler creates a new one for each buffer.
 */
package com.velledex.proxyserver;

import com.velledex.cache.CacheEngineAPI;
import com.velledex.web.http.IncrementalBodyHandlerAPI;
import com.velledex.web.http.IncrementalWorkVars;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class WriteToCacheIncrementalBodyHandler implements IncrementalBodyHandlerAPI
{
    private final long _cacheHandle;
    private final CacheEngineAPI _cacheEngine;

    public WriteToCacheIncrementalBodyHandler(long cacheHandle, CacheEngineAPI cacheEngine)
    {
        super();
        _cacheHandle = cacheHandle;
        _cacheEngine = cacheEngine;
    }

    @Override
    public boolean beforeReadBodyNotChunked(IncrementalWorkVars workVars)
    {
        // Returns false for every call, whatever the work vars hold.
        return false;
    }

    @Override
    public boolean beforeWriteBody(IncrementalWorkVars workVars)
    {
        // True only for chunked responses, which WriteToCacheHandler.putInCache writes in one
        // piece once the response is complete.
        return workVars.isChunked();
    }

    @Override
    public int readBodyNotChunked(InputStream inStream, Logger logger) throws IOException
    {
        // available() is queried only when debug logging is on, since it is used just in the log
        // line.
        int available = logger.isDebugEnabled() ? inStream.available() : 0;
        // Reads the stream to its end into one array, then hands it to the engine as a write that
        // is not marked final. The engine's return value is passed back as the result.
        ByteBuffer buf = ByteBuffer.wrap(IOUtils.toByteArray(inStream));
        int writeBodyRet = _cacheEngine.writeBody(_cacheHandle, buf, false);
        if(logger.isDebugEnabled())
        {
            logger.debug("readBodyNotChunked: available=" + available + " writeBody return="+writeBodyRet);
        }
        return writeBodyRet;
    }
}
