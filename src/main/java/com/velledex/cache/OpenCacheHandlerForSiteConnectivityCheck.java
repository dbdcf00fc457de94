/*
 * Answers a site connectivity check. It decodes the "url" query parameter, asks the cache engine
 * whether that URL matches a mobolized account, and replies with the text "true" or "false" for
 * whether the match is an SSL site. A missing parameter, an unmatched URL or any other error gives
 * a cachable canned not-found response. Unmatched URLs are logged at info level and other errors
 * at warn level.
 */
package com.velledex.cache;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.config.Configuration;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.cache.util.Util;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.RemoteException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * OpenCache handler class for site connectivity URL.
 * 
 * The "url" argument of the request is the cached site URL. This URL must be an URL encoded string.
 */
public class OpenCacheHandlerForSiteConnectivityCheck extends OpenCacheHandler {
    private static final String URL_ARG = "url";
    private static final Logger LOGGER =
        MoboLogger.INSTANCE.getLogger(OpenCacheHandlerForSiteConnectivityCheck.class.getName());

    /**
     * Constructor
     */
    public OpenCacheHandlerForSiteConnectivityCheck(OpenCacheRequest request, AppExtender appExtender,
            CacheEngineAPI engine, String path) {
        super(request, appExtender, engine);
    }

    private String getConnectivityStatus(String siteUrl) throws ObjectManagerException, NotBoundException,
            RemoteException, NotFoundException, FileNotFoundException {
        // This single-element array is read after the call as an output flag; it stays false
        // unless isMobolized sets it.
        boolean[] isSSLSite = { false };
        Account document = CacheEngine.getInstance().isMobolized(siteUrl, null, null, isSSLSite, null, null, null);
        // A null result means no account matched the URL, which is reported as NotFoundException
        // so the caller logs it at info level.
        if (document == null) {
            throw new NotFoundException("No account match for URL=" + siteUrl);
        }
        return isSSLSite[0] ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
    }

    private String getRequestUrl() throws NotFoundException, UnsupportedEncodingException, MalformedURLException {
        String url = null;
        // A malformed request URL throws MalformedURLException here, before the try block.
        URL requestUrl = new URL(getRequest().getUrl());
        try {
            url =
                    URLDecoder.decode((String)OpenCacheHandler.getQueryMap(requestUrl.getQuery()).get(URL_ARG),
                            Charset.defaultCharset().name());
        } catch (NullPointerException e) {
            throw new NotFoundException(URL_ARG + " not found, url=" + getRequest().getUrl());
        }
        return url;
    }

    public OpenCacheResponse handleRequest(CacheStats stats, Account appAccount, Preferences preferences) {
        OpenCacheResponse response = null;
        try {
            response = Util.getResponseFromString(getRequest(), getConnectivityStatus(getRequestUrl()), preferences);
        } catch (Throwable e) {
            if (e instanceof NotFoundException) {
                LOGGER.info("URL not mobolized, url=" + getRequest().getUrl());
            } else {
                LOGGER.warn("Error handling request, url=" + getRequest().getUrl(), e);
            }
            response = new OpenCacheResponse(getRequest(), true);
            response.setIsRequestCachable(true);
            CannedResponse.setCannedResponse(null, getRequest().getHttpRequest(), response,
                    Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND, getRequest().getUrl(), preferences);
        }
        return response;
    }
}
