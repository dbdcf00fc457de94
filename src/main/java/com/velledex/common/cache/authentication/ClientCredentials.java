/*
 * Holds a username and password, taking each from the constructor unless it is null or empty, in
 * which case a finder supplies it. The static isUserSame compares a name with an account's user by
 * domain and user parts, with the account's app configuration deciding whether user parts ignore
 * case.
 */
package com.velledex.common.cache.authentication;

import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;

public class ClientCredentials {

	 private final String _username;
	    private final String _password;
	    /**
	     * Uses the supplied username and password; an empty or missing value is looked up instead.
	     *
	     * @param url
	     * @param username the user name
	     * @param password the password
	     * @param proxy
	     * @param payload
	     */
	    public ClientCredentials(String url, String username, String password, String proxy, Object payload) {
	        // Null and empty are treated alike; both fall through to the finder, which returns an
	        // empty string, so neither field ends up null.
	        if ((username != null) && (username.length() > 0)) {
	            _username = username;
	        } else {
	            _username = findUsername(proxy, payload);
	        }
	        if ((password != null) && (password.length() > 0)) {
	            _password = password;
	        } else {
	            _password = findPassword(proxy, payload);
	        }
	    }

	    @SuppressWarnings("unused")
		private String findPassword(String proxy, Object payload) {
	        return "";
	    }

	    @SuppressWarnings("unused")
		private String findUsername(String proxy, Object payload) {
	    	return "";
	    }

	    public static boolean isUserSame(String u, Account account) {
	        FullyQualifiedUsername localUser = new FullyQualifiedUsername(account.getUser());
	        FullyQualifiedUsername ignoreUser = new FullyQualifiedUsername(u);

	        // Domains only rule out a match when both sides name one, and then compare without
	        // case; e.g. CORP\ann against plain ann passes this check.
	        if ((localUser.getDomain().length() > 0) && (ignoreUser.getDomain().length() > 0)
	                && ((ignoreUser.getDomain().equalsIgnoreCase(localUser.getDomain())) == false)) {
	            return false;
	        }

	        // When both user parts are empty the names count as the same and the configuration is
	        // not consulted.
	        if ((localUser.getUsername().length() > 0) || (ignoreUser.getUsername().length() > 0)) {
	            AppConfig parserConfig = AccountHelper.getApp(account);

	            return (parserConfig.isUsernameIgnoreCase()) ? ((ignoreUser.getUsername().equalsIgnoreCase(
	                    localUser.getUsername())) == true) : (ignoreUser.getUsername().equals(localUser
	                    .getUsername()));
	        }

	        return true;
	    }

	    public String getPassword() {
	        return _password;
	    }

	    public String getUsername() {
	        return _username;
	    }

	    public boolean isUserSame(Account acct) {
	        return isUserSame(_username, acct);
	    }

}
