/*
 * Parses the version, addresses, header length and transport protocol of a raw IP packet once, at
 * construction, and exposes them through getters. IPv4 and IPv6 fields are read from fixed header
 * positions in the buffer's backing array. Any other version leaves the addresses null and the
 * lengths zero.
 */
package com.velledex.androidvpnlib;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class IPPacket {
	public static final byte		IPv4	= 4;
	public static final byte		IPv6	= 6;

	public static final byte		PROTOCOL_ICMP	= 1;
	/**
	 * The casts are needed because the list is held as signed bytes and is compared with the
	 * signed next-header byte.
	 */
	public static final byte[]	IPv6ExtensionHeaders	= new byte[]	{ 0, 43, 44, 50, 51, 60, (byte)135, (byte)139, (byte)140, (byte)253, (byte)254 };
	public static final byte		PROTOCOL_TCP	= 6;
	public static final byte		PROTOCOL_UDP	= 17;

	protected ByteBuffer buffer;
	protected InetAddress destination;
	protected int headerLen;
	protected boolean isValid;

	protected int protocol;

	protected InetAddress source;

	protected int version;

	/**
	 * Reads by absolute index, so position and limit do not matter, but array() needs an
	 * array-backed buffer. If getByAddress throws, the trace is printed and any field not yet set
	 * keeps its default.
	 */
	public IPPacket( final ByteBuffer buffer ) {
		this.buffer = buffer;
		version = getVersion( buffer );

		switch ( version ) {
			case IPv4: {
				try {
					byte[] address = new byte[4];

					System.arraycopy( buffer.array(), 12, address, 0, 4 );
					source = InetAddress.getByAddress( address );

					System.arraycopy( buffer.array(), 16, address, 0, 4 );
					destination = InetAddress.getByAddress( address );

					// For example, 0x45 gives 5 × 4 = 20 bytes.
					headerLen = ( buffer.get(0) & 0x0f ) * 4;	//	9 -> 36 etc...
					protocol = buffer.get( 9 );
				} catch ( UnknownHostException e ) {
					e.printStackTrace();
				}
				break;
			}
			case IPv6: {
				try {
					byte[] address = new byte[16];

					System.arraycopy( buffer.array(), 8, address, 0, 16 );
					source = InetAddress.getByAddress( address );

					System.arraycopy( buffer.array(), 24, address, 0, 16 );
					destination = InetAddress.getByAddress( address );

					byte ipv6protocol = buffer.get( 6 );

					//	An extension header as next header leaves the protocol unknown (-1)
					for ( byte b : IPv6ExtensionHeaders) {
						if (b == ipv6protocol) {
							ipv6protocol = -1;
							break;
						}
					}
					protocol = ipv6protocol;

					headerLen = 40;
				} catch ( UnknownHostException e ) {
					e.printStackTrace();
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Upper nibble of byte 0, e.g. 0x45 gives 4 and 0x60 gives 6.
	 */
	public static int getVersion( final ByteBuffer buffer ) {
		return buffer.get(0) >> 4;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public InetAddress getDestination() {
		return destination;
	}

	public int getHeaderLen() {
		return headerLen;
	}

	/**
	 * IPv4 gives total length minus header length, e.g. 60 − 20 = 40. IPv6 gives the
	 * payload-length field at bytes 4-5, which also counts extension headers. Any other version
	 * gives 0.
	 */
	public int getPayloadLen() {
		return 	( version == IPv4 ) ?
					( buffer.getShort(2) & 0x0000ffff )
					- headerLen
				:
					( version == IPv6 ) ?
						(( buffer.getShort(4) & 0x0000ffff ))
					:
						0;
	}

	public int getProtocol() {
		return protocol;
	}

	public InetAddress getSource() {
		return source;
	}

	public int getVersion() {
		return version;
	}

	public boolean isValid() {
		return isValid;
	}
}
