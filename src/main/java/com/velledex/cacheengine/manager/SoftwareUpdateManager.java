/*
 * Broadcast receiver that drives the periodic background checks: software update, client-enabled,
 * problem report and the DCP captive portal probe. The first broadcast of any kind schedules a
 * repeating alarm that re-sends BROADCAST_SOFTWAREUPDATECHECK. Each alarm then starts the check
 * tasks. Connectivity changes reset the DCP test results and, once connected, rerun the checks.
 * Subclasses supply the service class and may override the updater and notification hooks; by
 * default these do nothing.
 */
package com.velledex.cacheengine.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.velledex.cache.CacheEngine;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

/**
 * Base class which handles software update checks
 */
public abstract class SoftwareUpdateManager extends BroadcastReceiver {

	public static final String TAG = "SoftwareUpdateManager";

	protected static final Logger LOGGER = 
	    		 MoboLogger.INSTANCE.getLogger(SoftwareUpdateManager.class.getName());
	/**
	 * Request code for the alarm's PendingIntent. Reusing it with the same action makes later
	 * scheduling replace the existing alarm instead of adding one.
	 */
	private static final int BROADCAST_ID = 99;

	public static final String BROADCAST_SOFTWAREUPDATECHECK = "com.velledex.cacheengine.SOFTWAREUPDATECHECK";
	public static final String BROADCAST_SOFTWAREUPDATEINVOKE = "com.velledex.cacheengine.SOFTWAREUPDATEINVOKE";
	public static final int BROADCAST_SOFTWAREUPDATEINVOKE_ID = 500;

	/**
	 * The alarm fires every minute. The actual spacing of update checks comes from
	 * SoftwareUpdateScheduler, so most alarms pass without a network lookup.
	 */
	private static long SOFTWAREUPDATECHECK_INTERVAL = 60 * 1000;
	/**
	 * Static, so it lasts as long as the process; after it is set, broadcasts skip the extra
	 * scheduling.
	 */
	private static boolean isCheckScheduled = false;

	protected abstract Class getServiceClass();

	protected int getNotificationIcon() {
		return 0;
	}

	/**
	 * Returning false makes SoftwareUpdateCheckTask log that the update could not be launched.
	 */
	protected boolean invokeUpdater(Context context, boolean autoupdate) {
		return true;
	}

	protected void showUpdateNotification(Context context) {

	}

	private void onConnected(Context context) {
		// Check for software update
		new SoftwareUpdateCheckTask(this).execute(context);
	}

	/**
	 * Starts the client enabled check task.
	 * 
	 * @param context context to execute in
	 */
	private void onClientEnabledCheck(Context context) {
	    new ClientEnabledCheckTask(getServiceClass()).execute(context);
	}

	/**
	 * Starts the problem report check task
	 * 
	 * @param context context to execute in
	 */
	private void onProblemReportCheck(Context context) {
	    new ProblemReportCheckTask().execute(context);
	}

	/**
	 * Performs the DCP check if it should be performed
	 * 
	 * @param context
	 *            context to execute in
	 */
	private void checkDcpMode(Context context) {
		// The probe runs only when the DCP config for the current connection type has forwarding
		// enabled.
		if (MoboConfigInstance.getDcpConfig(CacheEngine.getConnectionTypeInfo(), MobolizeSharedPrefs.INSTANCE)
				.isEnableForwarding()) {

			new CaptivePortalCheckTask(this).execute(context);
		}
	}

	/**
	 * Enables or disables DCP polling on the periodic update check.
	 * 
	 * @param enable
	 *            enable or disable polling for DCP
	 * @param context
	 *            context to execute in
	 */
	final void enableDcpPolling(boolean enable, Context context) {
		MobolizeSharedPrefs.INSTANCE.getPrefs().edit().putBoolean("dcp_polling", enable).commit();
	}

	private void onBoot(Context context) {
		scheduleUpdateCheck(context);
	}

	private void onUpgrade(Context context) {
		scheduleUpdateCheck(context);
	}

	private void scheduleUpdateCheck(Context context) {
		// DCP config should be checked on boot or upgrade, but cancel polling
		// until the check is performed.
		enableDcpPolling(false, context);
		checkDcpMode(context);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(BROADCAST_SOFTWAREUPDATECHECK);
		PendingIntent pending = PendingIntent.getBroadcast(context, BROADCAST_ID, intent, 0);
		long interval = SOFTWAREUPDATECHECK_INTERVAL;
		LOGGER.debug("Scheduling update check, interval=" + interval);
		isCheckScheduled = true;
		// The alarm is an inexact RTC alarm that first fires one interval from now and does not
		// wake a sleeping device.
		alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis()
				+ interval, interval, pending);

		// SoftwareUpdateScheduler resets its stored check time to now, so the next alarm's update
		// check is due.
		SoftwareUpdateScheduler.INSTANCE.initialize(context);
		ClientEnabledScheduler.INSTANCE.initialize(context);
		ProblemReportCheckScheduler.INSTANCE.initialize(context);
	}

	private void onConnectivityAction(Context context, Intent intent) {

		NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		if (info != null) {
			// Both a new connection and a lost connection mark the DCP tests as failed, so later
			// alarms rerun the DCP probe. Other states are only logged.
			if (info.getState() == NetworkInfo.State.CONNECTED || info.getState() == NetworkInfo.State.DISCONNECTED) {
				LOGGER.warn(info.toString() + " --- Disabling DCP");
				DataCompressionProxyAccessibilityTestResults.INSTANCE.setTestsPassed(false, false);
				
			} else {
				LOGGER.debug(info.toString());
			}

			if (info.isConnected()) {
				Log.w(TAG, "onConnectivityAction: " + context + " " + intent);
				onConnected(context);
				onClientEnabledCheck(context);
				checkDcpMode(context);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LOGGER.debug("Action=" + action);

		// On the first broadcast after the process starts, whatever its action, the alarm is
		// scheduled before the action is handled.
		if (!isCheckScheduled) {
			scheduleUpdateCheck(context);
		}

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			onBoot(context);
		} else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			onUpgrade(context);
		} else if (BROADCAST_SOFTWAREUPDATECHECK.equals(action)) {
			LOGGER.info("softwareUpdatecheck received");
			onConnected(context);
			onClientEnabledCheck(context);
			onProblemReportCheck(context);
			// The probe repeats on each alarm while the tests have not passed or a portal was last
			// detected.
			if (!DataCompressionProxyAccessibilityTestResults.INSTANCE.isTestsPassed() || MobolizeSharedPrefs.INSTANCE.getPrefs().getBoolean("dcp_polling", false)) {
				checkDcpMode(context);
			}
			
			
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			onConnectivityAction(context, intent);
		} else if ("com.velledex.cacheengine.STATE_CHANGE".equals(action)) {
			try {
				Bundle bundle = intent.getExtras();
				Object state = bundle.get("state");
				// Missing extras or a state that is not an Integer throw here; the exception is
				// logged and ignored.
				int istate = ((Integer) state).intValue();
				if (istate == 4) {
					checkDcpMode(context);
				}
			} catch (Exception ex) {
				Log.w(TAG, "Error processing state change, ignoring");
			}
		} else if (BROADCAST_SOFTWAREUPDATEINVOKE.equals(action)) {
			invokeUpdater(context, false);
		}

	}

}
