/*
 * Singleton requester that opens WindowsHttpSession objects and answers request calls with an
 * empty HttpResponse without sending anything. Each session owns a WaitStatus that works as a
 * one-slot handshake under its own monitor. waitInit names the handle being awaited and marks the
 * status pending. notifyStatus completes it only for that handle and wakes any waiters. waitStatus
 * blocks until completion or a deadline.
 */
package com.velledex.web.http;

import com.velledex.utilities.logging.MoboLogger;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public enum WindowsHttpRequester implements HttpRequesterAPI {
	INSTANCE;

	private static final boolean ALLOW_MODE_ASYNC = true;
	public static final String REQUEST_HANDLE_VALUE = "REQUEST_HANDLE_VALUE";
	final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(WindowsHttpRequester.class.getName());

	@Override
	public HttpSessionAPI openSession(String scheme, String host, int port, String userAgent,
			String accept, boolean cacheThisSession) {
		// Case-insensitive, so "HTTPS" also selects a secure session; the session constructor
		// stores none of the values passed to it.
		final boolean fSecure = scheme.equalsIgnoreCase("https");
		return new WindowsHttpSession(host, port, userAgent, accept, cacheThisSession,
				fSecure);
	}

	@Override
	public HttpResponse request(HttpSessionAPI httpSession, HttpRequest request, long millis,
			int flags) {
		// Delegates with no callback and a request handle of -1.
		return request(httpSession, request, millis, flags, null, -1);
	}

	@Override
	// No request is performed; an empty response is returned.
	public HttpResponse request(HttpSessionAPI httpSession, HttpRequest request, long millis,
			int flags, HttpRequesterAPI.HttpRequestCallback callback, int requestHandle) {
		assert (millis >= 0);

		// instanceof is false for null, so a null session also throws here.
		if (!(httpSession instanceof WindowsHttpSession)) {
			throw new IllegalArgumentException("Requires a Windows session");
		}

		HttpResponse response = new HttpResponse();
		assert(response != null);
		return response;
	}

	@Override
	public void setProxyAuth(String user, String line) {
	}

	static class WaitStatus {
		// sentinel for "not yet done"
		private static final int RVAL_DONE = 0x80000000;

		private int _what = -1;
		private int _rval;

		public WaitStatus(final int what) {
			reset(what);
		}

		public int getRval() {
			return _rval;
		}

		public int getWhat() {
			return _what;
		}

		public boolean isDone() {
			return _rval != RVAL_DONE;
		}

		public void reset(final int what) {
			_what = what;
			_rval = RVAL_DONE;
		}

		public void setDone(final int rval) {
			// Storing the sentinel would leave the status looking pending, so waiters would keep
			// blocking.
			assert (rval != RVAL_DONE);
			_rval = rval;
		}
	}

	public class WindowsHttpSession implements HttpSessionAPI {
		final WaitStatus _reqStatus;

		public WindowsHttpSession(String host, int port,
				String userAgent, String accept, boolean cacheThisSession, boolean fSecure) {
			// Starts pending with what set to -1, so until waitInit names a handle, only a notify
			// for -1 matches.
			_reqStatus = new WaitStatus(-1);
		}

		@Override
		public synchronized void close() {
		}

		/**
		 * A notification whose what differs from the handle given to waitInit is dropped, so
		 * waitInit must run before the matching notify.
		 */
		public void notifyStatus(final int what, final int code) {
			synchronized (_reqStatus) {
				if (what == _reqStatus.getWhat()) {
					if (WindowsHttpRequester.LOGGER.isTraceEnabled()) {
						WindowsHttpRequester.LOGGER.trace("Notify wait for: " + _reqStatus.getWhat());
					}
					_reqStatus.setDone(code);
					_reqStatus.notifyAll();
				}
			}
		}

		public void waitInit(final int handle) {
			if (WindowsHttpRequester.LOGGER.isTraceEnabled()) {
				WindowsHttpRequester.LOGGER.trace("Setting wait for: " + handle);
			}
			// Resets under the same monitor used by notifyStatus and waitStatus, so those methods
			// see the handle and pending state change together.
			synchronized (_reqStatus) {
				_reqStatus.reset(handle);
			}
		}

		public void waitStatus(long millis) throws TimeoutException {
			// The deadline is computed once, so a spurious wake-up shortens the wait instead of
			// restarting it; with millis 500 and a wake at 200, about 300 remain.
			final long expire = System.currentTimeMillis() + millis;
			synchronized (_reqStatus) {
				while (!_reqStatus.isDone()) {
					try {
						final long timeleft = expire - System.currentTimeMillis();
						// Checked before wait, because wait(0) would block with no limit; a millis
						// of 0 therefore times out at once unless the status is already done.
						if (timeleft <= 0) {
							if (WindowsHttpRequester.LOGGER.isTraceEnabled()) {
								WindowsHttpRequester.LOGGER.trace("Done waiting, timeleft=" + timeleft
										+ ", isDone=" + _reqStatus.isDone());
							}
							throw new TimeoutException("Async request timed out: " + millis);
						}
						_reqStatus.wait(timeleft);
					} catch (InterruptedException e) {
						throw new TimeoutException("Interrupted waiting for async request: "
								+ e.getMessage());
					}
				}
			}

			assert (_reqStatus.isDone());
			// A positive result code is only traced; the method still returns normally.
			if (_reqStatus.getRval() > 0) {
				if (WindowsHttpRequester.LOGGER.isTraceEnabled()) {
					WindowsHttpRequester.LOGGER.trace("Request failed: " + _reqStatus.getRval());
				}
			}
		}
	}
}
