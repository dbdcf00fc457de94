package com.velledex.rmi;

/**
 * A {@code NoSuchObjectException} is a {@link RemoteException} signalling
 * that the target remote object does not exist.
 */
public class NoSuchObjectException extends RemoteException {

	/**
	 * Fixed serialization version; changing it stops instances written by another build from being
	 * read back.
	 */
	private static final long serialVersionUID = -3247535233577280489L;

	/**
	 * Constructs a {@code NoSuchObjectException} with the specified detail
	 * message.
	 *
	 * @param s the detail message
	 */
	public NoSuchObjectException(String s) {
		super(s);
	}

	/**
	 * Constructs a {@code NoSuchObjectException} with the specified detail
	 * message, and nested exception.
	 *
	 * @param s the detail message
	 * @param ex the nested exception
	 */
	public NoSuchObjectException(String s, Throwable ex) {
		// Keeps the nested exception as the cause of this one.
		super(s, ex);
	}

	/**
	 * Constructs a {@code NoSuchObjectException} with no
	 * specified detail message.
	 */
	public NoSuchObjectException(){
	    super();
	}
}
