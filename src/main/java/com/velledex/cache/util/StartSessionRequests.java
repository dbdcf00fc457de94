package com.velledex.cache.util;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Used to keep track of 'start-session' request urls and the accounts
 * registered with them.
 */
public class StartSessionRequests {
    private static Logger LOGGER = MoboLogger.INSTANCE
            .getLogger(StartSessionRequests.class.getName());

    /**
     * Guarded by its own lock, as is the map below. The two are never updated under one lock.
     */
    private final Set _startSessionUrls = new HashSet();

    /**
     * Maps each url to its account. A null account is allowed and does not count as a Mobolized
     * start session.
     */
    private final Map _startSessionUrlAccounts = new HashMap();
    
    private boolean _startSessionCalled = false;

    public StartSessionRequests() {}

    public void addStartSessionRequest(final String url, final Account acct) {
        synchronized (_startSessionUrls) {
            _startSessionUrls.add(url);
        }
        synchronized (_startSessionUrlAccounts) {
            // Registering the same url again replaces its account.
            _startSessionUrlAccounts.put(url, acct);
        }
        // Stays true for the life of the object, since removing requests does not reset it.
        _startSessionCalled = true;
    }

    /**
     * Returns true if any start session request is registered with a non-null
     * account (i.e. a Mobolized start session).
     */
    public boolean isInMobolizedStartSession() {
        synchronized (_startSessionUrlAccounts) {
            for (final Iterator it = _startSessionUrlAccounts.entrySet()
                    .iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                // The first entry with an account ends the search. HashMap order is unspecified,
                // so which url gets logged may vary.
                if (entry.getValue() != null) {
                    LOGGER.warn("In Mobolized startSession: url="
                            + (String) entry.getKey() + " acct="
                            + entry.getValue());
                    return true;
                }
            }
        }
        LOGGER.warn("Not in Mobolized startSession");
        return false;
    }
    
    /**
     * Check to see if a start session has been called at some
     * point during the life of this object.
     */
    public boolean isStartSessionCalled() {
        return _startSessionCalled;
    }

    public boolean isStartSessionUrl(final String url) {
        synchronized (_startSessionUrls) {
            return _startSessionUrls.contains(url);
        }
    }

    public void removeStartSessionRequest(final String url) {
        synchronized (_startSessionUrls) {
            _startSessionUrls.remove(url);
        }
        synchronized (_startSessionUrlAccounts) {
            _startSessionUrlAccounts.remove(url);
        }
    }
}
