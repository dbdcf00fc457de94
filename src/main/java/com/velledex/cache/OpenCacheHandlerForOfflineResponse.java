/*
 * Answers GET requests from an offline response configured in the app's cache settings. getHandler
 * is the entry point: it decides whether such a response applies and builds the handler with that
 * config. handleRequest then renders the config's response for the account, and falls back to a
 * canned not-found response if rendering fails with a ParseException.
 */
package com.velledex.cache;

import static com.velledex.cache.config.Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheResponseConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.text.ParseException;

import org.apache.log4j.Logger;

/**
 * Implementation of OpenCacheHandler that constructs responses from cache response config
 */
public class OpenCacheHandlerForOfflineResponse extends OpenCacheHandler{

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(OpenCacheHandlerForOfflineResponse.class.getName());
    /**
     * Never null once the constructor has run; getHandler only constructs this handler after
     * finding a configured offline response.
     */
    private final CacheResponseConfig _cacheResponseConfig;

    public OpenCacheHandlerForOfflineResponse(final OpenCacheRequest request, final AppExtender appExtender, final CacheEngineAPI api, CacheResponseConfig cacheResponseConfig) {
        super(request, appExtender, api);
        assert(cacheResponseConfig != null);
        _cacheResponseConfig = cacheResponseConfig;
    }

    /**
     * Applies only to GET requests that are not forced online and that have an offline response
     * configured for the URL and headers; every other case throws NotFoundException so the caller
     * can choose another handler.
     */
    public static OpenCacheHandler getHandler(boolean forceOnline, Account account, AppConfig appConfig, OpenCacheRequest request, CacheEngine cacheEngine, AppExtender appExtender) throws NotFoundException {
        if (!forceOnline && request.getHttpRequest().getRequestLine().getMethod().equals("GET")) {
            // The cache GET config is matched on the URL, with the app's case-sensitivity setting,
            // and on the raw header string, so differing headers can select a different entry.
            CacheResponseConfig cacheResponseConfig = appConfig.getCache()
                    .getGetConfig(appConfig.isUrlIgnoreCase(), request.getUrl(), request.getHttpRequest().getHeadersString())
                    .getOfflineResponse();
            if (cacheResponseConfig != null) {
                return new OpenCacheHandlerForOfflineResponse(request, appExtender, cacheEngine, cacheResponseConfig);
            } else {
                throw new NotFoundException("No offline response configured for url=" + request.getUrl());
            }
        } else {
            throw new NotFoundException("No offline response configured for url=" + request.getUrl());
        }
    }

    public OpenCacheResponse handleRequest(CacheStats stats, Account account, Preferences preferences) {
        assert(_cacheResponseConfig != null);
        LOGGER.warn("Offline response configured for URL: " + getRequest().getUrl());
        // The account's status, checked with realtime server availability, is passed into the
        // response constructor, so the same offline reply can carry different status values.
        boolean status = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getAccountStatus(account, CacheEngineStatics.getInstance().checkServerAvailabilityRealtime());
        OpenCacheResponse response = new OpenCacheResponse(getRequest(), status);
        try {
            // Needs a non-null account because its uid is used to render the configured response.
            CannedResponse.setCannedResponse(account, response,
                    _cacheResponseConfig.getResponse(getRequest().getUrl(), getRequest().getHttpRequest(), account.getUid()),
                    getRequest().getUrl(), preferences);
        } catch (ParseException e) {
            LOGGER.error("Error creating offline response: url=" + getRequest().getUrl(), e);
            //send 404
            CannedResponse.setCannedResponse(account, getRequest().getHttpRequest(), response, CANNED_RESPONSE_NOTFOUND, getRequest().getUrl(),preferences);
        }
        return response;
    }
}
