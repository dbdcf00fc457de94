/*
 * Decides whether a request may be cached for an account and, for POST requests, applies the
 * matching cache-post settings. isCachable returns false when there is no account, or for a POST
 * that the app does not list as cached. Requests with any other method are always cachable. As
 * side effects it may set the account's minimum fresh time and a max-age override, which
 * getMaxAgeOverride reads afterwards.
 */
package com.velledex.cache.util;

import com.velledex.cache.validation.MinFreshTime;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CachePostConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.database.preferences.Preferences.CacheFreshnessOptions;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import org.apache.log4j.Logger;

public class RequestCachability {

    private static final Logger _logger = MoboLogger.INSTANCE
            .getLogger(RequestCachability.class.getName());

    private final Preferences _prefs;
    
    private Long _maxAgeOverride = null;

    public RequestCachability(final Preferences prefs) {
        _prefs = prefs;
    }

    public Long getMaxAgeOverride() {
        return _maxAgeOverride;
    }
    
    public boolean isCachable(final Account acct, final String uri,
            final HttpRequest request, final String reqBody, int cacheFlags) {
        boolean isCachable = true;

        if (acct == null) { // no account, no caching
            isCachable = false;
        }
        // Validate with app info
        else {
            final AppConfig app = AccountHelper.getApp(acct);
            
            // One-slot holder passed to isCachedPost. Nothing else here fills it, so pc[0] can
            // only be non-null for POST requests.
            final CachePostConfig[] pc = new CachePostConfig[] { null };
                        
            // The method comparison is exact and case-sensitive.
            if (request.getRequestLine().getMethod().equals("POST")) {
                if (!app.isCachedPost(uri, request.toString(), reqBody, pc)) {
                    _logger
                            .debug("Request not cachable, method = " +
                                    request.getRequestLine().getMethod()
                                    + " url = " + uri
                                    + " headers = " + request.toString());
                    isCachable = false;
                }
            }
            
            if (pc[0] != null) {
                if (pc[0].getMinFreshTime()!=-1) {
                    MinFreshTime.setMinFreshTime(acct, pc[0].getMinFreshTime());
                }
                // When both settings are present, clearing wins: a min fresh time of 30 is first
                // stored, then overwritten with 0.
                if (pc[0].isClearFreshnessWindow()) {
                    MinFreshTime.setMinFreshTime(acct, 0L);
                }
                
                // Only adjust max-age in this case
                if (_prefs.getReadCacheMode() == CacheFreshnessOptions.INTELLIGENTLY_FRESH) {
                    // Set the max-age override so freshness is computed correctly
                    try {
                        // The override is kept on this instance and is not reset between calls. A
                        // NotFoundException leaves the previous value in place.
                        _maxAgeOverride = pc[0].getMaxAge();
                        _logger.debug("Max-age override configured: request=" + uri + " maxAgeOverride=" + _maxAgeOverride.longValue());
                    } catch (NotFoundException e) {}
                }
            }
        }

        return isCachable;
    }

}
