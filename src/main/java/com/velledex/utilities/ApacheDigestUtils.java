package com.velledex.utilities;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hexadecimal encoding/decoding and message digest helpers.
 */
public class ApacheDigestUtils {
	/**
	 * Fixed charset for md5(String), so the digest does not depend on the platform default
	 * encoding.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Used to build output as Hex.
	 */
	private static final char[] HEX_DIGITS_UPPER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
			'D', 'E', 'F' };
	/**
	 * The lower-case alphabet is what encodeHex(byte[]) and encodeHexString produce.
	 */
	private static final char[] HEX_DIGITS_LOWER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
			'd', 'e', 'f' };

	/**
	 * Converts an array of characters representing hexadecimal values into an array of bytes of those same values. The
	 * returned array will be half the length of the passed array, as it takes two characters to represent any given
	 * byte. An exception is thrown if the passed char array has an odd number of elements.
	 *
	 * @param data
	 *            An array of characters containing hexadecimal digits
	 * @return A byte array containing binary data decoded from the supplied char array.
	 * @throws ApacheCodecDecoderException
	 *             Thrown if an odd number or an illegal character is supplied to this function
	 */
	public static byte[] decodeHex(final char[] data) throws ApacheCodecDecoderException {

		final int len = data.length;

		// Tests the low bit, because each byte needs exactly two digits. Empty input passes and
		// gives an empty array.
		if ((len & 0x01) != 0) {
			throw new ApacheCodecDecoderException("Odd number of characters.");
		}

		// Half the character count, e.g. 8 characters give 4 bytes.
		final byte[] out = new byte[len >> 1];

		// two characters form the hex value.
		for (int i = 0, j = 0; j < len; i++) {
			// High nibble first: "a3" gives 0xA0 | 0x03 = 0xA3, stored as byte -93. The index
			// passed in is used in the error message.
			int f = toDigit(data[j], j) << 4;
			j++;
			f = f | toDigit(data[j], j);
			j++;
			// The mask and cast keep only the low 8 bits.
			out[i] = (byte) (f & 0xFF);
		}

		return out;
	}

	/**
	 * Converts an array of characters representing hexadecimal values into a String built from the decoded bytes. An
	 * exception is thrown if the passed char array has an odd number of elements.
	 *
	 * @param data
	 *            An array of characters containing hexadecimal digits
	 * @return A String built from the binary data decoded from the supplied char array.
	 * @throws ApacheCodecDecoderException
	 *             Thrown if an odd number or an illegal character is supplied to this function
	 *
	 */
	public static String decodeHexString(final char[] data) throws ApacheCodecDecoderException {
		// The bytes are decoded with the platform default charset, so non-ASCII results can differ
		// between machines.
		return new String(decodeHex(data));
	}

	/**
	 * Converts an array of bytes into an array of characters representing the hexadecimal values of each byte in order.
	 * The returned array will be double the length of the passed array, as it takes two characters to represent any
	 * given byte.
	 *
	 * @param data
	 *            a byte[] to convert to Hex characters
	 * @return A char[] containing lower-case hexadecimal characters
	 */
	public static char[] encodeHex(final byte[] data) {
		return encodeHex(data, true);
	}

	/**
	 * Converts an array of bytes into an array of characters representing the hexadecimal values of each byte in order.
	 * The returned array will be double the length of the passed array, as it takes two characters to represent any
	 * given byte.
	 *
	 * @param data
	 *            a byte[] to convert to Hex characters
	 * @param toLowerCase
	 *            <code>true</code> converts to lowercase, <code>false</code> to uppercase
	 * @return A char[] containing hexadecimal characters in the selected case
	 */
	public static char[] encodeHex(final byte[] data, final boolean toLowerCase) {
		return encodeHex(data, toLowerCase ? HEX_DIGITS_LOWER : HEX_DIGITS_UPPER);
	}

	/**
	 * Converts an array of bytes into an array of characters representing the hexadecimal values of each byte in order.
	 * The returned array will be double the length of the passed array, as it takes two characters to represent any
	 * given byte.
	 *
	 * @param data
	 *            a byte[] to convert to Hex characters
	 * @param toDigits
	 *            the output alphabet
	 * @return A char[] containing hexadecimal characters
	 */
	private static char[] encodeHex(final byte[] data, final char[] toDigits) {
		final int l = data.length;
		// Two characters per byte, e.g. 4 bytes give 8 characters.
		final char[] out = new char[l << 1];
		// two characters form the hex value.
		for (int i = 0, j = 0; i < l; i++) {
			// Masking before the unsigned shift keeps sign extension out of the index: byte -93
			// (0xA3) gives indices 10 and 3, so "a3".
			out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
			out[j++] = toDigits[0x0F & data[i]];
		}
		return out;
	}

	/**
	 * Converts an array of bytes into a String representing the hexadecimal values of each byte in order. The returned
	 * String will be double the length of the passed array, as it takes two characters to represent any given byte.
	 *
	 * @param data
	 *            a byte[] to convert to Hex characters
	 * @return A String containing lower-case hexadecimal characters
	 *
	 */
	public static String encodeHexString(final byte[] data) {
		return new String(encodeHex(data));
	}

	private static byte[] getBytesUtf8(final String string) {
		// Null stays null rather than becoming an empty array.
		return (string == null) ? null : string.getBytes(UTF8);
	}

	private static MessageDigest getDigest(final String algorithm) {
		try {
			// Each call gets a new MessageDigest, so the digest helpers share no digest state
			// between threads.
			return MessageDigest.getInstance(algorithm);
		} catch (final NoSuchAlgorithmException e) {
			// Wraps the checked exception unchecked, keeping only its message and not the cause.
			throw new RuntimeException(e.getMessage());
		}
	}

	private static MessageDigest getMd5Digest() {
		return getDigest("MD5");
	}

	private static MessageDigest getSha384Digest() {
		return getDigest("SHA-384");
	}

	/**
	 * Hashes the UTF-8 bytes of the string.
	 */
	public static byte[] md5(final String data) {
		return ApacheDigestUtils.md5(getBytesUtf8(data));
	}

	public static byte[] md5(final byte[] data) {
		return getMd5Digest().digest(data);
	}

	public static byte[] sha384(final byte[] data) {
		return getSha384Digest().digest(data);
	}

	/**
	 * Converts a hexadecimal character to an integer.
	 * 
	 * @param ch
	 *            A character to convert to an integer digit
	 * @param index
	 *            The index of the character in the source
	 * @return An integer
	 * @throws ApacheCodecDecoderException
	 *             Thrown if ch is an illegal hex character
	 */
	private static int toDigit(final char ch, final int index) throws ApacheCodecDecoderException {
		// Accepts both upper- and lower-case hex letters; anything else maps to -1.
		final int digit = Character.digit(ch, 16);
		if (digit == -1) {
			// The index is the character's position in the input array.
			throw new ApacheCodecDecoderException("Illegal hexadecimal charcter " + ch + " at index " + index);
		}
		return digit;
	}

}
