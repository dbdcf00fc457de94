package com.velledex.rmi;

/**
 * A {@code ConnectException} is a {@link RemoteException} signalling that a
 * connection could not be established.
 */
public class ConnectException extends RemoteException {

	/**
	 * Fixed serialization version; changing it stops instances written by another build from being
	 * read back.
	 */
	private static final long serialVersionUID = 6730216953760089146L;

	/**
	 * Constructs a {@code ConnectException} with the specified detail
	 * message.
	 *
	 * @param s the detail message
	 */
	public ConnectException(String s) {
		super(s);
	}

	/**
	 * Constructs a {@code ConnectException} with the specified detail
	 * message, and nested exception.
	 *
	 * @param s the detail message
	 * @param ex the nested exception
	 */
	public ConnectException(String s, Throwable ex) {
		// Keeps the nested exception as the cause of this one.
		super(s, ex);
	}

	/**
	 * Constructs a {@code ConnectException} with no
	 * specified detail message.
	 */
	public ConnectException() {
		super();
	}
}
