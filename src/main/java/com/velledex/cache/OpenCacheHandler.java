/*
 * Base for handlers that answer one open-cache request. InternalUrl.getHandler constructs a
 * subclass from the request, app extender and engine, and handleRequest is then called with the
 * stats, account and preferences to produce the response. Subclasses reach the stored
 * collaborators through final getters. Two static helpers split a query string into key/value
 * maps.
 */
package com.velledex.cache;

import com.velledex.appextenders.AppExtender;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.cache.statistics.CacheStats;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base class for handlers of open-cache requests
 */
public abstract class OpenCacheHandler
{
    private final OpenCacheRequest _request;
    private final AppExtender _extender;
    private final CacheEngineAPI _cacheEngine;

    public OpenCacheHandler(OpenCacheRequest request, AppExtender extender, CacheEngineAPI cacheEngine)
    {
        _request = request;
        _extender = extender;
        _cacheEngine = cacheEngine;
    }

    public static Map getQueryMap(String query) {
            // Splits on '&' and then on '='. A pair without '=' makes index [1] throw
            // ArrayIndexOutOfBoundsException, and a value containing '=' keeps only the text up to
            // its second '='. A repeated key keeps its last value, so a=1&b=2&a=3 gives {a=3,
            // b=2}.
            String[] kvps = query.split("&");
            Map<String, String> result = new HashMap<String, String>();
            for(String kvp : kvps) {
                result.put(kvp.split("=")[0],kvp.split("=")[1]);
            }
            return result;
	}

    public static Map getQueryMapMulti(String query)
    {
        String[] kvps = query.split("&");
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        for(String kvp : kvps)
        {
            String key = kvp.split("=")[0];
            String value = kvp.split("=")[1];
            // Repeated keys collect their values in arrival order, so a=1&b=2&a=3 gives {a=[1,3],
            // b=[2]}. The same '=' rules as in getQueryMap apply.
            List<String> values = result.get(key);
            if (values == null)
            {
                values = new LinkedList<String>();
            }
            values.add(value);
            result.put(key, values);
        }
        return result;
    }

    protected final CacheEngineAPI getCacheEngine()
    {
        return _cacheEngine;
    }

    protected final AppExtender getExtender()
    {
        return _extender;
    }

    protected final OpenCacheRequest getRequest()
    {
        return _request;
    }

    public abstract OpenCacheResponse handleRequest(CacheStats cacheStats, Account account, Preferences prefs)
            throws AuthenticationFailedException, IOException, NoSuchAlgorithmException;
}
