/*
 * Pairs a ByteBuffer with a total size supplied by the caller as an int and stored as a long.
 */
package com.velledex.cache;

import java.nio.ByteBuffer;

public class ReadBuffer {
   
    private final ByteBuffer _buffer;
    private final long _sizeTotal;
    
    public ReadBuffer(final ByteBuffer buffer, final int sizeTotal) {
        _buffer = buffer;
        _sizeTotal = sizeTotal;
    }
    public ByteBuffer getBuffer() {
       return _buffer;
    }
    
    public long getSizeTotal() {
        return _sizeTotal;
     }    
}
