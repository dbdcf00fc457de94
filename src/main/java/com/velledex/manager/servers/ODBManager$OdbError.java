/*
 * Sorts NeoDatis runtime exceptions into known kinds by searching their messages for fixed text
 * fragments. Each constant stores one fragment, and isMatch tests whether the exception message
 * contains it. ALREADY_OPENED and NOT_ENOUGH_QUOTA also look into wrapped causes. isRestartNeeded
 * runs the exception through the fatal-restartable list, which holds only NOT_ENOUGH_QUOTA.
 */
package com.velledex.manager.servers;

import java.io.FileNotFoundException;

import org.neodatis.odb.ODBRuntimeException;

public enum ODBManager$OdbError {
	NOT_FOUND ("Unknown object"),
	NOT_FOUND_IN_CACHE ("Can not return the oid of a not previously loaded object"),
	DUPLICATE_KEY ("Duplicate key on index"),
	BAD_INDEX ("The two values should be equal"),
	PORT_BUSY ("The port is busy"),
	ALREADY_DELETED ("marked as deleted"),
	ALREADY_OPENED ("file is locked") {
		public boolean isMatch(ODBRuntimeException e) {
			if (super.isMatch(e))
				return true;
			// The check goes only one level down, to a direct cause that is itself an
			// ODBRuntimeException.
			return (e.getCause() != null && e.getCause() instanceof ODBRuntimeException
				? super.isMatch((ODBRuntimeException) e.getCause())
				: false);
		}
	},
	NOT_ENOUGH_QUOTA ("Not enough quota") {
		public boolean isMatch(ODBRuntimeException e) {
			if (super.isMatch(e))
				return true;
			if (e.getCause() != null && e.getCause() instanceof ODBRuntimeException) {
				ODBRuntimeException e2 = (ODBRuntimeException) e.getCause();
				if (e2.getCause() != null && e2.getCause() instanceof FileNotFoundException) {
					// Quota errors are searched for two levels down: an ODB cause that wraps a
					// FileNotFoundException whose message contains "Not enough quota".
					if (e2.getCause().getMessage().indexOf(super._message) >= 0)
						return true;
				}
			}
			return false;
		}
	}
	;
	
	/**
	 * isRestartNeeded reports true for exceptions that match any constant in this array.
	 */
	private static final ODBManager$OdbError[] FATAL_RESTARTABLE_ERRORS = {NOT_ENOUGH_QUOTA};
	private final String _message;
	ODBManager$OdbError(String s) {
		_message = s;
	}
	public static boolean isRestartNeeded(ODBRuntimeException e) {
		boolean y = false;
		for (int i = 0; i < FATAL_RESTARTABLE_ERRORS.length; i++) {
			if (FATAL_RESTARTABLE_ERRORS[i].isMatch(e)) {
				y = true;
				break;
			}
		}
		return y;
	}
	public boolean isMatch(ODBRuntimeException e) {
		// The test is a case-sensitive substring search, so a message like "Duplicate key on index
		// x" matches DUPLICATE_KEY.
		return (e.getMessage().indexOf(_message) >= 0);
	}
	/**
	 * Returns the message fragment rather than the constant name.
	 */
	public String toString() {
		return _message;
	}
}
