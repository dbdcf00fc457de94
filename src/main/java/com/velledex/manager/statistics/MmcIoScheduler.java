/*
 * Decides when to allocate caches and when to post logs to the management console, and how long to
 * sleep before checking again. Callers report each attempt through didAllocateCaches and
 * didPostLogs, which stamp wall-clock time and success. doAllocateCaches, doPostLogs and
 * getSleepTime then compare elapsed time against intervals chosen by that success flag and the
 * connection type. A timestamp of zero means no attempt is recorded yet, and doPostLogs and
 * getSleepTime may fill it from preferences or the current time.
 */
package com.velledex.manager.statistics;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.logging.MoboLogger;
import com.velverex.agent.messaging.model.ConnectionType;

import org.apache.log4j.Logger;

/**
 * This scheduler handles I/O for Management Console. It uses configuration to determine how often to do I/O with MMC.
 */
public class MmcIoScheduler {
    private static final Logger logger = MoboLogger.INSTANCE.getLogger(MmcIoScheduler.class.getName());
    private final MmcIoIntervals intervals;
    /**
     * Zero means no post is recorded in this run; doPostLogs, getSleepTime and resetState can
     * overwrite it.
     */
    private long lastPostAttempt = 0;
    private boolean lastPostSucceeded = true;
    private long lastAllocationAttempt = 0;
    /**
     * Starts false, so before any allocation is reported getSleepTime plans allocation on the
     * error interval.
     */
    private boolean lastAllocationSucceeded = false;
    private final Clock clock;

    public MmcIoScheduler(final Clock clock, final MmcIoIntervals intervals) {
        this.clock = clock;
        this.intervals = intervals;
    }

    private long getAllocateCachesInterval(final boolean lastAllocationSucceeded) {
        // Negative configured values are clamped to zero.
        return lastAllocationSucceeded ? Math.max(0, intervals.getDynamicCacheAllocationInterval()) : Math.max(0, intervals.getManagementConsoleErrorInterval());
    }

    private long getPostLogsInterval(final ConnectionType connectionType, final boolean lastPostSucceeded) {
        long interval;
        // A failed post or a missing connection type retries on the error interval; WIFI uses the
        // request interval, NONE the error interval, and every other type the cellular minimum.
        if (!lastPostSucceeded) {
            interval = intervals.getManagementConsoleErrorInterval();
        } else if (connectionType==null) {
            interval = intervals.getManagementConsoleErrorInterval();
        } else {
            switch (connectionType) {
                case WIFI:
                    interval = intervals.getManagementConsoleRequestInterval();
                    break;
                case CELLULAR:
                case ROAMING:
                case ALL:
                    interval = intervals.getMmcMinIntervalCellular();
                    break;
                case NONE:
                    interval = intervals.getManagementConsoleErrorInterval();
                    break;
                default:
                    interval = intervals.getMmcMinIntervalCellular();
            }
        }
        return interval;
    }

    public void didAllocateCaches(boolean allocateCachesSuccess) {
        lastAllocationSucceeded = allocateCachesSuccess;
        lastAllocationAttempt = clock.currentTimeMillis();
    }

    public void didPostLogs(boolean postLogsSuccess) {
        lastPostSucceeded = postLogsSuccess;
        lastPostAttempt = clock.currentTimeMillis();
    }

    /**
     * If it was successful, use the total interval. If it failed, use the error interval
     *
     * @return true if an allocation is due
     */
    public boolean doAllocateCaches() {
        boolean doIt = true;
        // With no attempt recorded, allocation is due at once; e.g. a failure 30000 ms ago with a
        // 60000 ms error interval is not yet due.
        if (lastAllocationAttempt!=0) {
            long timeSinceLastAllocation = clock.currentTimeMillis()-lastAllocationAttempt;
            if (lastAllocationSucceeded) {
                if (timeSinceLastAllocation<intervals.getDynamicCacheAllocationInterval())
                    doIt=false;
            } else {
                if (timeSinceLastAllocation<intervals.getManagementConsoleErrorInterval())
                    doIt=false;
            }
        }
        return doIt;
    }

