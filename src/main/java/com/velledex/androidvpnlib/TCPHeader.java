/*
 * Builds the IPv4 and TCP headers of an outgoing segment in one buffer; header length, ports and
 * default window are set at construction. build fills identification, sequence, acknowledgement
 * and flags, then sums pseudo header, TCP header and optional payload and stores the complemented
 * checksum. The payload is summed but not copied. After build the buffer is rewound so it reads
 * from byte 0.
 */
package com.velledex.androidvpnlib;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class TCPHeader extends IPHeader {
	protected static final short DEFAULTWINDOW = 8192;		//	8 * 1024
	protected static final int MINTCPHEADERLEN = 20;

	protected static final int OFFSET_ACK = 8;
	protected static final int OFFSET_CHECKSUM = 16;
	protected static final int OFFSET_DATA = 12;
	protected static final int OFFSET_DESTPORT = 2;
	protected static final int OFFSET_FLAGS = 13;
	protected static final int OFFSET_SEQ = 4;
	protected static final int OFFSET_SRCPORT = 0;
	protected static final int OFFSET_WINDOW = 14;
	protected int tcpHeaderLen;

	public TCPHeader( InetAddress source, int sourcePort, InetAddress destination, int destinationPort ) {
		this( source, sourcePort, destination, destinationPort, MINTCPHEADERLEN );
	}

	/**
	 * A tcpHeaderLen above 20 leaves room for options. The data-offset byte gets tcpHeaderLen / 4
	 * in its upper nibble, e.g. 20 gives 0x50 and 24 gives 0x60.
	 */
	protected TCPHeader( InetAddress source, int sourcePort, InetAddress destination, int destinationPort, int tcpHeaderLen ) {
		super( source, destination, tcpHeaderLen );

		this.tcpHeaderLen = tcpHeaderLen;

		setProtocol( IPPacket.PROTOCOL_TCP );
		setPorts( sourcePort, destinationPort );

		buffer.put(
			ipHeaderLen + OFFSET_DATA,
			(byte)(
				(tcpHeaderLen / 4) << 4		//	header length in 32-bit words, stored in the upper nibble
			)
		);

		buffer.putShort(
			ipHeaderLen + OFFSET_WINDOW,
			DEFAULTWINDOW
		);
	}

	public void build(
		int identification,
		long sequence,
		long acknowledgement,
		int flags
	) {
		long sum = buildAndSum(
			identification,
			sequence,
			acknowledgement,
			flags,
			0
		);
		sum = ~sum;
		buffer.putShort(
			ipHeaderLen + OFFSET_CHECKSUM,
			(short)( sum & 0x0000ffff )
		);

		buffer.rewind();
	}

	/**
	 * The payload is summed from its position over its remaining bytes by absolute index, so its
	 * position is unchanged afterwards.
	 */
	public void build(
		int identification,
		long sequence,
		long acknowledgement,
		int flags,
		final ByteBuffer payload
	) {
		long sum = buildAndSum(
			identification,
			sequence,
			acknowledgement,
			flags,
			payload.remaining()
		);

		sum = getOnesSum(
					sum,
					payload,
					payload.position(),
					payload.remaining()
				);

		sum = ~sum;
		buffer.putShort(
			ipHeaderLen + OFFSET_CHECKSUM,
			(short)( sum & 0x0000ffff )
		);

		buffer.rewind();
	}

	/**
	 * Order matters here. The IP part runs first. Then the TCP fields are written and the checksum
	 * zeroed before the TCP header is summed, so no old checksum enters the sum. Sequence and
	 * acknowledgement keep their low 32 bits, e.g. 0x100000005 becomes 5.
	 */
	protected long buildAndSum(
		int identification,
		long sequence,
		long acknowledgement,
		int flags,
		int payloadLength
	) {
		long sum = super.buildAndSum(	identification, payloadLength	);

		buffer.putInt( ipHeaderLen + OFFSET_SEQ, (int)(sequence & 0xffffffffL) );
		buffer.putInt( ipHeaderLen + OFFSET_ACK, (int)(acknowledgement & 0xffffffffL) );

		// Only the low 8 flag bits, CWR down to FIN, fit in byte 13; byte 12 keeps the header
		// length.
		buffer.put( ipHeaderLen + OFFSET_FLAGS, (byte)flags );

		buffer.putShort( ipHeaderLen + OFFSET_CHECKSUM, (short)0 );

		sum = getOnesSum(
					sum,
					buffer,
					ipHeaderLen,
					tcpHeaderLen
				);

		return sum;
	}

	public void setPorts( int sourcePort, int destinationPort ) {
		buffer.putShort( ipHeaderLen + OFFSET_SRCPORT, (short)sourcePort );
		buffer.putShort( ipHeaderLen + OFFSET_DESTPORT, (short)destinationPort );
	}

	public void setWindow( int window ) {
		buffer.putShort( ipHeaderLen + OFFSET_WINDOW, (short)window );
	}
}
