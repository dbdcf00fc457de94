/*
 * Exception that carries the account whose authentication failed plus two flags, one read by
 * getAuthenticateToServer and one by isServerUp. The four constructors differ only in message and
 * cause; each stores all three values in final fields.
 */
package com.velledex.common.cache.authentication;

import com.velledex.common.database.accounts.Account;

/**
 * Indicate an authentication failure.
 */
public class AuthenticationFailedException extends Exception {

	private static final long serialVersionUID = -653597522563971313L;
	private final Account _acct;
	private final boolean _authenticateToServer;
	private final boolean _isServerUp;

	public AuthenticationFailedException(Account acct, boolean authenticateToServer, boolean isServerUp) {
		_acct = acct;
		_authenticateToServer = authenticateToServer;
		_isServerUp = isServerUp;
	}

	/**
	 * The booleans land by position: failure is what getAuthenticateToServer returns and
	 * interceptErrorPage is what isServerUp returns.
	 */
	public AuthenticationFailedException(String message, Account acct, boolean failure, boolean interceptErrorPage) {
		super(message);
		_acct = acct;
		_authenticateToServer = failure;
		_isServerUp = interceptErrorPage;
	}

	public AuthenticationFailedException(String message, Throwable cause, Account acct, boolean api,
			boolean isServerUp) {
		super(message, cause);
		_acct = acct;
		_authenticateToServer = api;
		_isServerUp = isServerUp;
	}

	public AuthenticationFailedException(Throwable cause, Account acct, boolean authenticateToServer,
			boolean isServerUp) {
		super(cause);
		_acct = acct;
		_authenticateToServer = authenticateToServer;
		_isServerUp = isServerUp;
	}

	public final Account getAccount() {
		return _acct;
	}

	public boolean getAuthenticateToServer() {
		return _authenticateToServer;
	}

	public boolean isServerUp() {
		return _isServerUp;
	}

}
