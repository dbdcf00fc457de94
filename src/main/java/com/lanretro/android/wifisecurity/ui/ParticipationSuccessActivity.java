/*
 * Onboarding step where the user trusts the app and grants VPN access before reaching the features
 * list. The trust button records trust and asks WifiPrivacyManager to check VPN access. The flow
 * then ends either through the broadcast handled by SystemVpnConfirmDialogListener or through an
 * OK result for request code 20. finishOnboardingFlow is the shared exit: it unregisters the
 * receiver, tracks the success screen and opens the features list.
 */
package com.lanretro.android.wifisecurity.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanretro.android.analytics.Screen;
import com.lanretro.android.analytics.WifiSecurityTracker;
import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;

public class ParticipationSuccessActivity extends Activity implements View.OnClickListener {

    /**
     * Listens for the result of the system VPN confirmation dialog.
     */
    private BroadcastReceiver mVPNDialogListener = new SystemVpnConfirmDialogListener(this);

    /**
     * Set by the listener so the trust screen is tracked at most once per activity instance.
     */
    boolean mTrustApplicationShown = false;

    final void finishOnboardingFlow() {
        stopVPNDialogListener();
        WifiSecurityTracker.getInstance().trackScreen(Screen.OnboardingSuccess,
                new AppStateSettings(this).getDayOfTrial());
        startActivity(new Intent(this, FeaturesListActivity.class));
        finish();
    }

    private void stopVPNDialogListener() {
        if (mVPNDialogListener != null) {
            unregisterReceiver(mVPNDialogListener);
            // Nulling the field turns a second call into a no-op. Both finishOnboardingFlow and
            // onDestroy unregister, and unregistering a receiver twice throws.
            mVPNDialogListener = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20) {
            if (resultCode == Activity.RESULT_OK) {
                // commit writes synchronously, so the enabled flag is stored before the VPN
                // starts.
                WifiPrivacyManager.getMobolizeSharedPrefs().edit().putBoolean(
                        "enabled", true).commit();
                WifiPrivacyManager.startVpn();
                finishOnboardingFlow();
            } else {
                // On refusal the flag is cleared and the user stays on this screen, where the
                // button can be tapped again.
                WifiPrivacyManager.getMobolizeSharedPrefs().edit().putBoolean(
                        "enabled", false).commit();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trust_btn:
                new AppStateSettings(this).setUserTrustsApplication();
                WifiPrivacyManager.checkVpnAccessibility(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.participation_success);
        WifiSecurityTracker.getInstance().trackScreen(Screen.ConfirmationAndContinue,
                new AppStateSettings(this).getDayOfTrial());
        Button button = (Button) findViewById(R.id.trust_btn);
        button.setOnClickListener(this);
        IntentFilter myFilter = new IntentFilter("com.lanretro.android.wifisecurity.VPN_USER_CONFIRM");
        // Registered in onCreate, before any click, so a broadcast sent after the trust tap is not
        // missed.
        registerReceiver(mVPNDialogListener, myFilter);
    }

    @Override
    protected void onDestroy() {
        stopVPNDialogListener();
        super.onDestroy();
    }
}
