/*
 * Builds the cache and data-usage statistics used for display and export: per-account and
 * per-domain AcctDomain records, per-application domain maps, merged savings lists for several
 * time ranges, and XYSeries savings graphs. Most builders take a list or map, fold in rows from
 * the domain statistic database or from DataUsageIntermediateStorage's in-memory aggregates by
 * matching on stat source or domain, and return the same container. getPackagedStatistics chains
 * those builders in a fixed order into one mixed report list and fills summaryInfo with a device
 * and management-console summary. Instances share LOGGER, responseHashDataSource and
 * repeatResponsesByAccountRow between calls, so one instance's earlier calls shape later ones.
 */
package com.velledex.cacheengine.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseIntArray;

import com.velledex.androidproxylib.EditWifiConfig2_3;
import com.velledex.androidproxylib.EditWifiConfig3_0;
import com.velledex.androidproxylib.SQLite;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.MobolizeUserSettings;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.cache.CacheDir;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.datasources.DataSource;
import com.velledex.common.database.datasources.DomainStatisticDataSource;
import com.velledex.common.database.datasources.MonthlyStatisticDataSource;
import com.velledex.common.database.datasources.ResponseHashDataSource;
import com.velledex.common.database.datasources.TrackedResourceDataSource;
import com.velledex.common.database.datasources.UserStatisticDataSource;
import com.velledex.common.database.datasources.UserStatisticDataSourceAPI;
import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.database.rows.DomainRepeatCachableBytesRow;
import com.velledex.common.database.rows.DomainStatisticRow;
import com.velledex.common.database.rows.RepeatResponsesByAccountRow;
import com.velledex.common.database.rows.Row;
import com.velledex.common.database.rows.TopDomainRow;
import com.velledex.common.database.rows.TrackedResourceRow;
import com.velledex.common.datausage.Utils;
import com.velledex.manager.CacheUsage;
import com.velledex.manager.ManagerUtility;
import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;
import com.velledex.manager.datausage.intermediate.IntermediateStatisticAggregated;
import com.velledex.manager.datausage.intermediate.RequestStatisticAggregateKey;
import com.velledex.manager.servers.LocalAccountManager;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.UrlHelper;
import com.velverex.agent.messaging.model.ConnectionType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.achartengine.model.XYSeries;
import org.apache.log4j.Logger;

/**
 * User Statistics reporting class
 */

@SuppressWarnings("rawtypes")
public class StatisticsReport {
	/**
	 * Not final: getPackagedStatistics replaces it with the logger it is given, so every later
	 * call on the same instance logs there as well.
	 */
	private Logger LOGGER = MoboLogger.INSTANCE.getLogger(StatisticsReport.class.getName());
	/**
	 * Assigned only at the very end of getPackagedStatistics with the version, device, identifier,
	 * phone status and management-console lines; it stays null, or keeps an older report, until
	 * that method completes without throwing.
	 */
	public String summaryInfo;
	public static final String STAT_REPORT_NAME = "cfStats.txt";
	/**
	 * As the si argument of humanReadableByteCount, true selects 1000-based units with a lowercase
	 * "k" prefix.
	 */
	public static final Boolean UNITS = true; // 1000 Units or 1024 Units
	/**
	 * Type tags passed to setType: DOMAIN marks records built from domain statistics, while ACCT
	 * marks records built from cache accounts or domains found in the account map.
	 */
	public static final String DOMAIN = "(d) ";
	public static final String ACCT = "(a) ";
	protected final ArrayList usageList = new ArrayList();
	/**
	 * Reassigned by both addAccounts and getPackagedStatistics; addAccounts opens it and closes it
	 * again in its own finally block, so it is open only during that call.
	 */
	protected ResponseHashDataSource responseHashDataSource;
	/**
	 * Overwritten for each account in addAccounts, so afterwards it holds the last row read, or
	 * its previous value when every lookup failed or was skipped.
	 */
	protected RepeatResponsesByAccountRow repeatResponsesByAccountRow = null;

	/**
	 * <p>
	 * Output the statistics report for troubleshooting purposes
	 * </p>
	 * 
	 * @param outputDir
	 *            the folder to write to,
	 * @param fileName
	 *            the file to output to
	 * @param reportDataList
	 *            the data
	 */
	public static void doSaveStatsReport(File outputDir, String fileName,
			ArrayList reportDataList, Logger logger) {
		// Creates or truncates outputDir/fileName and writes each element followed by "\n"; an
		// IOException is logged to the given logger and not rethrown, so the caller cannot tell
		// success from failure and a partial file may remain.
		try {
			File statsReport = new File(outputDir, fileName);
			FileWriter statsWriter = new FileWriter(statsReport);
			BufferedWriter out = new BufferedWriter(statsWriter);
			for (Iterator iterator = reportDataList.iterator(); iterator
					.hasNext();) {
				// Every element must be a String: any other type fails this cast with a
				// ClassCastException, which the IOException handler does not catch.
				String textLine = (String) iterator.next();
				out.write(textLine + "\n");
			}
			out.close();
		} catch (IOException e) {
			logger.error("Exporting stat Report", e);
		}
	}

	/**
	 * Initialize series of points for the time series graph with a configurable
	 * number so the object is not null on draw calls when there are no data
	 * points.
	 * 
	 */
	public static XYSeries getEmptyXYSeries(String seriesName, int initialValue) {
		// Points are seeded as (0,0), (1,0) ... (initialValue-1,0), so index j and x value j
		// coincide; the savings methods rely on that when they replace point j in place. An
		// initialValue of 0 or less yields an empty series.
		XYSeries seriesA = new XYSeries(seriesName);
		for (int j = 0; j < initialValue; j++) {
			seriesA.add(j, 0);
		}
		return seriesA;
	}

	/**
	 * Convert bytes to a human readable format using 1000 or 1024 units
	 * 
	 * @param bytes
	 * @param si
	 * @return
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		// The prefix index is the floor of log base unit of bytes. Example: 1536 with si false
		// gives unit 1024, exp 1, prefix "K" and "1.5 KB"; with si true exp is 1, prefix "k" and
		// "1.5 kB". Values below the unit, negatives included, print as plain bytes such as "999
		// B".
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// exp is at least 1 here because bytes is at least unit, and the prefix strings end at E,
		// which is enough for the largest long with either unit since it yields exp 6 at most.
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
		// String.format uses the default locale, so the decimal separator follows the device
		// settings, for example "1,5 KB" in some locales.
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * library class connect to Account database and populate the AcctDomain
	 * class with results
	 * 
	 * @param domainList
	 */
	protected List addAccounts(List domainList, Context context) {
		// Tracks whether the open succeeded so that repeat-response lookups and the final close
		// are skipped when it failed; all other account data is still collected.
		boolean responseHashDBOpened = false;
		responseHashDataSource = new ResponseHashDataSource(context);
		try {
			responseHashDataSource.open();
			responseHashDBOpened = true;
		} catch (DBException e) {
			LOGGER.error("Opening ResponseHashDataSource",
					e);
		}
		try {
			// Counts cached files per account uid from CacheUsage's account-sorted file list; the
			// unchecked cast below assumes that map holds Integer uid keys and sets of files.
			int size = CacheUsage.INSTANCE.get_accountSortedFileList().size();
			// SparseIntArray keeps its keys sorted, so the loop below visits uids in ascending
			// order, which fixes the order entries are appended to domainList.
			SparseIntArray cachedFileNum = new SparseIntArray(size);
			for (Map.Entry<Integer, Set<File>> entry : ((Map<Integer, Set<File>>) CacheUsage.INSTANCE
					.get_accountSortedFileList()).entrySet()) {
				cachedFileNum.put(entry.getKey(), entry.getValue().size());
			}
			// Get Accounts by uid
			Map<Integer, Account> accounts = new HashMap<Integer, Account>();
			// Both handlers only log: if loading fails the map stays empty or partial, and uids
			// without a loaded Account are skipped below, so the method returns fewer entries
			// rather than failing.
			try {
				for (Account account : LocalAccountManager.getInstance().getAll()) {
					accounts.put(account.getUid(), account);
				}
			} catch (ObjectManagerException e) {
				LOGGER.error("Error getting accounts", e);
			} catch (Throwable e) {
				LOGGER.error("Error getting accounts", e);
			}
			for (int i = 0; i < cachedFileNum.size(); i++) {
				final int uid = cachedFileNum.keyAt(i);
				Integer files = cachedFileNum.get(uid);

				AcctDomain acctDomain;
				acctDomain = new AcctDomain();
				acctDomain.setType(ACCT);
				acctDomain.setFiles(files);
				// Only uids with a loaded Account produce an entry; a uid that has cached files
				// but no Account is dropped from the report.
				final Account account = accounts.get(uid);
				if (account != null) {
					acctDomain.setUrl(account.getUrl());
					acctDomain
							.setBytesCache(account.getStats().getBytesCache());
					// The account's total bytes seed bytes, non-SSL bytes and cachable-in bytes
					// alike, while bytesCache, objects and timing figures come straight from the
					// account's stats.
					acctDomain.setBytes(account.getStats().getBytes());
					acctDomain.incrementBytesNonSSL(account.getStats()
							.getBytes());
					acctDomain.incrementBytesInCachable(account.getStats()
							.getBytes());
					acctDomain.setObjects(account.getStats().getObjects());
					acctDomain.setRequestsFromCache(account.getStats()
							.getObjectsCache());
					acctDomain.setObjectsMillis(account.getStats()
							.getObjectsMillis());
					acctDomain.setObjectsMillisNetwork(account.getStats()
							.getObjectsMillisNetwork());
					// Get Account folder size
					final String acctDirStr = CacheDir.getAcctCacheDir(account
							.getUid());
					File acctDir = new File(acctDirStr);
					if (acctDir.exists() && acctDir.isDirectory()) {
						// FileAdder accepts nothing, so listFiles returns an empty array; the call
						// is made only for its side effect of adding each direct child's length to
						// the account's directory size. Subdirectories are not walked.
						acctDir.listFiles(new FileAdder(acctDomain));
					}
					if (responseHashDBOpened) {
						try {
							// NotFoundException is logged at debug level and DBException as an
							// error; either way the repeat fields keep their defaults and the
							// account is still added to domainList below.
							repeatResponsesByAccountRow = responseHashDataSource
									.selectByAccount(uid);
							acctDomain
									.setRepeatResponseTotalBytes(repeatResponsesByAccountRow
											.getRepeatResponseTotalBytes());
							acctDomain
									.setRepeatResponseTotalCount(repeatResponsesByAccountRow
											.getRepeatResponseTotalCount());
						} catch (DBException e) {
							LOGGER.error(
									"Selecting repeatResponsesByAccountRow for Account: "
											+ uid, e);
						} catch (NotFoundException e) {
							LOGGER.debug("NotFoundException: ", e);
						}
					}		
					domainList.add(acctDomain);
				}

			}
		} finally {
			// Closed only when the open succeeded, including when the loop above throws.
			if (responseHashDBOpened) {
				responseHashDataSource.close();
			}
		}
		return domainList;
	}

