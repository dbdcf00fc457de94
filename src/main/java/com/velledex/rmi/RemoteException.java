/*
 * Unchecked base for remote call failures; the constructor taking a message and cause lets a
 * lower-level exception travel inside it.
 */
package com.velledex.rmi;

/**
 * A {@code RemoteException} is the common superclass for the exceptions of a
 * remote call. Unchecked in this stripped package: the registry and server
 * interfaces declare none, while their callers catch it.
 */
public class RemoteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RemoteException() {
		super();
	}

	public RemoteException(String s) {
		super(s);
	}

	public RemoteException(String s, Throwable ex) {
		super(s, ex);
	}
}
