/*
 * Checked, so a create that collides must be handled; it carries only a message.
 */
package com.velledex.utilities.exceptions;

/**
 * Checked exception telling that an item to be created (file name, account) already exists.
 */
public class AlreadyExistsException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AlreadyExistsException(String message)
	{
		super(message);
	}
}
