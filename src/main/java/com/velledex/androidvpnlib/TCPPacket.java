/*
 * Read-only view of a TCP segment that sits at offset in a buffer. Header fields are read by
 * absolute index, so the buffer's position is never used. The constructor derives the payload
 * length from fullLen, which covers header plus payload, and caches the flag byte once.
 * getDebugString formats a one-line trace of the segment with a caller-supplied connection state.
 */
package com.velledex.androidvpnlib;

import java.nio.ByteBuffer;
import java.util.Locale;

public class TCPPacket {
	public static final int ACK = 0x10;
	public static final int CWR = 0x80;
	public static final int ECE = 0x30;
	public static final int FIN = 0x01;
	public static final int MSS_DEFAULT = 536;
	public static final byte OPTION_ALT_DATA = 21;
	public static final byte OPTION_ALT_REQ = 20;
	public static final byte OPTION_END = 0;
	public static final byte OPTION_MSS = 2;
	public static final byte OPTION_NOP = 1;
	public static final byte OPTION_SCK = 4;
	public static final byte OPTION_SCK_BLK = 5;
	public static final byte OPTION_TIM = 8;
	public static final byte OPTION_WND = 3;
	public static final int PSH = 0x08;
	public static final int RST = 0x04;
	public static final int SYN = 0x02;
	public static final int URG = 0x20;
	protected ByteBuffer buffer;
	protected int offset;
	protected int payloadLen;
	protected int tcpFlags;

	/**
	 * For example, fullLen 60 with a 20-byte header gives payloadLen 40.
	 */
	public TCPPacket( final ByteBuffer buffer, final int offset, final int fullLen ) {
		this.buffer = buffer;
		this.offset = offset;
		payloadLen = fullLen - getTcpLen();
		tcpFlags = buffer.get( offset + 13 );
	}

	public long getAcknowledgement() {
		return	buffer.getInt(	//	pos 8 into header (4 bytes)
				offset + 8
				)
			 & 0x00000000ffffffffL;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	/**
	 * With response true, the acknowledgement is printed before the sequence, the destination port
	 * before the source port, and the arrow becomes "<".
	 */
	public String getDebugString( final boolean response, final ConnectionStateType state ) {
		return String.format( Locale.ENGLISH, "Packet %d | %d, %d %s %d, %b|%b|%b|%b|%b [%d] (%d) %d/%d %s",
			(response) ? getAcknowledgement() : getSequence(),
			(response) ? getSequence() : getAcknowledgement(),
			(response) ? getDestinationPort() : getSourcePort(),
			(response) ? "<" : ">",
			(response) ? getSourcePort() : getDestinationPort(),
			getFlag( SYN ),
			getFlag( ACK ),
			getFlag( PSH ),
			getFlag( FIN ),
			getFlag( RST ),
			tcpFlags,
			getWindow(),
			getTcpLen(),
			getPayloadLength(),
			state
		);
	}

	public int getDestinationPort() {
		return	buffer.getShort(	//	pos 2 into header
				offset + 2
			)
			& 0x0000ffff;
	}

	/**
	 * True only if every bit of which is set, e.g. flags 0x12 give true for SYN, ACK and SYN|ACK
	 * but false for SYN|FIN.
	 */
	public boolean getFlag( final int which ) {
		return ( tcpFlags & which ) == which;
	}

	/**
	 * Returns the MSS option value, or MSS_DEFAULT (536) when an end-of-options byte or the end of
	 * the header comes first. Example: options 02 04 05 B4 at byte 20 give i = 22 and 0x05B4 =
	 * 1460.
	 */
	public int getMSS() {
		int len = getTcpLen();
		if	( len > 5 ) {
			//	Walk the options; each case skips the option's extra bytes, the loop adds one more
			for ( int i = 20; i < len; i++ ) {
				switch ( buffer.get( offset + i ) ) {
					case	OPTION_END:
						return MSS_DEFAULT;

					case	OPTION_MSS:
						i += 2;
						return buffer.getShort( offset + i ) & 0x0000ffff;

					case	OPTION_WND:
						i += 2;
						break;

					case	OPTION_SCK:
						i++;
						break;

					case	OPTION_ALT_REQ:
						i += 2;
						break;

					default:
						break;
				}
			}
		}
		return MSS_DEFAULT;
	}

	public int getPayloadLength() {
		return payloadLen;
	}

	public int getPayloadOffset() {
		return offset + getTcpLen();
	}

	public long getSequence() {
		return buffer.getInt(	//	pos 4 into header (4 bytes)
				offset + 4
		)
		 & 0x00000000ffffffffL;
	}

	public int getSourcePort() {
		return	buffer.getShort(	//	pos 0 into header
				offset
		)
			& 0xffff;
	}

	/**
	 * Header length in bytes, taken from the data offset field.
	 */
	public int getTcpLen() {
		// The 0xFF mask keeps nibbles 8 and above positive: byte 0x80 gives 8 × 4 = 32 rather than
		// −32.
		return ( ( ( buffer.get(		//	pos 12 into header (signed byte)
					offset + 12
		) & 0x00ff ) >> 4 ) * 4 );
	}

	public int getWindow() {
		return buffer.getShort(	//	pos 14 into header
				offset + 14
			)
			& 0x0000ffff;
	}

	/**
	 * Connection states; in this file they are only printed by getDebugString.
	 */
	public enum ConnectionStateType {
		LISTEN,
		SYN_RECEIVED,
		ESTABLISHED,
		FIN_WAIT_1,
		FIN_WAIT_2,
		CLOSE_WAIT,
		CLOSING,
		LAST_ACK,
		TIME_WAIT,
		CLOSED
	}
}
