package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * This class is to be used to move through the scheduling of when to do a client enabled check.
 */
public enum ClientEnabledScheduler 
{
	INSTANCE;

	private Integer _scheduleLock = 1;	//allowing synchronized to use this private class property
	
	/**
	 * Next due time is now plus the configured interval, e.g. now 1,000,000 and interval 3,600,000
	 * gives 4,600,000.
	 */
	private void updateCheckTime(Context context) {
        //store the value for the next time we need to make the decision
        MobolizeSharedPrefs androidSharedPrefs = MobolizeSharedPrefs.INSTANCE;
        SharedPreferences prefs = androidSharedPrefs.getPrefs();
        long checkTime = -1;
        try {
        	checkTime = System.currentTimeMillis() + MoboConfigInstance.get().getGlobal().getUpdateCheckMillis();
        } catch (NotFoundException notFoundEx) {
        	//Swallow this exception; a -1 check time makes the next isCheckTime return true
        }
        
    	prefs.edit().putLong("pref_clientenabledcheck_time", checkTime).commit();
	}
	
	/**
	 * Stores the current time when the interval is configured, so the first check happens on a
	 * later call that sees a strictly greater time. The interval value is only probed for
	 * presence.
	 */
	public void initialize(Context context) {
		long checkTime = System.currentTimeMillis();
        try {
        	MoboConfigInstance.get().getGlobal().getUpdateCheckMillis();
        } catch (NotFoundException notFoundEx) {
        	//Swallow this exception; a -1 check time makes the next isCheckTime return true
        	checkTime = -1;
        }
        
        MobolizeSharedPrefs androidSharedPrefs = MobolizeSharedPrefs.INSTANCE;
        SharedPreferences prefs = androidSharedPrefs.getPrefs();
		
    	prefs.edit().putLong("pref_clientenabledcheck_time", checkTime).commit();
	}
	
	public boolean isCheckTime(Context context) {
		boolean retVal = false;
        MobolizeSharedPrefs androidSharedPrefs = MobolizeSharedPrefs.INSTANCE;
        SharedPreferences prefs = androidSharedPrefs.getPrefs();

        long currentTime = System.currentTimeMillis();
        // Read, compare and update happen under one lock, so of two concurrent callers only one
        // gets true for the same due time. commit() writes the new time before the lock is
        // released.
        synchronized(_scheduleLock)
        {
	        // With no stored time the default equals the current time, which is never strictly
	        // greater, so the result is false until a time is stored.
	        retVal = currentTime > prefs.getLong("pref_clientenabledcheck_time", currentTime);
	        if (retVal) {
	        	//update the check time to next scheduled time
	        	updateCheckTime(context);
	        }
        }
        return retVal;
	}
}
