package com.velledex.common.database.core;

import org.neodatis.odb.ODB;
import org.neodatis.odb.OID;

/**
 * The Interface Updatable.
 */
public interface Updatable {
	
	/**
	 * Delete.
	 * 
	 * @param odb
	 *            the odb
	 */
	void delete(ODB odb);
	
	/**
	 * Gets the oid.
	 * 
	 * @return the oid
	 */
	OID getOid();
	
	/**
	 * Sets the oid.
	 * 
	 * @param oid
	 *            the new oid
	 */
	void setOid(OID oid);
	
	/**
	 * Store.
	 * 
	 * @param odb
	 *            the odb
	 */
	void store(ODB odb);
	
	/**
	 * Update.
	 * 
	 * @param o
	 *            the o
	 */
	void update(Object o);
	
}
