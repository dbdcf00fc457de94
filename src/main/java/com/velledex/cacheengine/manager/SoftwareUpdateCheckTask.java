/*
 * Checks on a background thread whether a newer app version exists, and acts on it. The scheduler
 * gate runs first, so the network lookup happens at most once per configured interval. Next the
 * installed versionName is compared with the latest version fetched from the owner-specific
 * version URL. A newer version either launches the updater or shows a notification, depending on
 * the auto-update preference.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.ImplementationVersion;
import com.velledex.utilities.DottedVersion;
import com.velledex.web.http.extended.HttpFileEx;
import com.velverex.agent.messaging.model.ConnectionType;

class SoftwareUpdateCheckTask extends AsyncTask<Context, Void, Void> {
	
	private final SoftwareUpdateManager manager;
	
	SoftwareUpdateCheckTask(SoftwareUpdateManager manager) {
		this.manager = manager;
	}

	@Override
	protected Void doInBackground(Context... params) {
		SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
		if (SoftwareUpdateScheduler.INSTANCE.isSoftwareUpdateCheckTime(params[0])) {
			if (doSoftwareUpdateCheck(params[0])) {
				// Nothing happens unless the "enabled" key exists at all. If its own preference is
				// unset, auto-update defaults to true.
				if (prefs.contains("enabled"))
				{
					if (prefs.getBoolean("pref_autoupdate_enabled", true)) {
						SoftwareUpdateManager.LOGGER.debug("about to invoke updater");

						if (!manager.invokeUpdater(params[0], true)) {
							SoftwareUpdateManager.LOGGER.error("Could not launch update");
						}
					} else {
						manager.showUpdateNotification(params[0]);
					}
				}
			}
		}
		return null;
	}
	
	private Boolean doSoftwareUpdateCheck(Context context) {
		boolean result = false;
		
		// With the Wi-Fi-only setting, any other network type, including no network, returns false
		// before any request.
		if (MoboConfigInstance.get().getGlobal().isSoftwareUpdateWifiOnly()){
			ConnectionType conntype = ServiceManager.getActiveNetwork(context);
			if (conntype != ConnectionType.WIFI){
				SoftwareUpdateManager.LOGGER.debug("Skipping software update check, ConnectionType="+conntype);
				return result;
			}
		}
		
		// If reading package info or fetching the version fails, the error is swallowed and the
		// result stays false.
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String myVersion = pi.versionName;

			SoftwareUpdateManager.LOGGER.debug("Current version=" + myVersion);

			// The flag is lowered only around the version lookup. It is raised again after the try
			// block, which runs both on success and after any caught error.
			HttpFileEx.setRequirePreferencesObject(false);
			
            DottedVersion mmcVersion = ImplementationVersion.INSTANCE
		    		.getLatest(ImplementationVersion.INSTANCE.getVersionUrl(
		    		CacheUtilities.getOwnerGuid(context, "SoftwareUpdateManager")));
		    
			SoftwareUpdateManager.LOGGER.debug("Current version=" + myVersion + " MMC Vesion: "+mmcVersion);

			if (mmcVersion.isNewer(new DottedVersion(myVersion))) {
				SoftwareUpdateManager.LOGGER.debug("Newer version available");
				
				result = true;
			}
		} catch (Throwable e) {
			// ignore
		}
		
		HttpFileEx.setRequirePreferencesObject(true);
		return result;
	}
}
