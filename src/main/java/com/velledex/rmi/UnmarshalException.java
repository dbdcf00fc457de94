package com.velledex.rmi;

/**
 * An {@code UnmarshalException} is a {@link RemoteException} signalling a
 * failure while unmarshalling a remote call.
 */
public class UnmarshalException extends RemoteException {

	/**
	 * Fixed serialization version; keep it unchanged so serialized instances stay readable.
	 */
	private static final long serialVersionUID = 515172047747998717L;

	/**
	 * Constructs an {@code UnmarshalException} with the specified detail
	 * message.
	 *
	 * @param s the detail message
	 */
	public UnmarshalException(String s) {
		super(s);
	}

	/**
	 * Constructs an {@code UnmarshalException} with no specified detail
	 * message.
	 */
	public UnmarshalException() {
		super();
	}
}
