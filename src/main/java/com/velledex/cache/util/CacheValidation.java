/*
 * Decides, all inside the constructor, whether a cached response is still fresh for a new request.
 * It parses Cache-Control directives from both the cached response and the request, combines them
 * with the option flags and an optional override max-age, and compares a freshness lifetime in
 * seconds with the entry's age in seconds. calculateFreshnessLifetime tries max-age first, then
 * Expires minus Date, then a heuristic. It also stores _expiresDate and _dateTime, which
 * hasValidFreshnessHeaders reads later, so that method depends on which branch the constructor
 * took. The other methods only read the stored results.
 */
package com.velledex.cache.util;

import com.velledex.cache.validation.SessionResourceValidator;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpDate;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import org.apache.log4j.Logger;

public class CacheValidation {

    private static final Logger LOGGER = MoboLogger.INSTANCE
            .getLogger(CacheValidation.class.getName());

    private final Account _acct;

    private final String _url;

    private final String _eTag;

    private final String _expires;

    private final GlobalConfig _globalConfig = MoboConfigInstance.get().getGlobal();

    private final boolean _isBodyRequired;

    private final boolean _isFresh;

    private final String _lastModifiedDate;

    private final String _maxAge;

    private final boolean _mustRevalidate;

    private final boolean _noCache;

    private final Long _overrideMaxAge;

    /* Variables for a old server response */
    private long _expiresDate = 0;

    private long _dateTime = 0;

    private long _lastModTime = 0;

    private boolean _usedHeuristicCacheLifetime = false;

    private final CacheOptionFlags _cacheOptionFlags;

