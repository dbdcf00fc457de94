/*
 * Stub of the account lookup service that returns fixed or empty results, with update methods that
 * do nothing. Three flags set through the setters at the bottom steer it: whether best-match and
 * server-account queries build a dummy account, whether that account is enabled, and what
 * getAccountStatus reports. The context-taking getBestMatch overloads and startSession funnel into
 * the three-argument getBestMatch or getServerAccounts, so one flag governs all of them.
 */
package com.velledex.common.cache.authentication;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.NoncachedUrlAPI;
import com.velledex.common.database.cache.SessionUrls;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.web.http.HttpRequest;

import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Stub implementation of AccountManagerLookupAPI.
 */
public class MockAccountManagerLookup implements AccountManagerLookupAPI {
    
    /**
     * Every dummy account is built with this uid.
     */
    private static final int TEST_UID = 0;
    
    /**
     * Off by default, so lookups return null until a test calls setReturnMockAccount(true).
     */
    private boolean _returnMockAccount = false;
    private boolean _mockAccountStatus = false;
    /**
     * Read when a dummy is built, so set it before the lookup call; accounts already returned keep
     * their old value.
     */
    private boolean _mockAccountEnabled = true;

    /**
     * Callers catch MalformedURLException with assert(false), then fall through to return null
     * when assertions are off.
     */
    private Account makeDummyAccount(int userId, String userUrl) throws MalformedURLException {
        Account acct = new Account(userId);
        acct.setUrl(userUrl);
        acct.setEnabled(_mockAccountEnabled);
        return acct;
        
    }

    @Override
    public void clearSession() {
    }

    @Override
    public void connect(long process, String host, Integer port, boolean command) {
    }

    @Override
    public void disconnect(long uid) {
    }

    @Override
    public String endSession(Long sessionId, String process) {
        return null;
    }

    @Override
    public Account getAccountByUid(int scriptRequired, boolean newUrl) {
        return null;
    }

    @Override
    public List getAccountMatches(Account localAcct, String serverHost, Preferences prefs, boolean account) {
        // A new empty list on every call, so callers may modify it freely.
        return new LinkedList();
    }

    @Override
    public boolean getAccountStatus(Account acct, boolean active) {
        return _mockAccountStatus;
    }

    @Override
    public Account[] getAccountTemplates() {
        return null;
    }

    @Override
    public List getAllAccounts(boolean acctToLoad) {
        return new LinkedList();
    }

    @Override
    public Account getBestMatch(long invokeID, String serverUrl, SessionUrls sessionUrls, Preferences prefs, boolean invocationCount, NoncachedUrlAPI sessionUnderType) {
        // The invocationCount flag is passed into the nestedProtectionError slot, which the target
        // ignores.
        return getBestMatch(serverUrl, prefs, invocationCount);
    }

    @Override
    public Account getBestMatch(long invokeID, String host, String authType, HttpRequest underType, boolean command, SessionUrls sessionUrls, Preferences prefs, boolean invocationCount, NoncachedUrlAPI sessionUnderType) {
        // authType, not host, is forwarded as the URL, so a returned dummy carries authType as its
        // URL.
        return getBestMatch(authType, prefs, invocationCount);
    }

    @Override
    public Account getBestMatch(long invokeID, String host, String authType, HttpRequest underType, boolean command, boolean nestedProtectionError, SessionUrls sessionUrls, Preferences prefs, boolean invocationCount, NoncachedUrlAPI sessionUnderType) {
        return getBestMatch(authType, prefs, invocationCount);
    }

    @Override
    public Account getBestMatch(String serverUrl, Preferences prefs, boolean nestedProtectionError) {
        if (_returnMockAccount) {
            try {
                return makeDummyAccount(TEST_UID, serverUrl);
            }
            catch (MalformedURLException ex) {
                assert (false);
            }
	}

        return null;
    }

    @Override
    public Account getBestMatch(String clientId, String serverUrl, Preferences prefs, boolean clientCredentials) {
        // clientId is dropped; only serverUrl shapes the result.
        return getBestMatch(serverUrl, prefs, clientCredentials);
    }

    @Override
    public Account[] getConnectionAccounts(long uid) {
        return null;
    }

    @Override
    public List getMatchesHostPort(long uid, String host, int port) {
        // Returns null rather than an empty list, unlike getAccountMatches, so callers that
        // iterate need a null check.
        return null;
    }

    @Override
    public Account[] getServerAccounts(String localAcct, boolean count) {
        if (_returnMockAccount) {
            try {
                // A one-element array whose dummy account uses localAcct as its URL.
                return new Account[] {makeDummyAccount(TEST_UID, localAcct)};
            }
            catch (MalformedURLException ex) {
                assert (false);
            }
	}

        return null;
    }

    @Override
    public boolean hasMatchHostPort(long serverUrl, String client, int ignore) {
        return false;
    }

    @Override
    public Account[] loadSessionAccounts(boolean acctToLoad) {
        return null;
    }

    @Override
    public void onPasswordServerValidated(Account acct, String invocationCount, String client, Preferences ignore) {
    }

    @Override
    public void putAccountStatus(Account acct, boolean active) {
    }

    @Override
    public void setFormLoginUrl(Account localAcct, String clientIncrement) {
    }

    @Override
    public Account[] startSession(String clientProtocol, int validID, Long sessionId, String url, boolean port) {
        // url becomes the dummy's URL, and port is passed as count, which getServerAccounts
        // ignores.
        return getServerAccounts(url, port);
    }

    @Override
    public void updateAccount(Account testAccount) {
    }

    // Setters that configure the mock's behaviour in tests
    public void setMockAccountEnabled(boolean enabled) {
	_mockAccountEnabled = enabled;
    }

    public void setMockAccountStatus(boolean status) {
	_mockAccountStatus = status;
    }

    public void setReturnMockAccount(boolean returnMockAccount) {
        _returnMockAccount = returnMockAccount;
    }

}
