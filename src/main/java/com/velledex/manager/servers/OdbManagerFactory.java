/*
 * Opens the ODBManager for a database file and falls back to numbered backup copies when opening
 * fails. init first tries the file itself. If recovery is allowed, it renames the failing file
 * aside with a timestamp, and initBackup then tries backup versions 0 to 9 in order. For each
 * version it copies the backup over the file and reopens it with recovery turned off. backup
 * writes these copies, naming version 0 "file.bkup" and later versions "file.bkup.N".
 */
package com.velledex.manager.servers;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.utilities.FileHelper;
import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

public class OdbManagerFactory {
	private static final String FNAME_BACKUP_EXT = "bkup";
	/**
	 * Ten versions in all: ".bkup" and ".bkup.1" to ".bkup.9".
	 */
	public static final int MAX_BACKUP_VERSIONS = 10;
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(
			OdbManagerFactory.class.getName());
	public static void backup(String fileName) throws IOException {
		// Rotation is applied to the version 0 name, with 9 as the version limit, before the live
		// file is copied onto that name.
		FileHelper.rotateFiles(getBackupName(fileName, 0), MAX_BACKUP_VERSIONS-1);
		FileHelper.copyFile(fileName, getBackupName(fileName, 0));
	}
	private static String getBackupName(String fileName, int backupVersion) {
		// For "db.odb", version 0 gives "db.odb.bkup" and version 3 gives "db.odb.bkup.3";
		// negative versions also give the unsuffixed name.
		return (backupVersion < 1 ? fileName+"."+FNAME_BACKUP_EXT 
				: fileName+"."+FNAME_BACKUP_EXT+"."+backupVersion);
	}
	public static synchronized ODBManager init(String fileName, int port, String user,
			String pw, List classesAutoDefrag, boolean autoRecover) 
			throws ObjectManagerException {
		
		try {
			return new ODBManager(fileName, port, user, pw, classesAutoDefrag);
		} catch (ObjectManagerException e) {
			// Without autoRecover the original exception reaches the caller unchanged.
			if (!autoRecover)
				throw e;
			
			// The rename result is not checked, so backups are tried even when the file could not
			// be moved aside.
			resetFile(fileName, true);
			return initBackup(fileName, port, user, pw, classesAutoDefrag);
		}
	}
	
	/**
	 * Restores the given backup version over the file and opens it.
	 */
	private static synchronized ODBManager initBackup(int backupVersion, 
			String fileName, int port, String user, String pw, List classesAutoDefrag) 
			throws ObjectManagerException, IOException { 
		assert backupVersion >= 0: backupVersion; 
		assert backupVersion < MAX_BACKUP_VERSIONS: backupVersion;
		
		LOGGER.warn("Using backup version: "+backupVersion);
		restoreBackup(fileName, backupVersion);
		// Recovery is off here, so a bad backup throws back to the loop in the other initBackup
		// rather than starting another recovery round.
		return init(fileName, port, user, pw, classesAutoDefrag, false);
	}
	/**
	 * Tries each backup version in turn until one of them opens.
	 * @throws ObjectManagerException if none of the backups can be opened
	 */
	private static ODBManager initBackup(String fileName, int port, String user,
			String pw, List classesAutoDefrag) 
			throws ObjectManagerException {
		
		// The first version that both copies and opens wins; copy failures and open failures alike
		// only log and move to the next version.
		for (int t = 0; t < MAX_BACKUP_VERSIONS; t++) {
			try {
				return OdbManagerFactory.initBackup(t, fileName, port, user, pw, 
						classesAutoDefrag);
			} catch (IOException e) {
				LOGGER.error("Error opening ODB: "+e.getMessage());
			} catch (ObjectManagerException e) {
				LOGGER.error("Bad ODB, skipping: version="+t, e);
			}
		}
		// Reached only after all ten versions have failed.
		throw new ObjectManagerException("No valid backups found");
	}
	/**
	 * Note, the file must be closed
	 */
	private static boolean renameFile(String fileName) {
		File src = new File(fileName);
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy-HHmmss");
		// The suffix is local time in month-day-year-hourminutesecond form, so renames in
		// different seconds do not collide.
		String fileNamebackup = src.getName()+"."+dateFormat.format(Calendar.getInstance().getTime());
		// The renamed file stays in the same directory as the original.
		File dest = new File(src.getAbsoluteFile().getParent(), fileNamebackup);
		
		if (src.renameTo(dest)) {
			LOGGER.info("Renamed ODB: "+ dest.toString());
			return true;
		} else {
			LOGGER.error("Unable to rename ODB: "+src.toString());
			return false;
		}
	}
	/**
	 * Note, the file must be closed
	 */
	public static boolean resetFile(String fileName, boolean rename) {
		// When rename is true the file is moved aside, otherwise it is deleted; either way the
		// result reports success.
		if (rename)
			return renameFile(fileName);
		else
			return new File(fileName).delete();
	}
	/**
	 * Note, the file must be closed.
	 */
	private static void restoreBackup(String fileName, int backupVersion) throws IOException {
		FileHelper.copyFile(getBackupName(fileName, backupVersion), fileName);
	}

}
