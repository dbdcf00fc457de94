/*
 * Collects one ResponseHashInfo record per cached response and hands them out in batches. add
 * builds a record from the account uid, URL, request headers and response capture hash plus the
 * size the caller passes, then appends it under the list's lock. getAndClear takes the same lock
 * to copy and empty the list, so each record is returned by exactly one call.
 */
package com.velledex.cache.tracking;

import com.velledex.cache.util.CacheRequestHandleMap.CachedInfo;
import com.velledex.common.database.cache.ResponseHashInfo;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ResponseHashTracker {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ResponseHashTracker.class.getName());

    /**
     * Pending records in arrival order; every access synchronizes on this list.
     */
    private final List _responseHashes;

    public ResponseHashTracker() {
        _responseHashes = new LinkedList();
    }

    public void add(CachedInfo cachedInfo, long lastSeenSize) {
        ResponseHashInfo info = new ResponseHashInfo();

        try {
            info.putValue("ACCOUNT_UID", cachedInfo.getAcct().getUid());

            info.putValue("REQUEST_URL", cachedInfo.getUrl());
            info.putValue("REQUEST_HEADERS", cachedInfo.getRequestHeaders());
            info.putValue("RESPONSE_HASH", cachedInfo.getResponseCaptureHash());
            info.putValue("RESPONSE_SIZE", lastSeenSize);

            synchronized(_responseHashes) {
                _responseHashes.add(info);
            }
        } catch(NotFoundException ex) {
            // With assertions enabled this fails at once; otherwise the record is dropped and only
            // a warning is logged.
            assert(false);
            LOGGER.warn("Unable to store ResponseHashInfo", ex);
        }
    }

    public List getAndClear() {
        synchronized(_responseHashes) {
            final List copy = new ArrayList(_responseHashes.size());
            for(Iterator it = _responseHashes.iterator(); it.hasNext();) {
                copy.add(it.next());
            }
            _responseHashes.clear();
            return copy;
        }
    }

}
