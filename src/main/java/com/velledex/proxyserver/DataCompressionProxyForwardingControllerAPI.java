package com.velledex.proxyserver;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.utilities.exceptions.DataCompressionProxyException;
import com.velledex.web.http.HttpRequest;

import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * <p>
 * The {@link DataCompressionProxyForwardingControllerAPI} is a callbacks interface to the external controller of the
 * DCP forwarding.
 * </p>
 * 
 */
public interface DataCompressionProxyForwardingControllerAPI {

	/**
	 * <p>
	 * This notifies when it's OK to forward data to the data compression proxy.
	 * </p>
	 */
	void dcpForwardingSucceeded();

	/**
	 * <p>
	 * This notifies when an error occurred during dcp forwarding.
	 * </p>
	 * 
	 * @param dcpException
	 *            the exception occurred during dcp forwarding 
	 */
	void errorOccurred(DataCompressionProxyException dcpException);

	/**
	 * <p>
	 * Returns the socket address of the data compression proxy for the given host and port.
	 * </p>
	 * 
	 * @param host
	 *            the host name of the data compression proxy
	 * @param port
	 *            the port to use to connect to the data compression proxy
	 * @return the {@link SocketAddress} of the data compression proxy
	 * @throws UnknownHostException
	 *             if the host could not be resolved
	 */
	SocketAddress getDCPSocketAddress(String host, int port) throws UnknownHostException;

	/**
	 * <p>
	 * This notifies the external controller that some bytes were received and forwarded.
	 * </p>
	 * 
	 * @param bytesRead
	 *            the bytes read to add to the counter
	 * @return the total number of bytes counted
	 */
	long incrementBytes(long bytesRead);

	/**
	 * <p>
	 * This returns the state set with {@link #setDCPEnabled(boolean)}. To check whether DCP
	 * forwarding is allowed for a request, call {@link #isDCPForwardingAllowed(String, String, HttpRequest, String, int, DataCompressionProxyForwardingConfig)}.
	 * </p>
	 * @return true if the ProxyServer should forward to the data compression proxy, false otherwise
	 */
	boolean isDCPEnabled();

	/**
	 * <p>This returns whether the ProxyServer should forward traffic to the data compression proxy or not,
	 * based on the context of the HTTP request.</p>
	 * @param refererDomain the domain referer
	 * @param uri the HTTP request URI
	 * @param httpRequest the HttpRequest in the context of which the query might be DCP forwarded
	 * @param destination the hostname and port
	 * @param maxBytesPerSecond the max bytes per second allowed for the request
	 * @param config the DataCompressionProxyForwardingConfig object to compare with
	 * @return true if the request can be forwarded to DCP, false otherwise
	 */
	boolean isDCPForwardingAllowed(String refererDomain, String uri, HttpRequest httpRequest, String destination, int maxBytesPerSecond, DataCompressionProxyForwardingConfig config);

	/**
	 * Call this method to get indication that the amount/budget for data compression has been reached.
	 */
	boolean reachedQuota(long amount);

	/**
	 * This sets whether requests should be forwarded to the data compression proxy.
	 * @param isEnabled true if enabled
	 * @return previous enabled state
	 */
	boolean setDCPEnabled(boolean isEnabled);

}
