/*
 * Answers a diagnostic request by showing how the cache would key another request. The target URL
 * comes from the request_url query parameter, and the raw HTTP request to inspect comes from the
 * post body. handleRequest parses that embedded request and finds the best-matching account and
 * its app config. It then builds a CacheLookupKey, checks whether a cached header file exists for
 * it, and returns a JSON array. The array holds the key, the hit flag, and the original and
 * filtered headers, URL and, for POST, body.
 */
package com.velledex.cache;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.cache.util.CacheLookupResult;
import com.velledex.cache.util.Util;
import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.cache.CacheLookupKey;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Given a request url returns cache lookup key and individual values for building the key.
 */
public class OpenCacheHandlerForCacheLookupKey extends OpenCacheHandler{

    public static final String URL_PATH = "pending_dialog_open";
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(OpenCacheHandlerForCacheLookupKey.class.getName());
    /**
     * Typed as Object only because it is used as a map key for the parsed query parameters.
     */
    private static final Object ARG_REQUEST_URL = "request_url";

    public OpenCacheHandlerForCacheLookupKey(
            OpenCacheRequest request,
            AppExtender appExtender,
            CacheEngineAPI api,
            String path) {
        super(request, appExtender, api);
    }

    @Override
    public OpenCacheResponse handleRequest(CacheStats stats, Account account,
            Preferences preferences) throws MalformedURLException {

        OpenCacheResponse response = null;
        OpenCacheRequest request = getRequest();
        assert request.getUrl().startsWith("http");
        String query = new URL(request.getUrl()).getQuery();
        Map<String, String> m = query == null ? new HashMap<String, String>() : getQueryMap(query);
        String requestURL = m.get(ARG_REQUEST_URL) == null ? null : URLDecoder.decode(m.get(ARG_REQUEST_URL));

        String json = null;
        // The full lookup runs only when both a target URL and a post body are present; otherwise
        // the response just echoes this request's own request line.
        if (requestURL != null && request.hasPostBody()) {
            try {
                // the post body carries a raw HTTP request; restore CRLF line endings before parsing it
                String postHttpRequest = request.getHttpRequest().getBodyString().replaceAll("\n", "\r\n");
                HttpRequest httpRequest = new HttpRequest(new ByteArrayInputStream(postHttpRequest.getBytes()));
                String actualMethod = httpRequest.getRequestLine().getMethod();
                JSONObject jsonOutput = new JSONObject();
                try {

                    // The account is chosen by best match against the decoded target URL, not from
                    // the account argument passed to handleRequest.
                    Account acct = CacheEngineStatics.getInstance().getAccountManagerLookupAPI().getBestMatch(requestURL,
                            preferences,
                            Util.isService());
                    AppConfig appConfig = AccountHelper.getApp(acct);
                    CacheLookupKey lookupKey = new CacheLookupKey(acct, requestURL, httpRequest, acct.getUser(), appConfig);
                    // A hit is judged only by whether the cached header file for this key exists
                    // on disk.
                    CacheLookupResult results = CacheEngine.lookup(acct, lookupKey.toString(), requestURL);
                    boolean cacheHit = results.getCachedHeaderFile().exists();
                    jsonOutput.put("lookupkey", lookupKey.toString());
                    jsonOutput.put("cache_hit", cacheHit);

                    JSONObject headerInfo = new JSONObject();
                    headerInfo.put("original", httpRequest.getHeadersString());
                    headerInfo.put("filtered", lookupKey.getFilteredHeaders());
                    jsonOutput.put("headers", headerInfo);

                    // The method tested is that of the embedded request, not of the request that
                    // carried it, so a GET carried in a POST body gets no postbody section.
                    if (actualMethod.equalsIgnoreCase("POST")) {
                        JSONObject requestBody = new JSONObject();
                        requestBody.put("original", httpRequest.getBodyString());
                        requestBody.put("filtered", lookupKey.getFilteredBody());
                        jsonOutput.put("postbody", requestBody);
                    }

                    JSONObject url = new JSONObject();
                    url.put("original", requestURL);
                    url.put("filtered", lookupKey.getFilteredUrl());
                    jsonOutput.put("url", url);
                    // The single object is wrapped in brackets so the body is a one-element JSON
                    // array.
                    json = "[" + jsonOutput.toJSONString() + "]";
                } catch (Exception e) {
                    String logmessage = "Error looking up key for " + requestURL;
                    // On a lookup failure the body becomes plain error text rather than JSON, so
                    // callers cannot rely on the response parsing as JSON.
                    json = logmessage + e.getMessage();
                    LOGGER.error(json, e);
                }
            } catch (Exception ex) {
                json = "Error creating httprequest " + ex.getMessage();
                // The raw body is appended to the error text so the unparseable input is visible
                // in both the log and the response.
                json += "Request body: ' " + request.getHttpRequest().getBody().toString() + " '";
                LOGGER.error(json, ex);
            }
        } else {
            json = request.getHttpRequest().getRequestLine().toString();
        }
        if (json == null) {
            response = Util.getResponseFromString(getRequest(), "no post data", preferences);
        } else {
            response = Util.getResponseFromString(getRequest(), json, preferences);
        }
        return response;
    }
}
