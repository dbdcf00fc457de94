/*
 * Builds and serves search_result_open links. makeOpenUrl wraps a document URL as the encoded
 * "url" parameter of a link on the internal domain. When such a link is requested, invokeManager
 * decodes that parameter and asks the manager server API to open the URL in its associated
 * application. Encoding and decoding both use the platform default charset, so a URL round-trips
 * unchanged.
 */
package com.velledex.cache;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.common.database.cache.Constants;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * Class that handles search_result_open URLs. The search result open URLs call Manager's
 * openUrlWithAssociatedApplication API to open the document in the configured application.
 * 
 */
public class OpenCacheHandlerForSearchResultOpen extends OpenCacheHandlerForManagerAction {
    public final static String URL_ARG = "url";
    public final static String URL_PATH = "search_result_open";
    private static final Logger LOGGER =
        MoboLogger.INSTANCE.getLogger(OpenCacheHandlerForSearchResultOpen.class.getName());

    /**
     * Constructor
     */
    public OpenCacheHandlerForSearchResultOpen(OpenCacheRequest request, AppExtender appExtender, CacheEngineAPI engine,
            String path) {
        super(request, appExtender, engine);
    }

    /**
     * Any failure, whether a malformed request URL, a missing "url" parameter or a decoding error,
     * is reported as NotFoundException that carries the request URL.
     */
    private String getUrlToOpen() throws NotFoundException {
        try {
            String decodedUrl =
                    URLDecoder.decode(
                            (String)getQueryMap(new URL(getRequest().getUrl()).getQuery()).get(URL_ARG),
                            Charset.defaultCharset().name());
            return decodedUrl;
        } catch (Exception e) {
            throw new NotFoundException("Invalid URL: " + getRequest().getUrl());
        }
    }

    /**
     * The whole document URL is encoded into one parameter value. For example, "a b&c" becomes
     * url=a+b%26c, so its own '&' and spaces cannot split the query.
     */
    public static String makeOpenUrl(String url) throws UnsupportedEncodingException {
        return "http://" + Constants.INTERNALURL_DOMAIN + "/" + URL_PATH + "/?" + URL_ARG + "="
                + URLEncoder.encode(url, Charset.defaultCharset().name());
    }

    @Override
    public void invokeManager() throws NotFoundException {
        LOGGER.info("Calling Manager.openUrlWithAssociatedApplication");
        // Without a manager server API this throws IllegalStateException instead of
        // NotFoundException.
        if (CacheEngineStatics.getInstance().getManagerServerAPI() != null) {
            CacheEngineStatics.getInstance().getManagerServerAPI().openUrlWithAssociatedApplication(getUrlToOpen());
        } else {
            throw new IllegalStateException("Manager not initialized");
        }
    }
}
