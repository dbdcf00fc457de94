/*
 * Resolves a host name and returns its first address of the requested IP family, in the order
 * InetAddress.getAllByName returns them.
 */
package com.velledex.web.net;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetHelper {

	public static Inet4Address getInet4Address(String hostname) 
			throws UnknownHostException {
		for (InetAddress address : InetAddress.getAllByName(hostname)) {
			if (address instanceof Inet4Address) {
				return (Inet4Address) address;
			}
		}
		// Reached when the name resolves but has no IPv4 address; a failed lookup also raises
		// UnknownHostException, from getAllByName itself.
		throw new UnknownHostException("Unable to get IPv4 address for "
		    + hostname);
	}

	public static Inet6Address getInet6Address(String hostname)
	    throws UnknownHostException {
	  for (InetAddress address : InetAddress.getAllByName(hostname)) {
			if (address instanceof Inet6Address) {
				return (Inet6Address) address;
			}
    }
		throw new UnknownHostException("Unable to get IPv6 address for "
		    + hostname);
  }
}
