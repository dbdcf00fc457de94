package com.velledex.utilities;

/**
 * Utility class intended for use in querying system and hardware information.
 *
 */
public class SystemInfoHelper 
{
	/**
	 * Returns a placeholder for the Microsoft Internet Explorer version.
	 */
	public static String getIEVersion()
	{
		return "IE Version";
	}

	/**
	 * Returns fixed placeholder text, not a detected version.
	 */
	public static String getOfficeVersion()
	{
		return "Office Version";
	}
}
