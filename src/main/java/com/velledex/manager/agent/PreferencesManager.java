package com.velledex.manager.agent;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;

/**
 * Saves preferences for the agent.
 */
public interface PreferencesManager
{

   /**
    * Save preferences changes to the agent.
    * 
    * @param preferences object containing the data to replace the current preferences for the agent
    * @throws ObjectManagerException Thrown if any error occurs
    */
   public void savePreferences( Preferences preferences ) throws ObjectManagerException;

}
