/*
 * Feature page for WiFi encryption that shows only the base page's title, switch and description.
 * The switch state is read from and written to WifiPrivacyManager's WifiEncryption.
 */
package com.lanretro.android.wifisecurity.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lanretro.android.wifisecurity.R;
import com.lanretro.android.wifisecurity.WifiPrivacyManager;
import com.lanretro.android.wifisecurity.ui.base.BaseFeatureFragment;

/**
 * WiFi encryption Fragment: its switch turns WiFi encryption on and off.
 */
public class WifiEncryptionFragment extends BaseFeatureFragment {

    @Override
    public String getFeatureDescription() {
        return getString(R.string.wifi_encryption_feature_description);
    }

    @Override
    public String getFeatureName() {
        return AppStateSettings.FEATURE_NAME_WIFI_ENCRYPTION;
    }

    @Override
    public String getFeatureTitle() {
        return getString(R.string.wifi_encryption);
    }

    @Override
    public boolean hasEnableSwitch() {
        return true;
    }

    @Override
    public boolean hasSecondaryView() {
        return false;
    }

    @Override
    public boolean isFeatureEnabled() {
        // The switch reflects the stored choice rather than any state held by this fragment.
        return WifiPrivacyManager.getWifiEncryption().getWifiEncryptionPrefs();
    }

    /**
     * The title, switch and description of the base page say it all, so there is no content view.
     */
    @Override
    public View onCreateFeatureView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        return null;
    }

    @Override
    public View onCreateSecondaryView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    @Override
    public void onSwitchChecked(CompoundButton buttonView, boolean isChecked) {
        // Stores the choice and broadcasts it.
        WifiPrivacyManager.getWifiEncryption().enableWifiEncryption(isChecked);
    }
}
