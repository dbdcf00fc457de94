package com.velledex.common.database.core;

import com.velledex.rmi.Remote;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * The Interface ObjectManagerAPI.
 */
public interface ObjectManagerAPI extends Remote {
	
	/**
	 * Creates the object.
	 * 
	 * @param o
	 *            the o
	 */
	void createObject(Object o);
	
	/**
	 * Creates the or update object.
	 * 
	 * @param o
	 *            the o
	 */
	Object createOrUpdateObject(Object o, ObjectManagerMatcher matcher);
	
	/**
	 * Delete object.
	 * 
	 * @param o
	 *            the o
	 */
	void deleteObject(Object o);
	
	/**
	 * Returns all the objects available
	 * 
	 * @return objects
	 */
	Object[] getAll();
	
	/**
	 * Returns all the objects available that match a criteria
	 * 
	 * @param matcher
	 *            the matcher
	 * @return objects
	 */
	Object[] getAll(ObjectManagerMatcher matcher);
	
	/**
	 * Returns the first object in the DB.
	 * 
	 * @return the first
	 * @throws NotFoundException
	 *             the not found exception
	 */
	Object getFirst() throws NotFoundException;
	
	/**
	 * Returns the first object that matches a criteria.
	 * 
	 * @param matcher
	 *            the matcher
	 * @return the first
	 * @throws NotFoundException
	 *             if no object matches
	 */
	Object getFirst(ObjectManagerMatcher matcher) throws NotFoundException;
	
	/**
	 * Update object.
	 * 
	 * @param o
	 *            the o
	 */
	void updateObject(Object o);
}
