/*
 * Lets code that holds only the PreferencesManager interface save Preferences through the static
 * ManagerUtility.savePreferences call. The constructor stores a ManagementConsoleManager in a
 * final field.
 */
package com.velledex.manager.statistics;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.ManagerUtility;
import com.velledex.manager.agent.PreferencesManager;

/**
 * PreferencesManager whose saves go straight to ManagerUtility.savePreferences; its
 * ObjectManagerException reaches the caller unchanged.
 */
class UtilityPreferencesManager
    implements PreferencesManager
{

    /**
     * Hands prefs over unchanged, so any checks on the object are up to
     * ManagerUtility.savePreferences.
     */
    public void savePreferences(Preferences prefs)
        throws ObjectManagerException
    {
        ManagerUtility.savePreferences(prefs);
    }

    final ManagementConsoleManager managementConsoleManager;

    UtilityPreferencesManager(ManagementConsoleManager managementconsolemanager)
    {
        managementConsoleManager = managementconsolemanager;
    }
}
