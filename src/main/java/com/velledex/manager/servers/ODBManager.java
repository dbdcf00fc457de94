package com.velledex.manager.servers;

import com.velledex.common.config.DbConfig;
import com.velledex.common.database.ODBUtils;
import com.velledex.common.database.core.ODBObject;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.manager.MoboMmcLogger;
import com.velledex.common.manager.MoboMmcLoggerFactory;
import com.velledex.manager.utilities.OdbLogger;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.FileHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBAuthenticationRuntimeException;
import org.neodatis.odb.ODBFactory;
import org.neodatis.odb.ODBRuntimeException;
import org.neodatis.odb.ODBServer;
import org.neodatis.odb.OdbConfiguration;
import org.neodatis.odb.impl.core.query.criteria.CriteriaQuery;
import org.neodatis.tool.DLogger;

/**
 * Owns one ODB file.  Callers share a single handle obtained with getHandle
 * and given back with putHandle; the handle is closed when the last user
 * gives it back.
 */
public final class ODBManager {
	/**
	 * These three flags are not read by any code in this class.
	 */
	private static final boolean IS_HANDLE_CACHED = false;
	private static final boolean ALLOW_SERVER_MODE = false;
	private static final boolean IS_SERVER_SAMEVM_MODE = true;
	
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(
			ODBManager.class.getName());
	private static final MoboMmcLogger MMC =
		MoboMmcLoggerFactory.getLogger(ODBManager.class);
	
	// fixed seed, so the default password is the same on every run
	private static final Random ODB_KEYGEN = new Random(0xd51);
	/**
	 * Computed once when the class loads. It is used only when a user name is given without a
	 * password.
	 */
	private static final String DEFAULT_PW = Integer.toHexString(
			ODB_KEYGEN.nextInt());
	private static final String DEFRAG_SUFFIX = ".defrag";
	
	private ODB _odb;
	private Map _handles;
	/**
	 * Counts getHandle calls not yet matched by putHandle. The file is opened when the count goes
	 * from 0 to 1 and closed when it drops back to 0.
	 */
	private AtomicInteger _opens;
	private final String _uid;
	private final String _file;
	private final int _port;
	private final String _user, _pw;
	private final ODBServer _svr;
	
	static {
		// Runs once per class load, before any file is opened. Every manager shares these ODB
		// settings: single-thread mode, an exclusive mutex, and a 5000 ms mutex timeout.
		DLogger.register(new OdbLogger());
		OdbConfiguration.useMultiThread(false);
		OdbConfiguration.setMultiThreadExclusive(true);
		OdbConfiguration.setReconnectObjectsToSession(true);
		OdbConfiguration.setTimeoutToAcquireMutexInMultiThread(5000);
	}
	
	/**
	 * New manager for another file, using the port and credentials of clone.
	 * @param clone
	 * @param fileName
	 */
	public ODBManager(ODBManager clone, String fileName) {
		// No class list is passed, so building a copy never starts another copy.
		this(fileName, clone._port, clone._user, clone._pw, null);
	}
	
