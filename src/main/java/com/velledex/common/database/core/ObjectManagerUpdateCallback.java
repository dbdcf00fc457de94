/*
 * Callback contract that receives one object to apply as an update.
 */
package com.velledex.common.database.core;

public interface ObjectManagerUpdateCallback {
	
	public void updateObject(Object o);
	
}
