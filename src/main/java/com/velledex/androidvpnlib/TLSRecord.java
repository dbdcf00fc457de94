/*
 * Finds the server name in a TLS ClientHello record and appends it to a caller-supplied
 * StringBuilder. parse_tls_header checks the record and handshake headers, then skips session ID,
 * cipher suites and compression methods. parse_extensions finds the server_name extension and
 * hands it to parse_server_name_extension. Results: the builder length after appending; 0 when the
 * extensions parse but hold no host name; -1 for short or malformed input; -2 for an SSLv2 Client
 * Hello, SSLv3 without extensions or a major version below 3; -3 for the wrong record or handshake
 * type.
 */
package com.velledex.androidvpnlib;

public class TLSRecord {

    public static final byte CONTENTTYPE_ALERT = 21;
    public static final byte CONTENTTYPE_APPLICATION = 23;
    public static final byte CONTENTTYPE_CHANGECIPHER = 20;
    public static final byte CONTENTTYPE_HANDSHAKE = 22;
	public static final int ERR_NODATA	= -1;
	public static final int ERR_TYPE		= -3;
	public static final int ERR_VERSION	= -2;
	private static final byte TLS_HANDSHAKE_TYPE_CLIENT_HELLO = 0x01;
    private static final int TLS_HEADER_LEN = 5;

	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * bufsize is an end index, not a count. Each byte becomes "0xAB, ", so {0x16, 0x03} gives
	 * "0x16, 0x03, " with a trailing separator.
	 */
	public static String bytesToHex( final byte[] bytes, int cursor, int bufsize ) {
		final StringBuilder stringBuilder = new StringBuilder();
		while	( cursor < bufsize ) {
			int v = bytes[cursor] & 0xFF;
			stringBuilder.append( "0x" );
			stringBuilder.append( hexArray[v >>> 4] );
			stringBuilder.append( hexArray[v & 0x0F] );
			stringBuilder.append( ", " );
			++cursor;
		}
		return stringBuilder.toString();
	}

	static int parse_extensions(
		byte[] data,
		int pos,
		int extensions_len,
		final StringBuilder builder
	) {
		int ret = -1;

		if	( ( pos < 0 ) || ( extensions_len < 0 ) )
			return ret;

		int cursor = pos;
		// Walks 4-byte entry headers (type, length) while one more header fits inside
		// extensions_len, and returns the result of the first type 0 entry. Example:
		// extensions_len 10 holding a length-0 entry and then a length-2 entry ends with cursor =
		// pos + 10 and returns 0.
		while	( ( cursor + 4 - pos ) <= extensions_len ) {
			if	( ( cursor + 4 ) > data.length )
				return ret;

			int ext_len = ( ( ( data[cursor+2] & 0xff ) << 8 ) ) + ( data[cursor+3] & 0xff );

			//	Server Name extension has type 0
			if	( ( data[cursor] == ( (byte)0 ) ) && ( data[(cursor + 1)] == ( (byte)0 ) ) ) {
				if	( ( cursor + 4 + ext_len ) <= data.length )
					ret = parse_server_name_extension( data, cursor + 4, ext_len, builder );
				return ret;
			}

			cursor += 4 + ext_len;	//	2 for extension type, 2 for length
		}

		ret = ( cursor == ( pos + extensions_len ) ) ? 0 : ret;
		return ret;
	}

	static int parse_server_name_extension(
		byte[] data,
		int pos,
		int ext_len,
		final StringBuilder builder
	) {
		int ret = -1;

		if	( ( pos < 0 ) || ( ext_len < 0 ) )
			return ret;

		int cursor = pos + 2;	//	2 for server name list length
		// Each entry is a name type (1), a length (2) and the name. Only type 0 is taken, decoded
		// with the platform default charset. The result is the builder's whole length, including
		// any earlier contents.
		while	( ( cursor + 3 - pos ) < ext_len ) {
			int name_len = ( ( ( data[cursor+1] & 0xff ) << 8 ) ) + ( data[cursor+2] & 0xff );

			if	( ( cursor + 3 + name_len ) > data.length )
				return ret;

			switch ( data[cursor] ) {
				case 0:
					builder.append( new String( data, ( cursor + 3 ), name_len ) );
					return builder.length();

				default:
					cursor += 3 + name_len;	//	1 for name type, 2 for name length
			}
		}

		ret = ( cursor == ( pos + ext_len ) ) ? 0 : ret;
		return ret;
	}

	public static int parse_tls_header( byte[] data, int offset, int pkt_length, final StringBuilder builder ) {
		int ret = -1;

		if	( pkt_length < TLS_HEADER_LEN )
			return ret;

		//	SSLv2 record carrying a Client Hello
		ret = -2;
		// ret was set to -2 just before, so both this check and the major-version check below
		// return it.
		if	( data[(offset + 0)] < 0 ) {
			if	( data[(offset + 2)] == 1 )
				return ret;
		}
		if	( data[offset] != CONTENTTYPE_HANDSHAKE ) {
			ret = -3;
			return ret;
		}

		byte version_maj = data[(offset + 1)];
		byte version_min = data[(offset + 2)];

		//	check versions
		if	( version_maj < 3 )
			return ret;

		// len is an end index: offset plus the smallest of pkt_length, the bytes left in data, and
		// the record length + 5. Example: record length 512 with pkt_length 300 gives offset +
		// 300.
		int len = offset + Math.min(
			Math.min( pkt_length, data.length - offset ),
			(	//	Header (5)
				(	( ( ( data[offset + 3] & 0xff ) << 8 ) ) +
					( data[offset + 4] & 0xff )
				) + TLS_HEADER_LEN
			)
		);

		ret = -1;

		if	( ( offset + TLS_HEADER_LEN + 1 ) > len )
			return ret;

		if	( data[( offset + TLS_HEADER_LEN )] != TLS_HANDSHAKE_TYPE_CLIENT_HELLO ) {
			ret = -3;
			return ret;
		}

		int pos = ( offset + TLS_HEADER_LEN + (
				//	handshake type (1) ; handshake length (3) ; TLS Version (2) ; random bytes (32)
					1 + 3 + 2 + 32
				)
		);

		if	( ( pos + 1 ) > len )
			return ret;

		pos += ( data[pos] & 0xff ) + 1;									//	Session ID len (1)
		if	( ( pos + 2 ) > len )
			return ret;

		pos += (
				( ( ( data[pos] & 0xff ) << 8 ) ) + ( data[( pos + 1 )] & 0xff )
			) +	//	cipher list length (2)
			2;	//	Cipher list length bytes (2)
		if	( ( pos + 1 ) > len )
			return ret;

		pos += ( data[pos] & 0xff ) + 1;	//	Compression len (1)
		if	( pos == len ) {
			if	( ( version_maj == 3 ) && ( version_min == 0 ) ) {	//	SSLv3 without extensions
				ret = -2;
				return ret;
			}
		}

		if	( ( pos + 2 ) > len )
			return ret;

		int ext_len = (
				( ( ( data[pos] & 0xff ) << 8 ) ) + ( data[pos+1] & 0xff )
			);	//	Extensions len (2)
		ret = parse_extensions( data, pos + 2, ext_len, builder );
		return ret;
	}
}
