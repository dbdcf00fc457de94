package com.velledex.utilities;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CacheEngineUtilities {

	public static final int CR = 0x000D; // 13
	public static final int LF = 0x000A; // 10
	public static final int EOF = 0x001A; // 26

	/**
	 * Builds one HTTP chunked-encoding chunk: hex size, CRLF, content, CRLF. contentBytes must fit
	 * in chunkSize bytes or put overflows.
	 */
	public static ByteBuffer getChunk(byte[] contentBytes, int chunkSize, int minChunkSize) {
		final int overhead = 4; // CR LF after the size, CR LF after the content
		boolean terminate = false;
		int bufferSize = chunkSize + overhead;

		// A chunk under minChunkSize is the last one: 6 extra bytes hold "0", two CRLFs and the
		// EOF byte.
		if (chunkSize < minChunkSize) { // handle last chunk
			bufferSize = bufferSize + 6;
			terminate = true;
		}

		byte[] chunkSizeBytes = getChunkSize(chunkSize);
		// E.g. chunkSize 500 gives size text "01f4", so 500 + 4 + 4 = 508 bytes.
		ByteBuffer chunkBuffer = ByteBuffer.allocateDirect(bufferSize + chunkSizeBytes.length);

		chunkBuffer.put(chunkSizeBytes);
		chunkBuffer.put((byte) CR);
		chunkBuffer.put((byte) LF);
		chunkBuffer.put(contentBytes);
		chunkBuffer.put((byte) CR);
		chunkBuffer.put((byte) LF);

		if (terminate) {
			byte[] b = { '0' };
			chunkBuffer.put(b);
			chunkBuffer.put((byte) CR);
			chunkBuffer.put((byte) LF);
			chunkBuffer.put((byte) CR);
			chunkBuffer.put((byte) LF);
			chunkBuffer.put((byte) EOF);
		}
		((Buffer) chunkBuffer).flip();
		return chunkBuffer;
	}

	public static byte[] getChunkSize(final int size) {
		StringBuffer chunkSizeBuffer = new StringBuffer();

		// Convert the int to a hex string
		chunkSizeBuffer.append(Integer.toHexString(size));

		// Pad to make the size of the string at least 4 bytes
		while (chunkSizeBuffer.length() < 4) {
			// Lower-case hex padded to at least 4 digits, e.g. 26 gives "1a", then "001a".
			chunkSizeBuffer.insert(0, '0');
		}

		// Convert the string to individual bytes
		int length = chunkSizeBuffer.length();
		byte[] chunkSize = new byte[length];

		for (int i = 0; i < length; i++) {
			chunkSize[i] = chunkSizeBuffer.substring(i, i + 1).getBytes()[0];
		}
		return chunkSize;
	}
}
