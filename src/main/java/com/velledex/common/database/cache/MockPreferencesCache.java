package com.velledex.common.database.cache;

import com.velledex.common.database.preferences.Preferences;

/**
 * Mock implementation of PreferencesCacheAPI
 */
public class MockPreferencesCache implements PreferencesCacheAPI {

    /**
     * Null until updatePreferences is called. getPreferences returns the same object that was
     * passed in.
     */
    private Preferences _prefs;

    public void connect(long cacheHandle) {}

    public void disconnect(long cacheHandle) {}

    public Preferences getPreferences() {
        return _prefs;
    }

    public void loadSessionPreferences() {
    }

    /**
     * Replaces the user's preferences with the Preferences object passed in.
     * @param preferences user's preferences
     */
    public void updatePreferences(Preferences preferences) {
        _prefs = preferences;
    }
}
