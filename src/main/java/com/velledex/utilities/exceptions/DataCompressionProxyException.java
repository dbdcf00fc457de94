/*
 * Checked exception pairing a message with the numeric status the proxy returned, stored as given
 * and read back through getStatusCode.
 */
package com.velledex.utilities.exceptions;

/**
 * Checked exception for an error status returned by the data compression proxy.
 */
public class DataCompressionProxyException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int _statusCode;

	public DataCompressionProxyException(String message, int statusCode)
	{
		super(message);
		_statusCode = statusCode;
	}

	public int getStatusCode()
	{
		return _statusCode;
	}
}
