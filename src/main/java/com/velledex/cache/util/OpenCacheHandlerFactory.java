/*
 * Chooses the OpenCacheHandler for a request through a chain of fallbacks. The account status
 * comes first, with the realtime flag taken from CacheEngineStatics. The offline-response handler
 * is tried next; if it reports NotFoundException, the response-transform handler is tried. If that
 * one throws NotFoundException or AuthenticationFailedException, a plain OpenCacheReadHandler is
 * built.
 */
package com.velledex.cache.util;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.CacheEngine;
import com.velledex.cache.OpenCacheHandler;
import com.velledex.cache.OpenCacheHandlerForOfflineResponse;
import com.velledex.cache.OpenCacheReadHandler;
import com.velledex.cache.OpenCacheResponseTransformHandler;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class OpenCacheHandlerFactory
{
    private static Logger _logger =
        MoboLogger.INSTANCE.getLogger(OpenCacheHandlerFactory.class.getName());

    private OpenCacheHandlerFactory()
    {
        // private constructor to prevent instantiation
    }

    public static OpenCacheHandler getHandler(CacheEngine engine, Account account, OpenCacheRequest request, 
            boolean onRecharge, Preferences prefs) throws NoSuchAlgorithmException
    {
        AppConfig app = AccountHelper.getApp(account);
        AppExtender appExtender = Util.getAppExtender(account);
        OpenCacheHandler result = null;
        // Computed before any handler is tried, so a failure in the status lookup propagates
        // before the chain starts.
        boolean accountStatus = 
            CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getAccountStatus(account, 
                    CacheEngineStatics.getInstance().checkServerAvailabilityRealtime());

        try
        {
            // A NotFoundException here means no offline response applies, and the transform
            // handler is tried next.
            result = OpenCacheHandlerForOfflineResponse.getHandler(accountStatus, account, app, request, engine, 
                    appExtender);
        }
        catch (NotFoundException e)
        {
            try
            {
                // Both NotFoundException and AuthenticationFailedException from here fall back to
                // the same read handler.
                result = OpenCacheResponseTransformHandler.getHandler(account, app, request, engine, appExtender);
            }
            catch (NotFoundException e1)
            {
                try
                {
                    result =
                        new OpenCacheReadHandler(engine, request, appExtender);
                }
                catch (Exception re)
                {
                    // A failure to build the fallback is logged as a warning and rethrown to the
                    // caller.
                    _logger.warn("Error creating OpenCacheReadHandler", re);
                    throw re;
                }
            }
            catch (AuthenticationFailedException e1)
            {
                try
                {
                    result =
                        new OpenCacheReadHandler(engine, request, appExtender);
                }
                catch (Exception re)
                {
                    _logger.warn("Error creating OpenCacheReadHandler", re);
                    throw re;
                }
            }
        }
        return result;
    }


}