	/**
	 * library class connect to Stat Source database and populate the AcctDomain
	 * class with results
	 * 
	 * @param domainList
	 */
	protected List addAppNameFromDomainsDb(List domainList, Context context) {
		// Each row is folded into the entry whose stat source equals the row's; when none exists a
		// new DOMAIN entry is built and appended at the end, so later rows for the same stat
		// source find and extend it.
		DomainStatisticDataSource dataSource = new DomainStatisticDataSource(
				context);
		try {
			dataSource.open();
			List<DomainStatisticRow> statList = dataSource.selectAll();
			for (Iterator iterator2 = statList.iterator(); iterator2.hasNext();) {
				DomainStatisticRow row = (DomainStatisticRow) iterator2.next();
				// Rows without a stat source are skipped, which keeps null away from
				// findAppnameMatch and leaves them out of the per-app figures.
				if (row.getStatSource() == null)
					continue;
				int index = findAppnameMatch(row.getStatSource(), domainList);
				boolean acctDomNull = index == -1;
				AcctDomain acctDomain;
				if (acctDomNull) {
					acctDomain = new AcctDomain();
					acctDomain.setType(DOMAIN);
				} else {
					acctDomain = (AcctDomain) domainList.get(index);
				}
				// Inbound bytes go to exactly one connection bucket: WIFI, CELLULAR, ROAMING, or
				// the other bucket for any remaining type including null; the cache share goes to
				// the matching cache bucket.
				if (row.getConnectionType() == ConnectionType.WIFI) {
					acctDomain.incrementBytesInWifi(row.getBytesInTotal());
					acctDomain.incrementBytesInWifiCache(row
							.getBytesInFromCache());
				} else if (row.getConnectionType() == ConnectionType.CELLULAR) {
					acctDomain.incrementBytesInCellular(row
							.getBytesInTotal());
					acctDomain.incrementBytesInCellularCache(row
							.getBytesInFromCache());
				} else if (row.getConnectionType() == ConnectionType.ROAMING) {
					acctDomain
							.incrementBytesInRoaming(row.getBytesInTotal());
					acctDomain.incrementBytesInRoamingCache(row
							.getBytesInFromCache());
				} else {
					acctDomain.incrementBytesInOther(row.getBytesInTotal());
					acctDomain.incrementBytesInOtherCache(row
							.getBytesInFromCache());
				}
				// Stat source name is overwritten on every row, so the last row for a stat source
				// decides the name shown.
				acctDomain.setStatSource(row.getStatSource());
				acctDomain.setStatSourceName(row.getStatSourceName());
				acctDomain.incrementBytesInCachable(row.getBytesInCachable());
				acctDomain.incrementBytesOutCachable(row.getBytesOutCachable());
				acctDomain.incrementBytesOutFromCache(row
						.getBytesOutFromCache());
				acctDomain.incrementBytesInFromCache(row.getBytesInFromCache());
				acctDomain.incrementBytesInTotal(row.getBytesInTotal());
				acctDomain.incrementBytesOutTotal(row.getBytesOutTotal());
				// SSL and non-SSL counters split bytesInTotal by the row's tunnelled flag, so
				// their sum equals the inbound total added here.
				if (row.isTunnelled())
					acctDomain.incrementBytesSSL(row.getBytesInTotal());
				else
					acctDomain.incrementBytesNonSSL(row.getBytesInTotal());
				acctDomain.incrementRequests(row.getRequests());
				acctDomain.incrementRequestsFromCache(row
						.getRequestsServedFromCache());
				acctDomain.incrementRequestsCachable(row.getRequestsCachable());
				acctDomain
						.incrementBytesInFromNetworkChunkedProcessed(row
								.getBytesInFromNetworkChunkedProcessed());
				acctDomain.incrementResponsesChunkedProcessed(row
						.getResponsesChunkedProcessed());
				acctDomain.incrementOriginalContentLengthFromNetwork(row
						.getOriginalContentLengthFromNetwork());
				acctDomain.incrementCompressedContentLengthFromNetwork(row
						.getCompressedContentLengthFromNetwork());
				acctDomain.incrementCompressedRequestsTotal(row
						.getCompressedRequestsTotal());
				acctDomain
						.incrementCompressedRequestsLargerThanOriginal(row
								.getCompressedRequestsLargerThanOriginal());
				if (acctDomNull)
					domainList.add(acctDomain);
			}
		} catch (DBException e) {
			LOGGER.error("Gathering stats for DomainStatisticDataSource",
					e);
		}
		dataSource.close();
		return domainList;
	}

