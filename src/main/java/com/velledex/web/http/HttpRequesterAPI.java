/*
 * Declares the contract for sending HTTP requests through native code. A caller opens a session
 * for a host without connecting, then passes it to request together with an HttpRequest, a
 * timeout, a body length and optionally a callback and flag mask, and gets back a parsed
 * HttpResponse. Flag packs request options into an int bit mask with one bit per constant, and
 * HttpRequestCallback supplies default progress hooks that a caller overrides to watch or abort a
 * request.
 */
package com.velledex.web.http;

import com.velledex.nativelib.NativeException;
import com.velledex.utilities.SimpleCallbackAPI;

import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/***
 * Abstraction layer to the native code, allows the user to make HTTP requests.
 *
 */
public interface HttpRequesterAPI {
    /**
     * Passed as bodyLength to have the implementation work out the body length itself; 0 means no
     * body and any other value is the exact length.
     */
    int BODYLENGTH_AUTO = -1;

    /**
     * Opens a session for a given host WITHOUT connecting to it.  This session will be used to make requests.
     * @param realm
     * @param username username to connect to this host, may be null.
     * @param port port to connect on (80)
     * @param host the host to connect to
     * @param password password to connect to this host, may be null.
     * @param isSecure
     * @return HttpSessionAPI session
     */
    HttpSessionAPI openSession(String realm, String username, int port, String host, String password, boolean isSecure);

    /**
     * Makes the HTTP request and returns results once complete.
     * @param bodyLength length of the sent body.  -1 to determine automatically, 0 if no body, length otherwise.
     * @param httpRequest request to make.
     * @param httpSession session to send data on.
     * @param httpRequestCallback callback to output data.
     * @param timeoutMillis maximum number of milliseconds for the connection+request timeout.
     * @param flags flags to pass on to the HTTP request
     * @return Http response data.
     * @throws NativeException when an error occurs in the native code.
     * @throws ParseException thrown when the response is improperly formatted (parsing error).
     * @throws TimeoutException thrown when the request times out.
     * @see #request(HttpSessionAPI, HttpRequest, long, int)
     * @see HttpRequesterAPI.Flag
     */
    HttpResponse request(final HttpSessionAPI httpSession, final HttpRequest httpRequest, final long timeoutMillis, final int bodyLength, final HttpRequestCallback httpRequestCallback, final int flags) throws NativeException, ParseException, TimeoutException;

    /**
     * Makes the HTTP request and returns results once complete.
     * @param httpRequest request to make.
     * @param httpSession session to send data on.
     * @param timeoutMillis maximum number of milliseconds for the connection+request timeout.
     * @param bodyLength length of the sent body.  -1 to determine automatically, 0 if no body, length otherwise.
     * @return Http response data.
     * @throws NativeException when an error occurs in the native code.
     * @throws ParseException thrown when the response is improperly formatted (parsing error).
     * @throws TimeoutException thrown when the request times out.
     * @see #request(HttpSessionAPI, HttpRequest, long, int, HttpRequestCallback, int)
     * @see #BODYLENGTH_AUTO
     */
    HttpResponse request(final HttpSessionAPI httpSession, final HttpRequest httpRequest, final long timeoutMillis, final int bodyLength) throws NativeException, ParseException, TimeoutException;

    /**
     * Sets the proxy authentication credentials.
     *
     * @param proxyUsername Username to use to authenticate to the network proxy.
     * @param proxyPassword Password to use to authenticate to the network proxy.
     */
    void setProxyAuth(String proxyUsername, String proxyPassword);

    /***
     * A set of flags to use when making HTTP requests.
     *
     */
    enum Flag {
        /**
         * Forces the request to be sent to the origin server.
         */
        FORCE_ORIGIN,

        /**
         * Indicates the request is destined to a secure web server.
         */
        IS_SECURE,

        /**
         * Forces the request to get fresh settings.
         */
        REFRESH_SETTINGS,


        /**
         * Instructs the requestor to not automatically follow redirects.
         */
        NO_AUTO_REDIRECT,

        /**
         * Instructs the requestor to automatically decode the content.
         */
        HTTP_DECODING;

        /** Bit value represented as an int for this flag. */
        private final int _mask = 1 << ordinal();

        private Flag() {
        }

        /***
         * Creates a mask of given flags for use in the request() API of HttpRequesterAPI.
         * @param flags set of flags to combine into a mask.
         * @return int mask of flags.
         */
        public static int createMask(Flag... flags) {
            // Example: createMask(FORCE_ORIGIN, NO_AUTO_REDIRECT) gives 1 | 8 = 9; a repeated flag
            // changes nothing and no flags give 0. Each bit comes from the constant's ordinal, so
            // reordering or inserting constants changes which bit each flag uses.
            int mask = 0;
            for (Flag flag : flags) {
                mask = mask | flag.getMask();
            }

            return mask;
        }

        /**
         * Gets the bit value represented as an int for this flag.
         * @return a single int representation of the flag
         */
        public int getMask() {
            return _mask;
        }

        /**
         * Determines if this flag is set in the mask.
         * @param flags bit mask to check
         * @return true if this flag is set in <code>flags</code>, or false if not.
         */
        public boolean isFlagSet(final int flags) {
            // Example: with mask 9, NO_AUTO_REDIRECT (bit 8) is set and IS_SECURE (bit 2) is not.
            return (_mask & flags) != 0;
        }
    }

    /**
     * A callback to get HTTP request progress.
     *
     */
    class HttpRequestCallback implements SimpleCallbackAPI {

        @Override
        public void callback(final Object callbackObj) {
            // The generic entry point is not meant to be called; with assertions enabled it fails,
            // and otherwise it does nothing.
            assert false;
        }

        /**
         * Callback invoked upon data receive for the HTTP request.
         * @param count number of bytes read
         * @return true to continue processing, false if a abort is desired
         */
        public boolean onData(final long count) {
            // The default keeps going on every data notification; an override returns false to
            // abort the request.
            return true;
        }

        /**
         * Called when an error occurs during the HTTP request.
         * @param status status code from native code, 0 for user-defined (callback problem)
         * @return true/false is ignored, the HTTP request is aborted
         */
        public boolean onError(final long status) {
            // The default returns false, a value the contract says is ignored because the request
            // is aborted either way.
            return false;
        }

        /**
         * Callback when the request is sent (and reply may not have been received yet).
         * @param dataObj hashmap of objects for callback
         */
        public void onRequestSent(final Map<String, Object> dataObj) {
        }
    }
}
