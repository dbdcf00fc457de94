/*
 * Unchecked exception for a lookup or unbind of a name with no binding, carrying an optional
 * message and never a cause.
 */
package com.velledex.rmi;

/**
 * A {@code NotBoundException} is thrown on a lookup or unbind of a name
 * that has no associated binding in the registry. Unchecked, as the
 * server interfaces whose callers catch it declare none.
 */
public class NotBoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotBoundException() {
		super();
	}

	public NotBoundException(String s) {
		super(s);
	}
}
