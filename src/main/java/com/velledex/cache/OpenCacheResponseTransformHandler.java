/*
 * Serves an open-cache request by taking a response already in the cache and running it through a
 * list of transforms, with no fetch from the network. getHandler first authenticates the user,
 * then wraps the cache lookup in LazyLoadHttpResponse so the transform selector gets a loader
 * instead of a response. It then resolves the response and builds the handler. handleRequest folds
 * the transforms over that response in list order and passes the result to CannedResponse,
 * together with a fresh OpenCacheResponse for the caller.
 */
package com.velledex.cache;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.cache.util.CachedResponseTransform;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.CacheLookupKey;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpResponse;

import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

public class OpenCacheResponseTransformHandler extends OpenCacheHandler {

    private final HttpResponse _originalResponse;
    /**
     * Raw List whose elements are cast to CachedResponseTransform in handleRequest; any other
     * element type fails there with ClassCastException.
     */
    private final List _transforms;
    
    public OpenCacheResponseTransformHandler(final CacheEngineAPI cacheEngineAPI, 
                                             final OpenCacheRequest request,
                                             final HttpResponse response,
                                             final AppExtender appExtender,
                                             final List transforms) {
        super(request, appExtender, cacheEngineAPI);
        // Checked only when the JVM runs with assertions enabled; otherwise nulls are stored as
        // given.
        assert response != null && transforms != null;
        
        _originalResponse = response;        
        _transforms = transforms;
    }
    
    /**
     * Authentication and transform selection both happen here, before a handler exists, so errors
     * from either surface from this method and no handler is created.
     */
    public static OpenCacheHandler getHandler(final Account account,
                                              final AppConfig config,
                                              final OpenCacheRequest request,
                                              final CacheEngine cacheEngine,
                                              final AppExtender appExtender)
                                              throws AuthenticationFailedException, NotFoundException, NoSuchAlgorithmException {
        final boolean passwordRequired = true;
        final boolean isPublicAccount = false;
        // Authentication runs before any cache access, with a password required and a non-public
        // account; if it fails, AuthenticationFailedException is thrown and no lookup is made.
        Authentication.authenticateUser(account, config, request.getCredentials(), request.getUrl(), passwordRequired, isPublicAccount, null);
        // lazy load http response -- the cache lookup happens on first access
        final LazyLoadHttpResponse lazyResponse = new LazyLoadHttpResponse(account, config, request);
        final List transforms = CachedResponseTransform.getResponseTransforms(account, config, request, lazyResponse);
        // Calling getHttpResponse here forces the lookup if the transform selector did not already
        // trigger it, so lookup exceptions propagate from getHandler and the handler always holds
        // a resolved response object.
        return new OpenCacheResponseTransformHandler(cacheEngine, request, lazyResponse.getHttpResponse(), appExtender, transforms);
    }
    
    @Override
    public OpenCacheResponse handleRequest(final CacheStats cacheStats, 
                                           final Account account,
                                           final Preferences preferences) {
        final boolean accountIsOnline = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getAccountStatus(account, 
                CacheEngineStatics.getInstance().checkServerAvailabilityRealtime());
        
        final OpenCacheResponse openCacheResponse = new OpenCacheResponse(getRequest(), accountIsOnline);
        // Marked cachable whatever the account's online status is.
        openCacheResponse.setIsRequestCachable(true);        
        HttpResponse response = _originalResponse;
        
        // Each transform receives the previous one's output, so [A, B] yields B(A(original)); an
        // empty list passes the original through unchanged.
        for (final Iterator iter = _transforms.iterator(); iter.hasNext();) {
            final CachedResponseTransform xform = (CachedResponseTransform) iter.next();
            response = xform.apply(response, getRequest());
        }
        // The loop only reassigns the local variable, so the _originalResponse field keeps the
        // starting response for later calls to handleRequest.
        CannedResponse.setCannedResponse(account, openCacheResponse, response, getRequest().getUrl(), preferences);
        return openCacheResponse;
    }

    /**
     * @note This is a single level lazy loader
     * 
     */
    public static class LazyLoadHttpResponse {
        /**
         * Null means not loaded yet, or that the last load returned null.
         */
        private HttpResponse _response = null;   
        private final Account _acct;
        private final AppConfig _appConfig;
        private final OpenCacheRequest _request;

        public LazyLoadHttpResponse(final Account acct, final AppConfig appConfig, final OpenCacheRequest request) {
            _acct = acct;
            _appConfig = appConfig;
            _request = request;
        }

        /**
         * Builds the lookup key from account, URL, HTTP request, user and config, and uses its
         * string form as the cache key.
         */
        private HttpResponse loadResponse() throws NotFoundException, NoSuchAlgorithmException {
            final CacheLookupKey lookupKey = new CacheLookupKey(_acct, _request.getUrl(), _request.getHttpRequest(), _acct.getUser(), _appConfig);
            return CacheEngine.lookup(
                    _acct, lookupKey.toString(), _request.getUrl()).getCachedResponse();
        }

        /**
         * Synchronized so concurrent callers share a single load; a thrown exception or null
         * result leaves _response null, so the next call tries again.
         */
        public synchronized HttpResponse getHttpResponse() throws NotFoundException, NoSuchAlgorithmException {
            if (_response == null) {
                _response = loadResponse();
            }
            return _response;
        }
    }

}
