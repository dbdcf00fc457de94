/*
 * Common view of a cached response body, read in chunks at given offsets.
 */
package com.velledex.cache.util;

import java.nio.ByteBuffer;

public interface ResponseBodyAPI {
    boolean exists();

    long getLength();
    
    String getName();
    
    String getAbsolutePath();

    void close();
    
    void read(ByteBuffer buf, int offset);
}
