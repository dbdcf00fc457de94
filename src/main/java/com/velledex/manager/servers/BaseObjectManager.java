/*
 * Base for object managers backed by a NeoDatis ODB taken from an ODBManager; subclasses supply
 * the queries. This class handles listener notification and index setup. Create, update and delete
 * events go to a single low-priority daemon thread, so listeners run off the caller's thread, one
 * event at a time, in the order fired. initIndex records the index name and fields before calling
 * reinitIndex, which relies on them being set.
 */
package com.velledex.manager.servers;

import com.velledex.common.database.core.AbstractLocalObjectServer;
import com.velledex.common.database.core.ObjectManagerAPI;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.core.ObjectManagerListener;
import com.velledex.common.database.core.ObjectManagerMatcher;
import com.velledex.common.database.core.Updatable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBRuntimeException;
import org.neodatis.odb.core.query.IQuery;

public abstract class BaseObjectManager extends AbstractLocalObjectServer
		implements ObjectManagerAPI {

	private static final boolean IGNORE_INDEX_ERROR = false;
	private static final long serialVersionUID = 2984137849521692651L;

	/**
	 * Pool of ODB handles; reinitIndex returns each handle it takes with getHandle through
	 * putHandle.
	 */
	protected final ODBManager _odbMgr;
	protected final Class _objType;

	protected String _indexName = null;
	protected String[] _indexFields = null;

	List listeners = new ArrayList();
	private final ExecutorService _executor;

	/**
	 * Creates a new base object manager.
	 */
	protected BaseObjectManager(Class objectType, String name, ODBManager mgr) {
		super(name);
		_odbMgr = mgr;
		_objType = objectType;
		// Captured outside the anonymous factory so the worker thread is named after the concrete
		// subclass.
		final String simpleName = getClass().getSimpleName();

		// single thread for notifying listeners. Use daemon threads and set
		// priority to be low.
		_executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

			public Thread newThread(Runnable r) {
				final Thread thread = new Thread(r);
				thread.setName(simpleName);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.setDaemon(true);
				return thread;
			}
		});

		LOGGER.error("New object manager: " + name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velledex.common.database.core.ObjectManagerAPI#addObjectManagerListener
	 * (com.velledex.common.database.core.ObjectManagerListener)
	 */
	public void addObjectManagerListener(ObjectManagerListener lsnr) {
		listeners.add(lsnr);
	}

	protected abstract IQuery createQuery(ObjectManagerMatcher matcher);

	protected abstract IQuery createQuery(Updatable obj);

	/**
	 * Returns at once. The listeners notified are those registered when the task runs, not when it
	 * was submitted.
	 */
	protected void fireCreateEvent(final Updatable obj) {
		_executor.submit(new Runnable() {
			public void run() {
				for (ObjectManagerListener lsnr : (List<ObjectManagerListener>) listeners) {
					lsnr.objectCreated(obj);
				}
			}
		});
	}

	protected void fireDeleteEvent(final Updatable obj) {
		_executor.submit(new Runnable() {
			public void run() {
				for (ObjectManagerListener lsnr : (List<ObjectManagerListener>) listeners) {
					lsnr.objectDeleted(obj);
				}
			}
		});
	}

	protected void fireUpdateEvent(final Updatable obj) {
		_executor.submit(new Runnable() {
			public void run() {
				for (ObjectManagerListener lsnr : (List<ObjectManagerListener>) listeners) {
					lsnr.objectUpdated(obj);
				}
			}
		});
	}

	protected boolean initIndex(String indexName, String[] fields) {
		_indexName = indexName;
		_indexFields = fields;
		return reinitIndex();
	}

	protected boolean reinitIndex() {
		ODB odb = null;
		try {
			odb = _odbMgr.getHandle();

			// Rebuilds the index if it already exists; otherwise adds it as a unique index over
			// _indexFields. Both paths then commit.
			if (odb.getClassRepresentation(_objType).existIndex(_indexName)) {
				LOGGER.info("Rebuilding index: " + _indexName);
				odb.getClassRepresentation(_objType).rebuildIndex(_indexName,
						true);
			} else {
				LOGGER.info("Adding index: " + _indexName);
				odb.getClassRepresentation(_objType).addUniqueIndexOn(
						_indexName, _indexFields, true);
			}
			odb.commit();

		} catch (ODBRuntimeException e) {
			LOGGER.error(e);
			throw new ObjectManagerException(
					"Error initializing index: " + _indexName, e);
		} finally {
			// Returning the handle in finally gives it back to the pool whether or not the index
			// work succeeded.
			if (odb != null) {
				_odbMgr.putHandle(odb);
			}
		}

		return true;
	}

}
