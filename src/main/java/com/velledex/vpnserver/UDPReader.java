/*
 * Relays UDP traffic between a local datagram socket and a tunnel FileChannel. start stores the
 * output channel and launches a thread that runs run. That thread binds a DatagramChannel to
 * udpPort and loops on receive, and sendToClient writes a built UDP/IP header and the payload
 * together to channelOut. In the other direction, sendPayload removes the IP and UDP headers from
 * a packet, sends the payload to its destination, and writes an ICMP unreachable message back on a
 * SocketException. If VpnCacheService reports no valid address, the reader stops and asks
 * VpnManager to pause.
 */
package com.velledex.vpnserver;

import com.velledex.androidvpnlib.ICMPHeader;
import com.velledex.androidvpnlib.IPPacket;
import com.velledex.androidvpnlib.UDPHeader;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.channelserver.ChannelFactory;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

/**
 * Runnable which reads UDP packets and sends them to the clients
 */

public class UDPReader implements Runnable
{
    protected final Logger LOGGER;
    protected InetSocketAddress localAddress;
    protected ICMPHeader errorHeader;
    protected ChannelFactory factory;
    protected UDPHeader header;
    /**
     * buffer holds one received datagram; run puts the UDP header's buffer in buffers[0] and
     * buffer in buffers[1], and errorBuffers[0] holds the ICMP header, with errorBuffers[1] filled
     * on each sendUnreachable call.
     */
    protected ByteBuffer buffer, buffers[];
    protected ByteBuffer errorBuffers[];
    protected FileChannel channelOut;
    protected DatagramChannel udpChannel;
    protected int udpPort;
    /**
     * Set by the reader thread once setup succeeds and cleared by stop or recreateChannel;
     * sendPayload does nothing while it is false.
     */
    protected volatile boolean isRunning;
    protected VpnManager vpnManager;
    protected long lastUsed;

    /**
     * Makes the receive call and the replacement of udpChannel exclusive, so the loop never reads
     * from a channel while it is being swapped.
     */
    protected Object readLock;

    public UDPReader(InetSocketAddress xLocalAddress, ChannelFactory xFactory, int xUdpPort, VpnManager xVpnManager)
    {
        // DatagramChannel.receive discards whatever part of a datagram exceeds the remaining
        // space, so payloads are capped at 32768 bytes.
        buffer = ByteBuffer.allocate(32768);
        buffers = new ByteBuffer[2];
        errorBuffers = new ByteBuffer[2];
        isRunning = false;
        lastUsed = System.currentTimeMillis();
        readLock = new Object();

        // The port is part of the logger name, so readers on different ports log separately.
        LOGGER = MoboLogger.INSTANCE.getLogger(getClass().getSimpleName() + xUdpPort);
        localAddress = xLocalAddress;
        factory = xFactory;
        udpPort = xUdpPort;
        vpnManager = xVpnManager;
    }

    public long getLastUsed()
    {
        return (lastUsed);
    }

    /**
     * creates udp channel
     */
    protected void recreateChannel() throws IOException
    {
        // Closing the old channel first makes a receive blocked on it fail, which releases
        // readLock for the assignment below.
        if (udpChannel != null)
        {
            factory.close(udpChannel);
        }
        if (VpnCacheService.hasValidAddress())
        {
            synchronized (readLock)
            {
                udpChannel = factory.createDatagramChannel(true);
            }
            // A port-only address binds to the wildcard address on udpPort.
            InetSocketAddress socketAddress = new InetSocketAddress(udpPort);

            try
            {
                udpChannel.socket().bind(socketAddress);
                LOGGER.info("Bound to: " + socketAddress);
            }
            catch (Exception e)
            {
                // A bind failure leaves an unbound channel in place, and run still sets isRunning
                // because udpChannel is not null.
                LOGGER.error("Can't bind udp: " + socketAddress, e);
            }
        }
        else
        {
            isRunning = false;
            LOGGER.warn("No valid ip address, pausing");
            vpnManager.pause(false);
        }
    }

