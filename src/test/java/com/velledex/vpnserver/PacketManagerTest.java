package com.velledex.vpnserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.androidvpnlib.IPPacket;
import com.velledex.androidvpnlib.TCPHeader;
import com.velledex.androidvpnlib.TCPPacket;
import com.velledex.androidvpnlib.UDPHeader;
import com.velledex.cacheengine.CacheService;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.vpn.VpnShadows;
import com.velledex.channelserver.ChannelServer;
import com.velledex.channelserver.ChannelServerConfig;
import com.velledex.proxyserver.RequestManager;
import com.velledex.proxyserver.stats.StatisticsManager;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The packet loop on one end of a socket pair standing for the tun device: the test writes the
 * client's IP packets to the other end and reads the answers from it.
 */
@RunWith(RobolectricTestRunner.class)
// The service test's shadows, so that both share the sandbox that loads the native helper once.
@Config(application = android.app.Application.class, shadows = {VpnShadows.ShadowVpn.class, VpnShadows.ShadowBuilder.class})
public class PacketManagerTest {
    // CLIENT is the source of every packet written to the device, and LOCAL is where the tests'
    // own servers listen.
    static final InetAddress CLIENT = PacketFixture.addr(10, 8, 0, 1), LOCAL = PacketFixture.addr(127, 0, 0, 1);
    ChannelServer scheduler;
    PacketFixture tun;
    PacketManager manager;

    @Before
    public void startLoop() throws Exception {
        CacheUtilities.initApplication(RuntimeEnvironment.getApplication());
        CacheService channels = Robolectric.buildService(CacheService.class).get();
        RequestManager factory = new RequestManager(channels, new StatisticsManager(),
                MobolizeSharedPrefs.INSTANCE.getPrefs(), (uid, domain, request) -> 0);
        scheduler = new ChannelServer(new ChannelServerConfig("127.0.0.1", 0, factory, 1), channels);
        scheduler.start();
        tun = new PacketFixture();
        manager = new PacketManager(null, factory, scheduler, null, (u, d, r) -> 0, 0, channels);
    }

    @After
    public void stopLoop() throws Exception {
        // The loop is stopped before the socket pair behind its descriptor is closed.
        manager.stop();
        scheduler.stop();
        tun.close();
    }

