package com.velledex.vpnserver;

import com.velledex.androidvpnlib.TCPHeader;

import java.net.InetAddress;

/**
 * Special case TCP header class for adding Maximum Segment Size option
 */
class MSSHeader extends TCPHeader {
	/**
	 * 20-byte base TCP header plus the 4-byte MSS option.
	 */
	private static final int HEADERLEN = 24;
	protected static final int OFFSET_OPTIONS = 20;

	final TCPHandler tcpHandler;

	public MSSHeader(TCPHandler t, InetAddress dest, int destPort, InetAddress src, int srcPort) {
		super(dest, destPort, src, srcPort, HEADERLEN);

		tcpHandler = t;

		// MSS option: kind 2, length 4, value
		buffer.put(ipHeaderLen + OFFSET_OPTIONS, (byte) 0x02);
		buffer.put(ipHeaderLen + OFFSET_OPTIONS + 1, (byte) 0x04);
		// Every SYN-ACK advertises PREFERRED_MSS to the client, whatever MSS the client offered.
		buffer.putShort(ipHeaderLen + OFFSET_OPTIONS + 2, TCPHandler.PREFERRED_MSS);
	}

}
