package com.velledex.cacheengine;

import com.velledex.common.database.core.ObjectManagerListener;
import com.velledex.common.database.preferences.Preferences;

import org.apache.log4j.Logger;

/**
 * Listener that reloads the session-wide preferences when they are updated.
 */
final class SessionPreferencesListener implements ObjectManagerListener<Preferences> {
    /**
     * Also used by the reload task to log failures.
     */
    final Logger logger;

    SessionPreferencesListener(Logger logger) {
        this.logger = logger;
    }

    /**
     * Reloads the session-wide map of preferences on a background thread.
     */
    public void objectUpdated(final Preferences newPreferences) {
        // Every update starts a new thread, so the caller does not wait on the database load.
        // Back-to-back updates start overlapping reloads.
        new Thread(new SessionPreferencesReloader(this)).start();
    }

    /**
     * Do nothing when an object is deleted from the database.
     *
     * @param toDelete The preferences object to be deleted.
     */
    public void objectDeleted(final Preferences toDelete) {
    }

    /**
     * When a new preferences object has been saved to the database,
     * do nothing
     *
     * @param newPreferences The new preferences object.
     */
    public void objectCreated(final Preferences newPreferences) {
    }
}