    @Test
    public void tcpIsAnsweredAndRelayedAndUdpRelayedOrRefused() throws Exception {
        // UDP to port 443 is refused, which the last part of this test checks through an ICMP
        // answer.
        manager.setUdpIgnorePorts(new int[] {443});
        try (ServerSocket server = new ServerSocket(0, 1, LOCAL); DatagramSocket udp = new DatagramSocket(0, LOCAL)) {
            manager.start(tun.deviceFd, tun.deviceRawFd);
            TCPHeader out = new TCPHeader(CLIENT, 40000, LOCAL, server.getLocalPort());
            // The SYN carries sequence 1000 and takes one sequence number, so the SYN-ACK must
            // acknowledge 1001.
            out.build(1, 1000, 0, TCPPacket.SYN);
            tun.write(out.getBuffer());
            TCPPacket synAck = tun.readTcp();
            assertTrue(synAck.getFlag(TCPPacket.SYN | TCPPacket.ACK));
            assertEquals(1001, synAck.getAcknowledgement());
            assertEquals(1436, synAck.getMSS());
            // The loop's first sequence number plus one for its SYN is what the client
            // acknowledges from here on.
            long seq = synAck.getSequence() + 1;
            out.build(2, 1001, seq, TCPPacket.ACK);
            tun.write(out.getBuffer());
            ByteBuffer data = ByteBuffer.wrap("xping".getBytes("ISO-8859-1"));
            // The data still starts at 1001, because the handshake's ACK takes no sequence number.
            out.build(3, 1001, seq, TCPPacket.ACK | TCPPacket.PSH, data);
            tun.write(out.getBuffer(), data);
            // The relayed connection from the loop arrives on this server; the ten-second timeout
            // keeps a missing relay from hanging the test.
            try (Socket s = server.accept()) {
                s.setSoTimeout(10000);
                byte[] got = new byte[5];
                new DataInputStream(s.getInputStream()).readFully(got);
                assertEquals("xping", new String(got, "ISO-8859-1"));
                s.getOutputStream().write("pong".getBytes("ISO-8859-1"));
                TCPPacket reply = tun.readTcp();
                // Packets without a payload, if there are any, are skipped until the one that
                // carries pong.
                while (reply.getPayloadLength() == 0) {
                    reply = tun.readTcp();
                }
                assertEquals("pong", tun.payload(reply));
                // 1001 plus the five bytes of xping gives 1006, so the reply also acknowledges the
                // client's data.
                assertEquals(1006, reply.getAcknowledgement());
            }

            UDPHeader datagram = new UDPHeader(CLIENT, LOCAL);
            ByteBuffer query = ByteBuffer.wrap("query".getBytes("ISO-8859-1"));
            // The query goes from client port 5353 to the test's UDP socket on 127.0.0.1.
            datagram.build(4, new InetSocketAddress(CLIENT, 5353), new InetSocketAddress(LOCAL, udp.getLocalPort()),
                    query, true);
            tun.write(datagram.getBuffer(), query);
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            udp.setSoTimeout(10000);
            udp.receive(p);
            assertEquals("query", new String(p.getData(), 0, p.getLength(), "ISO-8859-1"));
            // The answer goes back to whatever address the relayed query came from, which is the
            // loop's outbound socket.
            udp.send(new DatagramPacket("answer".getBytes("ISO-8859-1"), 6, p.getSocketAddress()));
            IPPacket answer = tun.readUdpOrIcmp();
            assertEquals(IPPacket.PROTOCOL_UDP, answer.getProtocol());
            // The loop rewrites the answer so it comes from the UDP socket's port and goes to the
            // client's port 5353.
            assertEquals(udp.getLocalPort(), UDPHeader.getSourcePort(answer.getBuffer(), answer.getHeaderLen()));
            assertEquals(5353, UDPHeader.getDestinationPort(answer.getBuffer(), answer.getHeaderLen()));
            // The UDP header is eight bytes long, so the payload starts at the IP header length
            // plus 8.
            assertEquals("answer", new String(answer.getBuffer().array(), answer.getHeaderLen() + 8, 6, "ISO-8859-1"));

            // Rewound so the buffer again offers all five bytes of the query.
            query.rewind();
            datagram.build(5, new InetSocketAddress(CLIENT, 5354), new InetSocketAddress(LOCAL, 443), query, true);
            tun.write(datagram.getBuffer(), query);
            // Port 443 is on the ignore list, so the loop answers with an ICMP packet instead of
            // relaying.
            assertEquals(IPPacket.PROTOCOL_ICMP, tun.readUdpOrIcmp().getProtocol());
        }
    }

