/*
 * Starts a real ChannelServer on a loopback port and checks how it hands accepted sockets to a
 * ChannelHandlerFactory and a ChannelFactory. The handler factory gives the first connection an
 * Echo handler and every later one null. The ChannelFactory counts opened and closed sockets, so
 * the test can tell the handled socket from the refused one. Stopping the server must free the
 * port.
 */
package com.velledex.channelserver;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ChannelServerTest {
    /**
     * Shared between the anonymous factories and the assertions: opened counts accepted sockets,
     * closed counts sockets closed through the factory, and asked counts handler requests.
     */
    private final AtomicInteger opened = new AtomicInteger(), closed = new AtomicInteger(), asked = new AtomicInteger();

    /** Echoes what it reads; finishes at end of stream. */
    class Echo implements ChannelHandler {
        final SocketChannel sc;
        Echo(SocketChannel sc) {this.sc = sc;}
        /**
         * The channel must be non-blocking before it can be registered with a selector; the
         * handler is attached to the key for read readiness.
         */
        public void register(Selector s) throws IOException {sc.configureBlocking(false); sc.register(s, SelectionKey.OP_READ, this);}
        /**
         * Returns true to say the handler is done, at end of stream or on an I/O error; otherwise
         * it writes back up to 64 bytes read in this call and returns false to stay registered.
         */
        public boolean process(SelectionKey key) {
            ByteBuffer b = ByteBuffer.allocate(64);
            try {
                if (sc.read(b) < 0) return true;
                b.flip();
                sc.write(b);
            } catch (IOException e) {return true;}
            return false;
        }
        public void close() {try {sc.close();} catch (IOException e) {}}
        public int getMaxKBps() {return 0;}
        public void setSrc(int u, String s, String n) {}
        public int getSrcUid() {return 0;}
        public String getStatSource() {return null;}
        public String getStatSourceName() {return null;}
        public String getRefererDomain() {return null;}
        public int getPort() {return 0;}
        public boolean hasTimedOut() {return true;}
        public boolean isReconnecting() {return false;}
        public void setReconnecting(boolean b) {}
        public boolean shouldClose() {return false;}
        public void recycle() {}
    }

    /** The first connection gets an Echo handler, later ones none. */
    final ChannelHandlerFactory handlers = new ChannelHandlerFactory() {
        public void recycle(ChannelHandler ph) {}
        // getAndIncrement lets only the first call see 0, so exactly the first connection is
        // echoed.
        public ChannelHandler getChannelHandler(SocketChannel c) {return asked.getAndIncrement() == 0 ? new Echo(c) : null;}
    };

    final ChannelFactory sockets = new ChannelFactory() {
        public SocketChannel createChannel() {return null;}
        public void tagSocket(SocketChannel channel, int localPort) {}
        // Counts before closing, so the count holds even when close fails.
        public void close(SocketChannel c) {closed.incrementAndGet(); try {c.close();} catch (IOException e) {}}
        public void incrementOpenSocket() {opened.incrementAndGet();}
        public DatagramChannel createDatagramChannel(boolean isIPv4) {return null;}
        public void close(DatagramChannel channel) {}
        public Context getContext() {return null;}
    };

    /**
     * Retries a refused connection every 100 ms, up to 51 attempts (about five seconds), since the
     * listener may not be bound yet when start returns; the 5-second read timeout keeps a silent
     * server from hanging reads.
     */
    static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                s.setSoTimeout(5000);
                return s;
            } catch (ConnectException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void acceptsAndHandsSocketsToFactoryHandlers() throws Exception {
        // Binding port 0 on loopback and closing it finds a free port for the server.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = free.getLocalPort();
        free.close();
        ChannelServer server = new ChannelServer(new ChannelServerConfig("127.0.0.1", port, handlers, 2), sockets);
        server.start();
        try {
            Socket a = connect(port);
            a.getOutputStream().write("ping".getBytes());
            byte[] in = new byte[4];
            // One read may return fewer bytes, so it loops until all four echoed bytes are in.
            for (int n = 0; n < 4; ) n += a.getInputStream().read(in, n, 4 - n);
            assertEquals("ping", new String(in));

            // No handler: the acceptor closes the socket through the channel factory.
            Socket b = connect(port);
            assertEquals(-1, b.getInputStream().read());
            // Both connections count as opened, but only the second, which got no handler, was
            // closed through the factory.
            assertEquals(2, opened.get());
            assertEquals(1, closed.get());
            a.close();
            b.close();
        } finally {
            server.stop();
        }
        // After stop a new connection must be refused.
        try {
            new Socket("127.0.0.1", port).close();
            fail("still listening after stop");
        } catch (ConnectException expected) {
        }
    }
}
