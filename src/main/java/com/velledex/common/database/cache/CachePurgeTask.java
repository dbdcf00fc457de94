package com.velledex.common.database.cache;

import com.velledex.utilities.FileHelper;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.File;

// idea is to run a purgeCacheTask in the background to delete in a
// non-blocking fashion files which are no longer needed
final class CachePurgeTask implements Runnable {
	/**
	 * count is a one-element array so the deleted count can be handed back to the creator.
	 * deleteDirectory also removes dstdir itself.
	 */
	CachePurgeTask(final int[] count, final File dstdir, final boolean deleteDirectory) {
		this.count = count;
		this.dstdir = dstdir;
		this.deleteDir = deleteDirectory;
	}

	public void run() {
		try {
			count[0] = FileHelper.deleteFolderContents(dstdir.getAbsolutePath(),
					deleteDir);
		}
		catch (NotFoundException e1) {
			assert false;
		}
	}

	final int[] count;
	final File dstdir;
	final boolean deleteDir;
}
