/*
 * Receives the VPN confirmation broadcast for ParticipationSuccessActivity, tracks the trust
 * screen once, and ends onboarding when the broadcast says no user confirmation is needed.
 */
package com.lanretro.android.wifisecurity.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretro.android.analytics.Screen;
import com.lanretro.android.analytics.WifiSecurityTracker;

class SystemVpnConfirmDialogListener extends BroadcastReceiver {

    final ParticipationSuccessActivity activity;

    SystemVpnConfirmDialogListener(ParticipationSuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.lanretro.android.wifisecurity.VPN_USER_CONFIRM".equals(action)) {
            // The flag lives on the activity, so repeated broadcasts track the screen only once.
            if (!activity.mTrustApplicationShown) {
                activity.mTrustApplicationShown = true;
                WifiSecurityTracker.getInstance().trackScreen(Screen.TrustApplication,
                        new AppStateSettings(context).getDayOfTrial());
            }

            boolean toUserConfirm = intent.getBooleanExtra(
                    "needConfirm", false);
            // A missing needConfirm extra defaults to false and so also finishes onboarding.
            // Otherwise nothing more happens here.
            if (!toUserConfirm) {
                activity.finishOnboardingFlow();
            }
        }
    }
}