    public boolean doPostLogs(ConnectionType connectionType, Preferences prefs) {
        boolean doIt = true;

        // if nothing was posted yet during this run and not on WiFi, start from the persisted last post time
        if (connectionType != ConnectionType.WIFI && lastPostAttempt == 0) {
            // If preferences also give zero, the first-post branch below allows posting.
            lastPostAttempt = prefs.getLastMmcPostTime();
        }
        logger.debug("doPostLogs - lastPostAttempt: " + lastPostAttempt + " Connection Type: " + connectionType);
        // Null, NONE and ROAMING never post, whatever the timing.
        if (null != connectionType && !ConnectionType.NONE.equals(connectionType) && !ConnectionType.ROAMING.equals(connectionType)) {
            if (connectionType != ConnectionType.WIFI && MoboConfigInstance.get().getGlobal().isCallMmcOverWiFiOnly()) {
                // MMC may only be called over WiFi
                doIt = false;
                logger.debug("doPostLogs - skipping isCallMmcOverWiFiOnly = true and not on WiFi ");
            } else if (lastPostAttempt == 0) {
                // first time posting attempt
            } else {
                long now = clock.currentTimeMillis();
                long timeSinceLastPostAttempt = now - lastPostAttempt;
                long maxIntervalToUse = getPostLogsInterval(connectionType, lastPostSucceeded);

                logger.debug("doPostLogs - lastPostAttempt: " + lastPostAttempt + " Connection Type: " + connectionType.toString()
                        + " millisSinceLastPostAttempt: " + timeSinceLastPostAttempt
                        + " desiredInterval: " + maxIntervalToUse);

                // Example: last attempt at 1000, now 61000, request interval 60000 on WIFI gives
                // 60000 >= 60000, so a post is due.
                doIt = timeSinceLastPostAttempt >= maxIntervalToUse;
            }

        } else {
            // if no connection type or in roaming don't check or send
            doIt = false;
            logger.debug("doPostLogs - skipping due to ROAMING ");
        }
        return doIt;
    }

    public long getSleepTime(ConnectionType connectionType) {

        logger.warn("getSleepTime - lastPostAttempt: " + lastPostAttempt);
        // The interval is chosen before the post time falls back to now, so a scheduler with
        // nothing recorded waits a full post interval.
        long timeMillisToIntervalPost = getPostLogsInterval(connectionType, lastPostSucceeded);

        if (lastPostAttempt == 0)
            lastPostAttempt = clock.currentTimeMillis();

        long timeOfPostDue = lastPostAttempt + timeMillisToIntervalPost;

        long allocateCachesInterval = getAllocateCachesInterval(lastAllocationSucceeded);
        long nextAllocationAttemptTime = allocateCachesInterval + lastAllocationAttempt;

        // The wait until the earlier due time is raised to at least 300000 ms, then capped by the
        // allocation interval; e.g. both due in 10000 ms with a 3600000 ms allocation interval
        // yields 300000. An unrecorded allocation time of zero puts its due time long past, which
        // also gives 300000.
        return Math.min(allocateCachesInterval, Math.max(300000,Math.min(timeOfPostDue, nextAllocationAttemptTime) - clock.currentTimeMillis()));

    }

    public boolean isOkToCallMMC(ConnectionType connectionType) {
        boolean isOk = true;
        // Refuses ROAMING always, and any non-WIFI connection, null included, when either
        // WiFi-only setting is on.
        if (connectionType == ConnectionType.ROAMING
                || (   (MoboConfigInstance.get().getGlobal().isPostStatsToMmcOverWifiOnly() || MoboConfigInstance.get().getGlobal().isCallMmcOverWiFiOnly())
                     && (connectionType != ConnectionType.WIFI))) {
            logger.debug("isOkToCallMMC - skipping ROAMING or not on WiFi");
            isOk = false;
        }
        return isOk;
    }


    public void resetState(long millisSinceLastPost) {
        // Success flags are left as they were, so the next intervals still follow the last
        // reported outcomes.
        long millisOffSet = clock.currentTimeMillis()-millisSinceLastPost;
        // Both timestamps become the wall-clock time of the last post,
        // e.g. 5000 stores the current time minus 5000.
        lastAllocationAttempt = lastPostAttempt = millisOffSet;
        logger.warn("resetState - lastPostAttempt: " + millisSinceLastPost);
    }
}
