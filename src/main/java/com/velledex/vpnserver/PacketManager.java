/*
 * start opens the tun descriptor as two FileChannels and runs run() on its own thread. run polls
 * the raw fd, reads into one buffer, splits off whole packets and passes IPv4 ones to handle,
 * which routes them by protocol. TCP flows are keyed by a four-part address string and UDP relays
 * by source address. Both maps are used by the loop thread and, after the join, by stop. reap runs
 * after each read pass, at most once a second.
 */
package com.velledex.vpnserver;

import com.velledex.androidvpnlib.ICMPHeader;
import com.velledex.androidvpnlib.IPPacket;
import com.velledex.androidvpnlib.TCPPacket;
import com.velledex.androidvpnlib.UDPHeader;
import com.velledex.androidvpnlib.VPNHelper;
import com.velledex.channelserver.ChannelFactory;
import com.velledex.channelserver.ChannelHandlerScheduler;
import com.velledex.proxyserver.BitrateManagerAPI;
import com.velledex.proxyserver.RequestHandlerFactory;
import com.velledex.proxyserver.TunnelTrackerAPI;
import com.velledex.proxyserver.stats.ProcReader;
import com.velledex.utilities.logging.MoboLogger;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The VPN packet loop: reads the IPv4 packets of the tun device, keeps one TCPHandler per TCP flow
 * (scheduled on the channel server once it has work for a selector) and one UDPReader per UDP
 * source, answers UDP to the ignored ports with port unreachable, and reaps finished flows. Replies
 * are written back to the tun device by the handlers and readers. A read may hold several packets
 * or part of one (a stream); they are split by the IP length fields.
 */
public class PacketManager implements Runnable {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(PacketManager.class.getName());
    /**
     * Capacity of the read buffer, which also holds any partial packet carried over between reads.
     */
    private static final int MAX_PACKET = 32767;
    /** UDP relays unused this long are stopped. */
    private static final long UDP_IDLE_MS = 60000;
    private static final long REAP_INTERVAL_MS = 1000;

    private final VpnManager vpnManager;
    private final RequestHandlerFactory factory;
    private final ChannelHandlerScheduler scheduler;
    private final TunnelTrackerAPI tunnelTracker;
    private final BitrateManagerAPI bitrateManager;
    private final int udpPort;
    private final ChannelFactory channelFactory;
    /**
     * Keyed as "srcIp:srcPort>dstIp:dstPort", so each direction-specific four-tuple has one
     * handler.
     */
    private final Map<String, TCPHandler> tcpFlows = new HashMap<String, TCPHandler>();
    private final Map<InetSocketAddress, UDPReader> udpFlows = new HashMap<InetSocketAddress, UDPReader>();
    private int[] udpIgnorePorts = new int[0];
    private FileChannel in;
    private FileChannel out;
    private int fd;
    /**
     * Increases with every new TCPHandler, including one that replaces a closed flow under the
     * same key.
     */
    private int nextId;
    /**
     * Starts at 0, so the first reap scans at once.
     */
    private long lastReap;
    /**
     * Volatile because start and stop write it from other threads while the loop thread reads it.
     */
    private volatile boolean running;
    private Thread thread;

    public PacketManager(VpnManager vpnManager, RequestHandlerFactory factory, ChannelHandlerScheduler scheduler,
            TunnelTrackerAPI tunnelTracker, BitrateManagerAPI bitrateManager, int udpPort, ChannelFactory channelFactory) {
        this.vpnManager = vpnManager;
        this.factory = factory;
        this.scheduler = scheduler;
        this.tunnelTracker = tunnelTracker;
        this.bitrateManager = bitrateManager;
        this.udpPort = udpPort;
        this.channelFactory = channelFactory;
    }

    /** UDP to these destination ports (QUIC: 80, 443) is refused, so that clients fall back to TCP. */
    public void setUdpIgnorePorts(int[] ports) {
        // Cloned so later changes to the caller's array do not change which ports are refused.
        udpIgnorePorts = ports == null ? new int[0] : ports.clone();
    }

    /**
     * Starts the loop on the tun device; rawFd is its number, polled so that stop() ends the loop
     * without closing the device.
     */
    public synchronized void start(FileDescriptor tunFd, int rawFd) {
        fd = rawFd;
        VPNHelper.makeBlocking(rawFd);
        in = new FileInputStream(tunFd).getChannel();
        out = new FileOutputStream(tunFd).getChannel();
        running = true;
        thread = new Thread(this, "PacketManager");
        thread.start();
    }

