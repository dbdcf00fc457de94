package com.velledex.cache.util;

/** Tracks and logs errors using the following algorithm:
 * 
 * Log the first 10 consecutive events, then only those whose count
 * reaches the next power of 2.
 */
public class ErrorLogBackoff {
	private static final int FAILURE_THRESHOLD = 10;
	private long _failureCount = 0;		
	private long _nextLoggedFailure = 1;
	private long _failureLogBackoff = 4;

	public ErrorLogBackoff() {
	}
	
	/**
	 * @return the count
	 */
	public long getCount() {
		return _failureCount;
	}
	
	/** Resets the error count.
	 */
	public void reset() {
		_failureCount = 0;
		_nextLoggedFailure = 1;
		_failureLogBackoff = 4;
	}
 	
	/** Increments the error count and returns true if this error should be
	 * logged and false if this error should be ignored.
	 */
	public boolean shouldLogFailure() {
		boolean logFailure = false;
		
		_failureCount++;
		// Counts 1 to 10 are always logged. After that only counts 16, 32, 64 and so on are
		// logged.
		if (_failureCount > FAILURE_THRESHOLD && _failureCount != _nextLoggedFailure) {
			// ignore this failure
		} else {
			logFailure = true;

			if (_failureCount >= FAILURE_THRESHOLD) {
				// At count 10 this sets the next logged count to 16 (2^4). Each later logged
				// failure doubles it.
				_nextLoggedFailure = (long)Math.pow(2, _failureLogBackoff);
				_failureLogBackoff++;
			}
			
			// wrap the failure count
			if (_failureCount == Long.MAX_VALUE) {
				// Reaching Long.MAX_VALUE restarts the sequence, so the following failure is
				// logged as count 1.
				reset();
			}
		}

		return logFailure;
	}
}
