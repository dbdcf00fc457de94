/*
 * Extends the pass-through proxy handler so that an upstream HTTP response is also written into a
 * cache entry that is opened elsewhere and handed in through init. Each time the input buffer
 * fills, the bytes go to HttpResponse.addIncrementalData along with two helpers: a body handler
 * that streams non-chunked body bytes into the cache handle, and a data handler that records
 * no-store and writes headers. When the response completes, a cacheable response has its headers
 * and body committed, while a no-store or length-mismatched one is cancelled. The handle is closed
 * in every one of these cases, and recycle cancels and closes any handle still left open.
 */
package com.velledex.proxyserver;

import com.velledex.cache.CacheEngineAPI;
import com.velledex.cache.OpenCacheResponse;
import com.velledex.channelserver.ChannelFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.cache.CacheDir;
import com.velledex.proxyserver.stats.StatisticHandler;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.HttpHelper;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.Date;

public class WriteToCacheHandler extends PassThroughHandler
{


    /**
     * Set by init. Every cache call in this class uses its cache handle, so init must run before
     * any buffer is processed.
     */
    protected OpenCacheResponse openCacheResponse;
    /**
     * Replaced on each init, so the no-store flag and the headers-written flag start fresh for
     * every response.
     */
    protected WriteToCacheIncrementalDataHandler incrementalDataHandler;

    /**
     * Set only after the engine close call returns, so recycle still tries again if closeCache
     * threw partway.
     */
    protected boolean cacheClosed = false;
    protected final CacheEngineAPI cacheEngine;

    public WriteToCacheHandler(ChannelFactory channelFactory, StatisticHandler statisticHandler,
                               CacheEngineAPI cacheEngine, TunnelTrackerAPI tunnelTracker,
                               DataCompressionProxyForwardingControllerAPI dcpForwardingController)
    {
        super(channelFactory, statisticHandler, tunnelTracker, dcpForwardingController);
        this.cacheEngine = cacheEngine;
    }

    /**
     * Asks the engine to discard the partial download for the current handle. A handle the engine
     * no longer knows is only logged, not rethrown. Callers still close the handle afterwards.
     */
    private void cancelCache()
    {
        final long _cacheHandle = openCacheResponse.getCacheHandle();
        if(LOGGER.isInfoEnabled())
        {
            LOGGER.info("Cancelling cache write of "+_cacheHandle);
        }
        try
        {
            cacheEngine.cancelDownload(_cacheHandle);
        }
        catch( NotFoundException e)
        {
            LOGGER.warn("Unable to find cache handle="+_cacheHandle);
        }
    }

    /**
     * Only a new entry is checked: when the cache response already exists, the write is allowed
     * whatever the disk space. Free space must be strictly above the minimum. For example, a 50 MB
     * setting becomes 52,428,800 bytes, and free space equal to that fails the check.
     */
    private boolean isMinDiskSpaceAvailable()
    {
        boolean result = true;
        if ( !openCacheResponse.getCacheResponseExists())
        {
            long freeSpace = CacheDir.getCacheDirFile().getFreeSpace();
            long minFreeSpace = MoboConfigInstance.get().getGlobal().getMinCacheFreeDiskSpaceMB() * 1024 * 1024;
            if ( (freeSpace <= minFreeSpace))
            {
                LOGGER.warn("Min free space not available, free="+freeSpace+" minFree="+minFreeSpace);
                result = false;
            }
        }
        return result;
    }

    protected void closeCache()
    {
        if(LOGGER.isInfoEnabled())
        {
            LOGGER.info("Closing cache: " + Long.toHexString(openCacheResponse.getCacheHandle())+" body size: "+workVars.getBodyLength());
        }
        // Uses the body length tracked so far as the entry's final size.
        cacheEngine.closeCache(openCacheResponse.getCacheHandle(), workVars.getBodyLength(), false, false, false);
        cacheClosed = true;
    }

    // check whether Cache is enabled or not
    @Override
    protected boolean doesAcctExist()
    {
        // A null account uid on the opened cache response means false; any other value means true.
        return openCacheResponse.getAccountUid() == null ? false : true;
    }

    /**
     * Runs once addIncrementalData reports the response complete and it is not no-store. A
     * positive body length is checked against the Content-Length header. A missing header leaves
     * the response treated as valid, and a zero body skips the check. For example, a header of
     * 1000 with 900 bytes received makes validContentLength false, so the entry is cancelled
     * rather than committed.
     */
    protected void handleResponseCompleteAndCacheable()
    {
        boolean validContentLength = true;
        int expectedContentLength = 0;
        // Records whether the incoming bytes were chunked, taken from the work vars filled in
        // while parsing.
        isChunkedBytesIn = workVars.isChunked();

        if(workVars.getBodyLength() > 0)
        {
            try
            {
                expectedContentLength = HttpHelper.getContentLength(httpResponse.getHeaders());
                validContentLength = workVars.getBodyLength() == expectedContentLength;
            }
            catch(NotFoundException e)
            {
                // Can't get the content length - leave in default state
            }
        }
        // Full headers and body are logged at warn level only when the upstream socket uses this
        // one port.
        if (serverChannel.socket().getPort() == 8008) {
            LOGGER.warn(httpResponse.getHeadersString());
            LOGGER.warn(httpResponse.getBodyString());
        }
        // The disk-space check is not evaluated when the length check has already failed.
        if(validContentLength && isMinDiskSpaceAvailable())
        {
            putInCache(httpResponse.getHeadersString(), httpResponse.getBody(), openCacheResponse);
            closeCache();
        }
        else
        {
            // The handle is released in both branches; this branch cancels it before closing.
            LOGGER.warn("Avoiding putInCache, content-length=" +expectedContentLength
                          + " actual body length=" + workVars.getBodyLength());
            cancelCache();
            closeCache();
        }
    }

