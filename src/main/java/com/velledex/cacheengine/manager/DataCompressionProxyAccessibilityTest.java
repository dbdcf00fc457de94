/*
 * Checks, on a background thread, whether the data compression proxy named in the current
 * forwarding config can be reached, and reports the outcome. run gates on the forwarding quota and
 * the config's enable flag. testInetAddressType then picks the address family to connect with and
 * stores it in DataCompressionProxyAccessibilityTestResults. testDCPAccessible next sends a GET
 * for the captive portal URL through the proxy, retrying on I/O errors, and counts only a 204
 * reply as success. The result always goes to DataCompressionProxyNotificationState, which decides
 * whether to broadcast it.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.cache.CacheEngine;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.manager.DataCompressionProxyAccessibilityTestResults.InetAddressType;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxyserver.SecureIO;
import com.velledex.utilities.ConnectionTypeInfo;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.InetHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.text.ParseException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

public class DataCompressionProxyAccessibilityTest extends Thread {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DataCompressionProxyAccessibilityTest.class.getName());

    /**
     * Set in the constructor and used only for the final accessibility notification in run.
     */
    Context _context;
    /**
     * Assigned in run just before the tests; every helper below reads it, so they may only be
     * called after run has set it.
     */
    DataCompressionProxyForwardingConfig _config;

    public DataCompressionProxyAccessibilityTest(Context context) {
        _context = context;
    }

    /**
     * Opens a socket to the proxy at the address built from the family chosen by
     * testInetAddressType. The same configured timeout bounds the connect and every later read,
     * including the reads done during the SSL handshake.
     */
    private Socket getConnectedSocket() throws IOException {
        Socket socket;

        if (_config.isUseSSL()) {
            SSLSocketFactory ssf = HttpsURLConnection.getDefaultSSLSocketFactory();
            SSLSocket sslsocket = (SSLSocket) ssf.createSocket();
            // Removes the protocols SecureIO filters out from those the default factory enables,
            // before any connection is made.
            sslsocket.setEnabledProtocols(SecureIO.filterUnsafeProtocols(sslsocket.getEnabledProtocols()));
            socket = sslsocket;
        } else {
            socket = new Socket();
        }
        socket.setSoTimeout(_config.getAccessibilityTestTimeoutMS());
        socket.connect(DataCompressionProxyAccessibilityTestResults.INSTANCE.getDCPSocketAddress(_config.getProxyHostname(),
                _config.getProxyPort()), _config.getAccessibilityTestTimeoutMS());
        // The handshake is started explicitly so that a TLS failure raises an IOException here,
        // inside the caller's retry loop, rather than on the first write.
        if (_config.isUseSSL()) {
            ((SSLSocket) socket).startHandshake();
        }
        return socket;
    }


    private boolean maxQuotaReached() {
        MobolizeSharedPrefs prefs = MobolizeSharedPrefs.INSTANCE;

        // Compares the stored count of forwarded bytes against the forwarding quota.
        return prefs.isServerForwardingQuotaReached(prefs.getBytesInOutForwarded());
    }

    /**
     * Sends the request headers over a fresh proxy connection and parses the reply. The socket is
     * closed in finally as soon as the HttpResponse constructor returns, so the caller only sees
     * what that constructor has already read from the stream.
     */
    private HttpResponse testDCPAccessible(URL url, HttpRequest request) throws IOException, ParseException {
        Socket socket = null;

        try {
            socket = getConnectedSocket();

            OutputStreamWriter osw = new OutputStreamWriter(socket.getOutputStream());
            BufferedWriter writer = new BufferedWriter(osw);
            // Flushed at once so the request is on the wire before the blocking read of the
            // response below.
            writer.write(request.getHeadersString(true));
            writer.flush();

            return new HttpResponse(socket.getInputStream());
        } finally {
            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException e) {
                    LOGGER.warn("Error closing socket", e);
                }
            }
        }
    }


    /**
     * Builds a GET for the configured captive portal URL and tries it up to getTestRetryMax times.
     * With a max of 3, an IOException on tries 1 and 2 each sleeps for the retry delay, and a
     * third one is rethrown and caught below, giving false. A ParseException skips the retries and
     * also gives false. A max of 0 or less skips the loop and returns false.
     */
    private boolean testDCPAccessible() {
        boolean success = false;

        try {
            URL url = new URL(MoboConfigInstance.get().getGlobal().getCaptivePortalUrlStr());
            HttpRequest request = new HttpRequest("GET", url.toString());

            // no-cache, no-store asks caches not to answer from a stored copy, and Connection:
            // close lets the proxy end the exchange after one response.
            request.getHeaders().addValue(HttpHeaderType.CACHE_CONTROL, "no-cache, no-store");
            request.getHeaders().addValue(HttpHeaderType.HOST, url.getHost());
            request.getHeaders().addValue(HttpHeaderType.USER_AGENT, _config.getDcpTestUserAgent());
            request.getHeaders().addValue(HttpHeaderType.CONNECTION, "close");

            // The config may rewrite the request, so the returned object replaces the local one
            // before it is logged and sent.
            request = _config.updateDcpRequest(request);

            LOGGER.debug("Testing DCP using request=" + request.toString() + " config=" + _config.toString());

            int retryMax = _config.getTestRetryMax();

            for (int x = 1; x <= retryMax; ++x) {
                IOException cause = null;

                try {
                    HttpResponse response = testDCPAccessible(url, request);

                    // 204 No Content means the proxy is reachable
                    if (success = (response.getStatusLine().getStatusCode() == 204)) {
                        LOGGER.warn("DCP (" + _config.toString() + ") accessible: " + response.toString());
                    } else {
                        LOGGER.warn("DCP (" + _config.toString() + ") inaccessible, unexpected response: " + response.toString());
                    }
                    // Any parsed response ends the loop, whether it is a 204 or not; only I/O
                    // errors lead to another attempt.
                    break;
                } catch (IOException e) {
                    cause = e;
                }

                // On the last attempt the saved exception is rethrown so the outer handler logs it
                // and returns false.
                if (x == retryMax) {
                    // Too many retries
                    throw cause;
                }
                long delayMS = _config.getTestRetryDelayMS();

                LOGGER.warn("Error contacting DCP, retrying after " + delayMS + " ms", cause);

                try {
                    // An interrupt during the delay only cuts the wait short; the next attempt
                    // still runs.
                    Thread.sleep(delayMS);
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {
            success = false;
            LOGGER.warn("Error contacting DCP", e);
        }

        return success;
    }


    /**
     * Opens and closes a blocking TCP connection to addr within the configured timeout; success
     * means no exception, and a connect failure propagates as IOException.
     */
    private void testInetAddress(InetSocketAddress addr) throws IOException {
        LOGGER.debug("Testing SocketAddress: " + addr.toString());

        SocketChannel sc = SocketChannel.open();

        try {
            sc.configureBlocking(true);
            sc.socket().connect(addr, _config.getAccessibilityTestTimeoutMS());
        } finally {
            try {
                sc.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * Probes the proxy with the system's default name resolution first and records Default on
     * success. On failure it tries the other family: IPv6 if the default lookup gave an IPv4
     * address, otherwise IPv4, and records that type on success. If the fallback fails too, the
     * proxy is reported inaccessible and the stored type is left unchanged.
     */
    private void testInetAddressType() {
        final InetSocketAddress addr = new InetSocketAddress(_config.getProxyHostname(), _config.getProxyPort());

        try {
            testInetAddress(addr);
            DataCompressionProxyAccessibilityTestResults.INSTANCE.setAddressType(InetAddressType.Default);
        } catch (IOException e) {
            // An unresolved hostname leaves getAddress null, so that case also falls through to
            // the IPv4 attempt.
            if (addr.getAddress() instanceof Inet4Address) {
                try {
                    // IPv4 failed, try IPv6
                    testInetAddress(new InetSocketAddress(InetHelper.getInet6Address(_config.getProxyHostname()),
                            _config.getProxyPort()));
                    DataCompressionProxyAccessibilityTestResults.INSTANCE.setAddressType(InetAddressType.IPv6);
                } catch (Exception e1) {
                    LOGGER.warn("Error testing IPv6 address for " + _config.getProxyHostname(), e1);
                    DataCompressionProxyNotificationState.INSTANCE.onDcpAccessibilityChange(CacheUtilities.getContext(),
                            false);
                }
            } else {
                try {
                    // IPv6 failed, try IPv4
                    testInetAddress(new InetSocketAddress(InetHelper.getInet4Address(_config.getProxyHostname()),
                            _config.getProxyPort()));
                    DataCompressionProxyAccessibilityTestResults.INSTANCE.setAddressType(InetAddressType.IPv4);
                } catch (Exception e1) {
                    LOGGER.warn("Error testing IPv4 address for " + _config.getProxyHostname(), e1);
                    DataCompressionProxyNotificationState.INSTANCE.onDcpAccessibilityChange(CacheUtilities.getContext(),
                            false);
                }
            }
        }
    }


    /**
     * Runs both tests only when the quota is not exhausted and forwarding is enabled for the
     * current connection. Otherwise, or if a test throws, accessible stays false. The notification
     * at the end is sent in every case.
     */
    public void run() {
        boolean accessible = false;
        MobolizeSharedPrefs prefs = MobolizeSharedPrefs.INSTANCE;
        ConnectionTypeInfo connType = CacheEngine.getConnectionTypeInfo();

        if (!maxQuotaReached() && MoboConfigInstance.getDcpConfig(connType, prefs).isEnableForwarding()) {
            try {
                // The config is looked up again here and kept in _config for the helpers.
                _config = MoboConfigInstance.getDcpConfig(CacheEngine.getConnectionTypeInfo(), prefs);

                // dump to log file
                _config.debugDump(LOGGER);

                // Must precede the HTTP test, which connects using the address type this call
                // stores.
                testInetAddressType();
                accessible = testDCPAccessible();
            } catch (Exception e) {
                LOGGER.warn("Error running tests", e);
            }
        }
        DataCompressionProxyNotificationState.INSTANCE.onDcpAccessibilityChange(_context, accessible);
    }
}