	/**
	 * Opens the database file.  When classes is given, the objects of those
	 * classes are copied into a fresh file which then replaces the original.
	 */
	public ODBManager(String file, int port, String user, String pw, List classes) {
		_handles = new HashMap();
		_opens = new AtomicInteger();
		// Plain string concatenation. User "a" and port 1234 give "a1234"; a null user gives
		// "null1234".
		_uid = user+port; // unique url 
		_file = file;
		// The port argument is ignored. Because _port is always -1, _svr is always null and the
		// file is opened directly.
		_port = -1; // server mode unsupported
		_user = user;
		// A null user keeps pw as given, even when pw is null.
		_pw = ((_user != null && pw == null) 
			? DEFAULT_PW : pw);
		
		if (_port > 0) {
			try {
				_svr = ODBFactory.openServer(port);
			} catch (ODBRuntimeException e) {
				if (ODBManager$OdbError.PORT_BUSY.isMatch(e))
					throw new ObjectManagerException("Port is busy, Manager already running?"); // most likely reason
				throw new ObjectManagerException(e);
			}
		} else
			_svr = null;
		
		ODBRuntimeException eODB = null;
		ODBAuthenticationRuntimeException eAuth = null;
		Exception eOther = null;
		try {
			// open the database to get the reference
			// You can then use the odb object to store/load/query...
			if (_svr == null) {
				// This first open checks the file and the credentials. Auth and lock errors come
				// out here, before any copying starts.
				final ODB odbTest = ODBUtils.openDb(_file, _user, _pw);
				ODB odb = odbTest;
				try {
					if (classes != null) {
						try {
							// The copy reads from odb, so odb must be closed before copyFile
							// overwrites _file. The order close, deinit, copy, reopen matters.
							ODBManager manager = duplicate(odb, classes);
							odb.close(); odb = null;
							manager.deinit();
							// The defrag file stays on disk after the copy. The next duplicate
							// call deletes it.
							FileHelper.copyFile(manager._file, _file);
							// Reopening checks that the replaced file still opens. The finally
							// block then closes it, so the constructor leaves no handle open.
							odb = ODBUtils.openDb(_file, _user, _pw);
						} catch (NotFoundException e) {
							String msg = "Error defragging ODB";
							LOGGER.error(msg, e);
							MMC.log(msg, e);
						}
					}
				} finally {
					if (odb != null)
						odb.close();
				}
				LOGGER.info("Opened ODB: file="+_file+" user="+_user);
			} else {
				assert _port > 0;
				// bind database to server, identified by _uid
				_svr.addBase(_uid, _file, _user, _pw);
				
				// start server
				_svr.startServer(true);
				LOGGER.info("Opened ODB: file="+_file+" user="+_user+" port="+_port);
			}
		} catch (ODBAuthenticationRuntimeException e) {
			eAuth = e;
			LOGGER.error("DB auth failed", e);
			MMC.log("DB auth failed", e);
		} catch (ODBRuntimeException e) {
			// A locked file is not wrapped. It leaves at once as IllegalStateException, after the
			// finally block runs.
			if (ODBManager$OdbError.ALREADY_OPENED.isMatch(e))
				throw new IllegalStateException("File already in use, Manager already running?");
			eODB = e;
			
			LOGGER.error("DB error, file locked or corrupted?: file="+_file, e);
			MMC.log("DB error, file locked or corrupted?: file="+_file, e);
		} catch (Exception e) {
			eOther = e;
			LOGGER.fatal("Unexpected exception opening: "+_file, e);
		} finally {
			// The server is closed only when opening failed. On success it keeps running.
			if ((eODB != null || eAuth != null || eOther != null) && _svr != null)
				_svr.close();
		}
		// At most one of these is set, because only one catch block runs.
		if (eAuth != null)
			throw new ObjectManagerException(eAuth);
		else if (eOther != null)
			throw new IllegalStateException(eOther);
		else if (eODB != null)
			throw new ObjectManagerException(eODB);
	}
	/**
	 * defragmentTo runs only when delete() returns true, that is, when an old defrag file existed
	 * and was removed.
	 */
	private void defrag(ODB odb) {
		try {
			File file = new File(_file + DEFRAG_SUFFIX);
			if (file.delete())
				odb.defragmentTo(file.getAbsolutePath());
		} catch (RuntimeException e) {
			LOGGER.error("Error during defrag, ignoring", e);
			// Runtime errors leave as ObjectManagerException.
			throw new ObjectManagerException(e);
		}
	}
	/**
	 * Copies all objects of the given classes into a new manager backed by
	 * the defrag file.
	 */
	private ODBManager duplicate(ODB odb, List classes) throws NotFoundException {
		// An old defrag file is removed so the copy starts empty. If it cannot be removed, the
		// constructor logs the NotFoundException and skips the defrag.
		File file = new File(_file + DEFRAG_SUFFIX);
		if (file.exists()) {
			if (!file.delete()) {
				throw new NotFoundException("Unable to delete existing defrag file");
			}
		}
		ODBManager manager;
		try {
			manager = new ODBManager(this, file.getAbsolutePath());
		} catch (ObjectManagerException e) {
			throw new NotFoundException("Error creating duplicate ODB: "+file, e);
		}
		// One getHandle is balanced by putHandle in the finally block. This closes the copy's
		// handle before its file is copied over the original.
		ODB odb2 = manager.getHandle();
		try {
			Iterator iterItem;
			for (Iterator iter = classes.iterator(); iter.hasNext(); ) {
				// Polymorphic, so subclasses are copied as well. Every list element must be a
				// Class, and every stored object an ODBObject, or a ClassCastException follows.
				iterItem = odb.getObjects(new CriteriaQuery((Class) iter.next()).setPolymorphic(true)).iterator();
				try {
					while (iterItem.hasNext())
						odb2.store((ODBObject) iterItem.next());
				} catch (Throwable t) {
					throw new NotFoundException("Error storing to duplicate ODB", t);
				}
			}
		} catch (Exception e) {
			// Every failure here, including NotFoundException from store, leaves as
			// ODBRuntimeException. The constructor then throws ObjectManagerException instead of
			// skipping the defrag.
			throw new ODBRuntimeException(e, "Error duplicating");
		} finally {
			manager.putHandle(odb2);
		}
		return manager;
	}
	
