package com.velledex.utilities;

/**
 * Enumeration representing the different subtypes (security types) available 
 */
public enum WifiSecuritySubType 
{
	NOT_APPLICABLE("Not applicable"), 
	UNKNOWN("Unknown"), 
	OPEN("Open (none)"), 
	WPA("WPA"), 
	WPA2("WPA2"),
	WEP("WEP");
	
	private final String _name;
	
	WifiSecuritySubType(String name)
	{
		this._name = name;
	}
	
	/**
	 * Returns the display label. Use name() for the constant identifier.
	 */
	@Override
	public String toString() 
	{
		return _name;
	}	
}
