/*
 * Tracks disk cache usage for each account, trims an account's cache when it grows past its
 * configured limit, and queues search-index changes for cache files. Work that touches the cache
 * directories runs as tasks on one single-thread executor, created on first use, so scans,
 * updates, flushes and purges run one at a time in submission order. Two maps shared by those
 * tasks hold the state: bytes used per account uid, and per uid a set of cache keys kept
 * least-recently-accessed first. Callers report new bytes and accessed keys through
 * updateCacheUsage. When the total passes the limit plus a margin, the oldest keys are deleted
 * until usage falls below a target, and two concurrent maps hold pending index updates and
 * deletions until the dequeue methods drain them.
 */
package com.velledex.manager;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountManagerMatcher;
import com.velledex.common.database.cache.AccountDataFile;
import com.velledex.common.database.cache.CacheDir;
import com.velledex.common.database.cache.CacheLookupKey;
import com.velledex.common.database.cache.CacheMapFile;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.manager.servers.LocalAccountManager;
import com.velledex.manager.statistics.ManagementConsoleManager;
import com.velledex.manager.utilities.URLPatternFilesetFilter;
import com.velledex.utilities.FileHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.search.IndexBatch;
import com.velledex.web.http.HttpRequest;

import java.io.File;
import java.io.FilenameFilter;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A single enum constant gives one shared instance holding all the maps and the executor.
 */
