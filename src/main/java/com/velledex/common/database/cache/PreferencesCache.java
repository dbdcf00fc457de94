package com.velledex.common.database.cache;

import com.velledex.common.database.core.ObjectManagerAPI;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.servers.LocalPreferencesManager;
import com.velledex.utilities.exceptions.NotFoundException;

/** The Preferences Cache is a single session cache of the Preferences object.
 * Since there is only one Preferences object allowed, there is no need
 * to get a specific one.
 */

public enum PreferencesCache implements PreferencesCacheAPI 
{
	/**
	 * Single instance shared by all callers.
	 */
	INSTANCE;  // Singleton
	
	private ObjectManagerAPI _prefMgr;
	
	// Session preferences are the preferences that were loaded when the system 
	// started, or the last preferences saved through this cache.
	private Preferences _sessionPreferences = null;
	
	/**
	 * The manager is fetched on first use. Synchronization ensures only one lookup assigns the
	 * field.
	 */
	private synchronized ObjectManagerAPI getPreferencesManager()
	{
		if (_prefMgr == null)
		{
			_prefMgr = LocalPreferencesManager.getInstance();
		}
		return _prefMgr;
	}

	/**
	 * The connection handle is ignored; connect and disconnect do nothing.
	 */
	@Override
	public void connect(long cxHandle) {}
	
	@Override
	public void disconnect(long cxHandle) {}

	// -----------------------------------------
	// Implement PreferencesCacheAPI
	// -----------------------------------------
	@Override
	public synchronized Preferences getPreferences() throws NotFoundException
	{
		// Once session preferences are loaded or saved, they are returned without asking the
		// manager. Before that, every call reads the first stored object.
		if (_sessionPreferences != null)
		{
			return _sessionPreferences;
		}
		else
		{
			return (Preferences) getPreferencesManager().getFirst(); 
		}
	}
	
	/**
	 * Tells the cache to load the Preferences that will be the session
	 * preferences. These keep track of the original preferences that were
	 * present when the system started.
	 * @throws NotFoundException
	 */
	@Override
	public synchronized void loadSessionPreferences() throws NotFoundException 
	{
		_sessionPreferences = (Preferences) getPreferencesManager().getFirst(); 
	}

	/**
	 * Saves the passed in Preferences object through the preferences manager
	 * and then updates the preferences cache with the saved version.
	 * @throws ObjectManagerException 
	 */
	@Override
	public synchronized void updatePreferences(Preferences preferences) 
		throws ObjectManagerException
	{
		// If save of the preferences works, then update the cache with the saved
		// copy.
		getPreferencesManager().updateObject(preferences);
		// The cache changes only after updateObject returns. If the save throws, the previous
		// session preferences stay in place.
		_sessionPreferences = preferences;
	}
}