	/**
	 * DebugHelper.IS_DEBUG overrides the config. Otherwise a null debug list changes nothing,
	 * "ALL" logs everything, and any other entry is added as a log id.
	 */
	public static void init(DbConfig cfg) {
		if (DebugHelper.IS_DEBUG) {
			OdbConfiguration.setLogAll(true);
		} else if (cfg.getDebugEnable() != null) {
			OdbConfiguration.setDebugEnabled(true);
			String id;
			for (Iterator iter = Arrays.asList(cfg.getDebugEnable()).iterator(); iter
					.hasNext();) {
				id = (String) iter.next();
				if (id.equals("ALL"))
					OdbConfiguration.setLogAll(true);
				else
					OdbConfiguration.addLogId(id);
			}
		}
	}
	/**
	 * Closes the server, if one is running.
	 */
	public void deinit() {
		// Only the server is closed here. A handle from getHandle stays open until its putHandle.
		LOGGER.info("Shutting down...");
		if (_svr != null)
			_svr.close();
	}
	/**
	 * Runs deinit when the manager is garbage collected.
	 */
	protected void finalize() throws Throwable {
		try {
			deinit();
		} finally {
			super.finalize();
		}
	}
	
	public String getFileName() {
		return _file;
	}
	/**
	 * Returns the shared handle, opening it on first use.  Every call must be
	 * matched by a call to putHandle.
	 * @return the single ODB connection per manager
	 */
	public synchronized ODB getHandle() {
		// In file mode all callers share one handle, and only the first caller opens it.
		if (_svr == null) {
			if (_opens.getAndIncrement() == 0) {
				assert _odb == null;
				try {
					_odb = ODBUtils.openDb(_file, _user, _pw); // don't use getHandleServer
				} catch (RuntimeException e) {
					_opens.decrementAndGet();
					throw e;
				}
			}
			return _odb;
		} else {
			// In server mode every call opens a new client.
			assert _odb == null;
			return getHandleServer();
		}
	}
	protected ODB getHandleServer() {
		assert _port > 0;
		return _svr.openClient(_uid);
	}
	
	public synchronized void putHandle(ODB handle) {
		// In server mode every put closes its handle. In file mode only the last outstanding put
		// does.
		if (_svr != null || _opens.decrementAndGet() == 0) {
			assert handle == _odb;
			try {
				LOGGER.debug("Closing ODB handle: "+_file);
				handle.close();
				if (_opens.get() == 0)
					_odb = null;
			} catch (ODBRuntimeException e) {
				// A session that is already closed is ignored. Other ODB errors are logged as
				// warnings and never rethrown.
				if (e.getMessage().indexOf("ODB session has already been closed") == -1)
					LOGGER.warn(e.getMessage());
			}
		}
	}
}
