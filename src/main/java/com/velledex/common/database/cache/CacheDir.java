/*
 * Stores HTTP responses per account under the cache root, and purges an account's cache.
 * addCachedResponse builds a CacheLookupKey and compares the stored header file with the new
 * response. Only when they differ does it write headers and body to CachedFile temp files, commit
 * them under names derived from the key, and report the key and byte usage to LocalManagerServer.
 * purgeCacheDir moves an account's directory aside and empties it with CachePurgeTask, either
 * inline or on a background thread.
 */
package com.velledex.common.database.cache;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.manager.servers.LocalManagerServer;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.UUID;

import org.apache.log4j.Logger;

// for all files in given account's cache dir.  Really easy to just flush this and let it be rebuilt later
public class CacheDir {
	/**
	 * The freshness check runs first, so an unchanged response writes no files. The body is
	 * committed before the headers. The headers are committed even when no body is found, in which
	 * case the reported usage stays 0.
	 */
	public static void addCachedResponse(Account acct, String requestUrl,
			HttpRequest request, HttpResponse response, HttpHeaderType requiredForChange[]) throws IOException, NoSuchAlgorithmException {
		LOGGER.info("Adding response to cache: acct=" + acct + " requestUrl=" + requestUrl +
				" request=" + request.getRequestLine().toString() + " response=" + response.getStatusLine().toString());

		CacheLookupKey lookupKey = new CacheLookupKey(acct, requestUrl, request, acct.getUser(), AccountHelper.getApp(acct));
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Lookup key=" + lookupKey.toString());

		final String acctCacheDir = getAcctCacheDir(acct);
		if (responseAlreadyFresh(acctCacheDir, lookupKey, requiredForChange, response)) {
			LOGGER.info("Cache response already exists and up-to-date (url=" + requestUrl + " lookupKey=" + lookupKey.toString());
		}
		else {
			// random-ish ID
			final int cacheId = UUID.randomUUID().hashCode();

			final CachedFile cachedHdr = new CachedFile(acctCacheDir, cacheId, 0, "hdr", false);
			final CachedFile cachedBdy = new CachedFile(acctCacheDir, cacheId, 0, "bdy", false);

			// write headers
			cachedHdr.write(response.getHeadersString().getBytes(), false);
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Wrote headers to " + cachedHdr.getFile().getAbsolutePath());

			// write response body
			long cacheUsage = 0;
			// A NotFoundException from the body steps skips the body commit and the map-file
			// deletion, leaving cacheUsage at 0.
			try {
				cachedBdy.write(response.getBodyStream(), false);
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Wrote body to " + cachedBdy.getFile().getAbsolutePath());

				// commit body
				final String bdyFilename = CachedFile.makeResponseBodyFilename(lookupKey.toString(), requestUrl);
				cacheUsage = cachedBdy.commit(bdyFilename, true);
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Committed body to " + bdyFilename + " usage=" + cacheUsage);

				// delete old MapFile
				File oldMapFile = new File(acctCacheDir, CacheMapFile.getFilename(lookupKey.toString()));
				if (oldMapFile.exists()) {
					boolean deleted = oldMapFile.delete();
					if (LOGGER.isDebugEnabled())
						LOGGER.debug("oldMapFile=" + oldMapFile.getAbsolutePath() + " delete=" + deleted);
				}

			}
			catch (NotFoundException e) {
				LOGGER.info("No response body");
			}

			// commit headers
			final String hdrFilename = CachedFile.makeCachedResponseHeaderFilename(lookupKey.toString());
			cachedHdr.commit(hdrFilename, true);
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Committed headers to " + hdrFilename);

			// Failures here are only logged, because the cache files are already committed. The
			// anonymous HashSet subclass fills a one-element set from its initializer. It declares
			// serialVersionUID because HashSet is Serializable.
			try {
				final String finalLookupKey = lookupKey.toString();
				LocalManagerServer.getInstance().reportCacheUsage(acct.getUid(), new HashSet<String>() {
					private static final long serialVersionUID = 7641616736661128519L;
	
				{
					add(finalLookupKey);
				}}, cacheUsage);
			}
			catch (Exception e) {
				LOGGER.warn("Error updating Manager", e);
			}
		}
	}

	// create the directory all cached files are in, if missing
	public synchronized static void createCacheDir() throws FileNotFoundException {
		final File dir = new File(getCacheDir());

		// If mkdirs returns false, the directory is reported as not creatable. The method is
		// synchronized, so two of its callers can't race to create the directory.
		if (!dir.exists()) {
			boolean created = dir.mkdirs();
			if (!created) {
				throw new FileNotFoundException("Unable to create directory " + dir);
			}
		}
	}

	// directory all cached files for the given account are in
	public static String getAcctCacheDir(int uid) {
		// For example, uid 42 gives getCacheDir() + "/acct42".
		return getCacheDir() + "/acct" + uid;
	}

	// directory all cached files for the given account are in
	public static String getAcctCacheDir(Account acct) {
		return getAcctCacheDir(acct.getUid());
	}

	// directory all cached files for a User/App are in
	public static String getCacheDir() {
		return MoboPaths.CACHE_DIR + "Cache";
	}

	// directory all cached files for a User/App are in
	public static File getCacheDirFile() {
		return new File(getCacheDir());
	}

	private static File[] getDirectoryFiles(File dstdir) {
		assert dstdir != null;
		// Callers get null, not an empty array, when the path is not a directory.
		return dstdir.isDirectory() ? dstdir.listFiles() : null;
	}

	public static int purgeCacheDir(Account acct, boolean waitForDelete) throws IllegalAccessException {
		return purgeCacheDir(new File(getAcctCacheDir(acct)), acct, waitForDelete);
	}

