/*
 * Abstract base for transforms that turn a cached response into the response for an
 * OpenCacheRequest through apply. The static lookup builds a new, empty list, so its size check
 * always throws NotFoundException and it never returns a list.
 */
package com.velledex.cache.util;

import com.velledex.cache.OpenCacheResponseTransformHandler.LazyLoadHttpResponse;
import com.velledex.cache.protocol.OpenCacheRequest;
import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpResponse;

import java.util.LinkedList;
import java.util.List;

public abstract class CachedResponseTransform {

    public static List getResponseTransforms(Account acct, AppConfig app,
            OpenCacheRequest openCacheRequest,
            LazyLoadHttpResponse lazyResp)
            throws NotFoundException {

        List responseTransforms = new LinkedList();
        if (responseTransforms.size() == 0) {
            throw new NotFoundException("No transforms available for request: "
                    + openCacheRequest.toString());
        }

        return responseTransforms;

    }

    public abstract HttpResponse apply(HttpResponse cachedResponse,
            OpenCacheRequest request);

}
