package com.velledex.cacheengine.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.velledex.utilities.MobolizeUserSettingsAPI;

/**
 * The engine's settings over the default shared preferences (the store of MobolizeSharedPrefs).
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        addCheckBox(screen, MobolizeUserSettingsAPI.ENABLED, "Caching enabled");
        addCheckBox(screen, MobolizeUserSettingsAPI.PREF_PER_SITE_SHOWING, "Show savings per site");
        if (allowChromeDCPCaching()) {
            addCheckBox(screen, MobolizeUserSettingsAPI.PREF_ENABLE_CHROME_DCP_CACHING, "Cache Chrome compressed pages");
        }
        setPreferenceScreen(screen);
    }

    private void addCheckBox(PreferenceScreen screen, String key, String title) {
        CheckBoxPreference box = new CheckBoxPreference(getActivity());
        box.setKey(key);
        box.setTitle(title);
        box.setDefaultValue(false);
        screen.addPreference(box);
    }

    /**
     * @return whether the setting for caching Chrome's data compression proxy responses is offered
     */
    protected boolean allowChromeDCPCaching() {
        return false;
    }
}
