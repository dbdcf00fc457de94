/*
 * Runs a task on its own thread and blocks the caller until it finishes or the deadline passes.
 * The worker writes its outcome into a one-element array and notifies under that array's monitor,
 * and the caller waits on the same monitor. On expiry or task failure the caller runs the
 * callback, then interrupts the worker until it exits or the retry limit is reached.
 */
package com.velledex.utilities;

import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

public class ThreadHelper
{
	final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(ThreadHelper.class.getName());
	
	private static final int TIMEOUTTASK_KILL_ATTEMPTS_MAX = 100;
	private static final long TIMEOUTTASK_KILL_INTERVAL = 100L;

	public static void runWithTimeout(final Runnable task, final Runnable onTimeout, final int millis) {
		// 0 means still running, 1 finished normally and -1 threw; an array lets the anonymous
		// thread write it.
		final int [] isDone = { 0 }; 
		
		Thread t = new Thread() {
			public synchronized void run() {
				int done;
				
				try {
					task.run();
					done = 1;
				} catch (Throwable e) {
					LOGGER.error("Unexpected error", e);
					done = -1;
				}
				
				// Publishing under the monitor with notifyAll wakes the caller's wait before its
				// deadline.
				synchronized (isDone) {
					LOGGER.debug("Done");
					isDone[0] = done;
					isDone.notifyAll();
				}
			}
		};
		t.setName("RunWithTimeout");
		t.start();
		
		long timeout = System.currentTimeMillis() + millis;
		
		synchronized (isDone) {
			while (isDone[0] <= 0) {
				try {
					long timeleft = timeout - System.currentTimeMillis();
					// A -1 result also runs onTimeout, so the callback fires for a failed task as
					// well as an expired one.
					if (timeleft <= 0 || isDone[0] < 0) {
						LOGGER.error("Done waiting, timeleft=" + timeleft + ", isDone=" + isDone[0]);
						if (onTimeout != null) {
							onTimeout.run();
						}
						break;
					}
					
					// timeleft is positive here, so this never becomes wait(0); a notify, timeout
					// or spurious wakeup all return to the loop check.
					isDone.wait(timeleft);
				} catch (Throwable e) {
					LOGGER.error("Unexpected error", e);
					break;
				}
			}
			LOGGER.debug("Finished: done=" + isDone[0]);
		}
		
		// Force an attempt to kill the task thread
		try {
			int retry = 0;
			// Attempts 0 through 100 each interrupt and sleep 100 ms, so it gives up after 101
			// interrupts, about ten seconds.
			while (t.isAlive()) {
				if (retry > TIMEOUTTASK_KILL_ATTEMPTS_MAX) {
					LOGGER.fatal("Giving up trying to kill timeout task thread");
					return;
				}
				
				if (retry == 1) {
					LOGGER.warn("Unable to kill task thread, retrying...");
				}
				
				t.interrupt();
				Thread.sleep(TIMEOUTTASK_KILL_INTERVAL);
				retry++;
			}
		} catch (Throwable e) {
			LOGGER.fatal("Unable to kill task after timeout", e);
		}
	}
}
