/*
 * Runs one selector on its own thread and drives every handler queued to it. Other threads call
 * add, which queues a handler and wakes the selector. Each loop registers the queued handlers,
 * waits up to 30 seconds, and passes each ready key to its attached handler's process method. It
 * then sweeps all keys, cancelling orphaned keys, handlers that ask to close and handlers with
 * closed channels. Handlers that report being finished are kept in a list until hasTimedOut allows
 * them to be recycled. On interrupt, all attached handlers are closed and the selector is closed.
 */
package com.velledex.channelserver;

import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 *
 * Worker thread that runs a selector over its channel handlers, with
 * each worker typically working on multiple requests at once.
 *
 */
class ChannelServerWorker extends Thread {
	/**
	 * Created inside run, so an add before the thread starts only queues the handler.
	 */
	private Selector selector;
	private Logger LOGGER = null;
	/**
	 * A concurrent queue, because add runs on other threads while run polls it.
	 */
	private final Queue handlers = new ConcurrentLinkedQueue();

	public ChannelServerWorker(int id) {
		super("TcpServerWorker-" + id);
	}

	/**
	 * Adds a new ChannelHandler to this worker.
	 *
	 * @param handler
	 *            handler to add.
	 */
	public void add(ChannelHandler handler) {
		handlers.add(handler);
		if (selector != null) {
			// Wakes a blocked select so a new handler is registered without waiting out the
			// 30-second timeout.
			selector.wakeup();
		}
	}

	/**
	 * Thread's main method.
	 *
	 */
	public void run() {
		try {
			LOGGER = MoboLogger.INSTANCE.getLogger(this.getClass().getName());
			// Finished handlers are held here until they report hasTimedOut and can be recycled.
			List timedOut = new ArrayList();

			selector = Selector.open();
			//if not blocking, wake at least every 30 seconds and clean out the handlers that are suspect
			while (!Thread.interrupted()) {
				ChannelHandler h;
				//register queued handlers with the selector
				while ((h = (ChannelHandler) handlers.poll()) != null) {
					try {
						// A handler that fails to register is logged and dropped, because it has
						// already been polled off the queue.
						h.register(selector);
					} catch (CancelledKeyException e) {
						LOGGER.error(h.toString(), e);
					} catch (IOException e) {
						LOGGER.error(e);
					}
				}
				try {
					// The 30-second bound lets the cleanup sweeps run even when no key is ready.
					selector.select(30000);
				} catch (CancelledKeyException ce) {
					LOGGER.error("Key cancelled on select", ce);
				} catch (NullPointerException npe) {
					LOGGER.error("WTF! 1",npe);
				} catch (IOException ioe) {
					LOGGER.error(ioe);
				}

				Iterator iter = selector.selectedKeys().iterator();
				while (iter.hasNext()) {
					SelectionKey key = (SelectionKey) iter.next();
					ChannelHandler handler = (ChannelHandler) key.attachment();
					// The selector never clears its selected set, so without this removal the key
					// would be handed out again on the next pass.
					iter.remove();
					if(handler == null) {
						LOGGER.debug("Orphaned key");
						key.cancel();
						continue;
					}

					if (handler.process(key)) {
						//handler finished
						handler.close();
						key.attach(null);
						key.cancel();
						// The contains check keeps one entry per handler, so it is recycled only
						// once.
						if(!timedOut.contains(handler)) {
							timedOut.add(handler);
						}
					}
				}

				Set allKeys = selector.keys();
				for (Iterator iterator1 = allKeys.iterator(); iterator1.hasNext();) {
					SelectionKey key = (SelectionKey) iterator1.next();
					ChannelHandler handler = (ChannelHandler) key.attachment();
					if(handler == null) {
						LOGGER.debug("Cancelling orphaned key");
						key.cancel();
					} else if (handler.shouldClose()) {
						LOGGER.debug("Closing shouldClosed " + handler);
						key.attach(null);
						key.cancel();
						handler.close();
						handler.recycle();
					} else if (((!key.channel().isOpen()) && (!handler.isReconnecting()))) {
						LOGGER.warn("Channel not open " + handler);
						key.attach(null);
						key.cancel();
						handler.close();
						handler.recycle();
					}
				}

				//check the timed out ones
				for (Iterator iterator1 = timedOut.iterator(); iterator1.hasNext();) {
					ChannelHandler handler2 = (ChannelHandler) iterator1.next();
					if (handler2.hasTimedOut()) {
						LOGGER.debug("Recycling " + handler2);
						iterator1.remove();
						handler2.recycle();
					}
				}
			}
			// Should close all resources associated with this selector each time interrupts
			for (Iterator iter = selector.keys().iterator(); iter.hasNext();) {
				SelectionKey key = (SelectionKey) iter.next();
				ChannelHandler handler = (ChannelHandler) key.attachment();
				if (handler != null) {
					handler.close();
				}
				key.cancel();
			}
		} catch (IOException e) {
			LOGGER.error("Could not open selector", e);
		} finally {
			// The finally block closes the selector even when the loop exits through an exception.
			if(selector != null) {
				try {
					selector.close();
				} catch (IOException e) {
					LOGGER.error("Could not close selector properly.", e);
				}
			}

		}
	}
}
