package com.velledex.rmi;

/**
 * An {@code AlreadyBoundException} is thrown if an attempt is
 * made to bind an object in the registry to a name that already
 * has an associated binding.
 */
public class AlreadyBoundException extends Exception {

	/**
	 * Fixed serialization version; keep it unchanged so serialized instances stay readable.
	 */
	private static final long serialVersionUID = -1317691838151060433L;

	/**
	 * Constructs an {@code AlreadyBoundException} with the specified detail
	 * message.
	 *
	 * @param s the detail message
	 */
	public AlreadyBoundException(String s) {
		super(s);
	}

	/**
	 * Constructs an {@code AlreadyBoundException} with no
	 * specified detail message.
	 */
	public AlreadyBoundException() {
		super();
	}
}
