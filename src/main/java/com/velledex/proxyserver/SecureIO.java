/*
 * Runs an SSLEngine in client mode over one SocketChannel. init builds the engine and its three
 * buffers, handshake must finish next, and only then do read and write carry application data.
 * netIn stays in fill mode, with its position equal to the bytes held; netOut and appIn stay in
 * drain mode, with position to limit pending. unwrap and wrap switch modes around each engine call
 * and switch back. Blocking is imitated on the non-blocking channel by polling every 5 ms until a
 * 30 s deadline, which is raised as an IOException.
 */
package com.velledex.proxyserver;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;

import android.os.Build;

import lombok.SneakyThrows;

/**
 * TLS client session over a non-blocking server channel: the handshake, then the encryption of
 * what ProxyBuffer writes and the decryption of what it reads.
 */
public class SecureIO {

    /**
     * Also bounds each send loop in wrap, not only the handshake.
     */
    private static final long HANDSHAKE_TIMEOUT_MS = 30000L;

    private SSLEngine engine;
    /** Received, not yet decrypted (filling). */
    private ByteBuffer netIn;
    /** Encrypted, not yet sent (draining). */
    private ByteBuffer netOut;
    /** Decrypted, not yet handed on (draining). */
    private ByteBuffer appIn;

    /** @return the protocols without the SSL ones (SSLv2Hello, SSLv3). */
    public static String[] filterUnsafeProtocols(final String[] protocols) {
        final List<String> safe = new ArrayList<String>();
        for (final String protocol : protocols) {
            // Matching is by prefix, so every name starting with "SSL" is dropped and TLS names
            // are kept. An empty input gives an empty array.
            if (!protocol.startsWith("SSL")) {
                safe.add(protocol);
            }
        }
        return safe.toArray(new String[safe.size()]);
    }

    @SneakyThrows
    public void init(final String host, final int port) {
        // Giving host and port records the peer host that endpoint identification and the later
        // engine.getPeerHost() check both use.
        engine = SSLContext.getDefault().createSSLEngine(host, port);
        engine.setUseClientMode(true);
        engine.setEnabledProtocols(filterUnsafeProtocols(engine.getEnabledProtocols()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final SSLParameters params = engine.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            engine.setSSLParameters(params);
        }
        // Sized from the session's packet and application buffer sizes so one whole TLS record
        // fits.
        netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        // Flipping a fresh buffer sets its limit to 0, so netOut and appIn start in drain mode
        // holding nothing.
        netOut = (ByteBuffer) ByteBuffer.allocate(engine.getSession().getPacketBufferSize()).flip();
        appIn = (ByteBuffer) ByteBuffer.allocate(engine.getSession().getApplicationBufferSize()).flip();
    }

    /** Runs the handshake on the key's channel, waiting for the server as needed. */
    @SneakyThrows
    public void handshake(final SelectionKey key) {
        final SocketChannel channel = (SocketChannel) key.channel();
        // One deadline covers both finishing the connect and the whole handshake.
        final long deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MS;
        // finishConnect returns false while a non-blocking connect is still pending.
        while (!channel.finishConnect()) {
            pause(deadline);
        }
        engine.beginHandshake();
        HandshakeStatus status = engine.getHandshakeStatus();
        while (status != HandshakeStatus.FINISHED && status != HandshakeStatus.NOT_HANDSHAKING) {
            // Delegated tasks run inline on this thread before the status is read again.
            if (status == HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
                status = engine.getHandshakeStatus();
            } else if (status == HandshakeStatus.NEED_WRAP) {
                // With an empty source, wrap produces only handshake records, and it sends them in
                // full before returning.
                status = wrap(channel, ByteBuffer.allocate(0)).getHandshakeStatus();
            } else {
                final SSLEngineResult result = unwrap();
                // Underflow means netIn holds no whole record, so more is read; a read of 0 just
                // leads to a pause and a retry.
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    if (channel.read(netIn) < 0) {
                        throw new EOFException("Closed during TLS handshake");
                    }
                    pause(deadline);
                }
                status = result.getHandshakeStatus();
            }
        }
        // Before Android 7.0 the engine has no endpoint identification, so the host is checked here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                && !HttpsURLConnection.getDefaultHostnameVerifier().verify(engine.getPeerHost(), engine.getSession())) {
            throw new SSLPeerUnverifiedException("Certificate does not match " + engine.getPeerHost());
        }
    }

    /** Decrypts into dst. @return the bytes put into dst, -1 at end of stream. */
    int read(final SocketChannel channel, final ByteBuffer dst) throws IOException {
        // New network data is read only after every decrypted byte has been handed on.
        if (!appIn.hasRemaining()) {
            final int count = channel.read(netIn);
            SSLEngineResult result;
            // One read can bring several records, so unwrapping repeats while records decode and
            // undecoded bytes remain. It stops on underflow, overflow or close.
            do {
                result = unwrap();
            } while (result.getStatus() == SSLEngineResult.Status.OK && result.bytesConsumed() > 0 && netIn.position() > 0);
            // Returns -1 only when nothing decrypted remains and either the channel reached end of
            // stream or the engine reports CLOSED. Otherwise 0 bytes may be returned.
            if (!appIn.hasRemaining() && (count < 0 || result.getStatus() == SSLEngineResult.Status.CLOSED)) {
                return -1;
            }
        }
        // Copies through a duplicate limited to count, so dst cannot overflow and appIn's limit is
        // untouched. For example, 3000 pending bytes with 1000 bytes of room in dst move 1000 and
        // leave 2000.
        final int count = Math.min(appIn.remaining(), dst.remaining());
        final ByteBuffer part = appIn.duplicate();
        part.limit(part.position() + count);
        dst.put(part);
        appIn.position(appIn.position() + count);
        return count;
    }

    /** Encrypts from src and sends. @return the bytes taken from src. */
    int write(final SocketChannel channel, final ByteBuffer src) throws IOException {
        // Returns the plaintext bytes consumed, not the encrypted bytes sent; wrap has already
        // written everything it produced.
        return wrap(channel, src).bytesConsumed();
    }

    private SSLEngineResult unwrap() throws IOException {
        // netIn is flipped to read mode and appIn compacted into write mode, keeping undelivered
        // bytes. After the engine call both are turned back, leaving netIn's leftovers at index 0.
        netIn.flip();
        appIn.compact();
        final SSLEngineResult result = engine.unwrap(netIn, appIn);
        appIn.flip();
        netIn.compact();
        return result;
    }

    private SSLEngineResult wrap(final SocketChannel channel, final ByteBuffer src) throws IOException {
        // Clearing is allowed because the previous wrap sent netOut completely before returning.
        netOut.clear();
        final SSLEngineResult result = engine.wrap(src, netOut);
        netOut.flip();
        // Each send loop gets its own fresh deadline.
        final long deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MS;
        while (netOut.hasRemaining()) {
            // A write of 0 means the socket's send buffer is full, so the loop waits instead of
            // spinning.
            if (channel.write(netOut) == 0) {
                pause(deadline);
            }
        }
        return result;
    }

    /**
     * The deadline is checked before each sleep, so a wait can overrun it by at most one 5 ms
     * pause. An interrupt is rethrown wrapped in an IOException.
     */
    private static void pause(final long deadline) throws IOException {
        if (System.currentTimeMillis() > deadline) {
            throw new IOException("TLS peer timed out");
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
