package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.common.database.core.ObjectManagerListener;
import com.velledex.common.database.preferences.Preferences;

/**
 * Listener that passes updated management console GUIDs on to CacheUtilities.
 */
final class MmcGuidsListener implements ObjectManagerListener<Preferences> {
    final Context context;

    MmcGuidsListener(Context context) {
        this.context = context;
    }

    /**
     * Updates the management console GUIDs from the updated preferences.
     *
     * @param preferences A Preferences object that has just been updated.
     */
    public void objectUpdated(final Preferences preferences) {
        // Runs on the caller's thread. Only updates refresh the GUIDs; created and deleted
        // preferences leave them as they are.
        CacheUtilities.updateMmcGuids(context,
                preferences.getManagementConsoleOwnerGuid(),
                preferences.getManagementConsoleAgentGuid());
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
