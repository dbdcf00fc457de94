/*
 * Runs the server side of one TCP connection in user space. Packets from the VPN enter through
 * process(TCPPacket), which checks sequence numbers, steps a TCP state machine, stores in-order
 * payload in bufferIn and answers with hand-built ACK, SYN+ACK, FIN or RST packets written to
 * outChannel. The first payload in ESTABLISHED decides whether bytes are parsed as an HTTP request
 * or handed to a passthrough request handler named from the TLS SNI. Data placed in bufferOut is
 * cut into MSS-sized segments and written back, optionally rate-limited through a pipe whose
 * selector key drives the writes. lockRead serializes packet, selector and lifecycle calls,
 * lockWrite serializes output and seqOut changes, and init must run before any packet is handled.
 */
package com.velledex.vpnserver;

import com.velledex.androidvpnlib.TCPHeader;
import com.velledex.androidvpnlib.TCPPacket;
import com.velledex.androidvpnlib.TCPPacket.ConnectionStateType;
import com.velledex.androidvpnlib.TLSRecord;
import com.velledex.channelserver.ChannelFactory;
import com.velledex.proxyserver.BitrateManagerAPI;
import com.velledex.proxyserver.ClientHandler;
import com.velledex.proxyserver.ProxyBuffer;
import com.velledex.proxyserver.RequestHandlerFactory;
import com.velledex.proxyserver.TunnelTrackerAPI;
import com.velledex.proxyserver.stats.ProcReader;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.ParseException;
import java.util.Date;

public class TCPHandler extends ClientHandler {

	/**
	 * Milliseconds a connection stays in TIME_WAIT without packets before hasTimeWaitExpired
	 * reports true.
	 */
	public static final int MSL = 30000;
	/**
	 * Advertised to the peer in the SYN+ACK through MSSHeader.
	 */
	public static final short PREFERRED_MSS = 1436;
	/**
	 * Largest backwards sequence distance that is answered with a plain ACK; anything further back
	 * makes processSynced send a reset.
	 */
	public static final long MAX_SEQ_DIFF = 65536;

	protected InetSocketAddress destination;

	/**
	 * seqIn is the next sequence number expected from the peer and is sent as the acknowledgement
	 * number; seqOut is the next sequence number this side sends.
	 */
	protected long seqIn;
	protected long seqOut;
	protected int mss;

	protected ConnectionStateType state = ConnectionStateType.LISTEN;
	protected TCPHeader header;
	protected MSSHeader mssHeader;
	/**
	 * Gather-write pair for data segments: index 0 is the shared header buffer set in init, index
	 * 1 the payload slice set in sendPayload(int).
	 */
	protected ByteBuffer[] buffers = new ByteBuffer[2];

	protected FileChannel outChannel;

	/**
	 * Set while checkBufferOut drains bufferOut so a second call skips instead of sending the same
	 * data again.
	 */
	protected volatile boolean isWriting = false;
	protected volatile boolean needsSelector = false;
	protected volatile boolean isPassthrough = false;

	private Pipe pipe;
	private Object lockRead = new Object();
	private Object lockWrite = new Object();
	private long lastPacket = 0;
	/**
	 * Sequence number of the last packet accepted into the state machine, so a repeat of it is
	 * silently dropped.
	 */
	private long lastSeq = 0;
	/**
	 * Reused for each SNI parse to avoid a new builder per connection.
	 */
	private StringBuilder tempName = new StringBuilder();

	protected int port;

	public TCPHandler(int id, RequestHandlerFactory factory, ChannelFactory channelFactory,
			TunnelTrackerAPI tunnelTracker, BitrateManagerAPI bitrateManager, FileChannel outChannel) {
		super(id, factory, channelFactory, tunnelTracker, bitrateManager);
		this.outChannel = outChannel;
	}

	private void closeQuietly(Closeable o) {
		try {
			o.close();
		} catch (IOException e) {
			LOGGER.info("Error closing pipe: {}", e);
		}
	}

