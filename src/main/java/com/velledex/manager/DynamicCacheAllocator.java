/*
 * Periodically resizes the per-account cache quotas (cacheMax, in MB) so that their sum moves
 * toward a target share of free plus used cache space. allocate loads the accounts, their daily
 * bytes-served-from-cache rows and the top-site list. It ranks accounts by how much they serve per
 * byte they cache, then takes one of five branches: remove everything, grow and add accounts,
 * rebalance, shrink to the minimum set, or drop the lowest-ranked accounts. Its last totals are
 * kept in atomics so that enableIfRoom can later admit an account into the remaining headroom.
 * Call init before getInstance.
 */
package com.velledex.manager;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.accounts.AccountManagerMatcher;
import com.velledex.common.database.datasources.DailyDomainCachedBytesDataSourceAPI;
import com.velledex.common.database.datasources.DomainStatisticDataSourceAPI;
import com.velledex.common.database.exception.DBException;
import com.velledex.common.database.rows.DailyDomainCachedBytesRow;
import com.velledex.common.database.rows.DomainStatisticRow;
import com.velledex.common.database.rows.TopDomainRow;
import com.velledex.manager.agent.AccountStore;
import com.velledex.utilities.logging.MoboLogger;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Holds one shared instance; allocate and enableIfRoom both read and write the last-run totals,
 * and all changes to an account go through accountStore.update.
 */
public class DynamicCacheAllocator {
    /**
     * Set only by init; getInstance returns null until init has run.
     */
    private static DynamicCacheAllocator instance;

    /**
     * Converts the MB values kept in account cacheMax and in config into bytes, which all totals
     * in this class use.
     */
    public static final long ONEMB = 1024 * 1024;

    /**
     * Share of (free + used) bytes that allocate aims for, as a whole-number percent.
     */
    private int targetPercent = 0;
    /**
     * When true, allocate reads each account's cache size from CacheUsage instead of the value
     * stored on the account, and setMax trims usage through CacheUsage.
     */
    private boolean useCacheUsage = false;
    /**
     * Results of the last allocate call, in bytes; enableIfRoom compares target minus allocated
     * and adds to the allocated total when it enables an account.
     */
    private AtomicLong lastTotalAllocatedSize = new AtomicLong();
    private AtomicLong lastTotalUsedSize = new AtomicLong();
    private AtomicLong lastTargetSize = new AtomicLong();
    private AccountStore accountStore;


