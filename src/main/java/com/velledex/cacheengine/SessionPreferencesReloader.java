package com.velledex.cacheengine;

import com.velledex.common.database.cache.PreferencesCache;

/**
 * Reloads the session-wide preferences, logging through the owning listener on failure.
 */
class SessionPreferencesReloader implements Runnable {
    final SessionPreferencesListener listener;

    SessionPreferencesReloader(SessionPreferencesListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on its own thread, so any failure is logged here instead of ending the thread uncaught.
     */
    public void run() {
        try {
            // Update (sync) the session-wide map with the new preferences
            // This method call loads the preferences from the database into
            // the in-memory map
            PreferencesCache.INSTANCE.loadSessionPreferences();
        }catch (Exception ex) {
            listener.logger.error("Error updating preferences", ex);
        }
    }
}
