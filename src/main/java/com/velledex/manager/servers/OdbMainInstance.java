package com.velledex.manager.servers;

import com.velledex.common.config.DbConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.WriteRequestMetaInfo;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/** OdbMainInstance: holds the application's single ODBManager.
 */
public class OdbMainInstance {
	/**
	 * Volatile, and written only while holding the class lock.
	 */
	private static volatile ODBManager INSTANCE;
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(
			OdbMainInstance.class.getName());
	/**
	 * Set by setPath. Only getPath reads it; get and getOdbSize always use the configured path.
	 */
	private static String _g_path = null;
	/**
	 * Classes copied into a fresh file when the database is defragmented
	 * on open.
	 */
	public static final List DATABASE_ALL_CLASSES = new LinkedList();
	static {
		DATABASE_ALL_CLASSES.add(Preferences.class);
		DATABASE_ALL_CLASSES.add(Account.class);
		DATABASE_ALL_CLASSES.add(CrawlRequest.class);
		DATABASE_ALL_CLASSES.add(WriteRequestMetaInfo.class);
	}
	
	public static synchronized void deinit() {
		if (INSTANCE != null) {
			try {
				INSTANCE.deinit();
			} catch (Exception e) {
				// With assertions on, an AssertionError is raised instead. In both cases INSTANCE
				// is not cleared.
				assert false;
				throw new IllegalStateException(e);
			}
			INSTANCE = null;
		}
	}
	/**
	 * Get the shared ODB manager, creating it on first use
	 * @return the single ODB manager
	 */
	public static synchronized ODBManager get() throws ObjectManagerException {
		return get(false, false);
	}
	/**
	 * Get the shared ODB manager, creating it on first use.  Before calling,
	 * set the global properties with any settings
	 * @param autoDefrag defragment the database when it is opened
	 * @param enableBackup fall back to a backup if the database can't be opened
	 */
	public static synchronized ODBManager get(boolean autoDefrag, boolean enableBackup) 
	throws ObjectManagerException {
		// Once the manager exists, later autoDefrag and enableBackup values have no effect.
		if (INSTANCE != null)
			return INSTANCE;
		
		MoboConfig instance = MoboConfigInstance.get();
		DbConfig cfg = instance.getGlobal().getDb();
		
		// Debug logging is configured before the file is opened.
		ODBManager.init(cfg);
		// If creation throws, INSTANCE stays null and the next call tries again.
		INSTANCE = OdbManagerFactory.init(
				getDefaultPath(),
				cfg.getDbPort(),
				cfg.getDbUser(),
				cfg.getDbPw(),
				(autoDefrag ? DATABASE_ALL_CLASSES : null),
				enableBackup);
		
		return INSTANCE;
	}
	private static String getDefaultPath() {
		File file = new File(MoboConfigInstance.get().getGlobal().getDb().getDbFileName());
		// A relative name is appended directly to MoboPaths.USER_DIR, so "db.odb" becomes USER_DIR
		// + "db.odb".
		return (file.isAbsolute() ? file.getPath() : MoboPaths.USER_DIR + file.getPath());
	}
	public static long getOdbSize() {
		String file = getDefaultPath();
        // Returns 0 when the file does not exist.
        return new File(file).length();
	}
	public static String getPath() {
		return (_g_path == null ? getDefaultPath() : _g_path);
	}
	
	public static void setPath(String file) {
		_g_path = file;
	}
}
