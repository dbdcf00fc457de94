/*
 * Groups incoming object and page statistics by a six-part key, then into fixed time windows
 * within each key, counting entries and summing durations and bytes while tracking the largest
 * duration. addStaticticsResult unpacks a result and builds a StatTypeKey from the stat type and
 * the account's online, cache and source fields. It then finds or creates the SummarizerSilo for
 * that key and feeds each statistic into it. getSummary drains every silo's windows into one list,
 * so each window is reported once, while purge discards them without reporting. One lock guards
 * the map, every silo and the interval, so these calls may come from different threads.
 */
package com.velledex.manager.statistics;

import com.velledex.common.manager.statistics.AccountStat;
import com.velledex.common.manager.statistics.ObjectStat;
import com.velledex.common.manager.statistics.PageStat;
import com.velledex.common.manager.statistics.StatKey;
import com.velledex.common.manager.statistics.Statistic;
import com.velledex.common.manager.statistics.StatisticResult;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Summarizes statistics into SummarizedStats.  Results can be obtained at any
 * time using getSummary().
 *
 */
public class StatisticsSummarizer {

  private static final Logger LOGGER =
      MoboLogger.INSTANCE.getLogger(StatisticsSummarizer.class.getName());
  
  /**
   * Width of each time window in milliseconds; 300000 ms is 5 minutes. A new width only applies to
   * windows created afterwards, and existing windows keep their bounds until drained or purged.
   */
  private long timeInterval = 300000; //5 Minute Default
  
  /**
   * Guards summaryMap, the silos inside it and timeInterval; SummarizerSilo does no locking of its
   * own, so silos must only be touched while this lock is held.
   */
  private Lock summaryLock = new ReentrantLock();  
  /**
   * The initial capacity is 2 stat types × 2 connectivity values × 2 cache values × 4 = 32. Keys
   * also carry three strings, so more entries can exist. LinkedHashMap keeps silos in the order
   * their keys first appeared, which is the order getSummary reports them. Silos are never
   * removed; purge and getSummary only empty them.
   */
  private Map summaryMap = 
    new LinkedHashMap(
        StatType.values().length 
        * Connectivity.values().length 
        * Cached.values().length * 4);

  /**
   * Every statistic in one result shares the same key, because the key comes from the result's
   * StatKey and AccountStat. The lock is taken once per statistic, so other callers can interleave
   * between statistics of the same result.
   */
  public void addStaticticsResult(final StatisticResult result) {
   
    //-- First, unpack the StatisticResult 
    final StatKey statKey = result.getStatKey();
    // Validate.isTrue throws IllegalArgumentException here, before anything is added to any silo.
    Validate.isTrue(statKey != null, "Statistic does not have a StatKey.");

    final AccountStat accountStat = statKey.getAccountStat();
    Validate.isTrue(accountStat != null, "Statistic does not have an AccountStat.");

    // Resolved before the loop, so a key that is neither ObjectStat nor PageStat rejects the whole
    // result with nothing added.
    final StatType statType = toStatType(statKey);
            
    //-- Process each individual statistic
    final LinkedList statList = result.getStatisticList();
    // An empty statistic list adds nothing and creates no silo.
    for (final Iterator statIter = statList.iterator(); statIter.hasNext();) {
    final Statistic stat = (Statistic) statIter.next();
    
    //-- Generate StatKey for the summary map
    summaryLock.lock();
    try {
      
      // Null strings from the account become empty strings inside StatTypeKey, so null and "" fall
      // into the same silo.
      final StatTypeKey key = toStatTypeKey(statType, 
                                            accountStat.getIsAccountOnline(), 
                                            accountStat.getUsedCache(), 
                                            accountStat.getReadCacheMode(), 
                                            accountStat.getStatSource(), 
                                            accountStat.getStatSourceVersion());
      
      // The lookup depends on StatTypeKey.equals and hashCode comparing all six fields.
      SummarizerSilo silo = (SummarizerSilo)summaryMap.get(key);     
      if (silo == null) {
        silo = new SummarizerSilo(key.statType,
                                  key.connectivity,
                                  key.cached,
                                  key.readCacheMode,
                                  key.statSource,
                                  key.statSourceVersion);
        summaryMap.put(key, silo);
      }
      
      //-- Add an aggregate statistic to the silo
      final long      startTime       = stat.getStartTimeMillis();
      final long      endTime         = stat.getEndTimeMillis();
      final long      duration        = stat.getDurationMillis();
      // The size arrives as a String in the value map, and a missing entry counts as 0 bytes. A
      // non-numeric value makes parseLong throw NumberFormatException out of this method; the
      // finally block still unlocks, and earlier statistics from the same list stay counted.
      final String    objSizeStr      = (String)stat.getStatValueMap().get("OBJECT_SIZE_BYTES");
      final long      objSizeBytes    = objSizeStr == null ? 0 : Long.parseLong(objSizeStr);
            
      // Only the start time chooses the window, so a statistic that crosses a window boundary is
      // counted entirely in the window where it started.
      silo.summarize(timeInterval, startTime, endTime, duration, objSizeBytes);
    }
    finally {
      summaryLock.unlock();
    }
    } //-- for statIter.hasNext 
  }
  
