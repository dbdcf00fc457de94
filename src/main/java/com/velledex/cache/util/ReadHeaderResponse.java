/*
 * Wraps a caller-supplied ByteBuffer, writes one encoded value into it and remembers how many
 * bytes that value took. The int overload turns the number into its decimal text and encodes it as
 * US-ASCII, so 1234 becomes four bytes.
 */
package com.velledex.cache.util;

import com.velledex.utilities.logging.MoboLogger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class ReadHeaderResponse {

    private static final Logger _logger = MoboLogger.INSTANCE
            .getLogger(ReadHeaderResponse.class.getName());

    private final ByteBuffer _buffer;

    private int _responseSize = 0;

    public ReadHeaderResponse(final ByteBuffer buf) {
        _buffer = buf;
    }

    public ByteBuffer getByteBuffer() {
        return _buffer;
    }

    public int getResponseSize() {
        return _responseSize;
    }

    public void putValue(final int value) throws UnsupportedEncodingException {
        if (_logger.isDebugEnabled()) {
            _logger.debug("putValue(value = " + value + ")");
        }
        
        putValue(String.valueOf(value), "US-ASCII");
    }

    public void putValue(final String value, final String charsetName)
            throws UnsupportedEncodingException {
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("putValue(value = " + value + ", encoding = " + charsetName + ")");
        }        
        
        final byte[] data = value.getBytes(charsetName);

        // The size is recorded before the capacity check, so getResponseSize reports the encoded
        // length even when the bytes were not put.
        _responseSize = data.length;

        if (_buffer.capacity() >= _responseSize) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("putting " + _responseSize + " bytes into _buffer");
            }
            // Writes at the buffer's current position and advances that position by the number of
            // bytes written.
            _buffer.put(data);
        }
    }
}
