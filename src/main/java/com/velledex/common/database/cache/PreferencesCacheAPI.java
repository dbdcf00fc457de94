package com.velledex.common.database.cache;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Access to the single stored Preferences object.
 */
public interface PreferencesCacheAPI
{
	/**
	 * The handle identifies the connection using the cache; PreferencesCache ignores it.
	 */
	public void connect(long cxHandle);

	public void disconnect(long cxHandle);

	/**
	 * Return the Preferences object. 
	 * 
	 * @throws NotFoundException
	 */
	public Preferences getPreferences() throws NotFoundException;

	/**
	 * Tells the cache to load the Preferences that will be the session
	 * preferences. These keep track of the original preferences that were
	 * present when the system started.
	 * @throws NotFoundException 
	 */
	public void loadSessionPreferences() throws NotFoundException;
	
	/**
	 * Updates the preferences in the database and the cache.
	 * 
	 * @param preferences
	 * @throws ObjectManagerException 
	 */
	public void updatePreferences(Preferences preferences) 
		throws ObjectManagerException; 
}