  /**
   * Summarizes all the stats since calling Purge() or the last getSummary() call
   * 
   * @return List of SummarizedStat objects - use StatTypeKey.toStatTypeKey(SummarizedStat stat)
   * to get a stat's statKey.
   */
  public List getSummary() {
    // Built fresh on every call, so the caller owns the returned list.
    final List summarizedStatList = new ArrayList();
    
    summaryLock.lock();
    try {
      // Silos are visited in key creation order. Within one silo, windows come out newest-created
      // first, because summarize pushes new windows onto the head of its list.
      for (final Iterator siloIter = summaryMap.values().iterator(); siloIter.hasNext();) {
        final SummarizerSilo silo = (SummarizerSilo) siloIter.next();
        // getResults empties the silo as it returns, so a second getSummary with no new statistics
        // in between returns an empty list.
        summarizedStatList.addAll(silo.getResults());
      }
    }
    finally {
      summaryLock.unlock();
    }
    
    return summarizedStatList;
  }
  
  /**
   * Drops all windows and each silo's cached recent window without reporting them; the silos
   * themselves stay in the map for reuse.
   */
  public void purge() {
    summaryLock.lock();
    try {
      for (final Iterator siloIter = summaryMap.values().iterator(); siloIter.hasNext();) {
        final SummarizerSilo silo = (SummarizerSilo) siloIter.next();
        silo.purge();
      }
    }
    finally {
      summaryLock.unlock();
    }
  }
  
  /**
   * The interval should be less than or equal to one hour, and greater than 
   * or equal to 1 minute.
   * 
   * @param intervalMins interval length in minutes
   */
  public void setIntervalMins(int intervalMins) {
    // The range 1 to 60 is checked before locking; a value outside it throws
    // IllegalArgumentException and leaves the interval unchanged.
    Validate.isTrue(intervalMins >= 1, "Interval must be greater or equal to 1 minute.");
    Validate.isTrue(intervalMins <= 60, "Interval must be less than one hour.");
    summaryLock.lock();
    try {
      // For example, 15 minutes gives 15 × 60 × 1000 = 900000 ms. The largest allowed value,
      // 3600000, fits in int arithmetic.
      timeInterval = intervalMins * 60 * 1000;
    }
    finally {
      summaryLock.unlock();
    }
  }  
  
  /**
   * Maps ObjectStat to OBJECT and PageStat to PAGE; any other StatKey type, including null, throws
   * RuntimeException.
   */
  public StatType toStatType(final StatKey statKey) {
    
    final StatType statType;
    if (statKey instanceof ObjectStat)
      statType = StatType.OBJECT;
    else if (statKey instanceof PageStat)
      statType = StatType.PAGE;
    else
      throw new RuntimeException("Aggregation can only handle Object and Page stats.");
    
    return statType;
  }
  
  /**
   * Turns the account's two booleans into the Connectivity and Cached enum values, so the key
   * holds six comparable fields.
   */
  public StatTypeKey toStatTypeKey(final StatType statType,
                                   final boolean isOnline,
                                   final boolean usedCache,
                                   final String readCacheMode,
                                   final String statSourceType,
                                   final String statSourceVersion) {
    
    return new StatTypeKey(statType, 
                           (isOnline) ? Connectivity.ONLINE : Connectivity.OFFLINE,
                           (usedCache) ? Cached.CACHE_HIT : Cached.CACHE_MISS,
                           readCacheMode, 
                           statSourceType, 
                           statSourceVersion);
  }

  /**
   * Enum for participating in a StatTypeKey.
   *
   */
  public enum Cached {

      CACHE_HIT,
      CACHE_MISS;
    
  }

  /**
   * Enum for participating in a StatTypeKey.
   *
   */
  public enum Connectivity {