    @Test
    public void tcpStreamGoesOnWhenClientSequenceWrapsPast2To32() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, LOCAL)) {
            manager.start(tun.deviceFd, tun.deviceRawFd);
            TCPHeader out = new TCPHeader(CLIENT, 40001, LOCAL, server.getLocalPort());
            // The client starts at 0xFFFFFFFD, three below 2^32, so its data crosses the wrap.
            out.build(1, 0xFFFFFFFDL, 0, TCPPacket.SYN);
            tun.write(out.getBuffer());
            TCPPacket synAck = tun.readTcp();
            assertTrue(synAck.getFlag(TCPPacket.SYN | TCPPacket.ACK));
            // The SYN takes one number, so the acknowledgement is 0xFFFFFFFE.
            assertEquals(0xFFFFFFFEL, synAck.getAcknowledgement());
            long seq = synAck.getSequence() + 1;
            out.build(2, 0xFFFFFFFEL, seq, TCPPacket.ACK);
            tun.write(out.getBuffer());
            // "xping" takes 0xFFFFFFFE to 3, past 2^32, so "zz" comes with sequence number 3.
            ByteBuffer data = ByteBuffer.wrap("xping".getBytes("ISO-8859-1"));
            out.build(3, 0xFFFFFFFEL, seq, TCPPacket.ACK | TCPPacket.PSH, data);
            tun.write(out.getBuffer(), data);
            try (Socket s = server.accept()) {
                s.setSoTimeout(10000);
                byte[] got = new byte[5];
                DataInputStream in = new DataInputStream(s.getInputStream());
                in.readFully(got);
                data = ByteBuffer.wrap("zz".getBytes("ISO-8859-1"));
                // The second segment carries 3, the wrapped sequence number, and must be accepted
                // as the data that follows xping.
                out.build(4, 3, seq, TCPPacket.ACK | TCPPacket.PSH, data);
                tun.write(out.getBuffer(), data);
                // got grows to seven bytes so that zz lands after xping; the check shows that no
                // byte was dropped or repeated at the wrap.
                got = Arrays.copyOf(got, 7);
                in.readFully(got, 5, 2);
                assertEquals("xpingzz", new String(got, "ISO-8859-1"));
            }
        }
    }

    /** A connected pair of TCP sockets on 127.0.0.1; the device end's descriptor goes to the packet loop. */
    static final class PacketFixture {
        /**
         * device is the end the loop reads and writes through its descriptor; client is the end
         * the test uses.
         */
        final SocketChannel device;
        final SocketChannel client;
        final FileDescriptor deviceFd;
        final int deviceRawFd;
        final DataInputStream in;

        PacketFixture() throws Exception {
            // The listener is needed only to make the pair, and it is closed once both ends exist.
            try (ServerSocketChannel listener = ServerSocketChannel.open()) {
                listener.bind(new InetSocketAddress(LOCAL, 0));
                client = SocketChannel.open(listener.getLocalAddress());
                device = listener.accept();
            }
            // Reads from the client end give up after ten seconds instead of hanging when the loop
            // sends nothing.
            client.socket().setSoTimeout(10000);
            in = new DataInputStream(client.socket().getInputStream());
            // No API hands out a socket's descriptor: read the private fields (test only).
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Class<?> u = unsafe.getClass();
            // objectFieldOffset finds where the channel's class keeps its private fd field, and
            // getObject below reads the FileDescriptor stored there.
            long fdOffset = (Long) u.getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, device.getClass().getDeclaredField("fd"));
            deviceFd = (FileDescriptor) u.getMethod("getObject", Object.class, long.class).invoke(unsafe, device, fdOffset);
            // The same two steps read the int inside that FileDescriptor, the number passed to
            // start as deviceRawFd.
            long intOffset = (Long) u.getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, FileDescriptor.class.getDeclaredField("fd"));
            deviceRawFd = (Integer) u.getMethod("getInt", Object.class, long.class).invoke(unsafe, deviceFd, intOffset);
        }

        /**
         * Wraps the checked exception of getByAddress so the helper can be called from the static
         * field initializer above.
         */
        static InetAddress addr(int... b) {
            try {
                return InetAddress.getByAddress(new byte[] {(byte) b[0], (byte) b[1], (byte) b[2], (byte) b[3]});
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        void write(ByteBuffer... parts) throws Exception {
            OutputStream out = client.socket().getOutputStream();
            for (ByteBuffer part : parts) {
                // A duplicate is read so the caller's buffer keeps its position; the header and
                // payload parts go out back to back as one packet.
                ByteBuffer b = part.duplicate();
                byte[] bytes = new byte[b.remaining()];
                b.get(bytes);
                out.write(bytes);
            }
            out.flush();
        }

        /** The next IP packet the loop wrote to the device. */
        IPPacket read() throws Exception {
            byte[] header = new byte[4];
            in.readFully(header);
            // Bytes 2 and 3 of an IPv4 header hold the total length, big-endian: for 0x00 0x3C the
            // packet is 60 bytes, so 56 more are read after the first four.
            int len = ((header[2] & 0xff) << 8) | (header[3] & 0xff);
            // Copying into an array of the full length keeps the four header bytes already read at
            // the front.
            byte[] packet = Arrays.copyOf(header, len);
            in.readFully(packet, 4, len - 4);
            return new IPPacket(ByteBuffer.wrap(packet));
        }

        /** The next UDP or ICMP packet, past the TCP flow's closing packets. */
        IPPacket readUdpOrIcmp() throws Exception {
            IPPacket ip = read();
            while (ip.getProtocol() == IPPacket.PROTOCOL_TCP) {
                ip = read();
            }
            return ip;
        }

        TCPPacket readTcp() throws Exception {
            IPPacket ip = read();
            // Fails the test on any packet that is not TCP, then reads the buffer as TCP past the
            // IP header.
            assertEquals(IPPacket.PROTOCOL_TCP, ip.getProtocol());
            return new TCPPacket(ip.getBuffer(), ip.getHeaderLen(), ip.getPayloadLen());
        }

        String payload(TCPPacket tcp) throws Exception {
            // ISO-8859-1 maps each byte to one char, so the payload compares as text byte for
            // byte.
            return new String(tcp.getBuffer().array(), tcp.getPayloadOffset(), tcp.getPayloadLength(), "ISO-8859-1");
        }

        void close() throws Exception {
            client.close();
            device.close();
        }
    }
}
