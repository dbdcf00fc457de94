/*
 * Scans the history folder on every call, sorts the files by modification time, parses the account
 * uid and the action text from each name and resolves the account; getByAccount filters that list.
 */
package com.velledex.common.crawl;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the saved sync files ("&lt;account uid&gt;_&lt;actions&gt;.json" in FOLDER_PATH), newest
 * first.
 */
public class SyncHistoryManager
{
	public static final SyncHistoryManager INSTANCE = new SyncHistoryManager();

	/**
	 * Static and not final, so it can be repointed; each call reads it afresh.
	 */
	public static String FOLDER_PATH = MoboPaths.USER_DIR + "synchistory";

	private SyncHistoryManager()
	{
	}

	public List<SyncHistoryInfo> getAll()
	{
		File[] files = new File(FOLDER_PATH).listFiles();
		List<SyncHistoryInfo> result = new ArrayList<SyncHistoryInfo>();
		// listFiles gives null when the folder is missing or unreadable, and that yields an empty
		// list.
		if (files == null) {
			return result;
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2)
			{
				return Long.compare(f2.lastModified(), f1.lastModified());
			}
		});
		for (File file : files) {
			String name = file.getName();
			int sep = name.indexOf('_');
			// sep < 1 skips names that have no underscore or that start with one.
			if (!name.endsWith(".json") || sep < 1) {
				continue;
			}
			SyncHistoryInfo info = new SyncHistoryInfo();
			info._path = file.getAbsolutePath();
			// For 12_push.json: sep is 2, so the account uid is 12, the actions are push and the
			// end time is the file's modification time.
			info._actions = name.substring(sep + 1, name.length() - ".json".length());
			info._endTime = file.lastModified();
			try {
				// A non-numeric prefix drops the file; an unknown account keeps the entry with a
				// null _acct.
				info._acct = AccountHelper.getAccount(Integer.parseInt(name.substring(0, sep)));
			}
			catch (NumberFormatException e) {
				continue;
			}
			catch (NotFoundException e) {
				// a sync of an account that is gone
			}
			result.add(info);
		}
		return result;
	}

	public List<SyncHistoryInfo> getByAccount(Account acct)
	{
		List<SyncHistoryInfo> result = new ArrayList<SyncHistoryInfo>();
		for (SyncHistoryInfo info : getAll()) {
			// Entries whose account is gone are never returned here.
			if (info._acct != null && info._acct.getUid() == acct.getUid()) {
				result.add(info);
			}
		}
		return result;
	}

	public static class SyncHistoryInfo
	{
		public String _path;
		public Account _acct;
		public String _actions;
		public long _endTime;
	}
}
