/*
 * Checked exception for a failed native call, carrying its numeric error code.
 */
package com.velledex.nativelib;

public class NativeException extends Exception {

	private static final long serialVersionUID = 3533513719888877690L;
	
	private final long _errorCode;

	public NativeException(String function, long errorCode, String text) {
		// The code appears in decimal and hex, so 255 gives "errorCode=255/ff"; a negative code
		// prints as sixteen hex digits.
		super(function + ": errorCode=" + errorCode + "/" + Long.toHexString(errorCode) + " detail=" + text);
		_errorCode = errorCode;
	}
	
	public long getErrorCode() {
		return _errorCode;
	}
	
	/**
	 * Returns false for every code.
	 */
	public boolean isNetworkError() {
		return(false);
	}
}
