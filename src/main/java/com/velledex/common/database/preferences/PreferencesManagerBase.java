package com.velledex.common.database.preferences;

/**
 * This class provides the by-name access to the Preferences based manager
 */
public final class PreferencesManagerBase
{
	/**
	 * The Preferences manager name
	 */
	public static final String NAME = "PreferenceManager";
	
	/**
	 * A private constructor
	 */
	private PreferencesManagerBase()
	{
	
	}
}
