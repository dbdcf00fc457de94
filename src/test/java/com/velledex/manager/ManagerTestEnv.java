/*
 * Gives each test one temporary folder that holds the paths, the YAML config and the object
 * database, and brings up the local account and preferences managers over it. start must run
 * before any manager call, and stop must run afterwards.
 */
package com.velledex.manager;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.servers.LocalAccountManager;
import com.velledex.manager.servers.LocalPreferencesManager;
import com.velledex.manager.servers.ODBManager;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/** Test set-up: config, paths and the local account and preferences managers in one folder. */
public final class ManagerTestEnv {
	private ManagerTestEnv() {
	}

	/** global holds extra "  key: value\n" lines of the config's global section. */
	public static void start(File dir, String global) throws IOException {
		stop(); // an earlier test in the same sandbox may have left the engine's managers running
		String path = dir.getPath() + "/";
		MoboPaths.USER_DIR.setValue(path);
		MoboPaths.BIN_DIR.setValue(path);
		MoboPaths.CACHE_DIR.setValue(path);
		MoboPaths.DATABASE_DIR.setValue(path);
		writeConfig(dir, global);
		// The database file is named after the folder, so a second start on the same folder
		// reopens the data written before.
		ODBManager odb = new ODBManager(new File(dir, dir.getName() + ".odb").getPath(), 0, null, null, null);
		LocalAccountManager.initInstance(odb);
		LocalPreferencesManager.initInstance(odb).createObject(new Preferences());
	}

	public static void writeConfig(File dir, String global) throws IOException {
		// Each of the caller's lines must end with a newline, or it runs into the apps key; reset
		// makes the next config read pick up this file.
		FileUtils.writeStringToFile(new File(dir, "mobo_config.yml"), "global:\n  useSSL: false\n" + global + "apps:\n- name: t\n", "UTF-8");
		MoboConfigInstance.reset();
	}

	public static void stop() {
		LocalPreferencesManager.deinitInstance();
		LocalAccountManager.deinitInstance();
		MoboConfigInstance.reset();
	}

	/** Waits until the cache cleaner has run what was queued before. */
	public static void waitForCleaner() throws Exception {
		CacheUsage.INSTANCE.getThreadExecutor().submit(new Runnable() {
			public void run() {
			}
		}).get();
	}
}