    private DailyDomainCachedBytesDataSourceAPI dailyBytesSource;
    private DomainStatisticDataSourceAPI topDomainsSource;
    private GlobalConfig globalConfig;

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DynamicCacheAllocator.class.getName());

    private DynamicCacheAllocator(boolean useCacheUsage, AccountStore accountStore, DailyDomainCachedBytesDataSourceAPI dailyBytesSource,
                                  DomainStatisticDataSourceAPI topDomainsSource, GlobalConfig globalConfig, int targetPercent) {
        this.accountStore = accountStore;
        this.dailyBytesSource = dailyBytesSource;
        this.topDomainsSource = topDomainsSource;
        this.globalConfig = globalConfig;
        this.useCacheUsage = useCacheUsage;
        this.targetPercent = targetPercent;
    }

    /**
     * Walks topSites in rank order and gives each fresh domain that has no ranked account a quota
     * of size bytes, stopping before the running total would pass maxSize. Returns the bytes it
     * granted, for example maxSize 250MB with size 100MB: two domains fit (200MB), and the third
     * would reach 300MB, so the loop breaks.
     */
    private long addNewAccounts(long maxSize, List topSites, long size, Hashtable accountIndices, long freshnessCutoff, boolean wouldBeStopped) {
        long allocatedSize = 0;
        for (int i = 0; i < topSites.size(); i++) {
            // Only sites updated after freshnessCutoff count; stale or already-ranked entries are
            // skipped without ending the loop.
            if (((TopDomainRow)topSites.get(i)).getUpdateDate() > freshnessCutoff) {
                String url = getUrl(((TopDomainRow)topSites.get(i)).getDomain());
                if (!accountIndices.containsKey(url)) {
                    if (allocatedSize + size > maxSize) {
                        break;
                    }
                    try {
                        List<Account> accounts = accountStore.getAll(new AccountManagerMatcher(null, null, url, null,null));
                        // An existing account for the URL is re-enabled with its quota set to size
                        // in whole MB.
                        if (accounts.size() > 0) {
                            Account account = accounts.get(0);
                            LOGGER.warn("Enabling: " + account.getUrl());
                            account.setEnabled(true);
                            setMax(account, (int)(size / ONEMB));
                            accountStore.update(account);
                            // The running total adds the full size, not the difference setMax
                            // returns.
                            allocatedSize += size;
                        }
                        else if (wouldBeStopped) {
                            LOGGER.warn("Creating: " + ((TopDomainRow)topSites.get(i)).getDomain());
                            AccountHelper.createAccountForDomain(url, true, null, accountStore);
                            allocatedSize += size;
                        }
                    } catch (MalformedURLException e) {
                    }
                }
            }
        }
        return allocatedSize;
    }

    /**
     * Shrinks accounts from index j-1 down to 0, so the lowest-ranked ones are cut first, until
     * abovePercent bytes have been released. Each account goes down to its optimum (never below
     * minAccountSize MB), or to minAccountSize when zero is set. Returns the bytes freed as a
     * negative number, so callers can add it to their allocated total.
     */
    private long decreaseAllocated(long abovePercent, int minAccountSize, RankedAccount[] rankedAccounts, int j, AccountStore accountStore, boolean zero) {
        long allocatedSize = 0;
        if (abovePercent >= 0) {
            for (int i = j - 1; i >= 0; i--) {
                long size = 0;
                if (zero)
                    size = minAccountSize * ONEMB;
                else
                    size = Math.max(rankedAccounts[i].optimum, minAccountSize * ONEMB);
                // Positive when the account holds more than its target size; a zero or negative
                // gap leaves it untouched.
                long allocatedDifference = rankedAccounts[i].account.getCacheMax() * ONEMB - size;
                // The last account is cut only by the remaining amount, rounded up to whole MB.
                // For example, with 150MB to free, an account at 300MB with target 200MB gives
                // 100MB; the next one at 400MB with target 100MB would give 300MB, so it is cut by
                // ceil(50MB) = 50MB to 350MB and the loop stops at 150MB.
                if (allocatedSize + allocatedDifference > abovePercent) {
                    int sizeMB = (int)Math.ceil((abovePercent - allocatedSize) / (double)ONEMB);
                    // setMax returns the signed change, negative when shrinking, so negating it
                    // counts freed bytes as positive.
                    size = -setMax(rankedAccounts[i].account, rankedAccounts[i].account.getCacheMax()-sizeMB);
                    allocatedSize += size;
                    break;
                } else if (allocatedDifference > 0) {
                    size = -setMax(rankedAccounts[i].account, (int)(size / ONEMB));
                    allocatedSize += size;
                }
            }
        }
        return -allocatedSize;
    }

    public static DynamicCacheAllocator getInstance() {
        return instance;
    }

    /**
     * Account URLs take this exact form; allocate relies on it when it strips the 7-character
     * scheme and the trailing slash to get the domain back.
     */
    private String getUrl(String domain) {
        return "http://" + domain + "/";
    }

    /**
     * Grows accounts from the best-ranked (index 0) up to index j-1 until percent bytes have been
     * added, and returns the bytes added as a positive number. Each account grows to its optimum,
     * or to at least maxSize when keepOptimum is set. allocatedSize holds the growth so far as a
     * negative number.
     */
    private long increaseAllocated(long percent, long maxSize, RankedAccount[] rankedAccounts, int j, AccountStore accountStore, boolean keepOptimum) {
        long allocatedSize = 0;
        if (percent >= 0) {
            for (int i = 0; i < j; i ++) {
                long optimum = 0;
                if (keepOptimum)
                    optimum = Math.max(rankedAccounts[i].optimum, maxSize);
                else
                    optimum = rankedAccounts[i].optimum;

                long extra = optimum - rankedAccounts[i].account.getCacheMax() * ONEMB;
                // Stops at the account whose growth would reach the budget. For example, with a
                // 100MB budget, an account moving from 50MB to 120MB uses 70MB; the next one, at
                // 10MB with optimum 80MB, would add 70MB, so it gets floor(30MB) = 30MB, reaching
                // 40MB.
                if (-allocatedSize + extra >= percent) {
                    int extraMB = (int)Math.floor((percent + allocatedSize) / (double)ONEMB);
                    // The granted amount is rounded down to whole MB so the budget is not
                    // overshot, and setMax reports the real change after any clamp.
                    extra = setMax(rankedAccounts[i].account, extraMB + rankedAccounts[i].account.getCacheMax());
                    allocatedSize -= extra;
                    break;
                }
                else if (extra > 0) {
                    // Optimum is rounded down to whole MB, so growth can fall just short of it.
                    int optimumMB = (int)Math.floor(optimum / (double)ONEMB);
                    extra = setMax(rankedAccounts[i].account, optimumMB);
                    allocatedSize -= extra;
                }
            }
        }
        return -allocatedSize;
    }

    /**
     * Replaces any earlier instance, which drops its last-run totals.
     */
    public static DynamicCacheAllocator init(boolean useCacheUsage,
                                             AccountStore accountStore, DailyDomainCachedBytesDataSourceAPI dailyBytesSource, DomainStatisticDataSourceAPI topDomainsSource, GlobalConfig globalConfig, int targetPercent) {
        instance = new DynamicCacheAllocator(useCacheUsage, accountStore, dailyBytesSource, topDomainsSource, globalConfig, targetPercent);
        return instance;
    }

    /**
     * Managed accounts are kept but disabled and have their cache purged; any other account is
     * removed from the store.
     */
    private void removeAccount(List removalList, Account account) {
        if (AccountHelper.isManagedAccount(account)) {
            LOGGER.warn(String.format("Disabling %s %d", account.getUrl(), account.getCacheMax()));
            account.setEnabled(false);
            accountStore.update(account);
            CacheUsage.INSTANCE.purgeCache(account, true);
        }
        else {
            LOGGER.warn(String.format("Removing %s %d", account.getUrl(), account.getCacheMax()));
            accountStore.remove(account, removalList);
        }
    }

    /**
     * Removes every ranked account in [minIndex, j) and returns minus the sum of their quotas in
     * bytes. Each quota is read before removal.
     */
    private long removeAccounts(List removalList, int minIndex, RankedAccount[] rankedAccounts, int j) {
        long size = 0;
        ArrayList<Account> toDelete = new ArrayList<Account>();
        for (int i = minIndex; i < j; i++) {
            long accountSize = rankedAccounts[i].account.getCacheMax() * ONEMB;
            removeAccount(toDelete, rankedAccounts[i].account);
            size -= accountSize;
        }
        return size;
    }

    /**
     * Sets the account's quota and returns the signed change in bytes: positive for growth,
     * negative for a cut, zero if unchanged.
     */
    private long setMax(Account account, int maxSizeMB) {
        long allocatedSize = 0;
        int oldCacheMax = account.getCacheMax();
        if (oldCacheMax != maxSizeMB) {
            // The setter is given the global maximum size, so the quota is read back afterwards
            // because the stored value may differ from the one requested.
            account.setCacheMax(maxSizeMB, globalConfig.getMaxSize());
            maxSizeMB = account.getCacheMax();
            accountStore.update(account);
            LOGGER.warn(String.format("Account %s CacheMax from %d to %d", account.getUrl(), oldCacheMax, maxSizeMB));
            // A cache already larger than the new quota is trimmed, either by capping the recorded
            // size or, when CacheUsage is in use, by asking it to update usage with an empty set
            // and zero.
            if (!useCacheUsage && account.getCacheSize() > maxSizeMB * ONEMB) {
                account.setCacheSize(maxSizeMB * ONEMB);
            }
            if (useCacheUsage && account.getCacheSize() > maxSizeMB * ONEMB) {
                CacheUsage.INSTANCE.updateCacheUsage(account.getUid(), new HashSet<>(), 0);
            }
        }

        // Computed from the stored value, so a clamp by the setter is reflected in what callers
        // add to their totals.
        allocatedSize = (maxSizeMB - oldCacheMax) * ONEMB;
        return allocatedSize;
    }

    /**
     * Runs one allocation pass and returns the bytes allocated after it. The last totals are
     * stored even when a DBException cuts the pass short, in which case they hold whatever had
     * been computed up to that point.
     */
    public long allocate (long unallocatedSpace) {
        long totalAllocated = 0;
        long totalUsed = 0;
        long totalTarget = 0;
        try {
            List<Account> accounts = accountStore.getAll(new AccountManagerMatcher(null, null, null, null,null, null, true));
            Calendar cal = Calendar.getInstance();
            long now = cal.getTimeInMillis();
            // The daily statistics window reaches back the configured number of days from now.
            cal.add(Calendar.DATE, -globalConfig.getDataUsageStatisticsCutoffDays());
            long cutoff = cal.getTimeInMillis();
            // Both sources stay open for the whole pass and are closed in the finally block.
            dailyBytesSource.getDataSource().open();
            topDomainsSource.getDataSource().open();
            List<DailyDomainCachedBytesRow> dailyBytes = dailyBytesSource.get(cutoff, now);
            List topSites = topDomainsSource.getTopSites(globalConfig.getDataUsageResourceTrackingTopSiteLimit());
            int minAccountCount = globalConfig.getDynamicCacheMinAccountCount();
            long minAccountsSize = globalConfig.getDynamicCacheMinSizeMB() * ONEMB * minAccountCount;
            long minAccountSize = globalConfig.getDynamicCacheMinSizeMB() * ONEMB;
            long defaultMaxSize = globalConfig.getDynamicCacheDefaultMaxMB() * ONEMB;
            int minimumReserveSizeMB = globalConfig.getDynamicCacheMinSizeMB();
            Hashtable accountIndices = new Hashtable();
            ArrayList<RankedAccount> rankedAccounts = new ArrayList<RankedAccount>();
            long minimumMinimum = 0;
            long minimumOptimum = 0;
            long totalOptimum = 0;
            for (int i = 0; i < accounts.size(); i++) {
                Account account = accounts.get(i);
                accountIndices.put(account.getUrl(), i);
                RankedAccount rankedAccount = new RankedAccount();
                rankedAccount.account = account;
                if (useCacheUsage) {
                    account.setCacheSize(CacheUsage.INSTANCE.getAccountCacheUsage(account));
                }
                // With no served-bytes data, the ratio 1/cacheSize ranks small caches above large
                // ones; an empty cache gets 0 and sorts last.
                if (account.getCacheSize() > 0) {
                    rankedAccount.ratio = 1f / account.getCacheSize();
                } else {
                    rankedAccount.ratio = 0f;
                }
                // Optimum leaves 10% headroom over current use, for example 200MB used gives
                // 220MB.
                rankedAccount.optimum = (long)(account.getCacheSize() * 1.1f);
                // These three sums decide the branch below: totalOptimum uses the default max as a
                // floor, minimumOptimum uses the minimum size as a floor on the optimum, and
                // minimumMinimum uses the minimum size as a floor on current use.
                totalOptimum += Math.max(defaultMaxSize, rankedAccount.optimum);
                totalAllocated += account.getCacheMax() * ONEMB;
                totalUsed += account.getCacheSize();
                minimumOptimum += Math.max(minAccountSize, rankedAccount.optimum);
                minimumMinimum += Math.max(minAccountSize, account.getCacheSize());

                rankedAccounts.add(rankedAccount);
            }
            for (int i = 0; i < dailyBytes.size(); i++) {
                String domain = dailyBytes.get(i).getDomain();
                if (domain != null) {
                    Integer index = (Integer)accountIndices.get(getUrl(domain));
                    if (index != null) {
                        RankedAccount rankedAccount = rankedAccounts.get(index);
                        // If several rows share a domain, the last row overwrites bytesSaved.
                        rankedAccount.bytesSaved = dailyBytes.get(i).getBytesFromCache();
                        if (rankedAccount.bytesSaved > 0 && rankedAccount.account.getCacheSize() > 0)
                            rankedAccount.ratio = (float)rankedAccount.bytesSaved / rankedAccount.account.getCacheSize();
                    }
                }
            }
            List removalList = new ArrayList();
            Calendar freshnessCal = Calendar.getInstance();
            freshnessCal.add(Calendar.HOUR_OF_DAY, -globalConfig.getDynamicCacheDomainFreshnessHours());
            long freshnessCutoff = freshnessCal.getTimeInMillis();
            // Drop empty accounts whose domain statistics have gone stale
            for (int i = 0; i < rankedAccounts.size(); i++) {
                RankedAccount rankedAccount = rankedAccounts.get(i);
                if (rankedAccount.account.getCacheSize() == 0 && rankedAccount.bytesSaved == 0) {
                    List domainStatisticRows = topDomainsSource.selectAll(rankedAccount.account.getUrl().substring(7, rankedAccount.account.getUrl().length() - 1));
                    if (domainStatisticRows.size() > 0 && ((DomainStatisticRow)domainStatisticRows.get(0)).getUpdateDate() < freshnessCutoff) {
                        // The account's contributions are taken back out of the running sums.
                        // totalUsed needs no change because its cache size is 0, and i-- keeps the
                        // next element from being skipped after the shift.
                        rankedAccounts.remove(i);
                        totalAllocated -= rankedAccount.account.getCacheMax() * ONEMB;
                        totalOptimum -= Math.max(defaultMaxSize, rankedAccount.optimum);
                        minimumOptimum -= Math.max(minAccountSize, rankedAccount.optimum);
                        minimumMinimum -= Math.max(minAccountSize, rankedAccount.account.getCacheSize());
                        // Positions stored in accountIndices go out of date after removals, but
                        // from here on only key lookups in addNewAccounts use it.
                        accountIndices.remove(rankedAccount.account.getUrl());
                        removeAccount(removalList, rankedAccount.account);
                        i--;
                    }
                }
            }
            RankedAccount[] ranked = new RankedAccount[rankedAccounts.size()];
            rankedAccounts.toArray(ranked);
            // Sorted by descending ratio, so index 0 is the account that serves the most per
            // cached byte.
            Arrays.sort(ranked);
            int minRankedAccountCount = Math.min(minAccountCount, ranked.length);
            long minimumMinimumBounded = 0;
            for (int i = 0; i < minRankedAccountCount; i ++) {
                // Same floor as minimumMinimum, but only over the best minAccountCount accounts
                // that survive.
                minimumMinimumBounded += Math.max(minAccountSize, ranked[i].account.getCacheSize());
            }
            // For example, 800MB free plus 200MB used at 50% gives a 500MB target.
            totalTarget = (unallocatedSpace + totalUsed) * targetPercent / 100;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Ranked accounts:");
                for (RankedAccount rankedAccount : ranked) {
                    LOGGER.debug(rankedAccount);
                }
            }
            int rankedLength = ranked.length;
            // Too little free space overrides everything: all ranked accounts are removed or
            // disabled and the target becomes 0.
            if (unallocatedSpace / ONEMB < globalConfig.getMinFreeSpaceMB()) {
                LOGGER.debug("Free space below minimum allowed, removing accounts");
                long removed = removeAccounts(accounts, 0, ranked, rankedLength);
                totalTarget = 0;
                totalAllocated += removed;
            } else if (totalTarget > totalOptimum && totalTarget > totalAllocated) {
                LOGGER.debug("Adding accounts");
                totalAllocated += increaseAllocated(totalTarget - totalAllocated, defaultMaxSize, ranked, ranked.length, accountStore, true);
                totalAllocated += addNewAccounts(totalTarget - totalAllocated, topSites, defaultMaxSize, accountIndices, freshnessCutoff, true);
            } else if (totalTarget >= minimumMinimum) {
                long remove = 0;
                boolean zero;
                if (totalTarget > minimumOptimum) {
                    LOGGER.debug("Increasing allocated by " + (totalTarget - minimumOptimum));
                    remove = increaseAllocated(totalTarget - minimumOptimum, defaultMaxSize, ranked, ranked.length, accountStore, false);
                    zero = false;
                    totalAllocated += remove;
                } else {
                    LOGGER.debug("No room to increase");
                    zero = true;
                }
                // remove holds the bytes just granted by increaseAllocated, so new accounts only
                // get what remains above minimumMinimum.
                if (totalTarget > minimumMinimum + remove) {
                    totalAllocated += addNewAccounts(totalTarget - minimumMinimum - remove, topSites, defaultMaxSize, accountIndices, freshnessCutoff, false);
                }
                if (totalTarget < totalAllocated) {
                    LOGGER.debug("Decreasing allocated by " + (totalAllocated - totalTarget));
                    totalAllocated += decreaseAllocated(totalAllocated - totalTarget, minimumReserveSizeMB, ranked, rankedLength, accountStore, zero);
                }
            } else if (totalTarget < minimumMinimumBounded) {
                if (totalTarget < minAccountsSize) {
                    LOGGER.warn("Less than minimum accounts, doing nothing");
                } else {
                    LOGGER.debug("Minimum accounts");
                }
                totalAllocated += removeAccounts(accounts, minAccountCount, ranked, rankedLength);
                totalAllocated += decreaseAllocated(totalAllocated - totalTarget, minimumReserveSizeMB, ranked, minRankedAccountCount, accountStore, true);
            } else {
                // Drops accounts from the bottom of the ranking, keeping at least minAccountCount,
                // until the total fits the target.
                LOGGER.debug("Removing accounts");
                if (rankedLength > 0) {
                    for (int i = ranked.length - 1; i >= minAccountCount; i--) {
                        totalAllocated -= ranked[i].account.getCacheMax() * ONEMB;
                        removeAccount(removalList, ranked[i].account);
                        // rankedLength ends at the lowest removed index, so the cut below only
                        // touches accounts that are still present.
                        rankedLength = i;
                        if (totalAllocated <= totalTarget)
                            break;
                    }
                    if (totalAllocated > totalTarget) {
                        totalAllocated += decreaseAllocated(totalAllocated - totalTarget, minimumReserveSizeMB, ranked, rankedLength, accountStore, true);
                    }
                }
            }
            LOGGER.debug(String.format("%,d free + %,d used * %d%% = %,d target, %,d allocated",
                    unallocatedSpace, totalUsed, targetPercent, totalTarget, totalAllocated));
        } catch (DBException e) {
            LOGGER.error("Allocation error", e);
        } finally {
            dailyBytesSource.getDataSource().close();
            topDomainsSource.getDataSource().close();
        }
        lastTotalAllocatedSize.set(totalAllocated);
        lastTotalUsedSize.set(totalUsed);
        lastTargetSize.set(totalTarget);
        // Runs after the finally block, so it also runs when a DBException cut the pass short.
        accountStore.refreshAll();
        return totalAllocated;
    }

    /**
     * Admits an account only if the headroom left by the last allocate pass covers its full quota,
     * and reserves that quota so later calls see less headroom. A null account is ignored.
     */
    public void enableIfRoom(Account account) {
        if (account != null && lastTargetSize.longValue() - lastTotalAllocatedSize.longValue() >= account.getCacheMax() * ONEMB) {
            // Only a change from disabled to enabled is logged, but the quota is reserved and the
            // account saved either way.
            if (!account.isEnabled()) {
                LOGGER.warn("Enabling: " + account.getUrl());
            }
            lastTotalAllocatedSize.addAndGet(account.getCacheMax() * ONEMB);
            account.setEnabled(true);
            accountStore.update(account);
            accountStore.refreshAll();
        }
    }

    public int getTargetPercent() {
        return targetPercent;
    }

    public long getTotalAllocatedSize() {
        return lastTotalAllocatedSize.longValue();
    }

    public long getTotalUsedSize() {
        return lastTotalUsedSize.longValue();
    }

    /**
     * Takes effect on the next allocate call; the stored target is not recomputed.
     */
    public void setTargetPercent(int targetPercent) {
        this.targetPercent = targetPercent;
    }

    // Sorts by descending ratio of bytes served from cache to bytes cached
    static class RankedAccount implements Comparable<RankedAccount> {
        /**
         * Ranks one account for a pass: ratio sets the order, bytesSaved comes from the daily
         * rows, and optimum is 110% of current use, in bytes.
         */
        Account account;
        Float ratio;
        long bytesSaved;
        long optimum;

        @Override
        public int compareTo(RankedAccount t) {
            // The arguments are swapped so that a higher ratio sorts first.
            return t.ratio.compareTo(ratio);
        }

        @Override
        public String toString() {
            // Debug line showing URL, quota in MB, served bytes / cached bytes = ratio.
            return String.format("%s %d | %d / %d = %.4f", account.getUrl(), account.getCacheMax(), bytesSaved, account.getCacheSize(), ratio);
        }
    }
}
