package com.velledex.rmi;

/**
 * An {@code AccessException} is a {@link RemoteException} signalling that the
 * caller does not have correct permissions for an operation.
 */
public class AccessException extends RemoteException {

	/**
	 * Fixed serialization version; changing it stops instances written by another build from being
	 * read back.
	 */
	private static final long serialVersionUID = -4868095708412731923L;

	/**
	 * Constructs an {@code AccessException} with the specified detail message.
	 *
	 * @param s the detail message
	 */
	public AccessException(String s) {
		super(s);
	}

	/**
	 * Constructs an {@code AccessException} with the specified detail message,
	 * and nested exception.
	 *
	 * @param s the detail message
	 * @param ex the nested exception
	 */
	public AccessException(String s, Throwable ex) {
		// Keeps the nested exception as the cause of this one.
		super(s, ex);
	}

	/**
	 * Constructs an {@code AccessException} with no specified detail
	 * message.
	 */
	public AccessException() {
		super();
	}
}