	private void handleSyn(TCPPacket tcpPacket) {
		// The SYN consumes one sequence number, so the first data byte expected is the SYN's
		// sequence plus one.
		seqIn = tcpPacket.getSequence() + 1;

		mss = tcpPacket.getMSS();
		// A missing or invalid MSS option gives zero or less; 536 is the TCP default segment size.
		if (mss <= 0) {
			LOGGER.warn("Mss < 0, using default, mss:" + mss);

			mss = 536;
		}

		sendSyn();
	}

	private boolean isHTTP(TCPPacket tcpPacket) {
		ByteBuffer bb = tcpPacket.getBuffer();
		int firstByte = bb.get(tcpPacket.getPayloadOffset());

		boolean result = false;
		// First letter of an HTTP method, upper or lower case
		switch (firstByte) {
		case 67:
		case 68:
		case 71:
		case 72:
		case 79:
		case 80:
		case 84:
		case 99:
		case 100:
		case 103:
		case 104:
		case 111:
		case 112:
		case 116:
			result = true;
		}

		return result;

	}

	private void sendPacket(int flag) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Sent flags " + flag);
		}
		// The advertised window is the free space in bufferIn, so the peer never sends more than
		// can be stored.
		header.setWindow(bufferIn.getRemainingFree());
		header.build(0, seqOut, seqIn, flag);
		try {
			outChannel.write(header.getBuffer());
		} catch (ClosedChannelException e) {
			// Channel already closed, nothing to report
		} catch (IOException e) {
			LOGGER.error("Error writing packet", e);
		}
	}

	private void sendPayload(int totalBytes) {
		int sent = 0;
		// The start index is read before prepareForRead so the slices below address absolute
		// buffer positions.
		int start = bufferOut.getDataStart();
		ByteBuffer buffer = bufferOut.prepareForRead();

		// Cuts the data into segments of at most mss bytes; for example 3000 bytes with mss 1436
		// go out as 1436, 1436 and 128, with seqOut advanced by each.
		while (sent < totalBytes) {
			// Stops as soon as the state leaves ESTABLISHED, so bytes after a close are not sent
			// and seqOut stops there.
			if (state != ConnectionStateType.ESTABLISHED) {
				break;
			}
			int size = totalBytes - sent;
			if (size > mss) {
				size = mss;
			}

			buffer.position(start + sent);
			buffer.limit(start + sent + size);

			// PSH + ACK
			header.build(0, seqOut, seqIn, 24, buffer);

			try {
				buffers[1] = buffer;
				// Writes header and payload in one gather call so each segment leaves as a single
				// packet.
				outChannel.write(buffers);
				sent += size;
				seqOut += size;
			} catch (Exception e) {
				LOGGER.error(String.format("Packet error start:%d, wrote:%d, total:%d, mss:%d ", start, sent,
						totalBytes, mss), e);
				break;
			}
		}

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Wrote to vpn " + sent);
		}
	}

	private void sendResetNonBlocking() {
		// RST + PSH
		sendPacket(12);
		state = ConnectionStateType.TIME_WAIT;
	}

	private void wakeSelectorNonBlocking() {
		if (ourKey != null) {
			ourKey.selector().wakeup();
		}
	}

	protected void checkBufferOut() {

		// Sends only when data is waiting, no other call is already sending, and the connection is
		// ESTABLISHED or CLOSE_WAIT.
		if (bufferOut.getRemainingData() > 0) {
			if (isWriting) {
				LOGGER.warn("Another thread writing");
			} else if (state != ConnectionStateType.ESTABLISHED && state != ConnectionStateType.CLOSE_WAIT) {
				LOGGER.warn("Buffer out but not established/closewait " + state);
			} else {
				isWriting = true;
				sendPayload(bufferOut);

				if (requestHandler != null) {
					// Lets the request handler change its interest ops now that bufferOut has been
					// drained.
					requestHandler.updateOps();
				}

				isWriting = false;
			}
		}
	}

	@Override
	public final void close() {
		// The pipe is torn down under lockRead so no selector or packet call uses it halfway;
		// sendFin runs after the lock is released.
		synchronized (lockRead) {
			if (pipe != null) {
				closeQuietly(pipe.sink());
				closeQuietly(pipe.source());
				pipe = null;
			}

			super.close();
		}

		sendFin();
	}

	@Override
	protected InetSocketAddress getDestinationAddress() {
		return destination;
	}

	protected String getServerName(TCPPacket tcpPacket) {
		return null;
	}

	public String getDebugString(TCPPacket tcpPacket) {

		return tcpPacket.getDebugString(false, state);

	}

	@Override
	public int getPort() {
		return port;
	}

	public boolean hasTimeWaitExpired() {
		// True only in TIME_WAIT and only after MSL ms without any packet, so a connection still
		// receiving packets stays alive.
		return isClosing() && System.currentTimeMillis() - lastPacket > MSL;
	}

	/**
	 * Resets all per-connection state so the handler can be reused; header and mssHeader carry the
	 * addresses with destination and source swapped relative to the incoming packets.
	 */
	public void init(InetAddress sourceIP, int sourcePort, InetAddress destIP, int destPort) {
		init();

		port = sourcePort;

		seqIn = 0;
		seqOut = 0;
		state = ConnectionStateType.LISTEN;

		header = new TCPHeader(destIP, destPort, sourceIP, sourcePort);
		mssHeader = new MSSHeader(this, destIP, destPort, sourceIP, sourcePort);
		buffers[0] = header.getBuffer();

		destination = new InetSocketAddress(destIP, destPort);
		isPassthrough = false;

	}

	public boolean isClosed() {
		// serverChannel must also be gone, so a handler whose TCP side is CLOSED but whose
		// upstream channel is open is not yet closed.
		return state == ConnectionStateType.CLOSED && serverChannel == null;
	}

	public boolean isClosing() {
		return state == ConnectionStateType.TIME_WAIT;
	}

	protected boolean isSSL(TCPPacket tcpPacket) {

		ByteBuffer bb = tcpPacket.getBuffer();
		boolean result = false;
		int firstByte = bb.get(tcpPacket.getPayloadOffset());

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("TLS: %d,  port: %d", firstByte, tcpPacket.getDestinationPort()));
		}

		// TLS handshake record type
		result = firstByte == 22;

		return result;
	}

	/**
	 * Test-and-clear: returns true once per request raised by packet processing, then false until
	 * it is raised again.
	 */
	public boolean needsSelector() {
		boolean result = false;
		if (needsSelector) {
			needsSelector = false;
			LOGGER.debug("Selector needed");
			result = true;
		}
		return result;
	}

	public final void process(TCPPacket tcpPacket) {

		synchronized (lockRead) {
			processSynced(tcpPacket);
		}

	}

	@Override
	public final boolean process(SelectionKey key) {

		synchronized (lockRead) {
			return processSynced(key);
		}

	}

	protected void processSynced(TCPPacket tcpPacket) {

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(getDebugString(tcpPacket));
		}

		lastPacket = System.currentTimeMillis();

		if (tcpPacket != null) {

			long seq = tcpPacket.getSequence();

			// RST
			if (tcpPacket.getFlag(4)) {
				LOGGER.debug("Connection reset");
				recycleRequestHandler();
				// Drops the handler and moves straight to TIME_WAIT without answering the reset.
				state = ConnectionStateType.TIME_WAIT;
			} else if (state != ConnectionStateType.LISTEN && (int) (seqIn - seq) > 0) {
				// Repeat of the last packet seen, ignored
				if (seq == lastSeq) {
				} else if ((int) (seqIn - seq) == 1) {
					sendAck();
				} else if ((int) (seqIn - seq) < MAX_SEQ_DIFF) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.warn(String.format("Expected %d, got %d, (%d) ignoring", seqIn, tcpPacket.getSequence(),
								seqIn - seq));
					}
					sendAck();
				} else {
					LOGGER.warn(
							String.format("Expected %d, got %d, (%d) resetting", seqIn, tcpPacket.getSequence(), seqIn - seq));
					sendReset();
				}
			} else {
				lastSeq = seq;

				switch (state) {
				case LISTEN: {

					// SYN
					if (tcpPacket.getFlag(2)) {
						handleSyn(tcpPacket);
						state = ConnectionStateType.SYN_RECEIVED;
					} else {
						LOGGER.debug("Expected syn");
						// The reset acknowledges everything the stray packet carried, so the peer
						// sees its data covered.
						seqIn = tcpPacket.getSequence() + tcpPacket.getPayloadLength();
						sendReset();
						needsSelector = false;
					}

					break;
				}
				case SYN_RECEIVED: {
					// ACK
					if (tcpPacket.getFlag(16)) {
						state = ConnectionStateType.ESTABLISHED;

						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Connection established");
						}
					}
					// SYN
					if (tcpPacket.getFlag(2)) {
						LOGGER.warn("Received another syn");
					}

					break;
				}

				case ESTABLISHED: {
					// Marks the start of activity for domain statistics on every packet in this
					// state.
					domainStatsStartTime = new Date().getTime();

					// With bufferIn full no payload is taken; the window sent in earlier ACKs
					// already told the peer how much room remained.
					if (bufferIn.getRemainingFree() > 0) {
						int payloadSize = tcpPacket.getPayloadLength();
						int offset = tcpPacket.getPayloadOffset();

						// Packets without payload (pure ACKs) are skipped
						if (payloadSize > 0 && (int) seq != (int) seqIn) {
							// A segment beyond a gap is not stored; the ACK asks for the missing bytes.
							sendAck();
						} else if (payloadSize > 0) {

							// Only a segment starting exactly at seqIn is stored, so bufferIn
							// always holds bytes in order without gaps.
							seqIn = tcpPacket.getSequence() + payloadSize;
							bufferIn.put(tcpPacket.getBuffer().array(), offset, payloadSize);

							if (LOGGER.isInfoEnabled()) {
								LOGGER.info("Read from vpn " + payloadSize);
							}

							sendAck();

							try {
								if (isPassthrough) {

									if (requestHandler == null) {
										LOGGER.warn("Request handler null");
										throw new ClosedChannelException();
									}

									requestHandler.updateOps();
									sendAck();
								} else if (httpRequest != null || !(isSSL(tcpPacket) || !isHTTP(tcpPacket))) {

									if (checkBufferForRequest()) {
										needsSelector = true;
									}

								} else {

									if (LOGGER.isDebugEnabled()) {
										LOGGER.debug("Using passthrough");
									}

									// Passthrough is decided once per connection; later payload
									// goes straight to the request handler through updateOps.
									isPassthrough = true;
									requestHandler = factory.getHandler(null);

									String hostName = null;

									tempName.setLength(0);

									int sniSize = -1;
									try {
										sniSize = TLSRecord.parse_tls_header(tcpPacket.getBuffer().array(),
												tcpPacket.getPayloadOffset(), tcpPacket.getPayloadLength(), tempName);

										if (LOGGER.isDebugEnabled()) {
											LOGGER.debug("SNI: " + sniSize + ", " + tempName);
										}
									} catch (Exception e1) {
									}

									// A failed or empty SNI parse leaves hostName null and the
									// handler is still created.
									if (sniSize > 0) {
										hostName = tempName.toString();
									} else {
										if (LOGGER.isTraceEnabled()) {
											LOGGER.trace("Can't parse TLS for SNI: " + tcpPacket.getPayloadOffset() + ", "
													+ tcpPacket.getPayloadLength());
											LOGGER.trace(TLSRecord.bytesToHex(tcpPacket.getBuffer().array(),
													tcpPacket.getPayloadOffset(), tcpPacket.getPayloadOffset() + tcpPacket.getPayloadLength()));
										}
									}

									requestHandler.setHostName(hostName);

									// A uid of -2 means the owning app is not yet known, so this
									// waits for the lookup before asking for the bitrate limit.
									if (getSrcUid() == -2) {
										ProcReader.INSTANCE.waitForLookup();
									}
									maxBytesPerSecond = bitrateManager.getBytesPerSecond(getSrcUid(), hostName, null);
									if (LOGGER.isInfoEnabled()) {
										LOGGER.info("Max bytes/s " + maxBytesPerSecond);
									}

									requestHandler.init(id, this, bufferOut, bufferIn, null, getDestinationAddress(), null, true,
											false);
									needsSelector = true;
									sendAck();
								}

							} catch (ClosedChannelException e) {
								LOGGER.warn("Channel closed checkBufferForRequest", e);
								sendFin();
							} catch (ParseException e) {
								LOGGER.warn(e);
							} catch (IOException e) {
								LOGGER.warn(e);
							}
						}
					}

					checkBufferOut();

					// FIN
					if (tcpPacket.getFlag(1)) {
						// A FIN consumes one sequence number; a FIN with sequence 5000 and no
						// payload sets seqIn to 5001 before the FIN+ACK reply.
						seqIn = tcpPacket.getSequence() + Math.max(1, tcpPacket.getPayloadLength());
						sendFin();
						state = ConnectionStateType.TIME_WAIT;
					}

					break;
				}
				case CLOSE_WAIT: {
					// Waits in CLOSE_WAIT until the request handler is gone, then sends its own
					// FIN and waits for the final ACK.
					if (requestHandler == null) {
						sendFin();
						state = ConnectionStateType.LAST_ACK;
					}
					break;
				}
				case LAST_ACK: {
					// ACK
					if (tcpPacket.getFlag(16)) {
						state = ConnectionStateType.CLOSED;
					}
					break;
				}
				case FIN_WAIT_1: {

					// FIN
					if (tcpPacket.getFlag(1)) {
						seqIn = tcpPacket.getSequence() + 1;
						sendAck();

						state = ConnectionStateType.CLOSING;

						// ACK
						if (tcpPacket.getFlag(16)) {
							bufferIn.clear();
							bufferOut.clear();
							state = ConnectionStateType.TIME_WAIT;
						}
					} else if (tcpPacket.getFlag(16)) {
						state = ConnectionStateType.FIN_WAIT_2;
					}

					break;
				}
				case FIN_WAIT_2: {
					// FIN
					if (tcpPacket.getFlag(1)) {
						seqIn = tcpPacket.getSequence() + 1;
						sendAck();
						state = ConnectionStateType.TIME_WAIT;
					}
					break;
				}
				case CLOSED: {
					if (tcpPacket.getPayloadLength() > 0) {
						LOGGER.warn("Got packet after close");
					}
					// FIN
					if (tcpPacket.getFlag(1)) {
						seqIn = tcpPacket.getSequence() + 1;
						sendAck();
					}
					break;
				}

				}
			}

		}
	}

	protected boolean processSynced(SelectionKey key) {
		boolean result = true;

		if (state == ConnectionStateType.ESTABLISHED) {
			if (key.isValid()) {
				if (requestHandler != null) {
					// Only this handler's pipe key or one owned by the request handler is
					// processed; any other key is ignored and reported as done.
					if (ourKey != key && !requestHandler.isYourKey(key)) {
						LOGGER.warn("Unknown key");
						return result;
					}

					if (LOGGER.isDebugEnabled()) {
						try {
							LOGGER.debug("Key ops: " + key.readyOps());
						} catch (Exception e) {
							LOGGER.debug("Error from key.readyOps", e);
						}
					}

					result = requestHandler.process(key);

					checkBufferOut();

					// A true result from the request handler while still ESTABLISHED closes the
					// VPN side with a FIN.
					if (result && state == ConnectionStateType.ESTABLISHED) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Server channel closed, sending FIN");
						}
						sendFin();
						state = ConnectionStateType.TIME_WAIT;
					}

				} else {
					LOGGER.warn("Key without handler!");
				}

				updateOps();

			} else {
				// An invalid key returns false; outside ESTABLISHED the result stays true.
				result = false;
			}
		}
		return result;
	}

	@Override
	public void recycle() {
	}

	@Override
	protected void recycleRequestHandler() {
		synchronized (lockRead) {
			super.recycleRequestHandler();
		}
	}

	@Override
	public final void register(Selector selector) throws ClosedChannelException {
		synchronized (lockRead) {
			registerSynced(selector);
		}
	}

	protected void registerSynced(Selector selector) throws ClosedChannelException {

		// A rate limit needs a selector wakeup to pace writes, so a pipe sink is registered for
		// OP_WRITE with this handler attached; updateOps turns that interest on only while
		// bufferOut holds data.
		if (maxBytesPerSecond > 0) {
			try {
				pipe = Pipe.open();
				SelectableChannel out = pipe.sink();
				out.configureBlocking(false);

				ourKey = out.register(selector, SelectionKey.OP_WRITE, this);
			} catch (Exception e) {
				LOGGER.error("Error creating pipe", e);
			}

		}

		if (requestHandler == null) {
			LOGGER.warn("requestHandler null");
		} else {
			requestHandler.register(selector);
		}
	}

	protected void sendAck() {
		synchronized (lockWrite) {
			// ACK
			sendPacket(16);
		}
	}

	/**
	 * Takes lockRead through wakeSelector; Java monitors are reentrant, so calling this from
	 * inside processSynced does not block.
	 */
	protected void sendFin() {
		wakeSelector();
		if (state != ConnectionStateType.CLOSED) {
			synchronized (lockWrite) {
				// FIN + ACK
				sendPacket(17);
				// The FIN consumes one sequence number, so later packets use the advanced seqOut.
				seqOut++;
			}
		}

	}

	protected void sendPayload(ProxyBuffer proxyBuffer) {
		synchronized (lockWrite) {
			if (maxBytesPerSecond > 0) {

				long curNano = System.nanoTime();

				// Example: maxBytesPerSecond 100000 with 20 ms since lastWrite allows 100000 * 20
				// / 1000 = 2000 bytes.
				long lastMillis = (curNano - lastWrite) / 1000000;
				long bytesAllowed = (maxBytesPerSecond * lastMillis) / 1000;

				// Writes only when enough budget has built up for THROTTLING_SIZE or for all
				// waiting data; otherwise nothing is sent and lastWrite keeps accumulating time.
				if (bytesAllowed >= THROTTLING_SIZE || bytesAllowed >= proxyBuffer.getRemainingData()) {
					if (proxyBuffer.getRemainingData() > 0) {

						// Send everything that is buffered at once
						if (bytesAllowed < proxyBuffer.getRemainingData()) {
							LOGGER.error("Using THROTTLING_SIZE != ProxyBuffer.BUFFER_SIZE");
						} else {
							sendPayload(proxyBuffer.getRemainingData());
							proxyBuffer.clear();

							if (requestHandler != null) {
								requestHandler.setRequestEndTime(new Date().getTime());
							}
						}

						lastWrite = curNano;
					}
				} else if (lastMillis < 1.0) {
					try {
						Thread.sleep(1 - lastMillis);
					} catch (InterruptedException e) {
					}

				}
			} else {
				sendPayload(proxyBuffer.getRemainingData());
				proxyBuffer.clear();

				if (requestHandler != null) {
					requestHandler.setRequestEndTime(new Date().getTime());
				}
			}
		}
	}

	public void sendReset() {
		sendReset(true);
	}

	/**
	 * With sync false both locks are skipped and the wakeup and reset packet run directly.
	 */
	public void sendReset(boolean sync) {

		wakeSelector(sync);

		if (sync) {
			synchronized (lockWrite) {
				sendResetNonBlocking();
			}
		} else {
			sendResetNonBlocking();
		}

	}

	protected void sendSyn() {
		synchronized (lockWrite) {
			// SYN + ACK
			mssHeader.build(0, seqOut, seqIn, 18);

			try {
				outChannel.write(mssHeader.getBuffer());

				seqOut++;

			} catch (IOException e) {
				LOGGER.error("Error writing packet", e);
			}
		}
	}

	@Override
	public boolean shouldClose() {
		// True in every state after ESTABLISHED, including the closing states that still exchange
		// packets.
		return state != ConnectionStateType.LISTEN && state != ConnectionStateType.SYN_RECEIVED
				&& state != ConnectionStateType.ESTABLISHED;
	}

	@Override
	protected void updateOps() {
		// Without a pipe key there is nothing to toggle, so unthrottled handlers rely on the
		// request handler's own registration.
		if (ourKey != null) {
			if (bufferOut.getRemainingData() > 0) {
				ourKey.interestOps(SelectionKey.OP_WRITE);
			} else {
				ourKey.interestOps(0);
			}
		}
	}

	protected void wakeSelector() {
		wakeSelector(true);
	}

	protected void wakeSelector(boolean sync) {
		if (sync) {
			synchronized (lockRead) {
				wakeSelectorNonBlocking();
			}
		} else {
			wakeSelectorNonBlocking();
		}

	}
}
