/*
 * Callers on any thread hand each create, update, delete or query to submit(), which queues an
 * OdbRequest and blocks until the worker thread from start() has run it against a handle borrowed
 * from the shared ODBManager, then rethrows any failure. The worker marks each request done and
 * notifies its waiter. A TERMINATE request queued by stop() ends the worker after the earlier
 * requests. Change events fire only once the database work has succeeded. start() must come before
 * any request, or submit throws.
 */
package com.velledex.manager.servers;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.core.ObjectManagerMatcher;
import com.velledex.common.database.core.Updatable;
import com.velledex.utilities.exceptions.NotFoundException;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.neodatis.odb.ODB;
import org.neodatis.odb.Objects;
import org.neodatis.odb.core.query.IQuery;

/**
 * Object manager whose requests to the object database run one after another on a single
 * worker thread, and one after another with those of the other managers of the same database
 * (their workers share its one handle). A null query from createQuery means all objects of the
 * managed type.
 */
public abstract class SerialObjectManager extends BaseObjectManager {

	/**
	 * Unbounded FIFO of OdbRequest objects, filled by submit() and stop() and drained only by the
	 * worker.
	 */
	private final BlockingQueue _requests = new LinkedBlockingQueue();
	/**
	 * Volatile so submit() sees start() and stop() without taking the lock; null means not started
	 * or stopping.
	 */
	private volatile Thread _worker;

	protected SerialObjectManager(Class objType, String name, ODBManager mgr) {
		super(objType, name, mgr);
	}

	public synchronized void start() {
		// A second start() keeps the running worker; as a daemon it lets the JVM exit while it
		// waits on the queue.
		if (_worker == null) {
			_worker = new Thread(new Runnable() {
				public void run() {
					serve();
				}
			}, getMyName());
			_worker.setDaemon(true);
			_worker.start();
		}
		super.start();
	}

	public synchronized void stop() {
		if (_worker != null) {
			OdbRequest terminate = new OdbRequest(OdbRequest.RequestType.TERMINATE, _objType, (IQuery) null);
			// Nulling first makes new submit() calls fail at once; requests already queued still
			// run before TERMINATE, and stop() does not wait for them.
			_worker = null;
			_requests.add(terminate);
		}
		super.stop();
	}

	public void createObject(Object o) {
		submit(new OdbRequest(OdbRequest.RequestType.CREATE, _objType, (Updatable) o));
		// The event fires only after submit() returned, so a failed store fires nothing.
		fireCreateEvent((Updatable) o);
	}

	public Object createOrUpdateObject(Object o, ObjectManagerMatcher matcher) {
		// Lookup and write are two separate requests, so another caller's request can run between
		// them.
		if (getAll(matcher).length > 0) {
			updateObject(o);
		} else {
			createObject(o);
		}
		return o;
	}

	public void deleteObject(Object o) {
		deleteObject((Updatable) o);
	}

	public void deleteObject(Updatable o) {
		submit(new OdbRequest(OdbRequest.RequestType.DELETE, _objType, o));
		fireDeleteEvent(o);
	}

	public void updateObject(Object o) {
		updateObject((Updatable) o);
	}

	public void updateObject(Updatable o) {
		submit(new OdbRequest(OdbRequest.RequestType.UPDATE, _objType, o));
		fireUpdateEvent(o);
	}

	public Object[] getAll() {
		return getAll(null);
	}

	/**
	 * The array's element type is the managed type, so callers may cast it (Account[]).
	 */
	public Object[] getAll(ObjectManagerMatcher matcher) {
		IQuery query = (matcher == null ? null : createQuery(matcher));
		return submit(new OdbRequest(OdbRequest.RequestType.QUERY, _objType, query))._outObjects;
	}

	public Object getFirst() throws NotFoundException {
		return getFirst(null);
	}

	public Object getFirst(ObjectManagerMatcher matcher) throws NotFoundException {
		Object[] all = getAll(matcher);
		if (all.length == 0)
			throw new NotFoundException("No " + _objType.getSimpleName() + " matches: " + matcher);
		return all[0];
	}

