/*
 * Enum singleton giving a product display name and a host-name form derived from it once at
 * construction.
 */
package com.velledex.common.manager;

public enum ProductInfo {

	INSTANCE;
	
	public static final String REG_KEY = "Software\\Mobolize";
	public static final String REG_VAL_NAME = "ProductName";
	private static final String NAME_DEFAULT = "Mobolize CacheFront";
	private String _name = NAME_DEFAULT;
	private String _hostName;

	private ProductInfo() {
		// Removes every run of characters other than ASCII letters, digits and hyphens, then
		// lower-cases, e.g. "Ab Cd-1!" becomes "abcd-1".
		this._hostName = this._name.replaceAll("[^a-zA-Z0-9-]+", "").toLowerCase();
		
	}
	
	public String getHostName() {
		return _hostName;
	}
	
	public String getName() {
		return _name;
	}

	public String toString() {
		return _name;
	}
	
}
