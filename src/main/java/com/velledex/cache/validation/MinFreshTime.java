/*
 * Decides whether a cached file is still fresh enough to serve without checking back with the
 * server. getMinFreshTime picks the window in milliseconds: a per-account value stored by
 * setMinFreshTime in a map held by CacheEngineStatics, or else the app config value.
 * isRecentlyFresh adds that window to the file's modification time and compares the sum with the
 * clock. It also skips the check entirely for plugin and service modes, browser-fresh read mode
 * and responses with an overridden max age.
 */
package com.velledex.cache.validation;

import com.velledex.cache.util.CacheEngineStatics;
import com.velledex.cache.util.CacheValidation;
import com.velledex.cache.util.Util;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CrawlConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.database.preferences.Preferences.CacheFreshnessOptions;

import java.io.File;

/**
 * This class defines the logic for min fresh time, using client
 * settings and server overrides.
 *
 */
public class MinFreshTime {

    /**
     * Returns the per-account min fresh time override, or the app's configured
     * min fresh time when no override is set.
     */
    public static long getMinFreshTime(Account account, AppConfig appConfig) {
        // The map is keyed by account uid and holds Long values; a missing entry gives null, which
        // selects the app default below.
        Long minFreshTime = (Long) CacheEngineStatics.getInstance().getMinFreshTime().get(account.getUid());
        if (minFreshTime == null) {
            minFreshTime = appConfig.getMinFreshTime();
        }

        return minFreshTime;
    }

    /**
     * Returns true only when every gate passes; any excluded mode, forced server auth or an
     * expired window gives false, so the caller then revalidates.
     */
    public static boolean isRecentlyFresh(Account account, File file, CacheValidation cacheValidation, Preferences prefs, boolean crawler) {
        if ( !CacheEngineStatics.getInstance().isOfficePlugin() && !CacheEngineStatics.getInstance().isService()
                && prefs.getReadCacheMode() != CacheFreshnessOptions.BROWSER_FRESH
                &&  cacheValidation.getOverrideMaxAge() == null ) {

            AppConfig appConfig = AccountHelper.getApp(account);

            // The caller's crawler flag combined with forced server auth means never trust the
            // local copy.
            if(crawler && appConfig.isForceServerAuthDuringFreshTime()){
                return false;
            }

            long freshTime = getMinFreshTime(account, appConfig);

            // When the process is crawling, the sync config's window replaces the account window
            // unless it is absent or set to -1.
            if (Util.isCrawler() ) {
                CrawlConfig syncConfig = appConfig.getSync();
                if ( syncConfig != null && syncConfig.getMinFreshTime() != -1) {
                    freshTime = syncConfig.getMinFreshTime();
                } else {
                    // With no usable sync window, a file counts as fresh only if it was written
                    // after the crawler started this run.
                    return file.lastModified() > CacheEngineStatics.getInstance().getCrawlerStartTime();
                }
            }

            long lastModified = file.lastModified();
            // lastModified is 0 when the file is missing or unreadable, so such files are never
            // fresh. Example: modified at 1,000,000 ms with a 60,000 ms window stays fresh until
            // the clock passes 1,060,000, unless the server reports a change within that window.
            if ( lastModified != 0 &&
                ( lastModified + freshTime > System.currentTimeMillis() ) &&
                !CacheEngineStatics.getInstance().isServerModified(account.getUid(), freshTime) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores a per-account min fresh time override in the local map.
     */
    public static void setMinFreshTime(Account account, long lastAccess) {
        // Overwrites any earlier override for the same uid, and getMinFreshTime reads it back.
        CacheEngineStatics.getInstance().getMinFreshTime().put(account.getUid(), lastAccess);
    }

}
