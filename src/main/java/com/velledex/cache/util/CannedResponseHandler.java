/*
 * Static helper that decides whether a request should be answered with a canned response. It
 * answers yes only for an account-bound request that is not a GET and that the account's app
 * config accepts as a canned post.
 */
package com.velledex.cache.util;

import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import org.apache.log4j.Logger;

public class CannedResponseHandler {
    private static final Logger _logger = MoboLogger.INSTANCE.getLogger(CannedResponseHandler.class.getName());

    /**
     * Private constructor. This is a helper class, all calls use static access
     * to member functions
     */
    private CannedResponseHandler() {
    }

    /**
     * Returns false for a null account without touching the request.
     */
    public static boolean isCanned(Account account, String url,
            HttpRequest request, String httpHeaders, int options) {
        boolean isCanned = false;

        // check for canned post
        if (account != null) {
            AppConfig app = AccountHelper.getApp(account);
            final String method = request.getRequestLine().getMethod();
            // The method check comes first, so isCannedPost is never consulted for GET. The full
            // request text from toString is passed alongside the separate httpHeaders string.
            if (!method.equals("GET")
                    && app.isCannedPost(url, request.toString(), httpHeaders)) {
                _logger.debug("Request is cannable, " + "method = " + method
                        + " url = " + url + " headers = " + request.toString());
                isCanned = true;
            }
        }

        return isCanned;
    }
}
