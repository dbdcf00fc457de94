/*
 * Sets the proxy as Java system properties, which affect only the current process. Enabling writes
 * the host, the port and a fixed non-proxy host. Disabling clears all three, and getProxy formats
 * them into one string.
 */
package com.velledex.androidproxylib;

import android.content.Context;

import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

public class WriteSystemProperties extends ProxyMethod {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(WriteSystemProperties.class.getName());

    public static final String PROXY_HOST = "http.proxyHost";
    public static final String PROXY_PORT = "http.proxyPort";
    public static final String PROXY_EXCLUDE = "http.nonProxyHosts";

    @Override
    public ProxyResult disableProxy(Context context) {
        LOGGER.warn("disableProxy");
        ProxyResult result = new ProxyResult();
        try {
            System.clearProperty(PROXY_HOST);
            System.clearProperty(PROXY_PORT);
            System.clearProperty(PROXY_EXCLUDE);
            result.succeed("Proxy set: ");
        } catch (Exception e) {
            result.Reason = e.getMessage();
        }
        return result;
    }

    @Override
    public ProxyResult enableProxy(Context context, String host, int port, String exclude) {
        LOGGER.warn("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
        ProxyResult result = new ProxyResult();
        try {
            // System.setProperty throws on a null host; the exception is caught below and its
            // message goes into Reason.
            System.setProperty(PROXY_HOST, host);
            System.setProperty(PROXY_PORT, Integer.toString(port));
            // The non-proxy host list is fixed; the exclude argument appears only in the success
            // message.
            System.setProperty(PROXY_EXCLUDE, "android.clients.google.com");
            result.succeed("Proxy set: " + host + ":" + port + "," + exclude);
        } catch (Exception e) {
            result.Reason = e.getMessage();
        }
        return result;
    }

    @Override
    public ProxyResult getProxy(Context context) {
        ProxyResult result = new ProxyResult();
        try {
            result.succeed(String.format("%s:%s,  %s", System.getProperty(PROXY_HOST),
                    System.getProperty(PROXY_PORT),
                    System.getProperty(PROXY_EXCLUDE)));
        } catch (Exception e) {
            result.Reason = e.getMessage();
        }
        return result;
    }
}
