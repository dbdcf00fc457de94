/*
 * Generic listener told of the affected object on create, delete or update.
 */
package com.velledex.common.database.core;

public interface ObjectManagerListener<T> {
	
	void objectCreated(T o);
	
	void objectDeleted(T o);
	
	void objectUpdated(T o);
	
}