	/**
	 * library class to get AcctDomain objects created by mobolize and pulling
	 * out Stat Source names (application name) and useful stats which are
	 * loaded on the main data usage screen
	 * 
	 * @param domainList
	 * @return
	 */
	protected List addAppNameFromDomainsMemory(List domainList) {
		// Each key carries stat source, referer domain, connection type and several flags, and
		// maps to a list of aggregated entries that are all applied to one AcctDomain.
		Map<RequestStatisticAggregateKey, List<IntermediateStatisticAggregated>> domainAggregatedStats = DataUsageIntermediateStorage.INSTANCE
				.getDomainAggregatedStats();
		for (Iterator iterator = domainAggregatedStats.keySet().iterator(); iterator
				.hasNext();) {
			RequestStatisticAggregateKey key = (RequestStatisticAggregateKey) iterator
					.next();
			if (key.getStatSource() == null)
				continue;
			boolean acctDomNull;
			int index = findAppnameMatch(key.getStatSource(), domainList);
			acctDomNull = index == -1;
			AcctDomain acctDomain;
			if (acctDomNull) {
				acctDomain = new AcctDomain();
				acctDomain.setType(DOMAIN);
			} else {
				acctDomain = (AcctDomain) domainList.get(index);
				acctDomNull = false;
			}
			acctDomain.setStatSource(key.getStatSource());
			acctDomain.setStatSourceName(key.getStatSourceName());
			// Referer domain is overwritten per key, so an entry shared by several keys keeps the
			// last key's referer.
			acctDomain.setRefererDomain(key.getRefererDomain());
			for (Iterator iterator1 = ((List) domainAggregatedStats.get(key))
					.iterator(); iterator1.hasNext();) {
				IntermediateStatisticAggregated aggregated = (IntermediateStatisticAggregated) iterator1
						.next();
				// In-memory aggregates split bytes into network and cache parts, so totals are
				// their sum. Example: 800 from network and 200 from cache add 1000 to bytesInTotal
				// and, on WIFI, 1000 to the Wi-Fi total and 200 to the Wi-Fi cache bucket.
				acctDomain.incrementBytesInTotal(aggregated
						.getBytesInFromNetwork()
						+ aggregated.getBytesInFromCache());
				acctDomain.incrementBytesOutTotal(aggregated
						.getBytesOutFromNetwork()
						+ aggregated.getBytesOutFromCache());
				acctDomain.incrementRequests(aggregated.getRequests());
				acctDomain.incrementRequestsFromCache(aggregated
						.getRequestsServedFromCache());
				acctDomain
						.incrementOriginalContentLengthFromNetwork(aggregated
								.getOriginalContentLengthFromNetwork());
				acctDomain
						.incrementCompressedContentLengthFromNetwork(aggregated
								.getCompressedContentLengthFromNetwork());
				acctDomain.incrementCompressedRequestsTotal(aggregated
						.getCompressedRequests());
				acctDomain
						.incrementCompressedRequestsLargerThanOriginal(aggregated
								.getCompressedRequestsLargerThanOriginal());
				if (key.getConnectionType() == ConnectionType.WIFI) {
					acctDomain.incrementBytesInWifi(aggregated
							.getBytesInFromNetwork()
							+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesInWifiCache(aggregated
							.getBytesInFromCache());
				} else if (key.getConnectionType() == ConnectionType.CELLULAR) {
					acctDomain.incrementBytesInCellular(aggregated
							.getBytesInFromNetwork()
							+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesInCellularCache(aggregated
							.getBytesInFromCache());
				} else if (key.getConnectionType() == ConnectionType.ROAMING) {
					acctDomain.incrementBytesInRoaming(aggregated
							.getBytesInFromNetwork()
							+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesInRoamingCache(aggregated
							.getBytesInFromCache());
				} else {
					acctDomain.incrementBytesInOther(aggregated
							.getBytesInFromNetwork()
							+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesInOtherCache(aggregated
							.getBytesInFromCache());
				}
				// Tunnelled keys only add SSL bytes; bytes served from cache and cachable figures
				// are recorded only for non-tunnelled keys, and cachable ones only when the key is
				// also cacheable.
				if (key.isTunnelled()) {
					acctDomain
							.incrementBytesSSL(aggregated
									.getBytesInFromNetwork()
									+ aggregated.getBytesInFromCache());
				} else {
					acctDomain
							.incrementBytesNonSSL(aggregated
									.getBytesInFromNetwork()
									+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesOutFromCache(aggregated
							.getBytesOutFromCache());
					acctDomain.incrementBytesInFromCache(aggregated
							.getBytesInFromCache());
					if (key.isCacheable()) {
						acctDomain.incrementBytesInCachable(aggregated
								.getBytesInFromNetwork()
								+ aggregated.getBytesInFromCache());
						acctDomain.incrementBytesOutCachable(aggregated
								.getBytesOutFromNetwork()
								+ aggregated.getBytesOutFromCache());
						acctDomain.incrementRequestsCachable(aggregated
								.getRequests());
					}
				}
				// For chunk-processed keys, the network bytes and every request of the aggregate
				// count as chunk-processed.
				if (key.isBytesInFromNetworkChunkedProcessed()) {
					acctDomain.incrementBytesInFromNetworkChunkedProcessed(aggregated
							.getBytesInFromNetwork());
					acctDomain.incrementResponsesChunkedProcessed(aggregated
							.getRequests());
				}
			}
			// Appended only after every aggregate of the key is applied, so findAppnameMatch sees
			// it for later keys with the same stat source.
			if (acctDomNull)
				domainList.add(acctDomain);
		}
		return domainList;
	}

	/**
	 * library class to get AcctDomain from Domain statistics which is loaded on
	 * the Website Domains details screen
	 * 
	 * @param domainList
	 * @param appDomains
	 * @param context
	 * @return
	 */
	protected List addDomainsDb(List domainList, HashMap appDomains,
			Context context) {
		// Lookup is in appDomains, keyed by domain, not in domainList: a domain that belongs to an
		// account updates that account's AcctDomain in place and is not added here, while any
		// other row creates a new DOMAIN entry. Several rows for one domain, such as one per
		// connection type, therefore yield several entries, which consolidatedDomains merges
		// later.
		boolean acctDomNull;
		AcctDomain acctDomain;
		DomainStatisticDataSource dataSource = new DomainStatisticDataSource(
				context);
		try {
			dataSource.open();
			List<DomainStatisticRow> statList = dataSource.selectAll();
			for (Iterator iterator = statList.iterator(); iterator.hasNext();) {
				DomainStatisticRow row = (DomainStatisticRow) iterator.next();
				acctDomain = (AcctDomain) appDomains.get(row.getDomain());
				acctDomNull = acctDomain == null;
				if (acctDomain == null) {
					acctDomain = new AcctDomain();
					acctDomain.setType(DOMAIN);
					acctDomain.setUrl(row.getDomain());
				}
				if (row.getConnectionType() == ConnectionType.WIFI) {
					acctDomain.incrementBytesInWifi(row.getBytesInTotal());
					acctDomain.incrementBytesInWifiCache(row
							.getBytesInFromCache());
				} else if (row.getConnectionType() == ConnectionType.CELLULAR) {
					acctDomain.incrementBytesInCellular(row.getBytesInTotal());
					acctDomain.incrementBytesInCellularCache(row
							.getBytesInFromCache());
				} else if (row.getConnectionType() == ConnectionType.ROAMING) {
					acctDomain.incrementBytesInRoaming(row.getBytesInTotal());
					acctDomain.incrementBytesInRoamingCache(row
							.getBytesInFromCache());
				} else {
					acctDomain.incrementBytesInOther(row.getBytesInTotal());
					acctDomain.incrementBytesInOtherCache(row
							.getBytesInFromCache());
				}
				acctDomain.setDomain(row.getDomain());
				acctDomain.incrementBytesInCachable(row.getBytesInCachable());
				acctDomain.incrementBytesOutCachable(row.getBytesOutCachable());
				acctDomain.incrementBytesOutFromCache(row
						.getBytesOutFromCache());
				acctDomain.incrementBytesInFromCache(row.getBytesInFromCache());
				// bytesCache counts both directions served from cache: a row with 300 bytes in and
				// 50 bytes out from cache adds 350.
				acctDomain.incrementBytesCache(row.getBytesInFromCache()
						+ row.getBytesOutFromCache());
				acctDomain.incrementBytesInTotal(row.getBytesInTotal());
				acctDomain.incrementBytesOutTotal(row.getBytesOutTotal());
				if (row.isTunnelled())
					acctDomain.incrementBytesSSL(row.getBytesInTotal());
				else
					acctDomain.incrementBytesNonSSL(row.getBytesInTotal());
				acctDomain.incrementRequests(row.getRequests());
				acctDomain.incrementRequestsFromCache(row
						.getRequestsServedFromCache());
				acctDomain.incrementRequestsCachable(row.getRequestsCachable());
				acctDomain
						.incrementBytesInFromNetworkChunkedProcessed(row
								.getBytesInFromNetworkChunkedProcessed());
				acctDomain.incrementResponsesChunkedProcessed(row
						.getResponsesChunkedProcessed());
				acctDomain.incrementOpenConnectionCount(row
						.getOpenConnectionCount());
				acctDomain.incrementOpenConnectionDuration(row
						.getOpenConnectionDuration());
				acctDomain.incrementOriginalContentLengthFromNetwork(row
						.getOriginalContentLengthFromNetwork());
				acctDomain.incrementCompressedContentLengthFromNetwork(row
						.getCompressedContentLengthFromNetwork());
				acctDomain.incrementCompressedRequestsTotal(row
						.getCompressedRequestsTotal());
				acctDomain
						.incrementCompressedRequestsLargerThanOriginal(row
								.getCompressedRequestsLargerThanOriginal());
				if (acctDomNull)
					domainList.add(acctDomain);
			}
		} catch (DBException e) {
			LOGGER.error("Gathering stats for DomainStatisticDataSource",
					e);
		} finally {
			// The close runs in finally, so the source is released after a logged DBException as
			// well.
			dataSource.close();
		}
		return domainList;
	}

	/**
	 * Builds a two-level map from stat source name, with null filed under "Unknown", to a HashMap
	 * from domain to AcctDomain. An entry is created the first time a name and domain pair is seen
	 * and updated in place by later rows, so one entry sums all connection types; no re-put is
	 * needed because the stored objects are mutated directly.
	 */
	protected TreeMap addDomainsDbByAppName(TreeMap appNameDomains,
			HashMap appDomains, Context context) {
		DomainStatisticDataSource dataSource = new DomainStatisticDataSource(
				context);
		try {
			dataSource.open();
			List<DomainStatisticRow> statList = dataSource.selectAll();
			for (Iterator iterator = statList.iterator(); iterator.hasNext();) {
				DomainStatisticRow row = (DomainStatisticRow) iterator.next();
				String statName = row.getStatSourceName();
				if (statName == null)
					statName = "Unknown";
				boolean insertAppName = true;
				// Lookups use the outer TreeMap's comparator, so with the case-insensitive
				// comparator from getPackagedStatistics, names that differ only by case share one
				// inner map.
				HashMap domainList = (HashMap) appNameDomains.get(statName);
				if (domainList == null)
					domainList = new HashMap();
				else
					insertAppName = false;
				// acctMatch is true when the entry is new and must be put into the inner map once
				// it is filled.
				boolean acctMatch = false;
				AcctDomain acctDomain = (AcctDomain) domainList.get(row
						.getDomain());
				if (acctDomain == null) {
					acctDomain = new AcctDomain();
					acctMatch = true;
				}
				// Type is reset on every row: ACCT when the domain is a key in appDomains,
				// otherwise DOMAIN.
				if (appDomains.get(row.getDomain()) != null)
					acctDomain.setType(ACCT);
				else
					acctDomain.setType(DOMAIN);
				if (row.getConnectionType() == ConnectionType.WIFI) {
					acctDomain.incrementBytesInWifi(row.getBytesInTotal());
					acctDomain.incrementBytesInWifiCache(row
							.getBytesInFromCache());
				} else if (row.getConnectionType() == ConnectionType.CELLULAR) {
					acctDomain.incrementBytesInCellular(row.getBytesInTotal());
					acctDomain.incrementBytesInCellularCache(row
							.getBytesInFromCache());
				} else if (row.getConnectionType() == ConnectionType.ROAMING) {
					acctDomain.incrementBytesInRoaming(row.getBytesInTotal());
					acctDomain.incrementBytesInRoamingCache(row
							.getBytesInFromCache());
				} else {
					acctDomain.incrementBytesInOther(row.getBytesInTotal());
					acctDomain.incrementBytesInOtherCache(row
							.getBytesInFromCache());
				}
				acctDomain.setDomain(row.getDomain());
				acctDomain.incrementBytesInCachable(row.getBytesInCachable());
				acctDomain.incrementBytesOutCachable(row.getBytesOutCachable());
				acctDomain.incrementBytesOutFromCache(row
						.getBytesOutFromCache());
				acctDomain.incrementBytesInFromCache(row.getBytesInFromCache());
				acctDomain.incrementBytesInTotal(row.getBytesInTotal());
				acctDomain.incrementBytesOutTotal(row.getBytesOutTotal());
				if (row.isTunnelled())
					acctDomain.incrementBytesSSL(row.getBytesInTotal());
				else
					acctDomain.incrementBytesNonSSL(row.getBytesInTotal());
				acctDomain.incrementRequests(row.getRequests());
				acctDomain.incrementRequestsFromCache(row
						.getRequestsServedFromCache());
				acctDomain.incrementRequestsCachable(row.getRequestsCachable());
				acctDomain
						.incrementBytesInFromNetworkChunkedProcessed(row
								.getBytesInFromNetworkChunkedProcessed());
				acctDomain.incrementResponsesChunkedProcessed(row
						.getResponsesChunkedProcessed());
				acctDomain.incrementOpenConnectionCount(row
						.getOpenConnectionCount());
				acctDomain.incrementOpenConnectionDuration(row
						.getOpenConnectionDuration());
				acctDomain.incrementOriginalContentLengthFromNetwork(row
						.getOriginalContentLengthFromNetwork());
				acctDomain.incrementCompressedContentLengthFromNetwork(row
						.getCompressedContentLengthFromNetwork());
				acctDomain.incrementCompressedRequestsTotal(row
						.getCompressedRequestsTotal());
				acctDomain
						.incrementCompressedRequestsLargerThanOriginal(row
								.getCompressedRequestsLargerThanOriginal());
				if (acctMatch)
					domainList.put(row.getDomain(), acctDomain);
				if (insertAppName)
					appNameDomains.put(statName, domainList);
			}
		} catch (DBException e) {
			LOGGER.error("Gathering stats for DomainStatisticDataSource",
					e);
		} finally {
			dataSource.close();
		}
		return appNameDomains;
	}

	/**
	 * Matches each in-memory key with findDomainMatch, which also compares account URLs, so memory
	 * figures land on database or account entries already in the list; unmatched domains are
	 * appended as new DOMAIN entries with the domain as URL.
	 */
	protected List addDomainsMemory(List domainList) {
		Map<RequestStatisticAggregateKey, List<IntermediateStatisticAggregated>> domainAggregatedStats = DataUsageIntermediateStorage.INSTANCE
				.getDomainAggregatedStats();
		for (Iterator iterator = domainAggregatedStats.keySet().iterator(); iterator
				.hasNext();) {
			RequestStatisticAggregateKey key = (RequestStatisticAggregateKey) iterator
					.next();
			boolean acctDomNull;
			int index = findDomainMatch(key.getDomain(), domainList);
			acctDomNull = index == -1;
			AcctDomain acctDomain;
			if (acctDomNull) {
				acctDomain = new AcctDomain();
				acctDomain.setType(DOMAIN);
				acctDomain.setUrl(key.getDomain());
			} else {
				acctDomain = (AcctDomain) domainList.get(index);
				acctDomNull = false;
			}
			// setDomain also runs for entries matched by URL, giving them the key's domain string,
			// which consolidatedDomains later uses as its merge key.
			acctDomain.setDomain(key.getDomain());
			for (Iterator iterator1 = ((List) domainAggregatedStats.get(key))
					.iterator(); iterator1.hasNext();) {
				IntermediateStatisticAggregated aggregated = (IntermediateStatisticAggregated) iterator1
						.next();
				acctDomain.incrementBytesInTotal(aggregated
						.getBytesInFromNetwork()
						+ aggregated.getBytesInFromCache());
				acctDomain.incrementBytesOutTotal(aggregated
						.getBytesOutFromNetwork()
						+ aggregated.getBytesOutFromCache());
				acctDomain.incrementRequests(aggregated.getRequests());
				acctDomain.incrementRequestsFromCache(aggregated
						.getRequestsServedFromCache());
				acctDomain
						.incrementOriginalContentLengthFromNetwork(aggregated
								.getOriginalContentLengthFromNetwork());
				acctDomain
						.incrementCompressedContentLengthFromNetwork(aggregated
								.getCompressedContentLengthFromNetwork());
				acctDomain.incrementCompressedRequestsTotal(aggregated
						.getCompressedRequests());
				acctDomain
						.incrementCompressedRequestsLargerThanOriginal(aggregated
								.getCompressedRequestsLargerThanOriginal());
				if (key.getConnectionType() == ConnectionType.WIFI) {
					acctDomain.incrementBytesInWifi(aggregated
							.getBytesInFromNetwork()
							+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesInWifiCache(aggregated
							.getBytesInFromCache());
				} else if (key.getConnectionType() == ConnectionType.CELLULAR) {
					acctDomain.incrementBytesInCellular(aggregated
							.getBytesInFromNetwork()
							+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesInCellularCache(aggregated
							.getBytesInFromCache());
				} else if (key.getConnectionType() == ConnectionType.ROAMING) {
					acctDomain.incrementBytesInRoaming(aggregated
							.getBytesInFromNetwork()
							+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesInRoamingCache(aggregated
							.getBytesInFromCache());
				} else {
					acctDomain.incrementBytesInOther(aggregated
							.getBytesInFromNetwork()
							+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesInOtherCache(aggregated
							.getBytesInFromCache());
				}
				if (key.isTunnelled()) {
					acctDomain
							.incrementBytesSSL(aggregated
									.getBytesInFromNetwork()
									+ aggregated.getBytesInFromCache());
				} else {
					acctDomain
							.incrementBytesNonSSL(aggregated
									.getBytesInFromNetwork()
									+ aggregated.getBytesInFromCache());
					// Only non-tunnelled keys add to bytesCache, as bytes in plus bytes out served
					// from cache, in line with addDomainsDb.
					acctDomain.incrementBytesCache(aggregated
							.getBytesInFromCache()
							+ aggregated.getBytesOutFromCache());
					acctDomain.incrementBytesOutFromCache(aggregated
							.getBytesOutFromCache());
					acctDomain.incrementBytesInFromCache(aggregated
							.getBytesInFromCache());
					if (key.isCacheable()) {
						acctDomain.incrementBytesInCachable(aggregated
								.getBytesInFromNetwork()
								+ aggregated.getBytesInFromCache());
						acctDomain.incrementBytesOutCachable(aggregated
								.getBytesOutFromNetwork()
								+ aggregated.getBytesOutFromCache());
						acctDomain.incrementRequestsCachable(aggregated
								.getRequests());
					}
				}
				if (key.isBytesInFromNetworkChunkedProcessed()) {
					acctDomain.incrementBytesInFromNetworkChunkedProcessed(aggregated
							.getBytesInFromNetwork());
					acctDomain.incrementResponsesChunkedProcessed(aggregated
							.getRequests());
				}
				// Connection counts and durations are summed for every aggregate whatever its
				// tunnelling or cacheability.
				acctDomain.incrementOpenConnectionCount(aggregated
						.getOpenConnectionCount());
				acctDomain.incrementOpenConnectionDuration(aggregated
						.getOpenConnectionDuration());
			}

			if (acctDomNull)
				domainList.add(acctDomain);
		}
		return domainList;
	}

	/**
	 * Fills the same two-level app-name map as addDomainsDbByAppName from the in-memory
	 * aggregates; new entries here are always typed DOMAIN, and entries created by the database
	 * pass keep the type they were given there.
	 */
	protected TreeMap addDomainsMemoryByAppName(TreeMap appNameDomains,
			Context context) {
		String statSourceName;
		Map<RequestStatisticAggregateKey, List<IntermediateStatisticAggregated>> domainAggregatedStats = DataUsageIntermediateStorage.INSTANCE
				.getDomainAggregatedStats();
		for (Iterator iterator = domainAggregatedStats.keySet().iterator(); iterator
				.hasNext();) {
			RequestStatisticAggregateKey key = (RequestStatisticAggregateKey) iterator
					.next();
			statSourceName = key.getStatSourceName();
			if (statSourceName == null)
				statSourceName = "Unknown";
			boolean insertAppName = true;
			HashMap domainList = (HashMap) appNameDomains.get(statSourceName);
			if (domainList == null)
				domainList = new HashMap();
			else
				insertAppName = false;
			boolean acctMatch = false;
			// A key with a null domain is stored under the null key, which HashMap permits, so all
			// such keys of one app share one entry.
			AcctDomain acctDomain = (AcctDomain) domainList.get(key.getDomain());
			if (acctDomain == null) {
				acctDomain = new AcctDomain();
				acctDomain.setType(DOMAIN);
				acctMatch = true;
			}
			for (Iterator iterator1 = ((List) domainAggregatedStats.get(key))
					.iterator(); iterator1.hasNext();) {
				IntermediateStatisticAggregated aggregated = (IntermediateStatisticAggregated) iterator1
						.next();
				acctDomain.incrementBytesInTotal(aggregated
						.getBytesInFromNetwork()
						+ aggregated.getBytesInFromCache());
				acctDomain.incrementBytesOutTotal(aggregated
						.getBytesOutFromNetwork()
						+ aggregated.getBytesOutFromCache());
				acctDomain.incrementRequests(aggregated.getRequests());
				acctDomain.incrementRequestsFromCache(aggregated
						.getRequestsServedFromCache());
				acctDomain
						.incrementOriginalContentLengthFromNetwork(aggregated
								.getOriginalContentLengthFromNetwork());
				acctDomain
						.incrementCompressedContentLengthFromNetwork(aggregated
								.getCompressedContentLengthFromNetwork());
				acctDomain.incrementCompressedRequestsTotal(aggregated
						.getCompressedRequests());
				acctDomain
						.incrementCompressedRequestsLargerThanOriginal(aggregated
								.getCompressedRequestsLargerThanOriginal());
				if (key.getConnectionType() == ConnectionType.WIFI) {
					acctDomain.incrementBytesInWifi(aggregated
							.getBytesInFromNetwork()
							+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesInWifiCache(aggregated
							.getBytesInFromCache());
				} else if (key.getConnectionType() == ConnectionType.CELLULAR) {
					acctDomain.incrementBytesInCellular(aggregated
							.getBytesInFromNetwork()
							+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesInCellularCache(aggregated
							.getBytesInFromCache());
				} else if (key.getConnectionType() == ConnectionType.ROAMING) {
					acctDomain.incrementBytesInRoaming(aggregated
							.getBytesInFromNetwork()
							+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesInRoamingCache(aggregated
							.getBytesInFromCache());
				} else {
					acctDomain.incrementBytesInOther(aggregated
							.getBytesInFromNetwork()
							+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesInOtherCache(aggregated
							.getBytesInFromCache());
				}
				if (key.isTunnelled()) {
					acctDomain
							.incrementBytesSSL(aggregated
									.getBytesInFromNetwork()
									+ aggregated.getBytesInFromCache());
				} else {
					acctDomain
							.incrementBytesNonSSL(aggregated
									.getBytesInFromNetwork()
									+ aggregated.getBytesInFromCache());
					acctDomain.incrementBytesOutFromCache(aggregated
							.getBytesOutFromCache());
					acctDomain.incrementBytesInFromCache(aggregated
							.getBytesInFromCache());
					if (key.isCacheable()) {
						acctDomain.incrementBytesInCachable(aggregated
								.getBytesInFromNetwork()
								+ aggregated.getBytesInFromCache());
						acctDomain.incrementBytesOutCachable(aggregated
								.getBytesOutFromNetwork()
								+ aggregated.getBytesOutFromCache());
						acctDomain.incrementRequestsCachable(aggregated
								.getRequests());
					}
				}
				if (key.isBytesInFromNetworkChunkedProcessed()) {
					acctDomain.incrementBytesInFromNetworkChunkedProcessed(aggregated
							.getBytesInFromNetwork());
					acctDomain.incrementResponsesChunkedProcessed(aggregated
							.getRequests());
				}
				acctDomain.incrementOpenConnectionCount(aggregated
						.getOpenConnectionCount());
				acctDomain.incrementOpenConnectionDuration(aggregated
						.getOpenConnectionDuration());
			}
			if (acctMatch)
				domainList.put(key.getDomain(), acctDomain);
			if (insertAppName)
				appNameDomains.put(statSourceName, domainList);
		}
		return appNameDomains;
	}

	/**
	 * Insert http:// in to a domain string if it does no have it, this is for
	 * matching domains to accounts
	 * 
	 * @param domain
	 * @return
	 */
	protected String addProtocol(String domain) {
		if (!domain.contains("://"))
			domain = "http://" + domain;
		return domain;
	}

	/**
	 * library class connect to Stat Source database and populate the AcctDomain
	 * class with results
	 * 
	 * @param domainList
	 */
	protected List addRepeatCacheableBytesDb(List domainList, Context context) {
		// Only domains that appear in the repeat-cacheable rows and in the top-sites list, and
		// that match an entry in domainList, are marked as top domains. Repeat and tracked bytes
		// are set rather than added, so a later row matching the same entry overwrites them.
		TrackedResourceDataSource trackedResourceDataSource = new TrackedResourceDataSource(
				context);
		DomainStatisticDataSource domainStatisticDataSource = new DomainStatisticDataSource(
				context);
		try {
			trackedResourceDataSource.open();
			domainStatisticDataSource.open();
			// The number of top sites fetched comes from the global configuration.
			List<TopDomainRow> topSites = domainStatisticDataSource
					.getTopSites(MoboConfigInstance
							.get()
							.getGlobal()
							.getDataUsageResourceTrackingTopSiteLimit());
			// The arguments 1 and 0 are passed unchanged to the data source's criteria query,
			// which decides the selected domains.
			List<DomainRepeatCachableBytesRow> domainRepeatCachableBytesList = trackedResourceDataSource
					.getDomainsMatchingRequestCriteria(1, 0);
			// need to get list of tracked resource bytes incoming for domains
			List<TrackedResourceRow> trackedResourceRowList = trackedResourceDataSource
					.getTrackedDomainBytes();
			// loop list of DomainRepeatCachableBytesRow objects
			TrackedResourceRow row;
			// Each repeat row scans topSites, domainList and the tracked rows in turn, so the work
			// grows with the product of the list sizes.
			for (DomainRepeatCachableBytesRow domainRepeatCachableBytesRow : domainRepeatCachableBytesList) {
				if (this.isDomainMatch(
						domainRepeatCachableBytesRow.getDomain(), topSites)) {
					// find matching domain in domainList
					int domainListIndex = findDomainMatch(
							domainRepeatCachableBytesRow.getDomain(),
							domainList);
					if (domainListIndex != -1) {
						AcctDomain acctDomain = (AcctDomain) domainList
								.get(domainListIndex);
						acctDomain.setTopDomain(true);

						acctDomain
								.setRepeatCacheableBytes(domainRepeatCachableBytesRow
										.getRepeatBytes());
						// When no tracked row exists for the domain, the entry's tracked-resource
						// bytes keep their previous value.
						row = findTrackedResourceRow(domainRepeatCachableBytesRow.getDomain(),
								trackedResourceRowList);
						// Set AcctDomain bytes to tracked resource if found
						if (row != null) {  
							acctDomain.setTrackedResourceBytes(row.getBytesIn());
						}
					}
				}
			}
		} catch (DBException e) {
			LOGGER.error("Gathering stats for TrackedResourceDataSource",
					e);
		} finally {
			trackedResourceDataSource.close();
			domainStatisticDataSource.close();
		}

		return domainList;
	}

	/**
	 * Opens the tracked resource and domain statistic sources and returns an
	 * empty list.
	 * 
	 * @param context
	 * @return
	 */
	protected List addRepeatCacheableBytesDbByAppName(Context context) {
		List applicationList = new ArrayList();
		TrackedResourceDataSource trackedResourceDataSource = new TrackedResourceDataSource(
				context);
		DomainStatisticDataSource domainStatisticDataSource = new DomainStatisticDataSource(
				context);
		// Open failures are logged and both sources are still closed in finally; the returned list
		// is newly created on every call.
		try {
			trackedResourceDataSource.open();
			domainStatisticDataSource.open();
			MoboConfigInstance.get().getGlobal();

		} catch (DBException e) {
			LOGGER.error("Gathering stats for TrackedResourceDataSource",
					e);
		} finally {
			trackedResourceDataSource.close();
			domainStatisticDataSource.close();
		}
		return applicationList;
	}

	/**
	 * A helper method that takes in the output from the DB calls that group up
	 * sites
	 * by date ranges and match the formatting to the rest of the page.
	 * 
	 * @param context
	 * @param listToConsolidate
	 * @param aReturnValue
	 * @param seekPosition
	 * @param dateRanges
	 */
	protected void consolidateXYDataPoints(Context context,
			List listToConsolidate, List aReturnValue, int seekPosition,
			List dateRanges) {
		// The per-site setting chooses the merge key: on, entries match by stat source and referer
		// domain; off, by stat source alone, so all referers of one app merge into one entry.
		boolean showPerSite = new MobolizeUserSettings().getBoolean(
				"show_per_site", false);

		// walk through both arrays and consolidate when stats are needed
		for (Iterator<Row> it2 = listToConsolidate.iterator(); it2.hasNext();) {
			Row row = it2.next();
			// see if the current site/app combo is in the return collection.
			AcctDomain returnObj = findUserStatisticsRow(row, aReturnValue,
					showPerSite);

			// The first row for a key creates the entry with a zero series of dateRanges.size() -
			// 1 points, one per bucket between consecutive boundaries, and copies every row field;
			// later rows for that key only add to the byte, content-length, encryption and timing
			// totals.
			if (null == returnObj) {
				// make the object and add it to the XYSeries collection
				returnObj = new AcctDomain();
				// The series is named after the referer domain of the first row that created the
				// entry.
				XYSeries seriesA = getEmptyXYSeries(row.getReferrerDomain(),
						dateRanges.size() - 1);
				returnObj.setRefererDomain(row.getReferrerDomain());
				returnObj.setStatSource(row.getStatSource());
				returnObj.setOptimizationLevel(row.getOptimizationLevel());
				returnObj.setServerRegionHost(row.getServerRegionHost());
				returnObj.setServerRegionPort(row.getServerRegionPort());
				returnObj.setBytesCache(row.getBytesFromCache());
				returnObj.setBytes(row.getBytesTotal());
				returnObj.setCachedRequestTime(row.getCachedRequestTime());
				returnObj.setNonCachedRequestTime(row.getNoncachedRequestTime());
				returnObj.setConnectionType(row.getConnectionType());
				returnObj.setCreateDate(row.getCreateDate());
				returnObj.set_id(row.getId());
				returnObj.setSeries(seriesA);
				returnObj.setOriginalContentLengthFromNetwork(row
						.getOriginalContentLengthFromNetwork());
				returnObj.setCompressedContentLengthFromNetwork(row
						.getCompressedContentLengthFromNetwork());
				returnObj.setBytesInEncrypted(row.getBytesInEncrypted());
				returnObj.setBytesOutEncrypted(row.getBytesOutEncrypted());
				returnObj.setBytesInNonEncrypted(row.getBytesInNonEcrypted());
				returnObj.setBytesOutNonEncrypted(row.getBytesOutNonEncrypted());
				aReturnValue.add(returnObj);
			} else {
				// sum up the cached and total bytes
				returnObj.incrementBytesCache(row.getBytesFromCache());
				returnObj.incrementBytes(row.getBytesTotal());
				returnObj
						.incrementOriginalContentLengthFromNetwork(row
								.getOriginalContentLengthFromNetwork());
				returnObj
						.incrementCompressedContentLengthFromNetwork(row
								.getCompressedContentLengthFromNetwork());
				returnObj.incrementBytesInEncrypted(row.getBytesInEncrypted());
				returnObj
						.incrementBytesOutEncrypted(row.getBytesOutEncrypted());
				returnObj.incrementBytesInNonEncrypted(row
						.getBytesInNonEcrypted());
				returnObj.incrementBytesOutNonEncrypted(row
						.getBytesOutNonEncrypted());
				returnObj.incrementNonCachedRequestTime(row
						.getNoncachedRequestTime());
				returnObj.incrementCachedRequestTime(row
						.getCachedRequestTime());
				returnObj.getSeries();

			}

			// Update the series points with the savings
			for (AcctDomain acctDomain : (List<AcctDomain>) aReturnValue) {
				// Savings are cumulative: the row's total savings are added to its own bucket and
				// to every later one. Example: 8 boundaries give 7 points, and a row saving 100 at
				// seekPosition 2 raises points 2 through 6 by 100, leaving points 0 and 1
				// unchanged.
				XYSeries seriesA = acctDomain.getSeries();
				// With per-site off, every entry with the same stat source receives the savings;
				// with it on, the referer domain must match too. An entry with a null stat source,
				// or null referer in per-site mode, makes these equals calls throw.
				if (acctDomain.getStatSource().equals(row.getStatSource())) {
					/**
					 * Apply difference to all subsequent points above current
					 * and below position in time.
					 */
					if (showPerSite) {
						if (acctDomain.getRefererDomain().equals(
								row.getReferrerDomain())) {
							for (int j = seekPosition; j < dateRanges.size() - 1; j++) {
								double currentValue = seriesA.getY(j);
								// XYSeries.add with an index inserts the new point at j and shifts
								// the old one to j + 1, which remove then drops, so the point
								// count stays fixed and x stays equal to j.
								seriesA.add(j, j, currentValue
										+ row.getTotalSavings());
								seriesA.remove(j + 1);
							}
						}
					} else {
						for (int j = seekPosition; j < dateRanges.size() - 1; j++) {
							double currentValue = seriesA.getY(j);
							seriesA.add(j, j, currentValue
									+ row.getTotalSavings());
							seriesA.remove(j + 1);

						}
					}
				}
			}
		}
	}

	/**
	 * library utility to merge entries that share the same domain and return
	 * them sorted in reverse order
	 * 
	 * @param domainList
	 * @return
	 */
	protected List consolidatedDomains(List domainList) {
		// Entries are keyed by getDomain(); the first entry for a domain is kept and later ones
		// are summed into it in place, and entries with a null domain all merge under the null
		// key. Only the counters summed below are combined; fields such as connection-type buckets
		// and cachable outbound bytes keep the first entry's values.
		Map<String, AcctDomain> domains = new HashMap<String, AcctDomain>();
		for (Iterator iterator = domainList.iterator(); iterator.hasNext();) {
			AcctDomain acctDomain = (AcctDomain) iterator.next();
			AcctDomain acctDomain1 = domains.get(acctDomain
					.getDomain());
			if (acctDomain1 == null) {
				domains.put(acctDomain.getDomain(), acctDomain);
			} else {
				acctDomain1.incrementBytesInTotal(acctDomain.getBytesInTotal());
				acctDomain1.incrementBytesSSL(acctDomain.getBytesSSL());
				acctDomain1.incrementBytesNonSSL(acctDomain.getBytesNonSSL());
				acctDomain1.incrementBytesInFromCache(acctDomain
						.getBytesInFromCache());
				acctDomain1.incrementBytesOutFromCache(acctDomain
						.getBytesOutFromCache());
				acctDomain1.incrementBytesCache(acctDomain.getBytesCache());
				acctDomain1.incrementBytesInCachable(acctDomain
						.getBytesInCachable());
				acctDomain1.setTrackedResourceBytes(acctDomain1.getTrackedResourceBytes() + acctDomain.getTrackedResourceBytes());
				acctDomain1.setRepeatCacheableBytes(acctDomain1.getRepeatCacheableBytes() + acctDomain.getRepeatCacheableBytes());
				acctDomain1.incrementOpenConnectionCount(acctDomain
						.getOpenConnectionCount());
				acctDomain1.incrementOpenConnectionDuration(acctDomain
						.getOpenConnectionDuration());
				acctDomain1.incrementRequests(acctDomain.getRequests());
				acctDomain1.incrementRequestsFromCache(acctDomain
						.getRequestsFromCache());
			}
		}
		Set keys = domains.keySet();
		List consolidatedSites = new ArrayList();
		// The loop body is empty; the update clause copies each map value into the list.
		for (Iterator iterator1 = keys.iterator(); iterator1.hasNext(); consolidatedSites
				.add(domains.get((String) iterator1.next())))
			;
		// Collections.reverseOrder relies on AcctDomain's natural ordering, so AcctDomain must be
		// Comparable; the result is in descending order, and because the sort is stable, ties keep
		// HashMap iteration order.
		Collections.sort(consolidatedSites, Collections.reverseOrder());
		return consolidatedSites;
	}

	/**
	 * Matching Stat source names from appname (application name) together which
	 * has nothing to do with Domain
	 * 
	 * @param appName
	 * @param domainList
	 * @return
	 */
	protected int findAppnameMatch(String appName, List domainList) {
		// Linear scan returning the index of the first entry whose stat source equals appName, or
		// -1; a null appName never matches. Callers pass the index to List.get, so the list must
		// not change between this call and that lookup.
		int i = 0;
		AcctDomain domain;
		for (Iterator iterator = domainList.iterator(); iterator.hasNext(); i++) {
			domain = (AcctDomain) iterator.next();
			if (domain.getStatSource() != null
					&& domain.getStatSource().equals(appName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Match domains from Stat source domain and account URLs because they may
	 * have protocols at the front like http:// so also just check the
	 * StatSource domain name against the acct URL without the protocol in
	 * front.
	 * 
	 * @param domain
	 * @param domainList
	 * @return
	 */
	protected int findDomainMatch(String domain, List domainList) {
		int j = 0;
		AcctDomain acctDomain;
		for (Iterator iterator = domainList.iterator(); iterator.hasNext(); j++) {
			acctDomain = (AcctDomain) iterator.next();
			if (acctDomain.getDomain() != null
					&& acctDomain.getDomain().equals(domain)) {
				// The isDebugEnabled check avoids building the message string when debug logging
				// is off.
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Found Domain match (Domain): " + domain);
				return j;
			}
			if (UrlHelper.isDomainMatch(acctDomain.getUrl(),
					addProtocol(domain))) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Found Domain match (URL): "
							+ acctDomain.getUrl());
				return j;
			}
		}

		return -1;
	}

	/**
	 * Matching domains from
	 * {@link TrackedResourceDataSource#getTrackedDomainBytes()} to the domain
	 * statistics
	 * which is loaded on the Website Domains details screen
	 * 
	 * @param domainName
	 *            name of the domain to look for
	 * @param trackedResourceRowList
	 *            list of rows to search
	 * @return
	 */
	protected TrackedResourceRow findTrackedResourceRow(String domainName,
			List<TrackedResourceRow> trackedResourceRowList) {
		// The assert takes effect only when assertions are enabled; otherwise a null list throws
		// NullPointerException at the loop. Returns the first row with an equal domain or null,
		// and a row whose domain is null throws.
		assert trackedResourceRowList != null;
		for (TrackedResourceRow trackedResourceRow : trackedResourceRowList) {
			if (trackedResourceRow.getDomain().equals(domainName)) {
				return trackedResourceRow;
			}
		}
		return null;
	}

	/**
	 * <p>
	 * Looks for a {@link AcctDomain} that matches the provided {@link Row}.
	 * </p>
	 * 
	 * @param row
	 * @param list
	 * @param includeReferrer
	 *            also require the referrer domain to match
	 * @return
	 * @throws NullPointerException
	 */
	protected AcctDomain findUserStatisticsRow(Row row, List list,
			boolean includeReferrer) {
		// A null row returns null. Otherwise the first entry with an equal stat source is
		// returned, also requiring an equal referer domain when includeReferrer is set; an entry
		// with a null stat source, or a null referer in that mode, throws NullPointerException.
		if (null != row) {
			for (Iterator<AcctDomain> it = list.iterator(); it.hasNext();) {
				AcctDomain domain = it.next();
				if (domain.getStatSource().equals(row.getStatSource())) {
					if (includeReferrer) {
						if (domain.getRefererDomain().equals(
								row.getReferrerDomain())) {
							return domain;
						}
					} else {
						return domain;
					}
				}
			}
		}
		return null;
	}

	/**
	 * library method to get the top all time YTD savers from app name and domain
	 * details UserStatistic screens
	 * 
	 * @param context
	 * @return
	 */
	public List getAllTopSavers(Context context) {
		// Both passes merge into the same appList through getTopSaversList, so a key found in both
		// the monthly and the daily table ends up as one entry with summed figures; the range runs
		// from epoch 0 to the current time.
		List appList = new ArrayList();

		long currentTime = new Date().getTime();
		// Get Monthly Top Savers
		UserStatisticDataSourceAPI dataSource = new MonthlyStatisticDataSource(
				context, MobolizeSharedPrefs.INSTANCE.getPrefs());
		// The monthly pass runs first, so for keys found in both tables the monthly row supplies
		// identifying fields such as id and create date.
		getTopSaversList(context, dataSource, appList, 0L, currentTime);
		// Get Daily Top Savers
		dataSource = new UserStatisticDataSource(context);
		getTopSaversList(context, dataSource, appList, 0, currentTime);
		return appList;
	}

	/**
	 * Used to get savings data for a Statsource for a field across those
	 * entries and return an XYSeries. This is used in the Time Vs Saving line
	 * graph.
	 * 
	 * @param context
	 * @param localDomain
	 * @return
	 */
	public XYSeries getAllTopSavers(Context context, AcctDomain localDomain) {
		// Four bucket boundaries plus the current time give four buckets; each row's total savings
		// from both sources are added to its own bucket's point only, not to later points as
		// consolidateXYDataPoints does.
		MobolizeUserSettings localUserSettings = new MobolizeUserSettings();
		boolean showPerSite = localUserSettings.getBoolean(
				"show_per_site", false);

		List dayBoundaries = new ArrayList();
		// The offsets -4 to -1 use the same Utils.getTimeInMillis field that
		// getAllTopSaversDataPoints advances by one per bucket, with the trailing zeros setting
		// each boundary to the start of the day.
		dayBoundaries.add(Utils
				.getTimeInMillis(null, -4, null, null, 0, 0, 0, 0));
		dayBoundaries.add(Utils
				.getTimeInMillis(null, -3, null, null, 0, 0, 0, 0));
		dayBoundaries.add(Utils
				.getTimeInMillis(null, -2, null, null, 0, 0, 0, 0));
		dayBoundaries.add(Utils
				.getTimeInMillis(null, -1, null, null, 0, 0, 0, 0));
		dayBoundaries.add(System.currentTimeMillis());

		UserStatisticDataSource yearToDateStatSource = new UserStatisticDataSource(
				context);
		// Get Monthly Top Savers
		MonthlyStatisticDataSource monthToDateStatSource = new MonthlyStatisticDataSource(
				context, MobolizeSharedPrefs.INSTANCE.getPrefs());

		// Create data Array
		XYSeries seriesA = getEmptyXYSeries(localDomain.getRefererDomain(),
				dayBoundaries.size());

		// The series was seeded with five zero points to match dayBoundaries.size(), while the
		// loop below fills indices 0 to 3 from the four buckets.
		try {
			yearToDateStatSource.open();
			monthToDateStatSource.open();
			for (int j = 0; j < dayBoundaries.size() - 1; j++) {
				List yearToDateRows = new ArrayList();
				List monthToDateRows = new ArrayList();
				// Per-site mode filters by referer domain and stat source; otherwise all referers
				// of the stat source are summed into the same bucket.
				if (showPerSite) {
					// Get list of Daily Top Savers
					yearToDateRows = yearToDateStatSource
							.selectByDomainAndStatSource(
									localDomain.getRefererDomain(),
									localDomain.getStatSource(),
									(Long) dayBoundaries.get(j),
									(Long) dayBoundaries.get(j + 1));
					// Get list of Monthly Top Savers
					monthToDateRows = monthToDateStatSource
							.selectByDomainAndStatSource(
									localDomain.getRefererDomain(),
									localDomain.getStatSource(),
									(Long) dayBoundaries.get(j),
									(Long) dayBoundaries.get(j + 1));
				} else {
					// Get list of Daily Top Savers
					yearToDateRows = yearToDateStatSource.selectByStatSource(
							localDomain.getStatSource(),
							(Long) dayBoundaries.get(j),
							(Long) dayBoundaries.get(j + 1));
					// Get list of Monthly Top Savers
					monthToDateRows = monthToDateStatSource
							.selectByStatSource(localDomain.getStatSource(),
									(Long) dayBoundaries.get(j),
									(Long) dayBoundaries.get(j + 1));
				}

				// Example: two daily rows saving 40 and 60 and one monthly row saving 25 in bucket
				// 1 leave point 1 at 125.
				for (Iterator<Row> it = yearToDateRows.iterator(); it.hasNext();) {
					Row row = it.next();
					// Same replace-in-place pattern as consolidateXYDataPoints: the new point goes
					// in at index j and the shifted old one is removed.
					double currentValue = seriesA.getY(j);
					seriesA.add(j, j, currentValue + row.getTotalSavings());
					seriesA.remove(j + 1);
				}

				for (Iterator<Row> it = monthToDateRows.iterator(); it
						.hasNext();) {
					Row row = it.next();
					double currentValue = seriesA.getY(j);
					seriesA.add(j, j, currentValue + row.getTotalSavings());
					seriesA.remove(j + 1);
				}
			}

		} catch (DBException e) {
			LOGGER.error("Gather monthly top savers error",
					e);
		} finally {
			// Both sources are closed in finally, after a logged DBException as well.
			yearToDateStatSource.close();
			monthToDateStatSource.close();
		}
		return seriesA;
	}

	/**
	 * <p>
	 * Gathers all of the data from the monthly and the daily statistic
	 * sources, bucketed by month boundaries. This data is then aggregated
	 * using the method
	 * {@link #consolidateXYDataPoints(Context, List, List, int, List)}</p>
	 * 
	 * @param context
	 * @return
	 */
	public List getAllTopSaversDataPoints(Context context) {
		// Uses the monthly and the daily source together; each bucket's grouped rows from both are
		// passed to consolidateXYDataPoints with the same seek position, building one cumulative
		// series per app or per app and referer.
		List aReturnValue = new ArrayList();
		List dayBoundaries = new ArrayList();

		UserStatisticDataSourceAPI monthToDateStatSource = new MonthlyStatisticDataSource(
				context, MobolizeSharedPrefs.INSTANCE.getPrefs());
		UserStatisticDataSourceAPI yearToDateStatSource = new UserStatisticDataSource(
				context);

		try {
			((DataSource) monthToDateStatSource).open();
			((DataSource) yearToDateStatSource).open();

			// Find the first date information was saved for
			long firstStatsDate;
			long lastStatsDate;
			// Row 0 of the monthly data is treated as the earliest, so a new user's graph starts
			// near their first recorded data rather than at a fixed distance from now.
			List mtdList = monthToDateStatSource.selectAll(0,
					System.currentTimeMillis());

			// The MTD will include data from the historical table
			if (null != mtdList && mtdList.size() > 0) {
				// Account for new users by starting data points at initial data
				// entry
				firstStatsDate = ((Row) mtdList.get(0)).getCreateDate();

				// Get beginning of the day for consistent boundaries in the
				// graph
				firstStatsDate = Utils.getTimeInMillis(new Date(
						firstStatsDate), -2, 0, 0, 0, 0, 0, 0);
				// The end boundary lies one step ahead of the current date at 23:59:59.999, while
				// without data the range ends today at 23:59:59.999.
				lastStatsDate = Utils.getTimeInMillis(null, 1, 0, 0, 23, 59,
						59, 999);
			} else {
				// Two months ago
				firstStatsDate = Utils
						.getTimeInMillis(null, -2, 0, 0, 0, 0, 0, 0);
				// Get last minute of the day for consistent boundaries in the
				// graph
				lastStatsDate = Utils.getTimeInMillis(null, 0, 0, 0, 23, 59,
						59, 999);
			}

			// Create date array so there is shared ground
			while (firstStatsDate <= lastStatsDate) {
				// Only the first boundary is at the start of a day; each later one is one step on
				// at 23:59:59.999. Boundaries are added while they do not pass lastStatsDate, and
				// N boundaries give N - 1 buckets and series points.
				dayBoundaries.add(firstStatsDate);
				// One month later
				firstStatsDate = Utils.getTimeInMillis(new Date(
						firstStatsDate), 1, 0, 0, 23, 59, 59, 999);
			}

			// Get data points
			for (int j = 0; j < dayBoundaries.size() - 1; j++) {
				// The monthly table is read before the daily one for each bucket; both feed
				// consolidateXYDataPoints with the same seek position, so their savings add into
				// the same cumulative points.
				List ytdRows = monthToDateStatSource
						.selectAllGroupByRefererAndStatSource(
								(Long) dayBoundaries.get(j),
								(Long) dayBoundaries.get(j + 1));
				consolidateXYDataPoints(context, ytdRows, aReturnValue, j,
						dayBoundaries);

				List todayRows = yearToDateStatSource
						.selectAllGroupByRefererAndStatSource(
								(Long) dayBoundaries.get(j),
								(Long) dayBoundaries.get(j + 1));
				consolidateXYDataPoints(context, todayRows, aReturnValue, j,
						dayBoundaries);
			}
		} catch (DBException e) {
			// On DBException the partly built list is returned as it stands.
			LOGGER.error("Gather all top savers error", e);
		}

		return aReturnValue;
	}

	/**
	 * library method to get the monthly to date top savers from app name and domain
	 * details UserStatistic screens
	 * 
	 * @param context
	 * @return
	 */
	public List getMonthlyTopSavers(Context context) {
		List appList = new ArrayList();

		UserStatisticDataSource dataSource = new UserStatisticDataSource(
				context);

		// Reads only the daily table, from the -1 offset at the start of the day up to the current
		// time.
		long startTime = Utils.getTimeInMillis(null, -1, null, null, 0, 0, 0, 0);
		long endTime = System.currentTimeMillis();
		getTopSaversList(context, dataSource, appList, startTime, endTime);

		return appList;
	}

	/**
	 * Used to get savings data for a domain (when showing per site) or a stat
	 * source, in weekly buckets over the last four weeks.
	 * 
	 * @param context
	 * @param localDomain
	 * @return XYSeries of data points for each saving bucket
	 */
	public XYSeries getMonthlyTopSavers(Context context, AcctDomain localDomain) {
		MobolizeUserSettings localUserSettings = new MobolizeUserSettings();
		boolean showPerSite = localUserSettings.getBoolean(
				"show_per_site", false);

		// Four boundaries in the third offset field of Utils.getTimeInMillis, which the method's
		// javadoc describes as weekly, plus the current time give four buckets.
		List weekBoundaries = new ArrayList();
		weekBoundaries.add(Utils.getTimeInMillis(null, null, -4, null, 0, 0, 0, 0));
		weekBoundaries.add(Utils.getTimeInMillis(null, null, -3, null, 0, 0, 0, 0));
		weekBoundaries.add(Utils.getTimeInMillis(null, null, -2, null, 0, 0, 0, 0));
		weekBoundaries.add(Utils.getTimeInMillis(null, null, -1, null, 0, 0, 0, 0));
		weekBoundaries.add(System.currentTimeMillis());

		UserStatisticDataSource dataSource = new UserStatisticDataSource(context);

		// Create data Array
		XYSeries seriesA = getEmptyXYSeries(localDomain.getRefererDomain(),
				weekBoundaries.size());

		// As in getAllTopSavers, five zero points were seeded while the loop fills indices 0 to 3.
		try {
			dataSource.open();
			for (int j = 0; j < weekBoundaries.size() - 1; j++) {
				List rows = new ArrayList();
				if (showPerSite) {
					rows = dataSource.selectByDomainAndStatSource(
							localDomain.getRefererDomain(),
							localDomain.getStatSource(),
							(Long) weekBoundaries.get(j),
							(Long) weekBoundaries.get(j + 1));
				} else {
					rows = dataSource.selectByStatSource(
							localDomain.getStatSource(),
							(Long) weekBoundaries.get(j),
							(Long) weekBoundaries.get(j + 1));
				}

				// Each row's savings go to its own bucket only, so the points are per-bucket sums
				// rather than running totals.
				for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
					Row row = it.next();
					double currentValue = seriesA.getY(j);
					seriesA.add(j, j, currentValue + row.getTotalSavings());
					seriesA.remove(j + 1);
				}
			}

		} catch (DBException e) {
			LOGGER.error("Gather monthly top savers error", e);
		} finally {
			dataSource.close();
		}
		return seriesA;
	}

	/**
	 * <p>
	 * Gathers weekly data points for the last four weeks. This data is then
	 * aggregated using the method
	 * {@link #consolidateXYDataPoints(Context, List, List, int, List)}
	 * </p>
	 * 
	 * @param context
	 * @return
	 */
	public List getMonthlyTopSaversDataPoints(Context context) {
		// Same week boundaries as getMonthlyTopSavers with a domain, but rows are grouped by
		// referer and stat source per bucket and turned into cumulative four-point series by
		// consolidateXYDataPoints.
		List aReturnValue = new ArrayList();
		List weekBoundaries = new ArrayList();
		// Create date array so there is shared ground
		weekBoundaries.add(Utils.getTimeInMillis(null, null, -4, null, 0, 0, 0, 0));
		weekBoundaries.add(Utils.getTimeInMillis(null, null, -3, null, 0, 0, 0, 0));
		weekBoundaries.add(Utils.getTimeInMillis(null, null, -2, null, 0, 0, 0, 0));
		weekBoundaries.add(Utils.getTimeInMillis(null, null, -1, null, 0, 0, 0, 0));
		weekBoundaries.add(System.currentTimeMillis());

		UserStatisticDataSource dataSource = new UserStatisticDataSource(context);

		try {
			dataSource.open();
			for (int j = 0; j < weekBoundaries.size() - 1; j++) {
				List dataPoints = dataSource
						.selectAllGroupByRefererAndStatSource(
								(Long) weekBoundaries.get(j),
								(Long) weekBoundaries.get(j + 1));
				consolidateXYDataPoints(context, dataPoints, aReturnValue, j,
						weekBoundaries);
			}

		} catch (DBException e) {
			LOGGER.error("Gather monthly top savers error", e);
		} finally {
			dataSource.close();
		}

		return aReturnValue;
	}

	/**
	 * <p>
	 * The method that consolidates all the stats together in to one list and
	 * returns it for debugging info. A summary of the device and management
	 * console settings is stored in {@link #summaryInfo}.
	 * </p>
	 */
	public List getPackagedStatistics(Context context, Logger logger,
			boolean isStandard) {
		// The returned list is laid out as "Totals", the CacheEngineTotal, "Cached Domains", the
		// consolidated domain entries, "App Statistics", then each app name followed by its domain
		// entries, with plain strings marking sections between the objects.
		CacheEngineTotal cacheEngineTotal = new CacheEngineTotal();
		LOGGER = logger; // use the provided logger for the rest of the report
		// Total data
		StatisticsTransferObject statisticsTransferObject = new StatisticsTransferObject();

		// java.util.List to return that contains both lists
		List orderListList = new ArrayList();

		// Db
		responseHashDataSource = new ResponseHashDataSource(context);

		// used to pull stats from the accounts for non-app uses
		List accountDomainList = new ArrayList();

		// TreeMap to hold domains by application name
		Comparator<String> stringComparator = new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// Lowercasing with Locale.US makes ordering and matching independent of the device
				// locale; names differing only by case compare equal and share one key.
				return o1.toLowerCase(Locale.US).compareTo(
						o2.toLowerCase(Locale.US));
			}
		};
		TreeMap appNameDomains = new TreeMap(stringComparator);

		// add the none-mobolized account stats
		try {
			// The reserved account's entry goes in first, before addAccounts appends the cached
			// accounts; any failure while fetching it is logged as a warning and the report goes
			// on without it.
			final Account nonMobolizedAcct = AccountHelper.RESERVED_UID.NON_MOBOLIZED
					.getAccount();
			AcctDomain nonMobolizedDomain = new AcctDomain();
			nonMobolizedDomain.setType(ACCT);
			nonMobolizedDomain.setUrl("NON_MOBOLIZED");
			nonMobolizedDomain.setBytesCache(nonMobolizedAcct.getStats()
					.getBytesCache());
			nonMobolizedDomain.setBytes(nonMobolizedAcct.getStats().getBytes());
			accountDomainList.add(nonMobolizedDomain);
		} catch (Throwable e) {
			logger.warn("Error getting non-mobolized account", e);
		}

		// addAccounts appends to and returns the list it was given.
		accountDomainList = addAccounts(accountDomainList, context);

		// HashMap to hold domain names to avoid duplicate domains and merge
		// stats
		HashMap used = new HashMap();
		// The map from domain to account entry is built before the all-zero accounts are removed
		// below, so those accounts still count as known domains for ACCT typing and for in-place
		// updates in addDomainsDb; entries sharing a domain key leave only the last one.
		for (Iterator iterator = accountDomainList.iterator(); iterator
				.hasNext();) {
			AcctDomain acctDomain = (AcctDomain) iterator.next();
			used.put(acctDomain.getDomain(), acctDomain);
		}

		// TreeMap to hold domains by application name
		appNameDomains = addDomainsDbByAppName(appNameDomains, used, context);

		// TreeMap to hold domains by application name
		appNameDomains = addDomainsMemoryByAppName(appNameDomains, context);

		// Dates are formatted in the device's default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		// The total account count comes from CacheUsage, while activeCaches below counts only
		// accounts that pass the zero filter.
		int numberOfAccounts = CacheUsage.INSTANCE.getAccountCount();

		StringBuilder sb = new StringBuilder();

		long totalBytesFromNetwork = 0;
		long totalBytesFromCache = 0;
		long totalBytesSSL = 0;
		long totalBytesNonSSL = 0;
		long cacheTotalRequests = 0;
		long cacheRequestsFromCache = 0;
		long cacheCacheableRequests = 0;
		long cacheBytesFromCache = 0;
		long cacheBytesFromCellular = 0;
		long cacheBytesFromCellularCache = 0;
		long cacheBytesFromRoaming = 0;
		long cacheBytesFromRoamingCache = 0;
		long cacheBytesFromWifi = 0;
		long cacheBytesFromWifiCache = 0;
		long cacheResponsesChunkedProcessed = 0;
		long cacheBytesFromNetworkChunkedProcessed = 0;
		long cacheOpenConnectionCount = 0;
		long cacheOpenConnectionDuration = 0;
		long originalContentLengthFromNetwork = 0;
		long compressedContentLengthFromNetwork = 0;

		// Account totals
		long totalBytesCache = 0;
		long totalBytesCacheFromCache = 0;
		long totalAccountFiles = 0;
		long totalAccountRequests = 0;
		long totalAccountRequestsFromCache = 0;
		int activeCaches = 0;

		// Sorted in descending natural order; accounts with zero requests, cached requests, cache
		// bytes and bytes are removed through the iterator, which avoids
		// ConcurrentModificationException, and the rest are counted as active and summed.
		Collections.sort(accountDomainList, Collections.reverseOrder());
		for (Iterator iterator3 = accountDomainList.iterator(); iterator3.hasNext();) {
			AcctDomain acctDomain = (AcctDomain) iterator3
					.next();
			if ((acctDomain.getRequests() == 0)
					&& (acctDomain.getRequestsFromCache() == 0)
					&& (acctDomain.getBytesCache() == 0)
					&& (acctDomain.getBytes() == 0)) {
				iterator3.remove();
			} else {
				activeCaches++;
				totalBytesCache += acctDomain.getBytes();
				totalBytesCacheFromCache += acctDomain.getBytesCache();
				totalAccountFiles += acctDomain.getFiles();
				// Account requests are taken from getObjects, which addAccounts fills from the
				// account's object count.
				totalAccountRequests += acctDomain.getObjects();
				totalAccountRequestsFromCache += acctDomain.getRequestsFromCache();
			}
		}

		// Tracking Resource Bytes used in the accounts
		List<TopDomainRow> topSites = null;
		List<DomainRepeatCachableBytesRow> topRepeatBytes = null;
		TrackedResourceDataSource trackedResourceDataSource = null;
		DomainStatisticDataSource domainStatisticDataSource = null;
		List<TrackedResourceRow> trackedResourceRowList = null;
		// Top-site data is read once for the app section; if a read fails, the lists not yet read
		// stay null and the null checks below skip top-domain marking.
		try {
			trackedResourceDataSource = new TrackedResourceDataSource(
					context);
			domainStatisticDataSource = new DomainStatisticDataSource(
					context);
			trackedResourceDataSource.open();
			domainStatisticDataSource.open();
			topSites = domainStatisticDataSource
					.getTopSites(MoboConfigInstance
							.get()
							.getGlobal()
							.getDataUsageResourceTrackingTopSiteLimit());
			topRepeatBytes = trackedResourceDataSource
					.getDomainsMatchingRequestCriteria(1, 0);
			// need to get list of tracked resource bytes incoming for domains
			trackedResourceRowList = trackedResourceDataSource
					.getTrackedDomainBytes();
		} catch (DBException e) {
			LOGGER.error("Gathering stats for TrackedResourceDataSource",
					e);
		} finally {
			// The null checks cover a constructor that did not run because an earlier step in the
			// try threw.
			if (null != trackedResourceDataSource) {
				trackedResourceDataSource.close();
			}
			if (null != domainStatisticDataSource) {
				domainStatisticDataSource.close();
			}
		}

		List returnDomains = null;
		List domainList = new ArrayList(); // list of domains
		// Order matters: database entries come first so addDomainsMemory can merge into them,
		// repeat bytes are then attached to the merged entries, and consolidatedDomains finally
		// folds entries sharing a domain. Domains belonging to accounts update the account entries
		// in used instead of appearing here.
		returnDomains = addDomainsDb(domainList, used, context); // add database
																	// entries
		returnDomains = addDomainsMemory(returnDomains);
		returnDomains = addRepeatCacheableBytesDb(returnDomains, context);
		returnDomains = consolidatedDomains(returnDomains);
		orderListList.add("Cached Domains");
		orderListList.addAll(returnDomains);

		// totals for memory and database stats
		orderListList.add("App Statistics");
		// App names come out in case-insensitive order from the TreeMap; within an app, domains
		// follow HashMap iteration order.
		for (Iterator iteratorAppName = appNameDomains.keySet()
				.iterator(); iteratorAppName.hasNext();) {
			String appName = (String) iteratorAppName
					.next();
			HashMap appDomains = (HashMap) appNameDomains
					.get(appName);
			orderListList.add(appName);

			AcctDomain acctDomain;
			// The update clause adds each entry to the report after the body has marked it and
			// added it to the totals.
			for (Iterator iterator2 = appDomains.keySet().iterator(); iterator2
					.hasNext(); orderListList.add(acctDomain)) {
				String domain = (String) iterator2.next();
				acctDomain = (AcctDomain) appDomains
						.get(domain);
				// Find and update AcctDomain setTopDomain
				if (null != topSites && null != topRepeatBytes
						&& this.isDomainMatch(acctDomain.getDomain(),
								topSites)) {
					// Every repeat row with an equal domain is applied, so when several match, the
					// last one's values remain.
					for (DomainRepeatCachableBytesRow domainRepeatCachableBytesRow : topRepeatBytes) {
						if (domainRepeatCachableBytesRow.getDomain().equals(
								acctDomain.getDomain())) {
							acctDomain.setTopDomain(true);
							acctDomain
									.setRepeatCacheableBytes(domainRepeatCachableBytesRow
											.getRepeatBytes());
							TrackedResourceRow row = this
									.findTrackedResourceRow(
											domainRepeatCachableBytesRow
													.getDomain(),
											trackedResourceRowList);
							if (row != null) {
								acctDomain.setTrackedResourceBytes(row
										.getBytesIn());
							}
						}
					}

				}
				// Keep Track of Stat Source Totals
				totalBytesFromNetwork += acctDomain
						.getBytesNonSSL()
						+ acctDomain.getBytesSSL();
				// These totals are summed over every entry in every app's map, whereas the account
				// totals above come from the account list alone.
				totalBytesSSL += acctDomain.getBytesSSL();
				totalBytesNonSSL += acctDomain
						.getBytesNonSSL();
				cacheTotalRequests += acctDomain.getRequests();
				cacheRequestsFromCache += acctDomain
						.getRequestsFromCache();
				cacheCacheableRequests += acctDomain
						.getRequestsCachable();
				cacheBytesFromCache += acctDomain
						.getBytesInFromCache();
				cacheBytesFromCellular += acctDomain
						.getBytesInCellular();
				cacheBytesFromCellularCache += acctDomain
						.getBytesInCellularCache();
				cacheBytesFromRoaming += acctDomain
						.getBytesInRoaming();
				cacheBytesFromRoamingCache += acctDomain
						.getBytesInRoamingCache();
				cacheBytesFromWifi += acctDomain
						.getBytesInWifi();
				cacheBytesFromWifiCache += acctDomain
						.getBytesInWifiCache();
				cacheResponsesChunkedProcessed += acctDomain
						.getResponsesChunkedProcessed();
				cacheBytesFromNetworkChunkedProcessed += acctDomain
						.getBytesInFromNetworkChunkedProcessed();
				cacheOpenConnectionCount += acctDomain
						.getOpenConnectionCount();
				cacheOpenConnectionDuration += acctDomain
						.getOpenConnectionDuration();
				originalContentLengthFromNetwork += acctDomain
						.getOriginalContentLengthFromNetwork();
				compressedContentLengthFromNetwork += acctDomain
						.getCompressedContentLengthFromNetwork();
			}
		}

		// Set all the totals in the transport class
		cacheEngineTotal.totalDomainRequests=cacheTotalRequests;
		cacheEngineTotal.totalDomainRequestsFromCache = cacheRequestsFromCache;
		cacheEngineTotal.cachableDomainRequests = cacheCacheableRequests;
		cacheEngineTotal.totalCacheRequests = totalAccountRequests;
		cacheEngineTotal.cacheRequestsServedFromCache = totalAccountRequestsFromCache;
		cacheEngineTotal.totalCacheBytes = totalBytesCache;
		cacheEngineTotal.cacheBytesFromCache = totalBytesCacheFromCache;
		cacheEngineTotal.processedChunksBytes = cacheBytesFromNetworkChunkedProcessed;
		cacheEngineTotal.processedChunksResponses = cacheResponsesChunkedProcessed;
		cacheEngineTotal.connectionsTotal = cacheOpenConnectionCount;
		cacheEngineTotal.connectionsTime = cacheOpenConnectionDuration;
		cacheEngineTotal.wifiTotalBytes = cacheBytesFromWifi;
		cacheEngineTotal.wifiCachedBytes = cacheBytesFromWifiCache;
		// Network bytes are SSL plus non-SSL bytes minus inbound bytes served from cache. Example:
		// 300 SSL, 700 non-SSL and 200 from cache give 800.
		cacheEngineTotal.totalBytesFromNetwork = totalBytesFromNetwork-cacheBytesFromCache;
		cacheEngineTotal.totalBytesFromCache = cacheBytesFromCache;
		cacheEngineTotal.cellularCachedBytes = cacheBytesFromCellularCache;
		cacheEngineTotal.cellularTotalBytes = cacheBytesFromCellular;
		cacheEngineTotal.roamingCachedBytes = cacheBytesFromRoamingCache;
		cacheEngineTotal.roamingTotalBytes = cacheBytesFromRoaming;
		cacheEngineTotal.cachableDomainRequests = cacheCacheableRequests;
		// cachesTotal is CacheUsage's account count while cachesActive counts only the accounts
		// left after the zero filter.
		cacheEngineTotal.cachesTotal = numberOfAccounts;
		cacheEngineTotal.cachesActive = activeCaches;
		cacheEngineTotal.filesActive = totalAccountFiles;
		cacheEngineTotal.sslBytes = totalBytesSSL;
		cacheEngineTotal.nonSSLBytes = totalBytesNonSSL;
		cacheEngineTotal.originalContentLengthFromNetwork = originalContentLengthFromNetwork;
		cacheEngineTotal.compressedContentLengthFromNetwork = compressedContentLengthFromNetwork;

		statisticsTransferObject.domains = appNameDomains;
		statisticsTransferObject.accounts = accountDomainList;
		
		// The totals are inserted at the front after everything else has been appended, so they
		// head the list.
		orderListList.add(0,"Totals");
		orderListList.add(1, cacheEngineTotal);
		statisticsTransferObject.total = cacheEngineTotal;

		String version = "unknown";
		try {
			// Reads this package's versionName; the default "unknown" stays when the package
			// manager cannot find the package.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("Getting the CacheFront version", e);
		}
		
		sb.setLength(0);
		sb.append("v").append(version).append("   ").append(dateFormat.format(new Date(System.currentTimeMillis()))).append("\n");
		
		
		sb.append("Android version: ").append(Build.VERSION.RELEASE).append("\n");
		// When the system property is unset, the string "null" is appended.
		String modelName = System.getProperty("model_name");
		sb.append("Model name: ").append(modelName).append("\n");
		String managementConsoleAgentGuid;
		try {
			// When preferences are unavailable, the IllegalStateException's message is written in
			// place of the identifier, so the summary is still built.
			managementConsoleAgentGuid = ManagerUtility.getActualPreference()
					.getManagementConsoleAgentGuid();
		} catch (IllegalStateException e) {
			managementConsoleAgentGuid = e.getMessage();
		}
		sb.append("Agent GUID: ").append(managementConsoleAgentGuid)
			.append("\n");
		String managementConsoleOwnerGuid;
		try {
			managementConsoleOwnerGuid = ManagerUtility
					.getActualPreference().getManagementConsoleOwnerGuid();
		} catch (IllegalStateException e) {
			managementConsoleOwnerGuid = e.getMessage();
		}
		sb.append("Owner GUID: ")
				.append(managementConsoleOwnerGuid)
				.append("\n\n");
		// API level 11 selects which Wi-Fi config helper is passed to getPhoneStatus.
		sb.append(CacheUtilities.getPhoneStatus(context,new SQLite(),
				Build.VERSION.SDK_INT < 11 ? new EditWifiConfig2_3() : new EditWifiConfig3_0()));
		// The port shown is the SSL port when the configuration enables SSL, otherwise the plain
		// port.
		int mmcPort = MoboConfigInstance.get().getGlobal().getManagementConsolePort();
		if (MoboConfigInstance.get().getGlobal().getUseSSL()) {
			mmcPort = MoboConfigInstance.get().getGlobal().getManagementConsoleSSLPort();
		}
		sb.append("\n\n")
				.append("MMC url: ")
				.append(MoboConfigInstance.get().getGlobal().getManagementConsoleAddress())
				.append(":").append(mmcPort);
		// Unlike the two identifier lookups, this call is not wrapped, so an IllegalStateException
		// here propagates and summaryInfo keeps its previous value.
		Preferences preferences = ManagerUtility.getActualPreference();		
		// The request interval is divided by 1000 before being labelled as seconds, while the
		// cellular minimum is printed as stored.
		sb.append("\nLast Post to MMC: ")
				.append(dateFormat.format(new Date(preferences.getLastMmcPostTime())))
				.append("\nMMC Post Interval Wifi: ")
				.append(MoboConfigInstance.get().getGlobal().getManagementConsoleRequestInterval() / 1000)
				.append(" seconds")
				.append("\nPost MMC over Wifi only? ")
				.append(MoboConfigInstance.get().getGlobal().isPostStatsToMmcOverWifiOnly())
				.append("\nMMC Post Interval Cellular: ")
				.append(MoboConfigInstance.get().getGlobal().getMmcMinIntervalCellular()).append(" seconds");
		// Assigned only here, after the report list and summary are complete.
		summaryInfo = sb.toString();

		return orderListList;
	}
  
	/**
	 * Used by {@link #getAllTopSavers(Context)},
	 * {@link #getMonthlyTopSavers(Context)} and
	 * {@link #getWeeklyTopSavers(Context)} to get a list of domains from the
	 * provided data source.
	 * 
	 * 
	 * @param context
	 * @param yearToDateStatSource
	 * @param domainList
	 * @param startTimeInMillis
	 *            start of the time range
	 * @param endTimeInMillis
	 *            end of the time range
	 */
	protected void getTopSaversList(Context context,
			UserStatisticDataSourceAPI yearToDateStatSource, List domainList,
			long startTimeInMillis, long endTimeInMillis) {
		// The source must also be a DataSource, since it is cast to open and close it; another
		// implementation fails with ClassCastException. Rows grouped by referer and stat source
		// for the range are merged into domainList with the same per-site key as
		// consolidateXYDataPoints.
		boolean showPerSite = new MobolizeUserSettings().getBoolean(
				"show_per_site", false);

		try {
			((DataSource) yearToDateStatSource).open();
			// Get list of Daily Top Savers
			List accountDomainList = yearToDateStatSource
					.selectAllGroupByRefererAndStatSource(startTimeInMillis,
							endTimeInMillis);

			for (Iterator<Row> it = accountDomainList.iterator(); it.hasNext();) {
				Row row = it.next();

				AcctDomain acctDomain = findUserStatisticsRow(row, domainList,
						showPerSite);
				// The first row for a key copies every field including id and create date; later
				// rows only add to the byte, content-length, encryption and timing totals, so
				// identifying fields stay from the first row.
				boolean domainNull = false;
				if (acctDomain == null) {
					domainNull = true;
					acctDomain = new AcctDomain();
				}
				if (domainNull) {
					acctDomain.setStatSource(row.getStatSource());
					acctDomain.setRefererDomain(row.getReferrerDomain());
					acctDomain.setBytesCache(row.getBytesFromCache());
					acctDomain.setBytes(row.getBytesTotal());
					acctDomain.setCreateDate(row.getCreateDate());
					acctDomain.setCachedRequestTime(row.getCachedRequestTime());
					acctDomain.setNonCachedRequestTime(row
							.getNoncachedRequestTime());
					acctDomain.set_id(row.getId());
					acctDomain
							.setOriginalContentLengthFromNetwork(row
									.getOriginalContentLengthFromNetwork());
					acctDomain
							.setCompressedContentLengthFromNetwork(row
									.getCompressedContentLengthFromNetwork());
					acctDomain.setBytesInEncrypted(row.getBytesInEncrypted());
					acctDomain.setBytesOutEncrypted(row.getBytesOutEncrypted());
					acctDomain
							.setBytesInNonEncrypted(row.getBytesInNonEcrypted());
					acctDomain.setBytesOutNonEncrypted(row
							.getBytesOutNonEncrypted());
					domainList.add(acctDomain);
				} else {
					acctDomain.incrementBytesCache(row.getBytesFromCache());
					acctDomain.incrementBytes(row.getBytesTotal());
					acctDomain
							.incrementOriginalContentLengthFromNetwork(row
									.getOriginalContentLengthFromNetwork());
					acctDomain
							.incrementCompressedContentLengthFromNetwork(row
									.getCompressedContentLengthFromNetwork());
					acctDomain.incrementBytesInEncrypted(row
							.getBytesInEncrypted());
					acctDomain.incrementBytesOutEncrypted(row
							.getBytesOutEncrypted());
					acctDomain.incrementBytesInNonEncrypted(row
							.getBytesInNonEcrypted());
					acctDomain.incrementBytesOutNonEncrypted(row
							.getBytesOutNonEncrypted());
					acctDomain.incrementNonCachedRequestTime(row
							.getNoncachedRequestTime());
					acctDomain.incrementCachedRequestTime(row
							.getCachedRequestTime());
				}
			}
		} catch (DBException e) {
			// On DBException, whatever was merged before the failure stays in domainList and the
			// source is still closed.
			LOGGER.error("Gather top savers from userStats",
					e);
		} finally {
			((DataSource) yearToDateStatSource).close();
		}
	}

	/**
	 * library method to get the weekly to date top savers from app name and domain
	 * details UserStatistic screens
	 * 
	 * @param context
	 * @return
	 */
	public List getWeeklyTopSavers(Context context) {
		List appList = new ArrayList();

		UserStatisticDataSource userStatisticDataSource = new UserStatisticDataSource(
				context);

		// Both ends are start-of-day boundaries, at offsets -6 and +1 in the fourth field of
		// Utils.getTimeInMillis.
		long startTime = Utils.getTimeInMillis(null, null, null, -6, 0, 0, 0, 0);
		long endTime = Utils.getTimeInMillis(null, null, null, 1, 0, 0, 0, 0);
		getTopSaversList(context, userStatisticDataSource, appList, startTime, endTime);
		return appList;
	}

	/**
	 * Used to get savings data for a domain or site from weekly data, in 24
	 * hour increments.
	 * 
	 * 
	 * @param context
	 * @param localDomain
	 * @return XYSeries of data points for each saving bucket
	 */
	public XYSeries getWeeklyTopSavers(Context context, AcctDomain localDomain) {
		MobolizeUserSettings localUserSettings = new MobolizeUserSettings();
		boolean showPerSite = localUserSettings.getBoolean(
				"show_per_site", false);

		// Offsets -7 to -1 plus the current time give seven buckets ending now.
		List dayBoundaries = new ArrayList();
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, -7, 0, 0, 0, 0));
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, -6, 0, 0, 0, 0));
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, -5, 0, 0, 0, 0));
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, -4, 0, 0, 0, 0));
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, -3, 0, 0, 0, 0));
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, -2, 0, 0, 0, 0));
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, -1, 0, 0, 0, 0));
		dayBoundaries.add(System.currentTimeMillis());

		UserStatisticDataSource dataSource = new UserStatisticDataSource(context);

		// Create data Array
		XYSeries seriesA = getEmptyXYSeries(localDomain.getRefererDomain(),
				dayBoundaries.size());

		// The series was seeded with eight points, one more than the seven buckets the loop fills.
		try {
			dataSource.open();
			for (int j = 0; j < dayBoundaries.size() - 1; j++) {
				List rows = new ArrayList();
				if (showPerSite) {
					rows = dataSource.selectByDomainAndStatSource(
							localDomain.getRefererDomain(),
							localDomain.getStatSource(),
							(Long) dayBoundaries.get(j),
							(Long) dayBoundaries.get(j + 1));
				} else {
					rows = dataSource.selectByStatSource(
							localDomain.getStatSource(),
							(Long) dayBoundaries.get(j),
							(Long) dayBoundaries.get(j + 1));
				}

				// Each row's savings go to its own bucket only, not to later ones.
				for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
					Row row = it.next();
					double currentValue = seriesA.getY(j);
					seriesA.add(j, j, currentValue + row.getTotalSavings());
					seriesA.remove(j + 1);
				}
			}

		} catch (DBException e) {
			LOGGER.error("Gather monthly top savers error", e);
		} finally {
			dataSource.close();
		}
		return seriesA;
	}

	/**
	 * <p>
	 * Returns a set of data points for the last week, aggregated in daily
	 * chunks.
	 * </p>
	 * 
	 * @param context
	 * @return a list of data points
	 */
	public List getWeeklyTopSaversDataPoints(Context context) {
		
		// Offsets -6 to 0 plus the current time give seven buckets, the last running from the
		// start of the offset-0 day to now, so consolidateXYDataPoints builds seven-point
		// cumulative series.
		List aReturnValue = new ArrayList();
		List dayBoundaries = new ArrayList();
		// Create date array so there is shared ground
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, -6, 0, 0, 0, 0));
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, -5, 0, 0, 0, 0));
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, -4, 0, 0, 0, 0));
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, -3, 0, 0, 0, 0));
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, -2, 0, 0, 0, 0));
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, -1, 0, 0, 0, 0));
		dayBoundaries.add(Utils.getTimeInMillis(null, null, null, 0, 0, 0, 0, 0));
		dayBoundaries.add(System.currentTimeMillis());

		UserStatisticDataSource dataSource = new UserStatisticDataSource(context);

		try {
			dataSource.open();

			// indexing to make sure to only process a to b range limits
			for (int j = 0; j < dayBoundaries.size() - 1; j++) {
				List dataPoints = dataSource
						.selectAllGroupByRefererAndStatSource(
								(Long) dayBoundaries.get(j),
								(Long) dayBoundaries.get(j + 1));

				consolidateXYDataPoints(context, dataPoints, aReturnValue, j,
						dayBoundaries);
			}

		} catch (DBException e) {
			LOGGER.error("Gather monthly top savers error", e);
		} finally {
			dataSource.close();
		}

		return aReturnValue;
	}

	/**
	 * Iterate through a list of top domains and see if the provided domain
	 * string matches any.
	 * 
	 * @param domain
	 *            the domain to look for
	 * @param topSites
	 *            the list from the database of the top domains to check.
	 * @return true if the domain string equals the domain of one of the top
	 *         domains, false otherwise.
	 */
	protected boolean isDomainMatch(String domain, List<TopDomainRow> topSites) {

		// Uses exact string equality against each row's domain; a null domain argument returns
		// false, while a row with a null domain throws NullPointerException. The assert takes
		// effect only with assertions enabled.
		assert topSites != null;

		for (TopDomainRow row : topSites) {
			if (row.getDomain().equals(domain)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * File filter that adds the size of every visited file to the account's
	 * directory size and accepts none of them.
	 */
	public class FileAdder implements FileFilter {
		/**
		 * Each accept call mutates this record; addAccounts creates a new FileAdder for each
		 * account, so sizes never mix between accounts.
		 */
		private AcctDomain acct;

		public FileAdder(AcctDomain acct) {
			this.acct = acct;
		}

		@Override
		public boolean accept(File file) {
			// File.length() returns 0 for a missing file, and for a directory its value depends on
			// the file system.
			acct.incrementAcctDirectorySize(file.length());
			// Returning false leaves the listFiles result empty; only the size sum is wanted.
			return false;
		}
	}
}
