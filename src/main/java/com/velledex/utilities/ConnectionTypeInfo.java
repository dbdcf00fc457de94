/*
 * Holds a connection's type, subtype and security type in mutable fields, and derives from them
 * whether the connection counts as secured; toString includes that derived flag alongside the raw
 * fields.
 */
package com.velledex.utilities;

import com.velverex.agent.messaging.model.ConnectionType;

public class ConnectionTypeInfo {
	private ConnectionType _connectionType = null;
	private String _connectionSubType = null;
	private String _connectionSecurityType = null;

	/**
	 * Leaves all three fields null, which isSecuredConnectionType reports as secured.
	 */
	public ConnectionTypeInfo() {
	}

	/**
	 * The security subtype is stored only as its string, so a null argument here throws a
	 * NullPointerException.
	 */
	public ConnectionTypeInfo(ConnectionType connectionType, String connectionSubType, WifiSecuritySubType connection) {
		this._connectionType = connectionType;
		this._connectionSubType = connectionSubType;
		this._connectionSecurityType = connection.toString();
	}

	public String getConnectionSecurityType() {
		return _connectionSecurityType;
	}

	public String getConnectionSubType() {
		return _connectionSubType;
	}

	public ConnectionType getConnectionType() {
		return _connectionType;
	}

	/**
	 * @return isSecured
	 */
	public boolean isSecuredConnectionType() {
		// Only WIFI can count as unsecured; every other type, including null, is secured. WIFI is
		// unsecured when the security type equals OPEN's string.
		return _connectionType == ConnectionType.WIFI ? !StringHelper.getSafeString(_connectionSecurityType)
				.equals(WifiSecuritySubType.OPEN.toString()) : true;
	}

	/**
	 * Any string is accepted; a WIFI connection is unsecured only on an exact, case-sensitive
	 * match with OPEN's string, so any other spelling counts as secured.
	 */
	public void setConnectionSecurityType(String connectionSecurityType) {
		this._connectionSecurityType = connectionSecurityType;
	}

	public void setConnectionSubType(String connectionSubType) {
		this._connectionSubType = connectionSubType;
	}

	public void setConnectionType(ConnectionType connectionType) {
		this._connectionType = connectionType;
	}

	public String toString() {
		return "ConnectionTypeInfo: connectionType=" + _connectionType + " subType=" + _connectionSubType
		        + " isSecure=" + isSecuredConnectionType() + " securityType=" + _connectionSecurityType;
	}
}
