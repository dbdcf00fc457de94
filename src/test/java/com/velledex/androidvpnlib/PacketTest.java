/*
 * Tests of the VPN library's packet code. TCPHeader, UDPHeader and ICMPHeader build IPv4 packets
 * in their own buffers, and IPPacket and TCPPacket parse them back. concat joins header and
 * payload buffers into one array-backed buffer of exact length. parseChecked then checks that the
 * IPv4 header, and the transport segment with its pseudo header, each sum to zero. The last test
 * parses a hand-built IPv6 header.
 */
package com.velledex.androidvpnlib;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.junit.Test;

public class PacketTest {
    static final InetAddress A = addr(10, 0, 0, 2), B = addr(93, 184, 216, 34);

    static InetAddress addr(int... b) {
        try {
            // Each int is cast to a byte, so values from 128 to 255, such as 216, become negative
            // bytes with the same bits.
            return InetAddress.getByAddress(new byte[] {(byte) b[0], (byte) b[1], (byte) b[2], (byte) b[3]});
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static ByteBuffer concat(ByteBuffer... parts) {
        ByteBuffer out = ByteBuffer.allocate(1500);
        // duplicate() copies without moving the source's position, so the same buffer (payload,
        // quoted.getBuffer()) can be passed again later.
        for (ByteBuffer p : parts) out.put(p.duplicate());
        out.flip();
        // Copying up to limit drops the unused tail of the 1500-byte buffer, so the array length
        // equals the packet length that parseChecked asserts.
        return ByteBuffer.wrap(java.util.Arrays.copyOf(out.array(), out.limit()));
    }

    /** The IPv4 header and the transport part with its pseudo header both sum to 0xffff (checksum 0). */
    static IPPacket parseChecked(ByteBuffer pkt) {
        IPPacket ip = new IPPacket(pkt);
        assertEquals(IPPacket.IPv4, ip.getVersion());
        byte[] a = pkt.array();
        // A header that holds its correct checksum sums to zero under the ones'-complement sum;
        // copying getHeaderLen() bytes includes any options.
        assertEquals(0, IPHeader.calculateChecksum(java.util.Arrays.copyOf(a, ip.getHeaderLen())));
        int len = ip.getPayloadLen();
        // Total length must equal header plus payload, which holds only because concat left no
        // padding.
        assertEquals(a.length, ip.getHeaderLen() + len);
        ByteBuffer pseudo = ByteBuffer.allocate(12 + len);
        // The pseudo header is the source and destination addresses (bytes 12 to 19 of the IPv4
        // header), a zero byte, the protocol and the transport length, followed by the segment: 12
        // + len bytes in all.
        pseudo.put(a, 12, 8).put((byte) 0).put((byte) ip.getProtocol()).putShort((short) len).put(a, ip.getHeaderLen(), len);
        assertEquals(0, IPHeader.calculateChecksum(pseudo.array()));
        return ip;
    }

    @Test
    public void tcpSynAndUdpBuildAndParseBack() {
        TCPHeader syn = new TCPHeader(A, 40000, B, 443);
        UDPHeader udp = new UDPHeader(A, A); // built between, must not disturb the TCP checksum
        syn.build(7, 1000L, 0L, TCPPacket.SYN);
        IPPacket ip = parseChecked(concat(syn.getBuffer()));
        assertEquals(IPPacket.PROTOCOL_TCP, ip.getProtocol());
        assertEquals(A, ip.getSource());
        assertEquals(B, ip.getDestination());
        assertEquals(64, ip.getBuffer().get(8)); // TTL
        TCPPacket tcp = new TCPPacket(ip.getBuffer(), ip.getHeaderLen(), ip.getPayloadLen());
        assertEquals(40000, tcp.getSourcePort());
        assertEquals(443, tcp.getDestinationPort());
        assertEquals(1000L, tcp.getSequence());
        assertTrue(tcp.getFlag(TCPPacket.SYN));
        assertFalse(tcp.getFlag(TCPPacket.ACK));
        assertEquals(0, tcp.getPayloadLength());
        // A SYN built without options reports TCPPacket.MSS_DEFAULT from getMSS.
        assertEquals(TCPPacket.MSS_DEFAULT, tcp.getMSS());

        ByteBuffer payload = ByteBuffer.wrap("query".getBytes());
        // The addresses are given as B:53 to A:5000, so this packet comes from B even though the
        // constructor was given A, A.
        udp.build(9, new InetSocketAddress(B, 53), new InetSocketAddress(A, 5000), payload, true);
        ip = parseChecked(concat(udp.getBuffer(), payload));
        assertEquals(IPPacket.PROTOCOL_UDP, ip.getProtocol());
        assertEquals(B, ip.getSource());
        // 13 is the 8-byte UDP header plus the five bytes of "query".
        assertEquals(13, ip.getPayloadLen());
        // 20 is the length of an IPv4 header without options.
        assertEquals(53, UDPHeader.getSourcePort(ip.getBuffer(), 20));
        assertEquals(5000, UDPHeader.getDestinationPort(ip.getBuffer(), 20));
    }

    @Test
    public void tcpPayloadAndMssOption() {
        // The last argument makes a 24-byte TCP header; its four option bytes sit at offset 40,
        // right after the 20-byte IP header and the 20 fixed TCP bytes.
        TCPHeader h = new TCPHeader(A, 1, B, 2, 24);
        h.getBuffer().putInt(40, 0x020405b4); // MSS 1460
        ByteBuffer data = ByteBuffer.wrap("GET / HTTP/1.1\r\n".getBytes());
        // 0xfffffff0 is above Integer.MAX_VALUE, so reading it back as a long checks that the
        // sequence is handled as unsigned.
        h.build(1, 0xfffffff0L, 5L, TCPPacket.ACK | TCPPacket.PSH, data);
        IPPacket ip = parseChecked(concat(h.getBuffer(), data));
        TCPPacket tcp = new TCPPacket(ip.getBuffer(), 20, ip.getPayloadLen());
        assertEquals(24, tcp.getTcpLen());
        // 16 is the byte length of the request line, including the CR LF.
        assertEquals(16, tcp.getPayloadLength());
        assertEquals(0xfffffff0L, tcp.getSequence());
        assertEquals(1460, tcp.getMSS());
    }

    @Test
    public void icmpUnreachableQuotesPacketEachTime() {
        UDPHeader udp = new UDPHeader(A, A);
        ByteBuffer payload = ByteBuffer.wrap(new byte[12]);
        ICMPHeader icmp = new ICMPHeader(A, A);
        for (int port : new int[] {443, 80}) {
            // Each round rebuilds the same UDP and ICMP objects for another port, so the checksum
            // must be recomputed for each quoted packet, not carried over from the first.
            udp.build(1, new InetSocketAddress(A, 5000), new InetSocketAddress(B, port), payload, false);
            IPPacket quoted = new IPPacket(concat(udp.getBuffer(), payload));
            icmp.buildUnreachable(2, ICMPHeader.CODE_PORTUNREACHABLE, quoted, true);
            ByteBuffer pkt = concat(icmp.getBuffer(), quoted.getBuffer());
            IPPacket ip = new IPPacket(pkt);
            assertEquals(IPPacket.PROTOCOL_ICMP, ip.getProtocol());
            // The unreachable message takes its source, B, from the quoted packet's destination.
            assertEquals(B, ip.getSource());
            assertEquals(56, pkt.limit());
            // Bytes 20 to 56 are everything after the IPv4 header; ICMP uses no pseudo header, so
            // they alone must sum to zero.
            assertEquals(0, IPHeader.calculateChecksum(java.util.Arrays.copyOfRange(pkt.array(), 20, 56)));
        }
    }

    @Test
    public void ipv6NextHeaderExtensionLeavesProtocolUnknown() {
        ByteBuffer b = ByteBuffer.allocate(60);
        // 0x60 sets version 6; offset 4 holds payload length 20, and offset 6 holds next header
        // TCP.
        b.put(0, (byte) 0x60).putShort(4, (short) 20).put(6, IPPacket.PROTOCOL_TCP);
        // Bytes 23 and 39 are the last bytes of the source and destination addresses, making the
        // source ::1 (loopback) and the destination ::2.
        b.put(23, (byte) 1).put(39, (byte) 2);
        IPPacket ip = new IPPacket(b);
        assertEquals(IPPacket.IPv6, ip.getVersion());
        assertEquals(IPPacket.PROTOCOL_TCP, ip.getProtocol());
        assertEquals(40, ip.getHeaderLen());
        assertEquals(20, ip.getPayloadLen());
        assertTrue(ip.getSource().isLoopbackAddress());
        // Next-header values 0, 44 and 60 are IPv6 extension headers (hop-by-hop, fragment,
        // destination options); for each one, getProtocol reports -1 rather than following it.
        for (int next : new int[] {0, 44, 60}) {
            b.put(6, (byte) next);
            assertEquals(-1, new IPPacket(b).getProtocol());
        }
    }
}
