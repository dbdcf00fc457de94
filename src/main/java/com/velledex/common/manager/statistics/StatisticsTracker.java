/*
 * Times operations keyed by StatKey and keeps recent results per key. startStatistic begins a
 * Statistic and holds it in openStatisticMap under the key's transient key. endStatistic then ends
 * it, drops it from that map (except for SyncStat keys) and pushes it onto a StatisticResult list
 * in rollingStatisticMap under the persistent key. fetchClearStatisticsMap drains those results.
 * Both maps are static, so every tracker instance shares them, and each is touched only while
 * synchronized on itself; an end without a matching start is logged and recorded nowhere.
 */
package com.velledex.common.manager.statistics;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velverex.agent.messaging.model.ConnectionType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class StatisticsTracker
{
    //----------------
    // CONSTANTS
    //----------------
    public static final int DEFAULT_STATISTIC_QUE_LIST_SIZE = 20;

    //----------------
    // DATA MEMBERS
    //----------------
    protected static final Logger _logger = MoboLogger.INSTANCE.getLogger(StatisticsTracker.class.getName());


    /**
     * Maps a persistent key to its StatisticResult; emptied by each fetchClearStatisticsMap call.
     */
    private static Map rollingStatisticMap = new HashMap();
    /**
     * Maps a transient key to a Statistic that has begun but not yet ended.
     */
    protected static final Map openStatisticMap = new HashMap();

    /**
     * Held per instance, while the lists it bounds are shared by all instances, so each tracker
     * trims shared lists with its own limit.
     */
    private int statisticQueListSize = DEFAULT_STATISTIC_QUE_LIST_SIZE;

    protected AccountStat buildAccountStat(Account account, Boolean accountOnline, Boolean usedCache, String readMode, String statSource, String statSourceVersion, ConnectionType connectionType)
    {
        AccountStat accountStat = new AccountStat(account.getUid(), account.getUrl(), connectionType);
        // An account without an app type leaves it unset rather than failing the whole build.
        try {
            accountStat.setAppType(account.getAppType());
        } catch (NotFoundException e) {
            // swallow
        }
        accountStat.setUser(account.getUser());

        // Each null optional argument skips its setter, so the AccountStat keeps its own default
        // for that field.
        if(accountOnline != null)
            accountStat.setIsAccountOnline(accountOnline);

        if(usedCache != null)
            accountStat.setUsedCache(usedCache);

        if(readMode != null)
            accountStat.setReadCacheMode(readMode);

        if(statSource != null)
            accountStat.setStatSource(statSource);

        if(statSourceVersion != null)
            accountStat.setStatSourceVersion(statSourceVersion);
        return accountStat;
    }

    /**
     * De-refs the start/end statistics, and bundles them by persistent key
     * in a rolling queue. The oldest entry is dropped once the queue for a key
     * grows beyond getStatisticQueListSize().
     *
     * @param statKey
     * @param accountStat
     */
    public void endStatistic(StatKey statKey, AccountStat accountStat) {
        endStatistic(statKey, null, accountStat, null);
    }

    public void endStatistic(StatKey statKey, String key, String value, AccountStat accountStat, Long bytesTransferred) {
        // Wraps the single pair in a map; HashMap accepts a null key or value.
        Map statValueMap = new HashMap();
        statValueMap.put(key, value);
        endStatistic(statKey, statValueMap, accountStat, bytesTransferred);
    }

    public void endStatistic(StatKey statKey, Map statValueMap, AccountStat accountStat) {
        endStatistic(statKey, statValueMap, accountStat, null);
    }

    public void endStatistic(StatKey statKey, Map statValueMap, AccountStat accountStat, Long bytesTransferred) {
        _logger.trace("endStatistic for new key: " + statKey.getTransientKey());
        Statistic statistic;

        // Lookup and later removal take the lock separately, so another thread may act on the same
        // key between them.
        synchronized(openStatisticMap) {
            statistic = (Statistic)openStatisticMap.get(statKey.getTransientKey());
        }

        if(statistic != null) {
            statistic.end(bytesTransferred);

            if(statValueMap != null)
                statistic.setStatValueMap(statValueMap);

            synchronized(openStatisticMap) {
                // SyncStat entries stay open, so later ends with the same transient key reuse and
                // record the same started Statistic again.
                if(statKey instanceof SyncStat == false)
                    openStatisticMap.remove(statKey.getTransientKey());
            }

            synchronized(rollingStatisticMap) {
                // The key stored at start, not the caller's statKey, receives the AccountStat and
                // decides the grouping.
                StatKey persistKey = statistic.getStatKey();
                if(accountStat != null)
                    persistKey.setAccountStat(accountStat);
                StatisticResult result = (StatisticResult)rollingStatisticMap.get(persistKey.getPersistentKey());
                if(result == null) {
                    result = new StatisticResult();
                    result.setStatKey(persistKey);
                    rollingStatisticMap.put(persistKey.getPersistentKey(), result);
                } else if(statKey instanceof SyncStat) {
                    rollingStatisticMap.put(persistKey.getPersistentKey(), result);
                }

                // One entry is dropped before adding, so with the default of 20 a list at 21 falls
                // to 20 and grows back to 21.
                if(result.getStatisticList().size() > getStatisticQueListSize())
                    result.getStatisticList().removeLast();

                // Newest entries go first, so removeLast always drops the oldest.
                result.getStatisticList().addFirst(statistic);

            }

            } else {
                // Assertions run only when the JVM enables them; otherwise only the error below is
                // logged.
                assert(!(statKey instanceof SyncStat)); // sync statistics must be started with call to startStatistic.
            _logger.error("endStatistic for key: " +
                          statKey.getTransientKey() + ", was never started.");
        }

    }


    public Map fetchClearStatisticsMap() {
        Map result = new HashMap();

        // Copying and clearing under one lock means no result recorded between them is lost; the
        // StatisticResult objects are handed over, not copied.
        synchronized(rollingStatisticMap) {
            for(Iterator iter=rollingStatisticMap.keySet().iterator(); iter.hasNext();) {
                String key = (String)iter.next();
                result.put(key, rollingStatisticMap.get(key));
            }
            rollingStatisticMap.clear();
        }

        return result;
    }

    public int getStatisticQueListSize() {
        return statisticQueListSize;
    }

    /**
     * Discards an open Statistic without ending or recording it; an unknown key does nothing.
     */
    public void removeStatistic(StatKey statKey) {
        _logger.trace("removeStatistic for new key: " + statKey.getTransientKey());
        Statistic statistic;

        synchronized(openStatisticMap) {
          statistic = (Statistic)openStatisticMap.get(statKey.getTransientKey());
        }

        if(statistic != null) { //still on openStatistics map. so cleanup
            synchronized(openStatisticMap) {
                openStatisticMap.remove(statKey.getTransientKey());
            }
        }
    }

    public void setStatisticQueListSize(int statisticQueListSize) {
        this.statisticQueListSize = statisticQueListSize;
    }

    public void startStatistic(StatKey statKey) {

        synchronized(openStatisticMap) {
            // A repeat start for a key still open is ignored, keeping the first begin time.
            if(openStatisticMap.get(statKey.getTransientKey()) == null) {
            Statistic stat2 = new Statistic();
            stat2.setStatKey(statKey);
            stat2.begin();

                openStatisticMap.put(statKey.getTransientKey(), stat2);
            _logger.trace("startStatistic for new key: " + statKey.getTransientKey());
            } else {
                if(_logger.isDebugEnabled())
                    _logger.debug("startStatistic already called ignoring for key: " + statKey.getTransientKey());
            }
        }

    }

}
