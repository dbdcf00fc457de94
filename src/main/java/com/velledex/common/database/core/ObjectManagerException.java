/*
 * Carries a message, a cause or both; SerialObjectManager throws it when not started or when
 * interrupted, and wraps worker failures in it.
 */
package com.velledex.common.database.core;

/**
 * Failure of the object database or of an object manager; unchecked.
 */
public class ObjectManagerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ObjectManagerException(String message) {
		super(message);
	}

	public ObjectManagerException(Throwable cause) {
		super(cause);
	}

	public ObjectManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
