/*
 * Reports the user's overall-app feedback choice to the tracker along with the current trial day;
 * picking an option triggers nothing extra in this dialog.
 */
package com.lanretro.android.wifisecurity.ui;

import com.lanretro.android.analytics.Feature;
import com.lanretro.android.analytics.WifiSecurityTracker;
import com.lanretro.android.wifisecurity.ui.base.BaseFeedbackDialog;

public class AppFeedbackDialog extends BaseFeedbackDialog {

	@Override
	public void onOptionSelected() {
	}

	@Override
	public void saveStateBeforeSubmit() {
		// The day is computed at submit time from the stored activation date, so it is 0 if no
		// activation date has been saved.
		int dayOfTrial = new AppStateSettings(this).getDayOfTrial();
		WifiSecurityTracker.getInstance().trackFeedback(Feature.OverallApp, mSelectedData, dayOfTrial);
	}
}