    /**
     * Create a CacheValidation object that decides whether a cached response
     * is fresh for the given request.
     */
    public CacheValidation(HttpRequest request, HttpResponse response,
            CacheOptionFlags cacheOptionFlags, long requestTime, Account acct,
            String uri, Long overrideMaxAge, AppConfig currentApp) {

        _cacheOptionFlags = cacheOptionFlags;
        _expires = response.getHeaders().getValue(
                HttpHeaderType.EXPIRES);

        _eTag = response.getHeaders().getValue(HttpHeaderType.ETAG);
        _lastModifiedDate = response.getHeaders().getValue(
                HttpHeaderType.LAST_MODIFIED);

        // A body is treated as required when any of Expires, ETag or Last-Modified is non-null,
        // even if its value is empty.
        _isBodyRequired = _expires != null || _eTag != null
                || _lastModifiedDate != null;

        _overrideMaxAge = overrideMaxAge;

        if (_overrideMaxAge != null) {

            LOGGER.debug("overrideMaxAge=" + overrideMaxAge);

        }

        // Locals collect the parsed directives because the matching final fields can be assigned
        // only once, after both headers have been parsed.
        boolean mustRevalidate = false, noCache = false;

        /* Calculate freshness lifetime. */
        String maxAge = null, request_maxAge = null, min_fresh = null, max_stale = null, s_maxage = null;
        boolean max_stale_any = false;
        /* look up the max_age cache control attribute if present */

        String cacheControlStr = response.getHeaders().getValue(
                HttpHeaderType.CACHE_CONTROL);

        if (cacheControlStr != null) {
            /* parse header */
            String[] tokens = cacheControlStr.split(",");
            // Tokens are split on commas, trimmed and matched without regard to case against the
            // whole token. Valued directives keep the text after the first '='. For example,
            // "public, Max-Age=600" gives maxAge "600". A later duplicate token overwrites an
            // earlier one, and "no-cache" must be the entire token to count.
            for (int i = 0; i < tokens.length; i++) {
                String trimmed = tokens[i].trim();
                if (trimmed.matches("(?i)max-age.*")
                        && trimmed.indexOf('=') != -1) {
                    maxAge = trimmed.substring(trimmed.indexOf('=') + 1);
                } else if (trimmed.matches("(?i)no-cache")) {
                    noCache = true;
                } else if (trimmed.matches("(?i)must-revalidate")) {
                    mustRevalidate = true;
                } else if (trimmed.matches("(?i)s-maxage.*")
                        && trimmed.indexOf('=') != -1) {
                    s_maxage = trimmed.substring(trimmed.indexOf('=') + 1);
                }
            }
        }

        /*
         * Check Request for max-age directive and min-fresh and max-stale
         * directives
         */
        String cacheControlStrFromRequest = request.getHeaders().getValue(
                HttpHeaderType.CACHE_CONTROL);
        if (cacheControlStrFromRequest != null) {
            String[] tokens = cacheControlStrFromRequest.split(",");
            for (int i = 0; i < tokens.length; i++) {
                String trimmed = tokens[i].trim();
                if (trimmed.matches("(?i)max-age.*")
                        && trimmed.indexOf('=') != -1) {
                    request_maxAge = trimmed.substring(trimmed.indexOf('=') + 1);
                } else if (trimmed.matches("(?i)min-fresh.*")
                        && trimmed.indexOf('=') != -1) {
                    min_fresh = trimmed.substring(trimmed.indexOf('=') + 1);
                } else if (trimmed.matches("(?i)max-stale.*")) {
                    if (trimmed.indexOf('=') != -1) {
                        max_stale = trimmed.substring(trimmed.indexOf('=') + 1);
                    } else {
                        max_stale_any = true;
                    }
                }
            }
        }
        /*
         * If the max-age sent in the request is not larger than the one in the
         * response, it overrides it.
         */
        if ((request_maxAge != null)
                && parseLongSafe(request_maxAge) <= parseLongSafe(maxAge)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Overriding max-age with request max-age: request_maxAge="
                        + request_maxAge + " response_maxAge=" + maxAge + " url=" + uri);
            }
            // parseLongSafe maps null and non-numeric text to 0. So with no response max-age, a
            // request max-age=0 wins (0 <= 0), while a request max-age=60 is ignored (60 <= 0 is
            // false).
            maxAge = request_maxAge;
        }

        // An override max-age beats everything else. Without one, s-maxage replaces max-age,
        // including a request max-age chosen just above.
        if (_overrideMaxAge == null) {
            if (s_maxage != null) {// override the possible max-age:
                maxAge = s_maxage;
            }
        } else {
            maxAge = _overrideMaxAge.toString();
        }

        _maxAge = maxAge;
        _noCache = noCache;
        _mustRevalidate = mustRevalidate;
        _acct = acct;
        _url = uri;

        // This debug dump runs only for POST requests with the forward/back flag set, and only
        // then is the request body read.
        if (LOGGER.isDebugEnabled() && _cacheOptionFlags.getForwardBackButton()
                && request.getRequestLine().getMethod().equals("POST")) {
            String body = request.getBodyString();

            StringBuilder sb = new StringBuilder();
            sb.append("Forward/back button set");
            sb.append("\nforceReloadIfNoExpiration  =").append(
                    _cacheOptionFlags.getForceReloadIfNoExpiration());
            sb.append("\nexpiresMissing             =").append(_expires == null
                    || _expires.length() == 0);
            sb.append("\nlastModifiedMissing        =").append(
                    _lastModifiedDate == null || _lastModifiedDate.length() == 0);
            sb.append("\nrequest:");
            sb.append("\nmethod                     =").append(
                    request.getRequestLine().getMethod());
            sb.append("\npath                       =").append(
                    request.getRequestLine().getUri());
            sb.append("\nrequestBodyLen             =").append(
                    body == null ? 0 : body.length());

            LOGGER.debug(sb.toString());
        }
        // Order matters. The forward/back flag always makes the entry fresh. Without an override
        // max-age, must-revalidate, no-cache, force reload, or force-reload-if-no-expiration with
        // both Expires and Last-Modified missing or empty make it stale. A bare max-stale makes it
        // fresh. Only the final branch computes a lifetime. When an override is present, the
        // second branch is skipped, so no-cache does not force a reload.
        if (_cacheOptionFlags.getForwardBackButton()) {
            _isFresh = true;
        } else if (overrideMaxAge == null
                && (_mustRevalidate
                        || _noCache
                        || _cacheOptionFlags.getForceReload() || (_cacheOptionFlags.getForceReloadIfNoExpiration()
                        && (_expires == null || _expires.length() == 0) && (_lastModifiedDate == null || _lastModifiedDate.length() == 0)))) {

            _isFresh = false;
        } else if (max_stale_any) {
            _isFresh = true;

        } else {

            long freshnessLifetime = calculateFreshnessLifetime(uri, request,
                    response, requestTime, currentApp); // in seconds

            // Age is measured from requestTime to now, not from the response's Date or Age
            // headers.
            long age = calculateAge(response, requestTime);
            /*
             * Respect min_fresh for requests. If the min_fresh is less than
             * the calculated freshnessLifetime then use it as the lifetime.
             */
            if ((min_fresh != null)
                    && parseLongSafe(min_fresh) < freshnessLifetime) {

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Request: min-fresh=" + min_fresh
                            + " old freshnessLifetime=" + freshnessLifetime);

                }
                freshnessLifetime = parseLongSafe(min_fresh);
            }

            /*
             * Respect max_stale for request. increase freshness lifetime to
             * include the max-stale attribute
             */

            if (max_stale != null) {

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Request: max-stale=" + max_stale
                            + " old freshnessLifetime=" + freshnessLifetime);

                }
                // max-stale extends the lifetime; a non-numeric value adds 0. For example, a
                // lifetime of 60 with max-stale=30 gives 90, so an entry aged 89 seconds is fresh.
                freshnessLifetime += parseLongSafe(max_stale);
            }

            // The comparison is strict: an age equal to the lifetime counts as stale, and a
            // lifetime of 0 or less is always stale because age is never negative.
            _isFresh = freshnessLifetime > age;
        }
    }

    /**
     * Returns the amount of time (in seconds) that this response has been resident
     * in the cache.
     */
    private long calculateAge(HttpResponse resp, long requestTime) {
        // times smaller than one second are not handled
        return calculateAgeFromCache(requestTime);
    }

    private long calculateAgeFromCache(long requestTime) {
        // requestTime is in milliseconds. A clock that moved backwards is clamped to 0, and
        // integer division truncates, so 1999 ms counts as 1 second.
        long age = System.currentTimeMillis() - requestTime;
        if (age < 0) {
            age = 0;
        }
        return age / 1000; // seconds
    }

    /**
     * Returns seconds, and fills _expiresDate, _dateTime, _lastModTime and
     * _usedHeuristicCacheLifetime according to the branch taken. If no branch applies, the result
     * is 0, which makes the entry stale.
     */
    private long calculateFreshnessLifetime(String uri, HttpRequest request,
            HttpResponse response, long requestTime, AppConfig currentApp) {
        
        long freshnessLifetime = 0;
        /* calculate staleness */

        try {
            if (_maxAge != null) {
                // _maxAge may hold the response max-age, the request max-age, s-maxage or the
                // override. Non-numeric text throws here and is caught below, leaving 0.
                freshnessLifetime = Long.parseLong(_maxAge);
            } else if (_expires != null) {
                /*
                 * get the response expires time
                 */
                _expiresDate = HttpDate.getTimeFromHttpDate(_expires);
                String responseDate = response.getHeaders().getValue(
                        HttpHeaderType.DATE);

                /*
                 * Use the server date if present and the request time as a
                 * fallback.
                 */
                _dateTime 
                    = responseDate != null ? HttpDate.getTimeFromHttpDate(responseDate) 
                                         : requestTime;

                // For example, Expires 30 seconds after Date gives 30. An Expires earlier than
                // Date gives a negative lifetime, which is always stale.
                freshnessLifetime = (_expiresDate - _dateTime) / 1000;
            } else if (_globalConfig.getUseHeuristicCacheLifetime(currentApp.isUrlIgnoreCase(),
                                                                  uri, 
                                                                  request.getHeadersString(),
                                                                  request.getBodyString())
                    && Util.isBrowser()) {
                // The heuristic is used only when the global config enables it for this request
                // and Util.isBrowser() is true. The flag is set before parsing, so it stays true
                // even when the session-resource fallback supplies the value.
                try {
                    _usedHeuristicCacheLifetime = true;
                    _lastModTime = HttpDate.getTimeFromHttpDate(_lastModifiedDate);
                    // assume cache is good for a tenth of the time since last
                    // modified
                    freshnessLifetime = ((requestTime - _lastModTime) / 10 / 1000);
                } catch (NullPointerException npe) {
                    // no last modified date, use the session resource max age
                    freshnessLifetime = SessionResourceValidator.INSTANCE.getMaxAge(_acct,
                            _url);
                }
            }
        } catch (Throwable tt) {
            /*
             * An error here is not fatal. freshnessLifetime keeps its current
             * value, which defaults to 0 and makes the cache entry stale.
             */
        }
        return freshnessLifetime;
    }

    /*
     * Parses a long value, returning 0 if the string is null or not a number.
     */
    private long parseLongSafe(final String longStr) {
        long longVal = 0;
        try {
            longVal = Long.parseLong(longStr);
        } catch (Exception ex) {
            // do nothing. Leave longVal at 0 and return.
        }
        return longVal;
    }

    public String getETag() {
        return _eTag;
    }

    public boolean getIsFresh() {
        return _isFresh;
    }

    public String getLastModifiedDate() {
        return _lastModifiedDate;
    }

    public boolean getMustRevalidate() {
        return _mustRevalidate;
    }

    public boolean getNoCache() {
        return _noCache;
    }

    public Long getOverrideMaxAge() {
        return _overrideMaxAge;
    }

    /**
     * An empty Last-Modified value counts as absent here, unlike in isBodyRequired.
     */
    public boolean hasLastModifiedDate() {
        return _lastModifiedDate != null && _lastModifiedDate.length() > 0;
    }

    /**
     * A non-null max-age counts only when it is not the literal "0", so "00" still counts.
     * Otherwise an Expires later than Date counts, but _expiresDate is non-zero only if the
     * constructor ran the Expires branch. Otherwise any non-null Last-Modified or ETag counts.
     */
    public boolean hasValidFreshnessHeaders() {
        boolean ret = false;
        if (_maxAge != null) {
            if (!_maxAge.equals("0"))
                ret = true;
        }
        else if (_expiresDate > 0) {
            if (_expiresDate > _dateTime) {
                ret = true; // Expires date greater than server response Date
            }
        } else if (_lastModifiedDate != null || _eTag != null) {
            ret = true;
        }

        return ret;
    }

    public boolean isBodyRequired() {
        return _isBodyRequired;
    }

    public boolean isUsedHeuristicCacheLifetime() {
        return _usedHeuristicCacheLifetime;
    }
}
