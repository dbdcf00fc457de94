package com.velledex.common.cache;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.cache.PendingCallbackAPI;
import com.velledex.common.database.core.AbstractLocalObjectServer;
import com.velledex.common.manager.ManagerServerAPI;
import com.velledex.rmi.RemoteException;

import java.util.Random;

/**
 * The <tt>LocalPendingCallbackServer</tt> is the interface that
 * crawler clients will use for callbacks from RMI for 
 * notification of pending.
 *
 */
public class LocalPendingCallbackServer extends AbstractLocalObjectServer implements PendingCallbackAPI
{
	/**
	 * random just for suffix.
	 */
	private static final Random _RANDOM = new Random();

	/**
	 * The actual callback implementation.
	 */
	private final PendingCallbackAPI callBackImpl;

	/**
	 * Field _mgr is the reference to the
	 * manager which this object
	 * unregisters itself from on stop.
	 */
	private final ManagerServerAPI _mgr;

	/**
	 * Instantiates a new local callback server.
	 *
	 * @param mgr the manager that this will unregister from on stop
	 * @param callBackImpl the real callback implementation
	 */
	public LocalPendingCallbackServer(ManagerServerAPI mgr,
			PendingCallbackAPI callBackImpl)
	{
		// A random suffix keeps the names of several instances in one process from colliding.
		// nextInt() may be negative, so the suffix can carry a minus sign.
		super("PendingCallbackServer"+_RANDOM.nextInt());
		this.callBackImpl = callBackImpl;
		this._mgr = mgr;
	}

	/**
	 * This notifies a crawler client that there
	 * is a request pending for it.
	 *
	 * @param crawlRequest the Crawl Request
	 *
	 * @throws RemoteException if something goes wrong with the RMI
	 */
	public void notifyPending(CrawlRequest crawlRequest)
		throws RemoteException
	{
		try
		{
			callBackImpl.notifyPending(crawlRequest);
		}
		catch (RemoteException e)
		{
			// The method signature becomes the message, and the original exception is kept as the
			// cause.
			throw new RemoteException("notifyPending(CrawlRequest request)", e);
		}
	}

	/**
	 * This notifies a crawler client that there
	 * is a request pending that been deleted.
	 *
	 * @param crawlRequest the Crawl Request
	 *
	 * @throws RemoteException if something goes wrong with the RMI
	 */
	public void notifyPendingDeleted(CrawlRequest crawlRequest)
		throws RemoteException
	{
		try
		{
			callBackImpl.notifyPendingDeleted(crawlRequest);
		}
		catch (RemoteException e)
		{
			throw new RemoteException("notifyPendingDeleted(CrawlRequest request)", e);
		}
	}

	public void start() {
		super.start();
	}

	public void stop()
	{
		// The base server stops before unregistering. An unregistration failure is only logged, so
		// stop() always completes.
		super.stop();
		try
		{
			_mgr.unregisterClient(getMyName());
		}
		catch (Exception e)
		{
			LOGGER.error(e);
		}
	}

}