      ONLINE,
      OFFLINE;
    
  }

  /**
   * Statistic type - used where sorting and indexing statistics.
   *
   */
  public enum StatType {
    PAGE,
    OBJECT;
  }

  /**
   * Immutable value used as the summaryMap key. Its constructor turns null strings into empty
   * strings, so keys built from null and "" are equal.
   */
  public static class StatTypeKey {
    
    public final StatType statType;
    public final Connectivity connectivity;  
    public final Cached cached;
    public final String readCacheMode;
    public final String statSource;
    public final String statSourceVersion;
    
    //-- Equality
    @Override
    public int hashCode() {
      // Hashes exactly the six fields that equals compares, so equal keys always hash alike.
      final HashCodeBuilder builder = new HashCodeBuilder(0xFD, 0x43);
      return builder.
      append(statType).
      append(connectivity).
      append(cached).
      append(readCacheMode).
      append(statSource).
      append(statSourceVersion).
      toHashCode();
    }
    
    @Override
    public boolean equals(final Object other) {
      // Starts as true and becomes false at the first mismatch. Enums are compared by identity,
      // which is exact because each enum constant is a single instance. The getClass check means
      // an instance of a subclass never equals a StatTypeKey.
      boolean result = true;    
      if (this == other) result = true;
      else if (other == null) result = false;
      else if (getClass() != other.getClass()) result = false;
      else {
        StatTypeKey _other = (StatTypeKey) other;
        if (!(this.cached == _other.cached)) result = false;
        else if (!(this.connectivity == _other.connectivity)) result = false;
        else if (!(this.statType == _other.statType)) result = false;
        else if (!(ObjectUtils.equals(this.readCacheMode, _other.readCacheMode))) result = false;
        else if (!(ObjectUtils.equals(this.statSource, _other.statSource))) result = false;
        else if (!(ObjectUtils.equals(this.statSourceVersion, _other.statSourceVersion))) result = false;
         
      }
      
      return result;
    }
    
    public StatTypeKey(final StatType statType,
                       final Connectivity connectivity,
                       final Cached cached,
                       final String readCacheMode,
                       final String statSource,
                       final String statSourceVersion) {
      
      this.statType = statType;     
      this.connectivity = connectivity;
      this.cached = cached;
      this.readCacheMode = StringUtils.defaultString(readCacheMode);      
      this.statSource = StringUtils.defaultString(statSource);    
      this.statSourceVersion = StringUtils.defaultString(statSourceVersion);   
    }
    
    /**
     * Rebuilds the key from a summarized window's dimension fields, so callers of getSummary can
     * regroup results. The result equals the key of the silo that produced the window.
     */
    public static StatTypeKey toStatTypeKey(final SummarizedStat stat) {
      StatTypeKey typeKey = new StatTypeKey(stat.statType, 
                                             stat.connectivity, 
                                             stat.cached, 
                                             stat.readCacheMode, 
                                             stat.statSource, 
                                             stat.statSourceVersion);
      return typeKey;
    }
    
  }

  /**
   * A SummarizedStat is an aggregate of stats collected over some period of time. Stats should be
   * aggregated according to their StatTypeKey, and can be summed in time according to their type.
   * 
   */
  public static class SummarizedStat {

    // -- Indicates the period over which the results were summarized
    // -- Start time (inclusive) and end time (exclusive)
    public long intervalStart;
    /**
     * Set once by summarize when the window is created, at intervalStart plus the interval width;
     * the window holds start times t where intervalStart <= t < intervalEnd.
     */
    public long intervalEnd;

    // -- Duration is in millis - hence long not int
    public long count;
    /**
     * Counters start at zero and are updated only by SummarizerSilo.summarize while the window is
     * still held in a silo.
     */
    public long duration;
    public long bytes;
    /**
     * Because it starts at 0, a negative duration never lowers the recorded maximum.
     */
    public long maxDuration;

    public final StatType statType;
    public final Connectivity connectivity;
    public final Cached cached;
    public final String readCacheMode;
    public final String statSource;
    public final String statSourceVersion;

    /**
     * The fields in this class specify the dimensions in which the SummarizedStat counters are
     * informative. None of these fields should be null - use empty strings instead.
     * 
     */
    public SummarizedStat(final StatType statType, 
                          final Connectivity connectivity, 
                          final Cached cached,
                          final String readCacheMode, 
                          final String statSource, 
                          final String statSourceVersion) {
    
      this.statType = statType;    
      this.connectivity = connectivity;
      this.cached = cached;
      this.readCacheMode = StringUtils.defaultString(readCacheMode);      
      this.statSource = StringUtils.defaultString(statSource);    
      this.statSourceVersion = StringUtils.defaultString(statSourceVersion);
      
    }
  }

