/*
 * Holds bytes in transit for one direction of a proxied connection. A reader appends through
 * prepareForWrite and finishWrite, over a plain channel or a SecureIO session, and put copies
 * bytes in directly. A writer drains through prepareForRead and drained. One ByteBuffer wraps the
 * array and is repositioned on every call, so only start and end carry state between calls. Each
 * prepare call must be followed by its matching finish step before the next prepare.
 */
package com.velledex.proxyserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * Fixed-size byte queue between two channels: filled at its end, drained from its start, and
 * started over at 0 once drained. The free space is what is left after the end.
 */
public class ProxyBuffer {

    public static final int BUFFER_SIZE = 8192;

    private final byte[] data = new byte[BUFFER_SIZE];
    private final ByteBuffer buffer = ByteBuffer.wrap(data);
    private int start;
    private int end;

    public int getRemainingData() {
        // Bytes appended but not yet drained, counted from start up to end.
        return end - start;
    }

    public int getRemainingFree() {
        // Only the space after end counts, and space before start is reused only after clear. For
        // example, start 8000 and end 8192 give 0 free even though 8000 bytes were already sent.
        return BUFFER_SIZE - end;
    }

    public int getDataStart() {
        return start;
    }

    /** @return the bytes read, -1 at end of stream. */
    public int readFrom(final SocketChannel channel) throws IOException {
        // channel.read fills from end up to the array's full size and moves the buffer position,
        // which finishWrite copies into end. On -1 the position is unchanged, so end stays where
        // it was.
        final int count = channel.read(prepareForWrite());
        finishWrite();
        return count;
    }

    /** @return the bytes written, -1 when the channel is closed. */
    public int writeTo(final SocketChannel channel) throws IOException {
        // The write sends bytes from start up to end, and drained then moves start forward by the
        // count sent.
        return channel.isOpen() ? drained(channel.write(prepareForRead())) : -1;
    }

    public int readSSLFrom(final SelectionKey key, final SecureIO session, final Logger logger) throws IOException {
        // Same window as readFrom, but the session decrypts into it, so count is plaintext bytes,
        // not bytes received.
        final int count = session.read((SocketChannel) key.channel(), prepareForWrite());
        finishWrite();
        if (logger.isTraceEnabled()) {
            logger.trace("Decrypted " + count + " bytes");
        }
        return count;
    }

    public int writeSSLTo(final SelectionKey key, final SecureIO session) throws IOException {
        return key.channel().isOpen() ? drained(session.write((SocketChannel) key.channel(), prepareForRead())) : -1;
    }

    /** @return a stream over the pending bytes (which stay pending), null when there are none. */
    public InputStream asInputStream() {
        // ByteArrayInputStream reads the live array without copying, and start is not advanced, so
        // these bytes stay pending until drained.
        return end > start ? new ByteArrayInputStream(data, start, end - start) : null;
    }

    public void put(final byte[] bytes) {
        put(bytes, 0, bytes.length);
    }

    /** @return the bytes accepted, at most the free space. */
    public int put(final byte[] bytes, final int off, final int len) {
        // Bytes beyond the free space are not stored, so the caller must check the result. For
        // example, end 8000 and len 500 copy 192.
        final int count = Math.min(len, getRemainingFree());
        System.arraycopy(bytes, off, data, end, count);
        end += count;
        return count;
    }

    /**
     * Discards any pending bytes by moving both indexes back to 0.
     */
    public void clear() {
        start = 0;
        end = 0;
    }

    public void reset() {
        clear();
    }

    /** @return the backing buffer positioned at the end, for a writer to append to. */
    public ByteBuffer prepareForWrite() {
        // The limit is set before the position because Buffer.position rejects a value above the
        // current limit, which an earlier prepareForRead may have lowered to the old end.
        buffer.limit(BUFFER_SIZE);
        buffer.position(end);
        return buffer;
    }

    /** Takes what was appended since {@link #prepareForWrite()}. */
    public void finishWrite() {
        // Reads the writer's final position, so it is only meaningful straight after a
        // prepareForWrite and the append that followed it.
        end = buffer.position();
    }

    /** Turns the backing buffer to the pending bytes, for draining. */
    public void flip() {
        prepareForRead();
    }

    /** @return the backing buffer over the pending bytes; absolute positions start at {@link #getDataStart()}. */
    public ByteBuffer prepareForRead() {
        // Lowering the limit to end first keeps position(start) legal, since start never exceeds
        // end.
        buffer.limit(end);
        buffer.position(start);
        return buffer;
    }

    private int drained(final int count) {
        // Once every pending byte is sent, both indexes return to 0, which is the only way the
        // space before start is reclaimed.
        start += count;
        if (start == end) {
            clear();
        }
        return count;
    }
}
