package com.velledex.web.http;

/**
 * Notifications from addIncrementalData. Every call past the header stage repeats them, so each
 * method may run more than once per response.
 */
public interface IncrementalDataHandlerAPI {
	
	/**
	 * Called after incremental response body data is read.
	 * @param cacheHandle is the opaque handle to store cache data.
	 * @param vars are the incremental read work vars.
	 * @param response is the response object.
	 */
	public abstract void onBodyRead(Long cacheHandle, IncrementalWorkVars vars, HttpResponse response);

	/**
	 * Called when response headers have been received.
	 * @param cacheHandle is the opaque handle to store cache data.
	 * @param response is the response object.
	 */
	public abstract void onHeadersComplete(Long cacheHandle, HttpResponse response);

	/**
	 * Called when response has been completely received.
	 * @param cacheHandle is the opaque handle to store cache data.
	 * @param size is the number of bytes in the response body.
	 * @param response is the fully populated response object.
	 */
	public abstract void onRequestComplete(Long cacheHandle, int size, HttpResponse response);

}