public enum CacheUsage {
    INSTANCE;
    /**
     * The configured limit is divided by this to get the margin allowed above it, so with 20
     * cleanup starts at 105% of the limit.
     */
    private static final int CACHE_OVERFLOW_FACTOR = 20; // how big until we trigger Cleaning, as a factor
    static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CacheUsage.class.getName());
    /**
     * Files whose names end with any of these suffixes are not counted as cache usage, and they
     * are deleted before the counted files of the same key.
     */
    private static final String[] ENTRY_IGNORE_SUFFIXES = new String[]{
            ".responseheaders",
            ".bdy",
            ".hdr",
            ".requestheaders",
            ".reqhdr",
            ".responsemapfile",
    };

    // keeps track of all the new cache contents since this VM entered - to update search index
    private final Map _cacheIndexInfo = new ConcurrentHashMap();

    // keeps track of cache files being deleted
    private final ConcurrentMap _indexDeletions = new ConcurrentHashMap();

    // map from account uid to current cache usage - cache update thread maintains
    final Map _accountCacheUsage = new HashMap();

    // map from account uid to an ordered list of all the files in the cache - cache update thread maintains
    final Map _accountSortedFileList = new HashMap();

    /**
     * Created on first use by getThreadExecutor and set back to null by stop.
     */
    private ExecutorService _threadExecutor = null;

    /**
     * Walks dir recursively and returns the summed length of every counted file. It also adds one
     * SortedCacheEntry to files for each key file. Key files end in ".responseheaders", which is
     * an ignored suffix, so their own length is never part of the sum.
     */
    private long analyzeCacheDir(File dir, Set files) {
        long totalSum = 0L;
        File[] cdir = dir.listFiles();
        // listFiles returns null when the directory is absent or cannot be read, and the result is
        // then zero bytes and no entries.
        if (cdir == null) {
            assert !dir.exists();
            return totalSum;
        }
        for (File nextFile : cdir) {
            if (nextFile.isDirectory())
                totalSum += analyzeCacheDir(nextFile, files);
            else if (isUsageFile(nextFile))
                totalSum += nextFile.length();
            else if (isKeyFile(nextFile))
                files.add(new SortedCacheEntry(nextFile));
        }
        return totalSum;
    }

    /**
     * @returns a mapping from cache key to the list of files with that cache key
     */
    static Map buildFilesForKey(Account acct, File rootDir, Set sortedFiles) {
        // build a map of cache key (String) to a List of Files for each key (same file, different extensions)
        assert acct != null && rootDir != null && sortedFiles != null;
        // Only files directly inside rootDir are examined, not subdirectories. A file joins the
        // list for its base name only when that name is a key in sortedFiles, so files sharing a
        // base name are grouped together.
        Map fileMap = new HashMap();
        if (acct != null && rootDir != null && sortedFiles != null) {
            File[] files = rootDir.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    String key = FileHelper.getBaseName(file);
                    if (sortedFiles.contains(key)) {
                        List fileList = (List) fileMap.get(key);
                        if (fileList == null)
                            fileList = new LinkedList();
                        fileList.add(file);
                        // getFileExtension throws NotFoundException for a name without an
                        // extension, and the file then stays in the list without a dereference.
                        try {
                            String ext = FileHelper.getFileExtension(file.getName());
                            // A response map file points at another file. When CacheMapFile
                            // resolves that file and it exists in rootDir, it is grouped under the
                            // same key so it is deleted along with it.
                            if (ext.equalsIgnoreCase("responsemapfile")) {
                                File deRef = new File(rootDir, new CacheMapFile(key, rootDir.toString()).dereference());
                                if (deRef.exists())
                                    fileList.add(deRef);
                            }
                        } catch (NotFoundException finished) {
                        }
                        fileMap.put(key, fileList);
                    }
                }
            }
        }
        return fileMap;
    }

    /**
     * Warns only on an upward crossing. With a cache max of 100 (megabytes, since it is multiplied
     * by 1024 twice) and a warn percent of 80, maxSize is 104857600 and warnSize is 83886080. A
     * move from 80000000 to 90000000 bytes logs a warning, while a move from 90000000 to 95000000
     * does not. A warn percent of 100 or more turns the check off.
     */
    static void checkCacheSize(Account account, long prevCacheSize, long newCacheSize) {
        // check if cache size has crossed a threshold, if so, produce a warning log message
        long maxSize = ((long) account.getCacheMax()) * 1024L * 1024L;
        int cacheWarnPercent = MoboConfigInstance.get().getGlobal().getCacheWarnPercent();
        if (cacheWarnPercent < 100) {
            // check if we just passed the warning entry
            long warnSize = (cacheWarnPercent * maxSize) / 100;
            if (prevCacheSize < warnSize && newCacheSize > warnSize)
                LOGGER.warn("Cache size nearing limit: acct=" + account + " cacheSize=" + newCacheSize + " limit=" + maxSize);
        }
    }

    /**
     * Rescans the account's cache directory and appends every key to the account's access-ordered
     * set in modification order, oldest first, then stores the byte total as the account's usage.
     * The set must already exist in _accountSortedFileList, which enqueueBuildSortedCacheList and
     * updateSortedFileList arrange.
     */
    final void createSortedFileList(final Account account) {

        File rootDir = new File(CacheDir.getAcctCacheDir(account));
        // Entries are ordered by timestamp, with ties broken by key, so two entries with the same
        // modification time are both kept; a comparator returning zero would make the TreeSet drop
        // one of them as a duplicate.
        TreeSet fileNames = new TreeSet(new Comparator<SortedCacheEntry>() {
            public int compare(SortedCacheEntry o1, SortedCacheEntry o2) {
                int result = 0;
                long time1 = o1.getTimestamp();
                long time2 = o2.getTimestamp();
                if (time1 < time2)
                    result = -1;
                else if (time1 > time2)
                    result = 1;
                else
                    result = o1.getKey().compareTo(o2.getKey());
                return result;
            }
        });

        long accountUsage = analyzeCacheDir(rootDir, fileNames);

        // Adding to a LinkedHashSet leaves keys that are already present at their old position, so
        // only keys new to the set are appended at the end.
        Set fileList = (Set) _accountSortedFileList.get(account.getUid());
        Iterator iter = fileNames.iterator();
        while (iter.hasNext()) {
            SortedCacheEntry entry = (SortedCacheEntry) iter.next();
            fileList.add(entry.getKey());
        }

        // store account usage
        _accountCacheUsage.put(account.getUid(), accountUsage);
        LOGGER.debug("Cache usage: " + account + " bytes=" + accountUsage + " entries=" + fileNames.size());
    }

    /**
     * Deletes every file in fileList. Files with an ignored suffix are removed first and the
     * counted files afterwards, and the return value is the counted files' lengths. The first
     * failed delete among the ignored-suffix files stops the method, which returns 0 and leaves
     * the counted file in place. A null key or a null list frees nothing. Counted files are added
     * to indexDeletions before they are deleted.
     */
    final long deleteFilesWithKey(String key, File rootDir, List indexDeletions, List fileList) {

        long freedBytes = 0;
        if (key != null && fileList != null) {
            List usageFileList = new ArrayList();

            // delete all non-usage files with the same cache key
            Iterator iter = fileList.iterator();
            while (iter.hasNext()) {
                File purgeFile = (File) iter.next();
                if (isUsageFile(purgeFile)) {
                    // At most one counted file is expected per key.
                    assert (usageFileList.size() == 0);
                    usageFileList.add(purgeFile);
                    indexDeletions.add(purgeFile);
                } else if (purgeFile.delete()) {
                    LOGGER.debug("Deleted file " + StringUtils.defaultString(purgeFile.toString()));
                } else {
                    LOGGER.error("Failure deleting " + StringUtils.defaultString(purgeFile.toString()));
                    return freedBytes;
                }
            }

            // delete the usage files for this cache key
            iter = usageFileList.iterator();
            while (iter.hasNext()) {
                File purgeFile = (File) iter.next();
                // The length is read before deleting, because a deleted file reports a length of
                // 0.
                long deletedBytes = purgeFile.length();
                if (purgeFile.delete()) {
                    LOGGER.debug("Deleted file " + StringUtils.defaultString(purgeFile.toString()));
                    freedBytes += deletedBytes;
                } else
                    LOGGER.error("Failure deleting " + StringUtils.defaultString(purgeFile.toString()));
            }
        }
        return freedBytes;
    }

    /**
     * Runs on the executor. It adds the new bytes to the stored usage and moves the accessed keys
     * to the end of the order. It then either purges the least recently accessed keys, or records
     * usage history and checks the warn threshold.
     */
    private void enqueueCacheUpdate(final Account account, final Set recentFileAccesses, final long recentCacheAddedBytes) {

        getThreadExecutor().execute(new Runnable() {
            public void run() {
                try {
                    // get current usage
                    File rootDir = new File(CacheDir.getAcctCacheDir(account));
                    // An account without a usage entry starts from zero.
                    Long cacheUsage = (Long) _accountCacheUsage.get(account.getUid());
                    if (cacheUsage == null)
                        cacheUsage = Long.valueOf(0L);
                    long updatedAccountSize = cacheUsage.longValue();

                    // update usage now (low overhead)
                    updatedAccountSize += recentCacheAddedBytes;
                    _accountCacheUsage.put(account.getUid(), updatedAccountSize);

                    // recompute most-recent-access order (low overhead)
                    updateSortedFileList(account.getUid(), recentFileAccesses);

                    // if we are outside the 'max' allowed, cleanup
                    long maxCacheLimit = ((long) account.getCacheMax()) * 1024L * 1024L;
                    // Example with a cache max of 100: the limit is 104857600 bytes, the margin is
                    // 5242880 and the trigger is 110100480, so cleanup begins only once usage
                    // reaches 105% of the limit.
                    long maxCacheLimitBuffer = maxCacheLimit / CACHE_OVERFLOW_FACTOR;
                    long maxCacheVolumeForOperation = maxCacheLimitBuffer + maxCacheLimit;
                    LOGGER.debug("Cache update: max=" + maxCacheVolumeForOperation + " acct=" + account + " newBytes=" + recentCacheAddedBytes +
                            " newTotal=" + updatedAccountSize + " entries=" + ((Set) _accountSortedFileList.get(account.getUid())).size() + " path=" + rootDir);
                    if (updatedAccountSize >= maxCacheVolumeForOperation) {
                        // calculate the size we're aiming for by reducing the cache by 10%
                        maxCacheLimit = maxCacheVolumeForOperation;
                        // The target is the trigger minus a tenth of it: 110100480 - 11010048 =
                        // 99090432 bytes, about 94.5% of the limit, so a single purge leaves room
                        // before the next one.
                        maxCacheLimit -= maxCacheVolumeForOperation / 10;

                        // shrink the cache, least recently accessed entries first
                        Set sortedFiles = (Set) _accountSortedFileList.get(account.getUid());
                        List processedKeys = new LinkedList();
                        Map fileMap = null;
                        LinkedList indexDeletions = new LinkedList();
                        long cacheSizeEstimateOfPurge = updatedAccountSize;
                        // Iteration starts at the least recently accessed key, because
                        // updateSortedFileList moves accessed keys to the end.
                        Iterator iter = sortedFiles.iterator();

                        while (iter.hasNext()) {
                            String cacheKey = (String) iter.next();
                            // stop looking for files to purge when we think we're under the limit
                            if (cacheSizeEstimateOfPurge < maxCacheLimit)
                                break;
                            // Building the file map scans the directory, so it happens only when
                            // at least one key is about to be deleted, and only once per purge.
                            if (fileMap == null) {
                                // never run this except the first time we actually need to purge something
                                // build a map of cache key (String) to a List of Files for each key (same file, different extensions)
                                fileMap = buildFilesForKey(account, rootDir, sortedFiles);
                            }
                            long deletedBytes = deleteFilesWithKey(cacheKey, rootDir, indexDeletions, (List) fileMap.get(cacheKey));
                            // Only freed bytes lower the estimate. A key whose deletion fails, or
                            // that has no files, is still counted as processed.
                            if (deletedBytes > 0)
                                cacheSizeEstimateOfPurge -= deletedBytes;
                            // Keys are collected here and removed after the loop, because removing
                            // them from the set while iterating it would break the iterator.
                            processedKeys.add(cacheKey);
                        }

                        // record the reduced usage if anything was freed
                        if (cacheSizeEstimateOfPurge != updatedAccountSize) {
                            _accountCacheUsage.put(account.getUid(), cacheSizeEstimateOfPurge);
                            LOGGER.info("Cache cleanup: prev=" + updatedAccountSize + " new=" + cacheSizeEstimateOfPurge + " max=" + maxCacheLimit);
                        }

                        // drop the purged keys from the access-ordered list
                        sortedFiles.removeAll(processedKeys);

                        // add all the files deleted to the index update queue for later processing
                        enqueueSearchIndexDeletions(indexDeletions);
                        LOGGER.warn("Cache update: updatedAccountSize=" + cacheSizeEstimateOfPurge + " maxCacheLimit=" + maxCacheLimit + " entries=" + ((Set) _accountSortedFileList.get(account.getUid())).size());
                    } else {
                        // track history
                        ManagementConsoleManager.getInstance().addCacheUsage(account, updatedAccountSize, maxCacheVolumeForOperation);

                        // check if cache size has crossed a threshold, if so, produce a warning log message
                        checkCacheSize(account, cacheUsage.longValue(), updatedAccountSize);
                    }
                } catch (Exception ex) {
                    // Exceptions are caught and logged so that a failed update does not escape the
                    // task.
                    LOGGER.error(ex);
                }
            }
        });
    }

    private static boolean isCachedGetRequest(String fileName, Account account, String urlFromNameFile, AppConfig appConfig) {

        boolean result = false;
        CacheLookupKey key;
        try {
            key = new CacheLookupKey(account, urlFromNameFile, new HttpRequest("GET", urlFromNameFile), account.getUser(), appConfig);
            result = key.toString().equalsIgnoreCase(fileName);
        } catch (NoSuchAlgorithmException ex) {
            assert false;
        }
        return result;
    }

    /**
     * A key file is one whose extension is "responseheaders" in any letter case. A name without an
     * extension makes getFileExtension throw NotFoundException and is treated as not a key file.
     */
    private boolean isKeyFile(File file) {
        boolean val = false;
        try {
            String ext = FileHelper.getFileExtension(file.getName());
            val = ext.equalsIgnoreCase("responseheaders");
        } catch (NotFoundException e) {
        }
        return val;
    }

    /**
     * Returns true for any name that ends with none of ENTRY_IGNORE_SUFFIXES; the comparison is
     * case-sensitive.
     */
    private static boolean isUsageFile(File file) {
        for (String suffix : ENTRY_IGNORE_SUFFIXES)
            if (file.getName().endsWith(suffix))
                return false;
        return true;
    }

    /**
     * Creates the account's set on first use as a synchronized LinkedHashSet. It then removes and
     * re-adds each recent key so the key moves to the end: with [a, b, c] and recent {a}, the
     * order becomes [b, c, a], leaving the least recently accessed key first. Keys not yet present
     * are simply appended.
     */
    final void updateSortedFileList(int accountId, Set recentKeys) {
        Set existingKeys = (Set) _accountSortedFileList.get(accountId);
        if (existingKeys == null) {
            existingKeys = Collections.synchronizedSet(new LinkedHashSet());
            _accountSortedFileList.put(accountId, existingKeys);
        }
        Iterator iter = recentKeys.iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            existingKeys.remove(key);
            existingKeys.add(key);
        }
    }

    /**
     * Passing 0 as the previous size makes the check warn whenever current usage is above the warn
     * size, as is wanted after a fresh scan. Missing usage counts as zero.
     */
    public void checkCacheSize(Account account) {
        Long usage = (Long) _accountCacheUsage.get(account.getUid());
        if (usage == null)
            usage = Long.valueOf(0);
        checkCacheSize(account, 0, usage.longValue());
    }

    /**
     * @returns Map of pending index deletions
     */
    public Map dequeueSearchIndexDeletions() {
        // The pending map is handed to IndexBatch.dequeueIndexBatch, which produces the returned
        // batch.
        return new IndexBatch().dequeueIndexBatch(_indexDeletions);
    }

    /**
     * @returns Map of cache keys with pending index updates
     */
    public Map dequeueSearchIndexUpdate() {
        return new IndexBatch().dequeueIndexBatch(_cacheIndexInfo);
    }

    /**
     * Any existing order for these accounts is replaced by an empty set. The scan task then fills
     * each set and stores its usage one account after another, checking each against the warn
     * threshold.
     */
    public synchronized void enqueueBuildSortedCacheList(final Account[] accounts) {
        // make sure all accounts have an empty entry before we start any threads to fill them in.
        for (Account acct : accounts)
            _accountSortedFileList.put(acct.getUid(), Collections.synchronizedSet(new LinkedHashSet()));

        getThreadExecutor().execute(new Runnable() {
            public void run() {
                LOGGER.debug("Analyzing cache usage: " + Arrays.toString(accounts));
                try {
                    for (final Account account : accounts) {
                        createSortedFileList(account);
                        checkCacheSize(account);
                    }
                } catch (Throwable e) {
                    LOGGER.error(e);
                }
            }
        });
    }

    /**
     * Clears the building-index preference flag and saves it on the executor, so this runs after
     * every task already queued there.
     */
    public void enqueueIndexingComplete() {
        getThreadExecutor().execute(new Runnable() {
            public void run() {
                ManagerUtility.getActualPreference().setBuildingCacheIndex(false);
                try {
                    ManagerUtility.savePreferences(ManagerUtility.getActualPreference());
                    LOGGER.info("Reindexing complete");
                } catch (ObjectManagerException e) {
                    LOGGER.error("Error saving Preferences", e);
                }
            }
        });
    }

    /**
     * Sets the building-index flag and saves it on the same executor; enqueueIndexingComplete
     * later clears this flag.
     */
    public void enqueueReindexAccount(Account account) {
        getThreadExecutor().execute(new Runnable() {
            public void run() {
                ManagerUtility.getActualPreference().setBuildingCacheIndex(true);
                try {
                    ManagerUtility.savePreferences(ManagerUtility.getActualPreference());
                } catch (ObjectManagerException e) {
                    LOGGER.error("Error saving Preferences", e);
                }
            }
        });
    }

    /**
     * Queues an account-wide deletion keyed by the id's string form, e.g. "42" mapped to 42. A
     * later call with the same id replaces the entry.
     */
    public void enqueueSearchIndexDeletions(int accountId) {
        _indexDeletions.put(Integer.toString(accountId), new Integer(accountId));
    }

    /**
     * Each file is keyed by its absolute path, and putIfAbsent keeps a single entry for a path
     * that is queued more than once.
     */
    public void enqueueSearchIndexDeletions(List deletedFiles) {
        for (Iterator iter = deletedFiles.iterator(); iter.hasNext(); ) {
            File file = (File) iter.next();
            _indexDeletions.putIfAbsent(file.getAbsolutePath(), file.getAbsolutePath());
        }
    }

    /**
     * Entries are copied one by one, so a later update for the same key overwrites an earlier
     * pending one.
     */
    public void enqueueSearchIndexUpdate(Map changes) {
        for (Iterator iter = changes.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            _cacheIndexInfo.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Removes the files of one cache key and updates usage, the order and the index queue. Files
     * are found by a case-insensitive name-prefix match, but deletion looks up the key exactly as
     * given in the grouped files. If the key is not in the account's order, there is no list and
     * nothing is deleted. Because the key joins processedKeys on the first pass, the deletion runs
     * once no matter how many files match.
     */
    public void flushCacheFilesByLookupKey(final Account account, final String lookupKey) {
        // do all file queries on cache-cleaner thread
        getThreadExecutor().execute(new Runnable() {
            public void run() {
                if (lookupKey != null && account != null) {
                    try {
                        // begin cache traversal work
                        Set sortedFiles = (Set) _accountSortedFileList.get(account.getUid());
                        File rootDir = new File(CacheDir.getAcctCacheDir(account));
                        Long cacheUsage = (Long) _accountCacheUsage.get(account.getUid());
                        long previousAccountSize = cacheUsage == null ? 0L : cacheUsage.longValue();
                        long updatedAccountSize = previousAccountSize;
                        List processedKeys = new LinkedList();
                        final String lookupKeyToLower = lookupKey.toLowerCase();
                        // Only files directly inside the account directory are matched.
                        File[] filesToPurge = rootDir.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                return name.toLowerCase().startsWith(lookupKeyToLower);
                            }
                        });
                        if (filesToPurge != null && filesToPurge.length > 0) {
                            LinkedList indexDeletions = new LinkedList();
                            Map fileMap = buildFilesForKey(account, rootDir, sortedFiles);
                            for (File fileToPurge : filesToPurge) {
                                if (!processedKeys.contains(lookupKey)) {
                                    long deletedBytes = deleteFilesWithKey(lookupKey, rootDir, indexDeletions, (List) fileMap.get(lookupKey));
                                    if (deletedBytes > 0)
                                        updatedAccountSize -= deletedBytes;
                                    processedKeys.add(lookupKey);
                                }
                            }

                            // add all the files deleted to the index update queue for later processing
                            enqueueSearchIndexDeletions(indexDeletions);

                            // record the reduced usage if anything was freed
                            if (updatedAccountSize != previousAccountSize) {
                                _accountCacheUsage.put(account.getUid(), updatedAccountSize);
                                LOGGER.info("Purged acct" + account.getUid() + " files where lookupKey=" + lookupKey + " prev=" + previousAccountSize + " new=" + updatedAccountSize);
                            }

                            // drop the purged keys from the access-ordered list, then rebuild it
                            sortedFiles.removeAll(processedKeys);
                            LOGGER.warn("Cache update: updatedAccountSize=" + updatedAccountSize + " entries=" + ((Set) _accountSortedFileList.get(account.getUid())).size());
                            // After the purged keys are removed, the directory is rescanned so
                            // that the order and the usage total match what remains on disk. The
                            // rescan overwrites the usage stored above.
                            createSortedFileList(account);
                        }
                    } catch (Exception ex) {
                        LOGGER.error("Error flushing cache with lookupKey=" + lookupKey, ex);
                    }
                }
            }
        });
    }

    /**
     * Same flow as flushCacheFilesByLookupKey, but files are chosen by URLPatternFilesetFilter and
     * each matched file's name without its extension gives the key. processedKeys makes each key's
     * deletion run once, so two matched files sharing a key cause one deletion.
     */
    public void flushMatchingCacheFiles(final Account account, final String matchPattern) {
        // do all file queries on cache-cleaner thread
        getThreadExecutor().execute(new Runnable() {
            public void run() {
                if (matchPattern != null && account != null) {
                    try {
                        // begin cache traversal work
                        Set sortedFiles = (Set) _accountSortedFileList.get(account.getUid());
                        File rootDir = new File(CacheDir.getAcctCacheDir(account));
                        Long cacheUsage = (Long) _accountCacheUsage.get(account.getUid());
                        long previousAccountSize = cacheUsage == null ? 0L : cacheUsage.longValue();
                        long updatedAccountSize = previousAccountSize;
                        List processedKeys = new LinkedList();
                        URLPatternFilesetFilter filter = new URLPatternFilesetFilter(matchPattern, rootDir);
                        File[] filesToPurge = rootDir.listFiles(filter);
                        if (filesToPurge != null && filesToPurge.length > 0) {
                            LinkedList indexDeletions = new LinkedList();
                            Map fileMap = buildFilesForKey(account, rootDir, sortedFiles);
                            for (File fileToPurge : filesToPurge) {
                                String key = FileHelper.getFileNoExtension(fileToPurge);
                                if (!processedKeys.contains(key)) {
                                    long deletedBytes = deleteFilesWithKey(key, rootDir, indexDeletions, (List) fileMap.get(key));
                                    if (deletedBytes > 0)
                                        updatedAccountSize -= deletedBytes;
                                    processedKeys.add(key);
                                }
                            }

                            // add all the files deleted to the index update queue for later processing
                            enqueueSearchIndexDeletions(indexDeletions);

                            // record the reduced usage if anything was freed
                            if (updatedAccountSize != previousAccountSize) {
                                _accountCacheUsage.put(account.getUid(), updatedAccountSize);
                                LOGGER.info("Purged acct" + account.getUid() + " files matching pattern" + matchPattern + " prev=" + previousAccountSize + " new=" + updatedAccountSize);
                            }

                            // drop the purged keys from the access-ordered list, then rebuild it
                            sortedFiles.removeAll(processedKeys);
                            LOGGER.warn("Cache update: updatedAccountSize=" + updatedAccountSize + " entries=" + ((Set) _accountSortedFileList.get(account.getUid())).size());
                            createSortedFileList(account);
                        }
                    } catch (Exception ex) {
                        LOGGER.error("Error flushing cache with pattern" + matchPattern, ex);
                    }
                }
            }
        });
    }

    /**
     * Returns -1 for an account with no recorded usage, so callers can tell an account that was
     * never scanned from an empty cache.
     */
    public long getAccountCacheUsage(Account account) {
        Long usage = (Long) _accountCacheUsage.get(account.getUid());
        if (usage == null)
            return -1;
        return usage.longValue();
    }

    /**
     * @return count of accounts with current cache usage estimate
     */
    public int getAccountCount() {
        // Counts the accounts that have a usage entry, not the accounts in the order map.
        return _accountCacheUsage.size();
    }

    /**
     * Synchronized so that concurrent first calls create only one executor. Its single thread runs
     * every task one at a time, at priority Thread.MIN_PRIORITY + 2, which is 3.
     */
    synchronized public ExecutorService getThreadExecutor() {
        if (_threadExecutor == null)
            _threadExecutor = Executors.newSingleThreadExecutor(new PriorityThreadFactory("CacheCleaner", Thread.MIN_PRIORITY + 2));
        return _threadExecutor;
    }

    public Map get_accountCacheUsage() {
        // Returns the live map itself, so changes a caller makes are seen by the cleaner tasks.
        return _accountCacheUsage;
    }

    public Map get_accountSortedFileList() {
        // Returns the live map of per-account key orders, not a copy.
        return _accountSortedFileList;
    }

    /**
     * Purge the cache files for an Account.
     */
    public int purgeCache(final Account acct, boolean waitForPurge) {
        LOGGER.debug("PurgeCache: acct=" + acct);
        // The one-element array lets the task write the result, and -1 means the task has not
        // finished yet.
        final Integer[] result = new Integer[]{-1};
        Runnable cacheCleaner = new Runnable() {
            public void run() {
                synchronized (this) {
                    try {
                        // The result is the sum of the two purgeCacheDir return values, followed
                        // by a rescan and an account-wide index deletion.
                        result[0] = CacheDir.purgeCacheDir(acct, true);
                        result[0] += AccountDataFile.purgeCacheDir(acct, true);
                        createSortedFileList(acct);
                        enqueueSearchIndexDeletions(acct.getUid());
                    } catch (IllegalAccessException e) {
                        LOGGER.error("Error purging cache", e);
                    } finally {
                        // The finally block clamps a negative result to 0 so that a waiting
                        // caller's loop ends even after an error. notify runs while holding the
                        // task's own monitor, which is the one the caller waits on.
                        if (result[0] < 0)
                            result[0] = 0; // error condition
                        this.notify();
                    }
                }
            }
        };
        getThreadExecutor().execute(cacheCleaner);
        if (waitForPurge) {
            try {
                synchronized (cacheCleaner) {
                    // The loop handles a task that finished before wait was reached, and spurious
                    // wakeups. Without waiting, the return value is usually -1.
                    while (result[0] < 0)
                        cacheCleaner.wait();
                }
            } catch (InterruptedException e) {
                // After an interrupt, the current result is returned, which may still be -1.
                LOGGER.error("Interrupted waiting for cache purge: " + acct);
            }
        }
        return result[0];
    }

    /**
     * shutdownNow interrupts the running task and drops the queued ones. The wait is capped at 10
     * seconds, and an interrupt ends it early. Setting the field to null lets getThreadExecutor
     * start a new executor later.
     */
    public synchronized void stop() {
        if (_threadExecutor != null) {
            _threadExecutor.shutdownNow();
            try {
                _threadExecutor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            _threadExecutor = null;
        }
    }

    /**
     * The account is looked up by id on the caller's thread. If it cannot be found, the problem is
     * logged and the update is dropped, so those bytes are never added to usage.
     */
    public void updateCacheUsage(int accountId, Set recentFileAccesses, long recentCacheAddedBytes) {
        LOGGER.debug("Cache usage: acct=" + accountId + " amount=" + recentCacheAddedBytes + " files=" + recentFileAccesses);
        try {
            Account account = (Account) LocalAccountManager.getInstance().getFirst(new AccountManagerMatcher(accountId));

            // do all file queries on cache-cleaner thread
            enqueueCacheUpdate(account, recentFileAccesses, recentCacheAddedBytes);
        } catch (NotFoundException ex) {
            LOGGER.warn(ex);
        } catch (ObjectManagerException ex) {
            LOGGER.warn(ex);
        }
    }
}