	/**
	 * Queues the request and waits until the worker has run it; its failure is thrown here.
	 */
	private OdbRequest submit(OdbRequest req) {
		if (_worker == null)
			throw new ObjectManagerException(getMyName() + " is not started");
		_requests.add(req);
		synchronized (req) {
			// The loop guards against spurious wakeups; _isDone is set under this same monitor, so
			// the flag is seen here.
			while (!req._isDone) {
				try {
					req.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new ObjectManagerException("Interrupted waiting for ODB", e);
				}
			}
		}
		// ObjectManagerException and Error are rethrown as they are; any other failure is wrapped
		// with its message.
		if (req._error instanceof ObjectManagerException)
			throw (ObjectManagerException) req._error;
		if (req._error instanceof Error)
			throw (Error) req._error;
		if (req._error != null)
			throw new ObjectManagerException(req._error.getMessage(), req._error);
		return req;
	}

	private void serve() {
		for (;;) {
			OdbRequest req;
			try {
				req = (OdbRequest) _requests.take();
			} catch (InterruptedException e) {
				// An interrupt of the worker ends the loop.
				return;
			}
			if (req._reqType != OdbRequest.RequestType.TERMINATE) {
				ODB odb = null;
				// The lock is the shared ODBManager, and the handle is returned in finally even
				// when run() fails.
				synchronized (_odbMgr) {
					try {
						odb = _odbMgr.getHandle();
						run(odb, req);
					} catch (Throwable t) {
						// Throwable is caught so that no failure ends the worker; the failure
						// reaches the waiting caller through _error.
						req._error = t;
					} finally {
						if (odb != null)
							_odbMgr.putHandle(odb);
					}
				}
			}
			synchronized (req) {
				// Set even for TERMINATE, which has no waiter.
				req._isDone = true;
				req.notifyAll();
			}
			if (req._reqType == OdbRequest.RequestType.TERMINATE)
				return;
		}
	}

	private void run(ODB odb, OdbRequest req) {
		if (req._reqType == OdbRequest.RequestType.CREATE) {
			// Create stores the caller's object directly, without looking it up first.
			req._object.store(odb);
			return;
		}
		// Update and delete find the stored copy through createQuery(object); a null query here
		// also falls back to every object of the type.
		IQuery query = (req._reqType == OdbRequest.RequestType.QUERY ? req._query : createQuery(req._object));
		Objects found = (query == null ? odb.getObjects(req._objType) : odb.getObjects(query));
		if (req._reqType == OdbRequest.RequestType.QUERY) {
			// The array length equals found.size(), and it is filled in the iterator's order.
			Updatable[] out = (Updatable[]) Array.newInstance(req._objType, found.size());
			Iterator it = found.iterator();
			for (int i = 0; i < out.length; i++)
				out[i] = (Updatable) it.next();
			req._outObjects = out;
			return;
		}
		// An update or delete of an object the database lacks fails in the caller.
		if (found.isEmpty())
			throw new ObjectManagerException("Not in ODB: " + req._object);
		// Only the first match is changed.
		Updatable stored = (Updatable) found.getFirst();
		if (req._reqType == OdbRequest.RequestType.DELETE) {
			stored.delete(odb);
		} else {
			// State is copied from the caller's object into the stored one, and that stored object
			// is written back.
			stored.update(req._object);
			stored.store(odb);
		}
	}

	static final class OdbRequest {
		/**
		 * TERMINATE is built through the query constructor of OdbRequest.
		 */
		enum RequestType {
			QUERY,
			CREATE,
			UPDATE,
			DELETE,
			TERMINATE;
		}

		/**
		 * These result fields are not final and are filled in after the request runs.
		 */
		boolean _isDone = false;
		Updatable[] _outObjects = null;
		Throwable _error = null;
		final RequestType _reqType;
		final Class _objType;
		
		final Updatable _object;
		final IQuery _query;
		
		/**
		 * Request that works on a single object (create, update, delete).
		 */
		private OdbRequest(RequestType reqType, Class objType, Updatable object) {
			// These checks run only when assertions are enabled.
			assert reqType != RequestType.QUERY && object != null;
			_reqType = reqType;
			_objType = objType;
			_object = object;
			_query = null;
		}
		/**
		 * Query or terminate request.
		 */
		private OdbRequest(RequestType reqType, Class objType, IQuery query) {
			assert reqType == RequestType.QUERY || reqType == RequestType.TERMINATE;
			_reqType = reqType;
			_objType = objType;
			// Query and terminate requests never carry an object.
			_object = null;
			_query = query;
		}
	}
}
