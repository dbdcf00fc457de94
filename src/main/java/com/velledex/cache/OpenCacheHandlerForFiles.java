/*
 * Serves a file from the path fixed at construction, using the request only for its URL and
 * preferences.
 */
package com.velledex.cache;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.cache.util.Util;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class OpenCacheHandlerForFiles extends OpenCacheHandler {

    /**
     * File path given by the caller at construction and reused for every request this handler
     * serves.
     */
    private final String _path;

    public OpenCacheHandlerForFiles(final OpenCacheRequest request, final AppExtender appExtender, final CacheEngineAPI api, String path) {
        super(request, appExtender, api);
        _path = path;
    }

    public OpenCacheResponse handleRequest(CacheStats stats, Account account, Preferences preferences) throws IOException {
        // Callers are expected to pass null for both account and stats, since file serving needs
        // neither.
        assert(account == null && stats == null);
        try {
            return Util.getResponseFromFile(getRequest(), _path, preferences);
        } catch (MalformedURLException e) {
            // A bad request URL is reported as FileNotFoundException, so callers handle it through
            // the same IOException path as a missing file.
            throw new FileNotFoundException("Bad URL: " + getRequest().getUrl());
        }
    }
}
