/*
 * Marks the shared preferences once a non-crawler request is recognised as a Vermeer get-document
 * request, so the flag is kept for later readers of the preferences cache. update is a single
 * static call. It reads the current preferences, sets the flag and writes them back. Any failure
 * is logged and never reaches the caller.
 */
package com.velledex.cache.util;

import com.velledex.appextenders.moss.vermeer.VermeerParser;
import com.velledex.cache.OpenCacheResponse;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

/**
 * Records in the preferences that a Vermeer get-document request was seen.
 */
public class PreferencesUpdater {

    private static final Logger LOGGER = MoboLogger.INSTANCE
            .getLogger(PreferencesUpdater.class.getName());

    public static void update(final Account acct, final OpenCacheRequest request,
            final OpenCacheResponse response) {
        // Record whether we ever return Vermeer document to the client
        if (!Util.isCrawler()
                && VermeerParser.isGetDocumentRequest(request.getHttpRequest())) {
            try {
                // Read-modify-write on the cached preferences: the same object goes back to
                // updatePreferences, so its other settings are kept.
                final Preferences p = CacheEngineStatics.getInstance().getPreferencesCache()
                        .getPreferences();
                p.setVermeerGetDocumentRequestSeen(true);
                CacheEngineStatics.getInstance().getPreferencesCache().updatePreferences(p);
                LOGGER.info("Updated preferences (VermeerGetDocumentRequestSeen == TRUE)");
            }
            catch (Exception e) {
                LOGGER.warn("Error updating preferences", e);
            }
        }
    }

}
