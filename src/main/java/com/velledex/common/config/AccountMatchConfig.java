/*
 * Picks the first request-matching rule for a URL, then rejects it unless the request URL passes
 * the host checks that the rule enables against the account's URL and site alias patterns.
 */
package com.velledex.common.config;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.UrlHelper;

public class AccountMatchConfig extends RequestMatcherConfig {

    private static final long serialVersionUID = 580969513207867911L;

    private boolean hostPort = false;
    private boolean _hostMatch = false;

    public static AccountMatchConfig getFirstMatch(RequestMatcherConfig[] configs, Account account, boolean ssl, String url, String method, String contextPath)
            throws NotFoundException {

        // The cast assumes the matched entry is an AccountMatchConfig; any other matched type
        // fails here with a ClassCastException.
        AccountMatchConfig match = (AccountMatchConfig) RequestMatcherConfig.getFirstMatch(configs, ssl, url, method, contextPath);
        // hostPort runs UrlHelper.isSameHost with its last argument false, and hostMatch runs it
        // with true; when both flags are set, both comparisons must succeed.
        if ((match.getHostPort() && !UrlHelper.isSameHost(account.getUrl(), account.getSiteAliasesPatterns(), url, false)) ||
            (match.isHostMatch() && !UrlHelper.isSameHost(account.getUrl(), account.getSiteAliasesPatterns(), url, true))) {
            throw new NotFoundException("Mismatch on the host/port: reqUrl=" + url + " acctUrl=" + account.getUrl());
        }

        return match;
    }

    public boolean getHostPort() {
        return hostPort;
    }

    public boolean isHostMatch() {
        return _hostMatch;
    }

    public void setHostMatch(boolean _hostMatch) {
        this._hostMatch = _hostMatch;
    }

    public void setHostPort(boolean hostPort) {
        this.hostPort = hostPort;
    }

}
