/*
 * Records accounts that have authenticated in one shared set and answers whether a host belongs to
 * any of them. add, clear and isAuthenticated all lock on the set itself, so a lookup never
 * iterates while another thread changes it. isAuthenticated parses each account URL and leaves
 * host, alias and port comparison to UrlHelper.matchHostPort.
 */
package com.velledex.common.cache.authentication;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.UrlHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Tracks the authentication accounts that have been authenticated and answers whether a host belongs to one of them.
 */
public enum AuthenticatedSites {

    INSTANCE;
	/**
	 * The log appender to use for the case where the Account instance fails a parse.
	 */
    private static Logger LOGGER = MoboLogger.INSTANCE.getLogger(AuthenticatedSites.class.getName());

    /**
     * Duplicates collapse according to Account equals and hashCode, so adding an equal account
     * twice keeps one entry.
     */
    private Set _authenticatedSites = new HashSet();

    public void add(Account acct) {
        synchronized (_authenticatedSites) {
            _authenticatedSites.add(acct);
        }
    }

    public void clear() {
        synchronized (_authenticatedSites) {
            _authenticatedSites.clear();
        }
    }

    public boolean isAuthenticated(String host) {
        synchronized (_authenticatedSites) {

            for (Iterator it = _authenticatedSites.iterator(); it.hasNext();) {
                Account acct = (Account) it.next();

                try {
                    URL acctUrl = new URL(acct.getUrl());

                    // A URL with no explicit port reports -1, so the scheme's default port is used
                    // instead, e.g. 443 for https.
                    if (UrlHelper.matchHostPort(host, acct.getSiteAliasesPatterns(),
                            acctUrl.getHost(), (acctUrl.getPort() == -1) ? acctUrl.getDefaultPort() : acctUrl.getPort())) {
                        return true;
                    }
                } catch (MalformedURLException ex) {
                    // With assertions enabled this throws AssertionError before logging; otherwise
                    // the account is logged and the loop moves on.
                    assert (false);

                    LOGGER.error("Bad url: acct=" + acct, ex);
                }
            }
        }

        return false;
    }

}
