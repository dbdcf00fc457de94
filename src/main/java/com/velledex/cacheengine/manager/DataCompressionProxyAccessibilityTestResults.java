/*
 * Holds the process-wide results of the proxy accessibility test in a single enum instance:
 * whether the tests passed, and which address family to use when connecting to the proxy. Atomic
 * fields let the test thread write values that other threads read without further locking.
 * getDCPSocketAddress turns the stored family into a resolved socket address.
 */
package com.velledex.cacheengine.manager;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.InetHelper;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public enum DataCompressionProxyAccessibilityTestResults {
    INSTANCE;

    public enum InetAddressType {
        Default,  // InetAddress.getByName default
        IPv4,     // IPv4
        IPv6      // IPv6
    }

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DataCompressionProxyAccessibilityTestResults.class.getName());

    private AtomicBoolean _testsPassed = new AtomicBoolean(false);
    /**
     * Starts as Default, so before any probe the proxy host is resolved the usual way.
     */
    private AtomicReference<InetAddressType> _addressType = new AtomicReference<InetAddressType>(InetAddressType.Default);


    public InetAddressType getAddressType() {
        return _addressType.get();
    }


    /**
     * For IPv4 and IPv6 the host is resolved through InetHelper to that family only. Default lets
     * InetSocketAddress resolve the name itself, which can yield either family.
     */
    public SocketAddress getDCPSocketAddress(String proxyHost, int proxyPort) throws UnknownHostException {
        InetSocketAddress socketAddr;

        switch (_addressType.get()) {
            case IPv4:
                socketAddr = new InetSocketAddress(InetHelper.getInet4Address(proxyHost), proxyPort);
                break;
            case IPv6:
                socketAddr = new InetSocketAddress(InetHelper.getInet6Address(proxyHost), proxyPort);
                break;
            default:
                socketAddr = new InetSocketAddress(proxyHost, proxyPort);
        }
        return socketAddr;
    }


    public boolean isTestsPassed() {
        return _testsPassed.get();
    }


    public void setAddressType(InetAddressType addressType) {
        LOGGER.debug("addressType=" + addressType);
        _addressType.set(addressType);
    }


    public void setTestsPassed(boolean testsPassed) {
        setTestsPassed(testsPassed, true);
    }


    /**
     * The log flag only controls the debug line; the value is stored either way.
     */
    public void setTestsPassed(boolean testsPassed, boolean log) {
        if (log) {
            LOGGER.debug("testsPassed=" + testsPassed);
        }
        _testsPassed.set(testsPassed);
    }
}
