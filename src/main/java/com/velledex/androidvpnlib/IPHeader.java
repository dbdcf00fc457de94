/*
 * Builds the IP header and the transport header of an outgoing packet in one fixed-size buffer,
 * and computes the ones' complement sums that subclasses need. The constructor lays out an IPv4
 * template, and setSrc, setDest and setProtocol patch fields in it. buildAndSum, called last,
 * fills in length, identification and IP checksum, then returns the pseudo-header sum that a
 * subclass extends over its own header and payload. Payload bytes are never copied into this
 * buffer, only added to sums.
 */
package com.velledex.androidvpnlib;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IPHeader {
	protected ByteBuffer buffer;
	protected int ipHeaderLen;
	protected byte version;

	protected static final int PSEUDO_OFFSET_PROTOCOL = 1;
	/**
	 * Per-instance IPv4 pseudo-header tail: byte 1 takes the protocol from setProtocol and bytes
	 * 2-3 the transport length from buildAndSum. Summed with the 8 address bytes, it covers the
	 * full 12-byte pseudo header.
	 */
	protected final ByteBuffer PSEUDO_HEADERv4 = ByteBuffer.wrap( new byte[] { 0, 0, 0, 0 } );	//	zero, protocol, transport length (2)

	protected static final int OFFSET_DESTINATION = 16;
	protected static final int OFFSET_PROTOCOL = 9;
	protected static final int OFFSET_SOURCE = 12;
	protected static final int OFFSET_TTL = 8;

	/**
	 * The buffer holds the IP header plus overheadLen transport-header bytes. Only IPv4 gets a
	 * filled template, and its relative puts leave position at 20; for IPv6 all 40 header bytes
	 * stay zero.
	 */
	public IPHeader( InetAddress srcAddress, InetAddress destAddress, final int overheadLen ) {
		if	( srcAddress instanceof Inet4Address ) {
			version = IPPacket.IPv4;
			ipHeaderLen = 20;		// IPv4
			buffer = ByteBuffer.allocate( ipHeaderLen + overheadLen );
			buffer.order( ByteOrder.BIG_ENDIAN );

			buffer.put( new byte[] { 0x45, 0, 0, 0 } );		//	version 4 and 5 words, TOS, total length
			buffer.put( new byte[] { 0, 0, 0x40, 0 } );		//	identification, flags (don't fragment), fragment offset
			buffer.put( new byte[] { 64, 0, 0, 0 } );		//	TTL, protocol, header checksum
			buffer.put( srcAddress.getAddress() );
			buffer.put( destAddress.getAddress() );
		} else {
			version = IPPacket.IPv6;
			ipHeaderLen = 40;		// IPv6
			buffer = ByteBuffer.allocate( ipHeaderLen + overheadLen );
		}
	}

	/**
	 * Ones' complement checksum over the whole array.
	 */
	public static long calculateChecksum( final byte[] packet ) {
		// The 16-bit mask is needed because complementing a long also sets every upper bit.
		final ByteBuffer buffer = ByteBuffer.wrap( packet );
		return	(
					~(
						getOnesSum(
							0,
							buffer,
							0,
							packet.length
						)
					)
				)
			& 	0x0000ffff;
	}

	/**
	 * Adds big-endian 16-bit words read by absolute index, so the buffer's position is untouched.
	 * An odd last byte counts as a high byte with a zero low byte. Example: 0xFFFF + 0x0002 =
	 * 0x10001, which folds to 0x0001 + 1 = 0x0002. The result is not complemented.
	 */
	public static long getOnesSum( long sum, final ByteBuffer buffer, int offset, int length ) {
		while( length > 1 ) {
			sum += (
					(
							(
							buffer.get( offset )
							<< 8
						)
						& 0x0000ff00
					)
					|
					(
						buffer.get( offset + 1 )
						&	0x000000ff
					)
				);

			// With a starting sum of at most 0xFFFF, each add leaves a carry of at most 1, so
			// keeping the low 16 bits and adding 1 folds it back in.
			if	( (sum & 0xffff0000) > 0 ) {
				sum = (sum & 0x0000ffff) + 1;
			}

			offset = offset + 2;
			length = length - 2;
		}
		if	( length > 0 ) {
			sum += (
					(
						buffer.get( offset )
						<< 8
					)
					& 0x0000ff00
				);

			if	( (sum & 0xffff0000) > 0 )
				sum = (sum & 0x0000ffff) + 1;
		}

		return sum;
	}

	/**
	 * Must run after the addresses and protocol are set, since both feed the IP checksum and the
	 * returned sum. Example: a UDP buffer of capacity 28 with 100 payload bytes gets total length
	 * 128 and pseudo length 108.
	 */
	protected long buildAndSum( int identification, int payloadLength ) {
		buffer.putShort( 2, (short)(buffer.capacity() + payloadLength) );

		buffer.putShort( 4, (short)(identification & 0x0000ffff) );

		// IP Checksum
		buffer.putShort( 10, (short)0x0000 );
		// The checksum field is zeroed just above so an earlier value stays out of the new sum;
		// the complemented header sum is then stored at byte 10.
		long sum = 	getOnesSum(
				0L,
				buffer,
				0,
				ipHeaderLen
			);
		sum = ~sum;
		buffer.putShort( 10, (short)(sum & 0x0000ffff) );

		// Pseudo header sum for the transport checksum
		PSEUDO_HEADERv4.putShort( 2, (short)(buffer.capacity() - ipHeaderLen + payloadLength) );

		// The sum restarts from zero here: first the pseudo-header tail, then source and
		// destination read back from bytes 12-19 of the IP header.
		sum = 	getOnesSum(
					0L,
					PSEUDO_HEADERv4,
					0,
					PSEUDO_HEADERv4.capacity()
				);

		sum = 	getOnesSum(
				sum,
				buffer,
				OFFSET_SOURCE,
				8						//	Source + Destination
			);

		return sum;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	/**
	 * Writes through position, which is left at 20 afterwards; nothing is written for any version
	 * other than IPv4.
	 */
	public void setDest( InetAddress addr ) {
		switch ( version ) {
			case IPPacket.IPv4 : {
				buffer.position( OFFSET_DESTINATION );
				buffer.put( addr.getAddress() );
				break;
			}
			default: {
				break;
				//	TODO	Add IPv6 support
			}
		}
	}

	/**
	 * Byte 6 holds the flags and the high fragment-offset bits, so this replaces the 0x40
	 * don't-fragment default.
	 */
	public void setFlags( int flags ) {
		buffer.put( 6, (byte)(flags & 0x000000ff) );
	}

	/**
	 * Writes both the IP header and the pseudo header, so it must be called before buildAndSum.
	 */
	public void setProtocol( byte value ) {
		buffer.put( OFFSET_PROTOCOL, value );
		PSEUDO_HEADERv4.put( PSEUDO_OFFSET_PROTOCOL, value );
	}

	/**
	 * Writes through position, which is left at 16 afterwards; nothing is written for any version
	 * other than IPv4.
	 */
	public void setSrc( InetAddress addr ) {
		switch ( version ) {
			case IPPacket.IPv4 : {
				buffer.position( OFFSET_SOURCE );
				buffer.put( addr.getAddress() );
				break;
			}
			default: {
				break;
				//	TODO	Add IPv6 support
			}
		}
	}

	public void setTTL( int ttl ) {
		buffer.put( OFFSET_TTL, (byte)ttl );
	}
}
