/*
 * Builds an IPv4 ICMP destination-unreachable message that answers a received packet.
 * buildUnreachable reverses that packet's addresses and writes the type and code. It then lets
 * buildAndSum fill the IP header and, if asked, checksums the ICMP header together with the quoted
 * start of the original packet.
 */
package com.velledex.androidvpnlib;

import java.net.InetAddress;

public class ICMPHeader extends IPHeader {
	public static final byte CODE_HOSTUNREACHABLE = 1;
	public static final byte CODE_NETUNREACHABLE = 0;
	public static final byte CODE_PORTUNREACHABLE = 3;
	public static final int HEADERLEN = 8;
	public static final int OFFSET_CHECKSUM = 2;

	public static final int OFFSET_CODE = 1;
	public static final int OFFSET_TYPE = 0;
	public static final byte TYPE_DESTUNREACHABLE = 3;

	public ICMPHeader( InetAddress source, InetAddress destination ) {
		super( source, destination, HEADERLEN );
		setProtocol( IPPacket.PROTOCOL_ICMP );
	}

	public void buildUnreachable( int identification, byte code, IPPacket forHeader, boolean withChecksum ) {
		setSrc( forHeader.getDestination() );
		setDest( forHeader.getSource() );

		buffer.put( ipHeaderLen + OFFSET_TYPE, TYPE_DESTUNREACHABLE );
		buffer.put( ipHeaderLen + OFFSET_CODE, code );
		buffer.putShort( ipHeaderLen + OFFSET_CHECKSUM, (short)0 );

		// The quoted bytes are the original IP header plus HEADERLEN (8) more, e.g. 20 + 8 = 28.
		int payloadLength = HEADERLEN + forHeader.getHeaderLen();
		buildAndSum( identification, payloadLength );

		// Checksum
		if	( withChecksum ) {
			long sum =	getOnesSum(
							getOnesSum(
								0,
								buffer,
								ipHeaderLen,
								HEADERLEN
							),
							forHeader.getBuffer(),
							0,
							payloadLength
						);

			sum = ~sum;
			buffer.putShort(
				ipHeaderLen + OFFSET_CHECKSUM,
				(short)(sum & 0x0000ffff)
			);
		} else {
			buffer.putShort(
				ipHeaderLen + OFFSET_CHECKSUM,
				(short)0
			);
		}

		// Both buffers end positioned for writing: this one from byte 0, and the original cut off
		// at the quoted length.
		buffer.rewind();
		forHeader.buffer.position(0);
		forHeader.buffer.limit(payloadLength);
	}
}
