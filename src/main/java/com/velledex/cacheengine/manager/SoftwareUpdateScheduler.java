/*
 * Keeps the next software update check time in shared preferences and answers whether a check is
 * due. Each time it answers yes, it moves that time forward.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;

public enum SoftwareUpdateScheduler {
	INSTANCE;
	
	/**
	 * Serializes the read-and-advance, so concurrent callers do not both find the same check due.
	 */
	private Integer _scheduleLock = 1;
	
	private void updateSoftwareUpdateCheckTime(Context context) {
		long scheduledTime;
		try {
			// For example, an interval of 3600000 ms at time 1000 stores 3601000. A missing
			// setting stores -1, which every later check treats as due.
			scheduledTime = System.currentTimeMillis() + MoboConfigInstance.get().getGlobal().getUpdateCheckMillis();
		} catch (NotFoundException ex) {
			scheduledTime = -1;
		}
		SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
		prefs.edit().putLong("pref_softwareupdatecheck_time", scheduledTime).commit();
	}
	
	public void initialize(Context context) {
		long scheduledTime = System.currentTimeMillis(); 
		try {
			MoboConfigInstance.get().getGlobal().getUpdateCheckMillis();
		} catch (NotFoundException ex) {
			scheduledTime = -1;
		}
		
		SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
		prefs.edit().putLong("pref_softwareupdatecheck_time", scheduledTime).commit();
	}
	
	public boolean isSoftwareUpdateCheckTime(Context context) {
		long now = System.currentTimeMillis();
		boolean dueForUpdate = false;
		SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
		
		synchronized(_scheduleLock) {
			// A missing key defaults to now and is therefore never due.
			dueForUpdate = now > prefs.getLong("pref_softwareupdatecheck_time", now);
			
			if (dueForUpdate) {
				updateSoftwareUpdateCheckTime(context);
			}
		}
		
		return dueForUpdate;
	}
}
