/*
 * Adapts an ObjectManagerAPI to the update callback contract by handing each updateObject call
 * straight to that manager's updateObject.
 */
package com.velledex.common.database.core;

public class ObjectManagerUpdateCallbackWrapper implements ObjectManagerUpdateCallback {
	
	private ObjectManagerAPI objectManager;
	
	public ObjectManagerUpdateCallbackWrapper(ObjectManagerAPI objectManager) {
		this.objectManager = objectManager;
	}
	
	public void updateObject(Object o) {
		objectManager.updateObject(o);
	}
	
}
