/*
 * Checked exception for a failed activation; its four constructors mirror Exception's and pass
 * message and cause straight through.
 */
package com.velledex.utilities.exceptions;

public class ActivationFailedException extends Exception
{
	private static final long serialVersionUID = -6187926231765131381L;

	public ActivationFailedException()
	{
		super();
	}

	public ActivationFailedException(String message)
	{
		super(message);
	}

	public ActivationFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ActivationFailedException(Throwable cause)
	{
		super(cause);
	}
}
