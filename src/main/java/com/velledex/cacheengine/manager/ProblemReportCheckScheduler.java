/*
 * Keeps in shared preferences the time when the next problem-report check is due. initialize makes
 * the first check due right away. isCheckTime reports whether that time has passed and, when it
 * has, moves it forward by the configured interval.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;

public enum ProblemReportCheckScheduler {
  INSTANCE;

  /**
   * Guards the read and the update in isCheckTime together, so two callers cannot both pass the
   * same due time.
   */
  private Integer _scheduleLock = 1;

  /**
   * The next due time is now plus the interval; with an interval of 3600000 at time T it becomes
   * T+3600000. If the interval is not found, -1 is stored, and every later check is then due.
   */
  private void updateCheckTime(Context mContext) {

    SharedPreferences sharedPrefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
    long futureTime = -1;
    try {
      futureTime = System.currentTimeMillis()
          + MoboConfigInstance.get().getGlobal()
              .getCheckForProblemReportMillis();
    } catch (NotFoundException nfe) {
      // Leave with Default value.
    }
    sharedPrefs.edit()
        .putLong("pref_problemreportcheck_time", futureTime)
        .commit();
  }

  /**
   * The getter is called only to test that the interval exists. Storing now makes the first check
   * due as soon as the clock moves past it.
   */
  public void initialize(Context mContext) {
    SharedPreferences sharedPrefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
    long futureTime = System.currentTimeMillis();
    try {
      MoboConfigInstance.get().getGlobal().getCheckForProblemReportMillis();
    } catch (NotFoundException e) {
      futureTime = -1;
    }
    sharedPrefs.edit()
        .putLong("pref_problemreportcheck_time", futureTime)
        .commit();
  }

  /**
   * With no stored value the default is now, and now > now is false, so nothing is due until a
   * time has been stored.
   */
  public boolean isCheckTime(Context mContext) {
    SharedPreferences sharedPrefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
    long now = System.currentTimeMillis();
    boolean checkScheckedTime;
    synchronized (_scheduleLock) {
      checkScheckedTime = now > sharedPrefs.getLong(
          "pref_problemreportcheck_time", now);
      if (checkScheckedTime) {
        updateCheckTime(mContext);
      }
    }
    return checkScheckedTime;
  }
}
