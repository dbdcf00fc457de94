/*
 * Runs a captive portal probe off the main thread. It fetches the configured probe URL and treats
 * any status other than 204 as a portal. It stores that outcome as the dcp_polling flag through
 * the manager. Only when no portal is seen does it go on to run the DCP accessibility test.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.ManagerUtility;

class CaptivePortalCheckTask extends AsyncTask<Context, Void, Boolean> {
	
	private final SoftwareUpdateManager manager;
	
	CaptivePortalCheckTask(SoftwareUpdateManager manager) {
		this.manager = manager;
	}

	

	@Override
	protected Boolean doInBackground(Context... params) {
		return doCaptivePortalCheck(params[0]);
	}


	private Boolean doCaptivePortalCheck(Context context) {
		boolean result = false;
		try {
			SoftwareUpdateManager.LOGGER.debug("Performing captive portal check (dcp)");
		
			// A redirect or a 200 login page both count as a portal here.
			boolean isCaptivePortal = (ManagerUtility.downloadResponseEx(MoboConfigInstance.get().getGlobal().getCaptivePortalUrlStr(), false)
					.getStatusLine().getStatusCode() != 204);

			SoftwareUpdateManager.LOGGER.debug("Captive portal check result: isCaptivePortal=" + isCaptivePortal);
			manager.enableDcpPolling(isCaptivePortal, context);
			if (!isCaptivePortal) {
				DataCompressionProxyAccessibilityTest dcpTest = new DataCompressionProxyAccessibilityTest(context);
				dcpTest.run();
			}

		} catch (Throwable t) {
			SoftwareUpdateManager.LOGGER.debug("Error performing captive portal check (dcp): " + t.getMessage());
		}
		// Returns false in every case, because the outcome is reported through the stored polling
		// flag. Errors are logged and leave that flag unchanged.
		return result;
	}
}
