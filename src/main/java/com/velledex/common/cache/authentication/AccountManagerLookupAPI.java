/*
 * Declares the account lookup service: connecting and disconnecting, starting and ending sessions,
 * choosing a best-matching account for a URL or host, listing accounts and recording account
 * status. MockAccountManagerLookup in this package implements every method, mostly with fixed
 * returns.
 */
package com.velledex.common.cache.authentication;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.NoncachedUrlAPI;
import com.velledex.common.database.cache.SessionUrls;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;

import java.util.List;

public interface AccountManagerLookupAPI {

	void connect(long process, String host, Integer port, boolean command);

	void disconnect(long uid);

	Account[] startSession(String clientProtocol, int validID, Long sessionId, String url, boolean port);

	String endSession(Long sessionId, String process);

	void clearSession();

	/**
	 * The getBestMatch overloads that take request context (host, HttpRequest, session URLs,
	 * noncached URL source) declare no checked exception, so callers are not forced to handle
	 * NotFoundException for them.
	 */
	Account getBestMatch(long invokeID, String serverUrl, SessionUrls sessionUrls, Preferences prefs,
			boolean invocationCount, NoncachedUrlAPI sessionUnderType);

	Account getBestMatch(long invokeID, String host, String authType, HttpRequest underType, boolean command,
			SessionUrls sessionUrls, Preferences prefs, boolean invocationCount, NoncachedUrlAPI sessionUnderType);

	Account getBestMatch(long invokeID, String host, String authType, HttpRequest underType, boolean command,
			boolean nestedProtectionError, SessionUrls sessionUrls, Preferences prefs, boolean invocationCount,
			NoncachedUrlAPI sessionUnderType);

	/**
	 * Unlike the context-taking overloads, this one and the next may throw the checked
	 * NotFoundException, so every caller must catch or declare it.
	 */
	Account getBestMatch(String serverUrl, Preferences prefs, boolean nestedProtectionError)
			throws NotFoundException;

	Account getBestMatch(String clientId, String serverUrl, Preferences prefs, boolean clientCredentials)
			throws NotFoundException;

	/**
	 * Here and in getAllAccounts and getMatchesHostPort the List is raw, so element types are
	 * unchecked and callers must cast.
	 */
	List getAccountMatches(Account localAcct, String serverHost, Preferences prefs, boolean account);

	/**
	 * The stub implementation drops this throws clause and returns null instead.
	 */
	Account getAccountByUid(int scriptRequired, boolean newUrl) throws NotFoundException;

	void updateAccount(Account testAccount);

	void setFormLoginUrl(Account localAcct, String clientIncrement);

	Account[] loadSessionAccounts(boolean acctToLoad);

	List getAllAccounts(boolean acctToLoad);

	Account[] getConnectionAccounts(long uid);

	Account[] getServerAccounts(String localAcct, boolean count);

	List getMatchesHostPort(long uid, String host, int port);

	void putAccountStatus(Account acct, boolean active);

	boolean getAccountStatus(Account acct, boolean active);

	void onPasswordServerValidated(Account acct, String invocationCount, String client, Preferences ignore);

	boolean hasMatchHostPort(long serverUrl, String client, int ignore);

	Account[] getAccountTemplates();

}
