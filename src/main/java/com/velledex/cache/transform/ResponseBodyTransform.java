/*
 * Applies configured text replacements to a response body buffer in place at construction. Each
 * byte is widened to a char, the replacements run in array order, and the text is written back
 * only if its length is unchanged. When getReplacementValuesConfig throws NotFoundException, the
 * buffer is left untouched.
 */
package com.velledex.cache.transform;

import com.velledex.cache.util.CacheRequestHandleMap.CachedInfo;
import com.velledex.common.config.WriteRequestConfig.ReplacementValuesConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class ResponseBodyTransform {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ResponseBodyTransform.class.getName());

    private final ByteBuffer _buffer;

    public ResponseBodyTransform(CachedInfo cachedInfo, ByteBuffer buffer) {
        ByteBuffer transformed = null;

        try {
            transformed = transform(buffer, cachedInfo.getReplacementValuesConfig());
        } catch(NotFoundException ignore) {
            // No replacement values, no transformation.
        } finally {
            // Runs even if transform threw, so the field is always set; transform returns its
            // input, so this is the caller's buffer either way.
            _buffer = (null != transformed) ? transformed : buffer;
        }
    }

    private ByteBuffer transform(ByteBuffer oldBuffer, ReplacementValuesConfig[] replacements) {
        ByteBuffer newBuffer = oldBuffer;
        StringBuilder builder = new StringBuilder();
        String text;

        // Reads by absolute index across the whole capacity, ignoring position and limit. A byte
        // such as -23 widens to char 0xFFE9, and the later cast back keeps the low 8 bits,
        // restoring -23.
        for(int i = 0; i < oldBuffer.capacity(); i++) {
            builder.append((char) oldBuffer.get(i));
        }

        text = builder.toString();
        for(int i = 0; i < replacements.length; i++) {
            text = replacements[i].applyReplacement(text);
        }

        // Replacing "abc" with "xyz" keeps the length and is written back, while replacing it with
        // "ab" shortens the text by one and leaves the buffer unchanged.
        if(text.length() != oldBuffer.capacity()) {
            LOGGER.error("Transform resulted in buffer length changing, throwing away replacements=" +
                    Arrays.toString(replacements));
        }
        else {
            for(int i = 0; i < oldBuffer.capacity(); i++) {
                oldBuffer.put(i, (byte) text.charAt(i));
            }
        }

        return newBuffer;
    }

    public ByteBuffer getBuffer() {
        return _buffer;
    }
}
