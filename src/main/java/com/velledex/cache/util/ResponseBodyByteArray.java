package com.velledex.cache.util;

import java.nio.ByteBuffer;

public class ResponseBodyByteArray implements ResponseBodyAPI {
    private final String _name;

    private final byte[] _responseBody;

    public ResponseBodyByteArray(final String name, final byte[] body) {
        _name = name;
        // The array is kept as given, not copied.
        _responseBody = (body == null) ? null : body;
    }
    
    /* (non-Javadoc)
     * @see com.velledex.cache.util.ResponseBodyAPI#close()
     */
    @Override
    public void close() {
        // do nothing
    }

    /* (non-Javadoc)
     * @see com.velledex.cache.util.ResponseBodyAPI#exists()
     */
    @Override
    public boolean exists() {
        // An empty array counts as not existing, as does null.
        return (_responseBody != null) ? (_responseBody.length > 0) : false;
    }
    
    /* (non-Javadoc)
     * @see com.velledex.cache.util.ResponseBodyAPI#getAbsolutePath()
     */
    @Override
    public String getAbsolutePath() {
        return _name;
    }

    /* (non-Javadoc)
     * @see com.velledex.cache.util.ResponseBodyAPI#getLength()
     */
    @Override
    public long getLength() {
        return (_responseBody == null) ? 0L : _responseBody.length;
    }

    /* (non-Javadoc)
     * @see com.velledex.cache.util.ResponseBodyAPI#getName()
     */
    @Override
    public String getName() {
        return _name;
    }

    /* (non-Javadoc)
     * @see com.velledex.cache.util.ResponseBodyAPI#read(java.nio.ByteBuffer, int)
     */
    @Override
    public void read(ByteBuffer buffer, int offset) {
        // Nothing is read when the offset is at or past the end. Example: with 100 bytes, offset
        // 40 and 32 bytes remaining in the buffer, bytes 40 to 71 are put.
        if (buffer != null && _responseBody != null && _responseBody.length > offset) {
            buffer.put(_responseBody, offset, Math.min(buffer.remaining(), _responseBody.length - offset));
        }
    }
}
