/*
 * Intercepts requests that the global configuration marks as stubbed or as Chrome data compression
 * proxy canary probes, and answers them with canned content. The two lookup methods match the URL,
 * header string and body against the configuration and return a RequestResponseConfig, or null
 * when nothing matches. handleStubbedRequest turns a matched config into an online, cachable
 * OpenCacheResponse filled by CannedResponse.
 */
package com.velledex.cache;

import com.velledex.cache.config.Configuration;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.RequestResponseConfig;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;

import java.text.ParseException;

/**
 * @note STUBBED REQUEST HELPER CLASS
 * 
 */
public class StubbedRequest { 
   
    /**
     * The response is built as online with no account; the built-in CANNED_RESPONSE_NOTFOUND is
     * used both when the config holds no response and when generating one fails.
     */
    static OpenCacheResponse handleStubbedRequest(final OpenCacheRequest req, 
                                                  final RequestResponseConfig cfg, 
                                                  final Preferences prefs) {
        CacheEngine.getLogger().warn("Stubbed request: " + req.toString());
        final OpenCacheResponse result = new OpenCacheResponse(req, true);
        result.setIsRequestCachable(true); 
                
        if (cfg.getResponse() != null) {
            try {
                // The canned content is generated against the reserved SYNC_PENDING account's uid,
                // and null is passed where CannedResponse takes an account.
                CannedResponse.setCannedResponse(null, result, cfg.getResponse().getResponse(req.getUrl(), req.getHttpRequest(), AccountHelper.RESERVED_UID.SYNC_PENDING.getAccount().getUid()), req.getUrl(), prefs);
            } catch (final ParseException e) {
                CacheEngine.getLogger().error("Error creating canned response, url=" + req.getUrl(),e);
                // A ParseException is logged with the URL, then the request falls back to the
                // not-found canned response, so the caller still gets a filled result.
                CannedResponse.setCannedResponse(null, req.getHttpRequest(), result, Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND, req.getUrl(), prefs);
            }
        } else {
            CannedResponse.setCannedResponse(null, req.getHttpRequest(), result, Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND, req.getUrl(), prefs);
        }
        return result;
    }

    static RequestResponseConfig isChromeDCPCanaryRequest(final OpenCacheRequest req) {
        RequestResponseConfig requestConfig = null;
        try {
            // NotFoundException means no match; it is swallowed so the method returns null.
            requestConfig = MoboConfigInstance.get().getGlobal().getChromeDataCompressionProxyCanaryStubConfig(true, req.getUrl(), req.getHttpRequest().getHeadersString(), req.getHttpRequest().getBodyString());
        } catch (NotFoundException nfe) {
            // Ignore
        }
        return requestConfig;
    }
    
    static RequestResponseConfig isStubbedRequest(final OpenCacheRequest req) {
        RequestResponseConfig requestConfig = null;
        try {
            requestConfig = MoboConfigInstance.get().getGlobal().getStubbedRequestConfig(true, req.getUrl(), req.getHttpRequest().getHeadersString(), req.getHttpRequest().getBodyString());
        } catch (NotFoundException nfe) {
            // Ignore
        }
        return requestConfig;
    }
}