  /**
   * A container of Utility stat types.  Summarizes statistics 
   * grouping them by time window or interval.
   * 
   * Add new results by calling Summarize.
   * Results are retrieved by calling GetResults.
   * GetResults ONLY ALLOWS RESULTS TO BE RETRIEVED ONCE PER SUMMARIZATION.
   */
  public static class SummarizerSilo {
    
    /**
     * Caches the window used last, so consecutive statistics in the same window skip the list
     * scan. It is cleared together with the list, so it never points at a window that has already
     * been handed out.
     */
    private SummarizedStat recentNode;  
    /**
     * Windows ordered newest-created first, because summarize uses push, which inserts at the
     * head.
     */
    private LinkedList list = new LinkedList();
    
    //-- StatTypeKeys in object form
    private final StatType statType;
    private final Connectivity connectivity;
    private final Cached cached;
    private final String readCacheMode;
    private final String statSource; 
    private final String statSourceVersion;
    
    public SummarizerSilo(final StatType statType,
                          final Connectivity connectivity,
                          final Cached cached,
                          final String readCacheMode,
                          final String statSource, 
                          final String statSourceVersion) {   
    
      this.statType = statType;    
      this.connectivity = connectivity;
      this.cached = cached;
      this.readCacheMode = StringUtils.defaultString(readCacheMode);      
      this.statSource = StringUtils.defaultString(statSource);    
      this.statSourceVersion = StringUtils.defaultString(statSourceVersion); 
    }  
     
    /**
     * Copies the windows and then clears them, so each window is returned exactly once. Later
     * statistics for the same time span start a fresh window with zeroed counters.
     */
    public List getResults() {
      final List _list = new ArrayList(list);
      list.clear();
      recentNode = null;
      return _list;
    }
    
    public void purge() {
      list.clear();
      recentNode = null;
    }
    
    /**
     * Picks a window in three steps: the cached recent window, then a scan of the list, then a new
     * aligned window. After that it adds this statistic to the window's counters.
     */
    public void summarize(final long intervalSizeMs, 
                          final long timeStampMs, 
                          final long endTimeStampMs, 
                          final long durationMs, 
                          final long objSizeBytes) {
       
      //-- Return or create summarized stat
      SummarizedStat stat = null;
      
      //-- Look for a recent one that matches
      if (recentNode != null
          && recentNode.intervalStart <= timeStampMs
          && timeStampMs < recentNode.intervalEnd) {
        stat = recentNode;
      }
      
      //-- Look for one in the list - if not - we must create one
      if (stat == null) {
        // Linear scan that takes the first window containing the timestamp; windows of one width
        // never overlap, so at most one matches.
        for (final Iterator sIter = list.iterator(); sIter.hasNext(); ) {
          final SummarizedStat _stat = (SummarizedStat) sIter.next();
          if (_stat.intervalStart <= timeStampMs
            && timeStampMs < _stat.intervalEnd) {
            stat = _stat;
            break;
          } // if we found one that seems to match the time
        } // for each summarized stat
        
        //-- If we still couldn't find one - create one and add to the list
        if (stat == null) {
          stat = new SummarizedStat(this.statType, 
                                    this.connectivity, 
                                    this.cached, 
                                    this.readCacheMode,
                                    this.statSource,
                                    this.statSourceVersion);
          // Rounds the timestamp down to a multiple of the interval width. For example, with a
          // width of 300000, the timestamp 1000123456 divides to 3333, which gives a window of
          // 999900000 to 1000200000.
          stat.intervalStart = (timeStampMs / intervalSizeMs) * intervalSizeMs;
          stat.intervalEnd = stat.intervalStart + intervalSizeMs;
          // push adds the window at the head of the list, which is the order getResults later
          // returns.
          list.push(stat);
        }
      }
      //-- Add statistics away
      stat.bytes += objSizeBytes;
      stat.duration += durationMs;
      stat.count += 1;
      // For example, durations of 40, 90 and 60 give a maxDuration of 90.
      stat.maxDuration = Math.max(stat.maxDuration, durationMs);
      
      //-- Also we know this stat is the most recent - keep a reference to it for speed
      recentNode = stat;
    }  
  }

}