	// returns the count reported by the delete, 0 if there was nothing to purge, or < 0 if task launched
	public static int purgeCacheDir(File dstdir, Account acct, boolean waitForDelete) throws IllegalAccessException {
		try {
			// This is a one-element array so that CachePurgeTask can write the deleted count back
			// to this method.
			int count[] = new int[1];

			if (dstdir.exists()) {
				// The random suffix keeps repeated purges of the same uid from renaming onto a
				// directory that is still being deleted.
				File targetDirName = new File(getCacheDir() + "/_purge" + acct.getUid() + "-" + rand.nextInt());

				// rename existing dir so foreground processing can continue. Note if we cannot rename, delete its
				// contents.
				if (!dstdir.renameTo(targetDirName)) {
					LOGGER.error("Can't rename cache dir, deleting files directly: from=" + dstdir + " to=" + targetDirName);
					// When the rename fails, the live account directory itself becomes the target,
					// and its files are deleted in place.
					targetDirName = dstdir;
				}

				// The directory itself is removed only when it was renamed aside. When the rename
				// failed, the account directory is kept and only its contents go.
				boolean deleteDirectory = !targetDirName.equals(dstdir);
				Runnable cachePurge = new CachePurgeTask(count, targetDirName, deleteDirectory);
				if (waitForDelete) {
					// run the task now
					cachePurge.run();
				}
				else {
					// run task in a background thread so foreground remains responsive
					count[0] = -1;
					Thread backgroundThread = new Thread(cachePurge);
					backgroundThread.setPriority(Thread.MIN_PRIORITY);
					backgroundThread.setDaemon(true);
					backgroundThread.start();
				}
			}

			// If dstdir does not exist, no task runs and 0 is returned.
			return count[0];
		}
		catch (Exception e) {
			// Any failure, including a failed thread start, surfaces as IllegalAccessException
			// carrying only the message.
			throw new IllegalAccessException(e.getMessage());
		}
	}

	// true if the response has all the given headers
	private static boolean requiredHeadersPresent(HttpHeaderType requiredForChange[], HttpResponse response) {
		// A null array counts as all present. The method returns false at the first header whose
		// value is null. For example, with [ETAG, LAST_MODIFIED] and no ETag, the loop stops on
		// its first pass.
		boolean responseAlreadyFresh = false;
		if (requiredForChange != null) {
			// return true if all required response headers are present
			for (HttpHeaderType requiredHeader : requiredForChange) {
				if (response.getHeaders().getValue(requiredHeader) == null) {
					return responseAlreadyFresh;
				}
			}
		}
		return true;
	}

	// find out if a response is already in the cache 
	private static boolean responseAlreadyFresh(String acctCacheDir, CacheLookupKey lookupKey, HttpHeaderType requiredForChange[],
			HttpResponse response) {
		boolean responseAlreadyFresh = false;

		// The header file name is derived from the same lookup key as the committed header file in
		// addCachedResponse. Its existence is what marks a cached entry.
		final File dstHeaderFile = new File(acctCacheDir, CachedFile.makeCachedResponseHeaderFilename(lookupKey.toString()));
		if (dstHeaderFile.exists()) {
			InputStream bufinput = null;
			try {
				bufinput = new BufferedInputStream(new FileInputStream(dstHeaderFile));
				HttpResponse cachedFileResp = new HttpResponse(bufinput);
				// Last-Modified and ETag are compared case-insensitively. A cached value that is
				// null matches only a new value that is null. A cached value with no new
				// counterpart throws inside toLowerCase, which the catch logs, so the result is
				// false. The required headers are checked against the stored response, not the new
				// one.
				String cacheFileLastModified = cachedFileResp.getHeaders().getValue(HttpHeaderType.LAST_MODIFIED);
				String newResponseLastModified = response.getHeaders().getValue(HttpHeaderType.LAST_MODIFIED);
				String cacheFileEtag = cachedFileResp.getHeaders().getValue(HttpHeaderType.ETAG);
				String newResponseEtag = response.getHeaders().getValue(HttpHeaderType.ETAG);

				// see if etags and last-modified headers match
				if ((cacheFileLastModified != null ?
						cacheFileLastModified.toLowerCase().equals(newResponseLastModified.toLowerCase()) :
						newResponseLastModified == null) && (cacheFileEtag != null ?
								cacheFileEtag.toLowerCase().equals(newResponseEtag.toLowerCase()) :
								newResponseEtag == null) && requiredHeadersPresent(requiredForChange, cachedFileResp)) {
					responseAlreadyFresh = true;
				}
				LOGGER.info("Cached file lastModified=" + cacheFileLastModified + " cached file eTags=" + cacheFileEtag +
				" new file lastModified=" + newResponseLastModified + " new file eTags=" + newResponseEtag +
				" requiredHeaders=" + Arrays.toString(requiredForChange) +
				" responseAlreadyFresh=" + responseAlreadyFresh);
			}
			catch (Exception e) {
				// A file that can't be read or parsed is treated as not fresh, so the caller
				// rewrites the entry.
				LOGGER.error("Error opening file " + dstHeaderFile.getAbsolutePath(), e);
			}
			finally {
				if (bufinput != null) {
					try {
						bufinput.close();
					}
					catch (IOException e) {
						LOGGER.error("Error closing file " + dstHeaderFile.getAbsolutePath(), e);
					}
				}
			}
		}

		return responseAlreadyFresh;
	}

	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CacheDir.class.getName());
	/**
	 * This is used only for the suffixes of purge directory names.
	 */
	private static final Random rand = new Random();
}
