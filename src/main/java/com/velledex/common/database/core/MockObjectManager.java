package com.velledex.common.database.core;

import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.MethodUtils;

/**
 * This class is, in effect, an in-memory version of the Object Manager.
 */
public class MockObjectManager implements ObjectManagerAPI {
	
	/**
	 * Insertion order is kept, so the getFirst methods return the earliest added element. The list
	 * is not synchronized.
	 */
	private List localStore = new ArrayList();
	private Class clazz;
	
	public MockObjectManager(Class clazz) {
		this.clazz = clazz;
	}
	
	public void add(Object o) {
		localStore.add(o);
	}
	
	public void addAll(List list) {
		localStore.addAll(list);
	}
	
	public void createObject(Object o) {
		
		// Cloneable objects are stored as a copy, so later changes by the caller do not reach the
		// store. clone is called reflectively because Cloneable does not declare a public clone().
		if (o instanceof Cloneable) {
			
			try {
				localStore.add(MethodUtils.invokeMethod(o, "clone", null)); //$NON-NLS-1$
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
			
		} else {
			localStore.add(o);
		}
		
	}
	
	public Object createOrUpdateObject(Object o, ObjectManagerMatcher matcher) {
		
		try {
			// When a match exists, the hook's return value is not stored; the store changes only
			// if the hook mutates the matched element.
			createOrUpdateObjectBeforeUpdate(this.getFirst(matcher), o);
		} catch (NotFoundException e1) {
			
			try {
				this.createObject(o);
			} catch (Exception e) {
				// createObject() does not declare AlreadyExistsException, so it is caught generically.
				if (!(e instanceof AlreadyExistsException)) {
					throw e;
				}
				e.printStackTrace();
			}
			
		}
		
		// Returns null on both the create and update paths.
		return null;
	}
	
	/**
	 * This method lets subclasses override update fields to another object for
	 * that object's properties in this case.
	 * 
	 * @param o
	 *            Current instance already in the object hashtable.
	 * @param incomingObject
	 *            Object to compare and update old with.
	 * @return Updated object that is to be placed in the object hashtable - just
	 *         returned base class by default.
	 */
	public Object createOrUpdateObjectBeforeUpdate(Object o,
																	Object incomingObject) {
		return o;
	}
	
	public void deleteObject(Object o) {
		localStore.remove(o);
	}
	
	public Object[] getAll() {
		// An array typed as clazz lets callers cast the result to clazz[]; an element of another
		// type raises ArrayStoreException.
		return localStore.toArray((Object[]) Array.newInstance(clazz, 0));
	}
	
	public Object[] getAll(ObjectManagerMatcher matcher) {
		
		List list = new ArrayList();
		for (Object o : localStore) {
			
			try {
				if (matcher.match(o)) {
					list.add(o);
				}
			} catch (Exception e) {
				// match() rethrows NoSuchFieldException without declaring it.
				if (e instanceof NoSuchFieldException) {
					throw new RuntimeException(e);
				}
				throw e;
			}
			
		}
		
		return list.toArray((Object[]) Array.newInstance(clazz, 0));
	}
	
	public Object getFirst() {
		// An empty store raises IndexOutOfBoundsException here, not NotFoundException.
		return localStore.get(0);
	}
	
	public Object getFirst(ObjectManagerMatcher matcher) throws NotFoundException {
		
		for (Object o : localStore) {
			
			try {
				
				if (matcher.match(o)) {
					return o;
				}
				
			} catch (Exception e) {
				// match() rethrows NoSuchFieldException without declaring it.
				if (e instanceof NoSuchFieldException) {
					throw new RuntimeException(e);
				}
				throw e;
			}
			
		}
		
		throw new NotFoundException("Unable to find match for: " //$NON-NLS-1$
			+ matcher);
		
	}
	
	public void updateObject(Object o) {
		// indexOf uses equals, so the stored element found may be a different instance from o.
		int i = localStore.indexOf(o);
		if (i > -1) {
			
			// This is the stored element; it receives o's field values.
			Object storedObject = localStore.get(i);
			if (storedObject instanceof Updatable) {
				((Updatable) storedObject).update(o);
			}
			
		}
	}
	
}
