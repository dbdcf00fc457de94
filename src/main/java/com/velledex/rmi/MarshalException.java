package com.velledex.rmi;

/**
 * A {@code MarshalException} is a {@link RemoteException} signalling a
 * failure while marshalling a remote call.
 */
public class MarshalException extends RemoteException {

	/**
	 * Fixed serialization version; keep it unchanged so serialized instances stay readable.
	 */
	private static final long serialVersionUID = -646123071252358383L;

	/**
	 * Constructs a {@code MarshalException} with the specified detail
	 * message.
	 *
	 * @param s the detail message
	 */
	public MarshalException(String s) {
		super(s);
	}

	/**
	 * Constructs a {@code MarshalException} with no specified detail
	 * message.
	 */
	public MarshalException() {
		super();
	}
}
