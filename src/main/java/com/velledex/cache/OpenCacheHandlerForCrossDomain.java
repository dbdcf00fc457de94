/*
 * Serves the cross domain policy response from global config for the request URL, resolved under
 * the reserved SYNC_PENDING account's uid. If that fails for any reason, it replies with a canned
 * not-found response marked cachable.
 */
package com.velledex.cache;

import static com.velledex.cache.config.Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.cache.util.Util;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

/**
 * Serves the cross domain response out of global config
 */
public class OpenCacheHandlerForCrossDomain extends OpenCacheHandler {

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(OpenCacheHandlerForCrossDomain.class.getName());

    public OpenCacheHandlerForCrossDomain(OpenCacheRequest request, AppExtender appExtender, CacheEngineAPI api, String path) {
        super(request, appExtender, api);
    }

    @Override
    public OpenCacheResponse handleRequest(CacheStats stats, Account account,
            Preferences preferences) {
        OpenCacheResponse response;
        try {
            GlobalConfig gc = MoboConfigInstance.get().getGlobal();
            // The per-request account is ignored; the reserved SYNC_PENDING uid is always the one
            // passed to the config lookup.
            response = Util.getResponseFromHttpResponse(getRequest(),
                    gc.getCrossDomain().getResponse(getRequest().getUrl(), getRequest().getHttpRequest(),AccountHelper.RESERVED_UID.SYNC_PENDING.getAccount().getUid()),
                    preferences);
        } catch (Throwable e) {
            // A NotFoundException means no matching entry and is logged at info; anything else is
            // logged as a warning with its stack trace, and both take the canned 404 path below.
            if (e instanceof NotFoundException) {
                LOGGER.info("URL not mobolized, url=" + getRequest().getUrl());
            } else {
                LOGGER.warn("Error handling request, url=" + getRequest().getUrl(), e);
            }
            response = new OpenCacheResponse(getRequest(), true);
            response.setIsRequestCachable(true);
            CannedResponse.setCannedResponse(null, getRequest().getHttpRequest(), response, CANNED_RESPONSE_NOTFOUND, getRequest().getUrl(),preferences);
        }
        return response;
    }

}