    /** Ends the loop and closes every flow; the tun device stays open. */
    public synchronized void stop() {
        // The loop sees the cleared flag at its next check; the join waits up to 5 s before the
        // flows are closed here.
        running = false;
        if (thread != null) {
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        for (TCPHandler handler : tcpFlows.values()) {
            handler.close();
        }
        tcpFlows.clear();
        for (UDPReader reader : udpFlows.values()) {
            reader.stop();
        }
        udpFlows.clear();
    }

    public void run() {
        ByteBuffer buffer = ByteBuffer.allocate(MAX_PACKET);
        try {
            while (running) {
                // A negative result ends the loop as a closed device. Zero skips the read but
                // still parses leftover bytes and runs reap.
                int readable = VPNHelper.isReadable(fd);
                if (readable < 0 || (readable > 0 && in.read(buffer) < 0)) {
                    LOGGER.warn("Tun device closed");
                    break;
                }
                // Flipped for parsing; compact below moves any partial packet to the front for the
                // next read.
                buffer.flip();
                // 20 bytes, the smallest IPv4 header, is enough to read either version's length
                // field.
                while (buffer.remaining() >= 20) {
                    int pos = buffer.position();
                    int version = buffer.get(pos) >> 4 & 0xf;
                    // IPv4's total length at offset 2 includes the header. IPv6's payload length
                    // at offset 4 excludes the 40-byte fixed header, so a payload of 1200 gives
                    // 1240.
                    int len = version == IPPacket.IPv4 ? buffer.getShort(pos + 2) & 0xffff
                            : version == IPPacket.IPv6 ? 40 + (buffer.getShort(pos + 4) & 0xffff) : -1;
                    // A length under 20 or an unknown version means the packet boundaries are
                    // lost, so every buffered byte is discarded.
                    if (len < 20) {
                        LOGGER.warn("Not an IP packet, dropping " + buffer.remaining() + " bytes");
                        buffer.position(buffer.limit());
                    } else if (len <= buffer.remaining()) {
                        if (version == IPPacket.IPv4) {
                            // Copied out so the packet no longer shares the read buffer, which
                            // compact overwrites. IPv6 packets are consumed but not handled.
                            handle(ByteBuffer.wrap(Arrays.copyOfRange(buffer.array(), pos, pos + len)));
                        }
                        buffer.position(pos + len);
                    } else {
                        // The packet is not complete yet; its bytes stay for the next read.
                        break;
                    }
                }
                buffer.compact();
                reap();
            }
        } catch (IOException e) {
            // Any IOException, including one from a write in handle, ends the loop and the thread
            // exits.
            LOGGER.error("Error reading the tun device", e);
        }
    }

    private void handle(ByteBuffer packet) throws IOException {
        IPPacket ip = new IPPacket(packet);
        int headerLen = ip.getHeaderLen();
        if (ip.getProtocol() == IPPacket.PROTOCOL_TCP) {
            TCPPacket tcp = new TCPPacket(packet, headerLen, ip.getPayloadLen());
            String key = ip.getSource().getHostAddress() + ":" + tcp.getSourcePort() + ">"
                    + ip.getDestination().getHostAddress() + ":" + tcp.getDestinationPort();
            TCPHandler handler = tcpFlows.get(key);
            // A closed handler under the same key is replaced, so a reused port pair starts a
            // fresh flow.
            if (handler == null || handler.isClosed()) {
                handler = new TCPHandler(nextId++, factory, channelFactory, tunnelTracker, bitrateManager, out);
                handler.init(ip.getSource(), tcp.getSourcePort(), ip.getDestination(), tcp.getDestinationPort());
                ProcReader.INSTANCE.queueClient(handler);
                tcpFlows.put(key, handler);
            }
            handler.process(tcp);
            if (handler.needsSelector()) {
                scheduler.schedule(handler);
            }
        } else if (ip.getProtocol() == IPPacket.PROTOCOL_UDP) {
            InetSocketAddress src = new InetSocketAddress(ip.getSource(), UDPHeader.getSourcePort(packet, headerLen));
            int dstPort = UDPHeader.getDestinationPort(packet, headerLen);
            for (int port : udpIgnorePorts) {
                if (port == dstPort) {
                    // The reply goes from the refused packet's destination back to its source,
                    // written as one gathering write: the ICMP buffer, then the refused packet
                    // itself.
                    ICMPHeader icmp = new ICMPHeader(ip.getDestination(), ip.getSource());
                    icmp.buildUnreachable(0, ICMPHeader.CODE_PORTUNREACHABLE, ip, true);
                    out.write(new ByteBuffer[] {icmp.getBuffer(), packet});
                    return;
                }
            }
            UDPReader reader = udpFlows.get(src);
            if (reader == null) {
                // The first relay binds the configured port, later ones any free port.
                reader = new UDPReader(src, channelFactory, udpFlows.isEmpty() ? udpPort : 0, vpnManager);
                reader.start(out);
                // Waits up to about 1 s (100 tries of 10 ms) for the relay to report running. An
                // interrupt ends the wait early, and the relay is kept either way.
                for (int i = 0; i < 100 && !reader.isRunning; i++) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                udpFlows.put(src, reader);
            }
            reader.sendPayload(src, new InetSocketAddress(ip.getDestination(), dstPort), ip);
        }
    }

    /** Drops TCP flows that are closed or past TIME_WAIT and stops idle UDP relays. */
    private void reap() {
        long now = System.currentTimeMillis();
        // Scans run at most once per REAP_INTERVAL_MS, however often packets arrive.
        if (now - lastReap >= REAP_INTERVAL_MS) {
            lastReap = now;
            for (Iterator<TCPHandler> it = tcpFlows.values().iterator(); it.hasNext();) {
                TCPHandler handler = it.next();
                // Finished TCP flows are removed from the map without calling close.
                if (handler.isClosed() || handler.hasTimeWaitExpired()) {
                    it.remove();
                }
            }
            for (Iterator<UDPReader> it = udpFlows.values().iterator(); it.hasNext();) {
                UDPReader reader = it.next();
                // A relay goes at the first scan more than 60 s after its last use; for one last
                // used at t=0, that is the first scan after t=60000 ms.
                if (now - reader.getLastUsed() > UDP_IDLE_MS) {
                    reader.stop();
                    it.remove();
                }
            }
        }
    }
}
