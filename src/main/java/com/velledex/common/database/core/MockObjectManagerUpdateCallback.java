/*
 * Records each object passed to updateObject, in call order, in a list that getItems returns
 * directly.
 */
package com.velledex.common.database.core;

import java.util.ArrayList;
import java.util.List;

public class MockObjectManagerUpdateCallback implements ObjectManagerUpdateCallback {
	
	private List items = new ArrayList();
	
	public List getItems() {
		return items;
	}
	
	public void updateObject(Object o) {
		items.add(o);
	};
	
}
