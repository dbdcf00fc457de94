package com.velledex.common.database.core;

/**
 * One callback per kind of change: creation, deletion and update, each given the affected object.
 */
public interface ObjectManagerListener {
	
	void objectCreated(Object o);
	
	void objectDeleted(Object o);
	
	void objectUpdated(Object o);
	
}