    /**
     * Binds the handler to a newly opened cache entry and resets per-response state. It must be
     * called before buffers arrive, because onBufferInFilled dereferences both openCacheResponse
     * and incrementalDataHandler.
     */
    public void init(OpenCacheResponse openCacheResponse)
    {
        this.openCacheResponse = openCacheResponse;
        incrementalDataHandler = new WriteToCacheIncrementalDataHandler(cacheEngine);
        cacheClosed = false;
        // The inherited isDomainCached flag follows the same account-uid test as doesAcctExist.
        isDomainCached = (this.openCacheResponse.getAccountUid() == null ? false : true);
    }

    /**
     * The superclass runs first, then the same buffered bytes are parsed for caching. Once the
     * headers mark the response no-store, every later buffer skips cache processing. The
     * HttpResponse is created once and builds up across calls, while each call wraps the same
     * cache handle in a new body handler.
     */
    @Override
    protected void onBufferInFilled()
    {
        super.onBufferInFilled();
        if(incrementalDataHandler.isNoStore())
        {
            // bufferIn has upstream data read
            // skip data, the response header carries a no-store directive.
            LOGGER.debug("Skip processing, response is no-store");
        }
        else
        {
            InputStream bufferInStream = bufferIn.asInputStream();
            if(bufferInStream != null)
            {
                if(httpResponse == null)
                {
                    httpResponse = new HttpResponse();
                }

                // read response header, write header and body into cache
                try
                {
                    try
                    {
                        // True only when the whole response has been read. Partial reads fall
                        // straight through to the DCP check below.
                        if(httpResponse.addIncrementalData(bufferInStream, workVars, LOGGER,
                                                            openCacheResponse.getCacheHandle(),
                                                            new WriteToCacheIncrementalBodyHandler(
                                                                            openCacheResponse.getCacheHandle(), cacheEngine),
                                                            incrementalDataHandler))
                        {
                            if(!incrementalDataHandler.isNoStore())
                            {
                                // response complete and cacheable
                                handleResponseCompleteAndCacheable();
                            }
                            // response is no-store
                            else
                            {
                                cancelCache();
                                closeCache();
                                // Only the no-store path records the request end time in this
                                // method.
                                this.setRequestEndTime(new Date().getTime());
                            }
                        }
                        // Runs after every buffer, complete or not, unless parsing threw.
                        checkDcpForRequest(httpRequest, httpResponse);
                    }
                    catch(ParseException e)
                    {
                        LOGGER.error("Failed to parse response: " + httpRequest.getRequestLine().getUrl(), e);
                    }
                }
                catch(Throwable e)
                {
                    // Any other failure, errors included, is logged and swallowed. The cache
                    // handle then stays open until recycle cancels it.
                    LOGGER.error("Failed to process response: " + httpRequest.getRequestLine().getUrl(), e);
                }
            }
        }
    }

    /**
     * Returns false. This class parses the response itself in onBufferInFilled.
     */
    @Override
    protected boolean parseResponseInPassThroughHandler()
    {
        return false;
    }

    /**
     * Writes the headers first, then the body. A chunked body arrives whole in memory, so it is
     * written in one piece and the body length is reset to its byte count. A non-chunked body was
     * already streamed by WriteToCacheIncrementalBodyHandler, so it is only committed. A
     * zero-length non-chunked body writes headers alone.
     */
    protected void putInCache(String headersString, byte[] body, OpenCacheResponse openCacheResponse )
    {
        if(LOGGER.isInfoEnabled())
        {
            LOGGER.info("putInCache: cacheHandle: "+Long.toHexString(openCacheResponse.getCacheHandle()) + " "+httpRequest.getRequestLine());
        }
        // write response header to cache
        cacheEngine.writeHeaders(openCacheResponse.getCacheHandle(), headersString, null, null);

        //Write out body
        if(workVars.isChunked())
        {
            if(body != null)
            {
                ByteBuffer bodyToWrite = ByteBuffer.wrap(body);
                cacheEngine.writeBody(openCacheResponse.getCacheHandle(), bodyToWrite, true);
                workVars.setBodyLength(body.length);
            }
        }
        else if(workVars.getBodyLength() > 0)
        {
            cacheEngine.commitBody(openCacheResponse.getCacheHandle());
        }
        if(LOGGER.isDebugEnabled())
        {
            int idx, contentLength=0, diff=0;
            idx = headersString.indexOf("Content-Length");
            if (idx != -1) {
                int endIdx = headersString.indexOf("\r\n", idx);
                // Skips the 14 characters of the header name plus a colon and one space. For
                // example, "Content-Length: 512\r\n" yields 512.
                idx += 16;
               if (endIdx != -1) {
                   contentLength = Integer.valueOf(headersString.substring(idx, endIdx));
               }
            }
            if (contentLength > 0) {
                // Computed only when a positive length was found; otherwise diff stays 0.
                diff = workVars.getBodyLength() - contentLength;
            }
            LOGGER.debug("putInCache: END Content-Length: "+contentLength+" Body Length: "+workVars.getBodyLength()+" Diff: "+diff+"  " + httpRequest.getRequestLine());
        }
    }

    @Override
    public SocketChannel recycle()
    {
        // A handle still open at recycle means the response never finished, so the partial write
        // is cancelled before closing. A handler that init never bound has no handle to close.
        if(!cacheClosed)
        {
            if(openCacheResponse != null)
            {
                cancelCache();
                closeCache(); // just in case
            }
        }
        
        return super.recycle();
    }
}
