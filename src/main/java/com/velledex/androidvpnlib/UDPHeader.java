/*
 * Builds the IPv4 and 8-byte UDP headers of a datagram in one buffer; static helpers read ports
 * from any UDP header at a given offset. build sets addresses and ports before calling
 * buildAndSum, so they enter both the IP checksum and the pseudo-header sum. It then writes the
 * UDP length and, if asked, the checksum over pseudo header, UDP header and payload.
 */
package com.velledex.androidvpnlib;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class UDPHeader extends IPHeader {

	public static final int PORT_DNS = 53;

	public static final int PORT_DNS_MULTICAST = 5353;
	public static final short UDPHEADERLEN = 8;
	private static final int OFFSET_CHECKSUM = 6;
	private static final int OFFSET_DESTPORT = 2;
	private static final int OFFSET_LENGTH = 4;
	private static final int OFFSET_SRCPORT = 0;

	public UDPHeader( InetAddress source, InetAddress destination ) {
		super( source, destination, UDPHEADERLEN );

		setProtocol( IPPacket.PROTOCOL_UDP );
	}

	public static int getDestinationPort( final ByteBuffer buffer, final int offset ) {
		return	buffer.getShort(	//	pos 2 into header
				offset + OFFSET_DESTPORT
			)
			& 0x0000ffff;
	}

	public static int getSourcePort(
		final ByteBuffer buffer,
		final int offset
	) {
		return buffer.getShort(	//	pos 0 into header
				offset + OFFSET_SRCPORT
			)
			& 0x0000ffff;
	}

	private void setDestPort( final int port ) {
		buffer.putShort( ipHeaderLen + OFFSET_DESTPORT, (short)port );
	}

	/**
	 * Example: a 100-byte payload gives UDP length 108 and IP total length 128. The payload is
	 * summed by absolute index, so its position is unchanged; when checksum is false the field
	 * stays zero.
	 */
	public void build(
		int identification,
		final InetSocketAddress local,
		final InetSocketAddress remote,
		final ByteBuffer payload,
		boolean checksum
	) {
		setSrc( local.getAddress() );
		setSrcPort( local.getPort() );

		setDest( remote.getAddress() );
		setDestPort( remote.getPort() );

		long sum = buildAndSum(
			identification,
			payload.remaining()
		);

		// Written before the UDP header is summed, so the length is part of the checksum.
		buffer.putShort( ipHeaderLen + OFFSET_LENGTH, (short)(payload.remaining() + UDPHEADERLEN ) );

		buffer.putShort( ipHeaderLen + OFFSET_CHECKSUM, (short)0x0000 );		//	Checksum=0 is OK for UDPv4 only

		if	( checksum ) {
			//	Finish the checksum sum (sum of header so far and payload) and fill it in at Checksum position in header
			sum	= getOnesSum(
					sum,
					buffer,
					/* ipHeaderLen to ipHeaderLen + UDPHEADERLEN */
					ipHeaderLen,
					UDPHEADERLEN
				);
			sum = getOnesSum( sum, payload, payload.position(), payload.remaining() );

			sum = ~sum;

			buffer.putShort( ipHeaderLen + OFFSET_CHECKSUM, (short)(sum & 0x0000ffff) );
		}

		buffer.rewind();
	}

	public void setSrcPort( final int port ) {
		buffer.putShort( ipHeaderLen + OFFSET_SRCPORT, (short)port );
	}
}