    public void run()
    {
        InetSocketAddress remoteAddress = null;

        try
        {
            // These addresses only initialise the headers; sendToClient passes the real source and
            // destination to build for each datagram.
            InetAddress nullAddress = InetAddress.getLocalHost();
            header = new UDPHeader(nullAddress, nullAddress);
            errorHeader = new ICMPHeader(nullAddress, nullAddress);
            buffers[0] = header.getBuffer();
            buffers[1] = buffer;
            errorBuffers[0] = errorHeader.getBuffer();
            recreateChannel();
            // If anything above throws, isRunning stays false and the loop below never runs. Without
            // a valid address recreateChannel creates no channel, and it stays false too.
            isRunning = udpChannel != null;

            LOGGER.info("Started updReader");
        }
        catch (Exception e)
        {
            LOGGER.error("Can't start updChannel", e);
        }

        while(isRunning)
        {
            // Resets position and limit so every receive has the full 32768 bytes available.
            buffer.clear();

            try
            {
                synchronized (readLock)
                {
                    if (udpChannel != null)
                    {
                        remoteAddress = (InetSocketAddress) udpChannel.receive(buffer);
                    }
                }
                // Updated after every receive attempt, including ones that returned no sender.
                lastUsed = System.currentTimeMillis();

                if (remoteAddress != null)
                {
                    // After flip, remaining() is the datagram length that the header build and the
                    // gathering write use.
                    buffer.flip();
                    sendToClient(remoteAddress, localAddress, buffer);
                    remoteAddress = null;
                }
            }
            catch (ClosedChannelException e)
            {
                // This also catches AsynchronousCloseException, a subclass of
                // ClosedChannelException, so a closed channel causes a one-second pause before
                // isRunning is checked again.
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignored) // we don't care
                {

                }
            }
            catch (IOException e)
            {
                // Any other I/O error is logged, and the loop goes on to the next receive.
                if (!(e instanceof AsynchronousCloseException))
                {
                    LOGGER.warn("I/O error", e);
                }
            }
        }
    }

    public void sendPayload(InetSocketAddress srcaddr, InetSocketAddress dstaddr, IPPacket packet) throws IOException
    {
        if (!isRunning)
        {
            LOGGER.debug("sendPayload before start");
        }
        else
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug(String.format("UDP %s > %s, %d", srcaddr, dstaddr, packet.getPayloadLen()));
            }

            ByteBuffer buffer = packet.getBuffer();
            // Skips the IP header and the 8-byte UDP header; for example headerLen 20 and
            // payloadLen 108 give position 28 and limit 128, so 100 bytes are sent, which means
            // getPayloadLen includes the UDP header.
            buffer.position(packet.getHeaderLen()+8);
            buffer.limit(buffer.position() + packet.getPayloadLen() - 8);

            try
            {
                udpChannel.send(buffer, dstaddr);
                lastUsed = System.currentTimeMillis();
            }
            catch (SocketException e)
            {
                // The client receives an ICMP unreachable message built from the original packet,
                // and the address check decides whether the VPN should pause.
                sendUnreachable(packet);

                if (!VpnCacheService.hasValidAddress())
                {
                    LOGGER.warn("No valid ip address, pausing");
                    vpnManager.pause(false);
                }
            }
            catch (Exception e)
            {
                LOGGER.error("Can't send udp", e);
            }
        }
    }

    protected void sendToClient(InetSocketAddress srcaddr, InetSocketAddress dstAddr, ByteBuffer payload) throws IOException
    {
        header.setTTL(49);
        header.setFlags(0);
        header.build(0, srcaddr, dstAddr, buffer, false);

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("UDP %s < %s %d", dstAddr, srcaddr, buffer.remaining()));
        }

        // The gathering write sends the header followed by the payload as one packet on the
        // tunnel.
        channelOut.write(buffers);
    }

    protected void sendUnreachable(IPPacket message) throws IOException
    {
        // The header is built from the failed packet, and that packet's own buffer is appended as
        // the second part of the write.
        errorHeader.buildUnreachable(0, (byte) 0, message, true);
        errorBuffers[1] = message.getBuffer();
        channelOut.write(errorBuffers);
    }

    public boolean start(FileChannel outFileChannel)
    {
        // channelOut is set before the thread starts because sendToClient writes to it; a call
        // while already running only replaces it.
        channelOut = outFileChannel;

        if (!isRunning)
        {
            Thread t = new Thread(this);
            t.start();
        }

        // The new thread sets isRunning only after its setup in run, so right after starting a
        // thread this can still be false.
        return (isRunning);
    }

    public void stop()
    {
        if (isRunning)
        {
            // The flag is cleared before the close so that the loop exits after the close
            // interrupts its receive.
            isRunning = false;
            factory.close(udpChannel);
        }
    }
}
