/*
 * Runs a subclass-defined manager action and then always answers with a canned go-back response
 * marked cachable. Any exception from the action is logged and does not change the reply.
 */
package com.velledex.cache;

import static com.velledex.cache.config.Configuration.CannedResponse.CANNED_RESPONSE_GOBACK;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

public abstract class OpenCacheHandlerForManagerAction extends OpenCacheHandler {

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(OpenCacheHandlerForManagerAction.class.getName());

    public OpenCacheHandlerForManagerAction(OpenCacheRequest request, AppExtender appExtender, CacheEngineAPI api) {
        super(request, appExtender, api);
    }

    public OpenCacheResponse handleRequest(CacheStats stats, Account account, Preferences preferences) {
        LOGGER.debug("handleRequest: url=" + getRequest().getUrl());
        try {
            // Failures, including NotFoundException, are logged and swallowed, so the client
            // cannot tell from the response whether the action succeeded.
            invokeManager();
        } catch (Exception e) {
            LOGGER.warn("Error invoking Manager request: url=" + getRequest().getUrl(), e);
        }

        OpenCacheResponse r= new OpenCacheResponse(getRequest(), true);
        r.setIsRequestCachable(true);
        CannedResponse.setCannedResponse(null, getRequest().getHttpRequest(), r, CANNED_RESPONSE_GOBACK, getRequest().getUrl(),preferences);
        return r;
    }

    /**
     * Implement this method to invoke the action on the mobophile manager.
     * If the action is not available for the request url or any other reason it
     * should throw a NotFoundException.
     * @throws NotFoundException
     */
    public abstract void invokeManager() throws NotFoundException;

}
