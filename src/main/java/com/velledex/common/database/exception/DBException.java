/*
 * Checked exception built only from a cause; its message comes from that cause.
 */
package com.velledex.common.database.exception;

/**
 * Failure of a SQLite data source, wrapping its cause.
 */
public class DBException extends Exception {

	private static final long serialVersionUID = 1L;

	public DBException(Throwable cause) {
		super(cause);
	}
}
