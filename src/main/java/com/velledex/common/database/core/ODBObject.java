package com.velledex.common.database.core;

import com.velledex.utilities.DebugHelper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ConcurrentModificationException;

import org.neodatis.odb.ODB;
import org.neodatis.odb.OID;

/**
 * An abstract class that contains common saving and updating capabilities for
 * the database interface.
 */
public abstract class ODBObject implements Updatable, Serializable {
	
	private static final long serialVersionUID = 3667562820052750814L;
	
	private OID _oid;
	/**
	 * Starts at 0 and rises by one per store, so the first stored copy carries revision 1.
	 */
	private int _revision = 0;
	
	/**
	 * Deletes this object and all objects that are bound to this object (cascade
	 * delete).
	 * 
	 * @param odb
	 *            the odb
	 */
	public void delete(ODB odb) {
		
		// Delete this object from the database.
		odb.deleteCascade(this);
		
		// Commit flushes all values.
		odb.commit();
	}
	
	/**
	 * Get the unique id (if any) for this object.
	 * 
	 * @return The unique id.
	 */
	public OID getOid() {
		return _oid;
	}
	
	public int getRevision() {
		return _revision;
	}
	
	public void setOid(OID oid) {
		_oid = oid;
	}
	
	public void setRevision(int revision) {
		_revision = revision;
	}
	
	/**
	 * This method stores the object in the database.
	 * 
	 * @param odb
	 *            the odb
	 */
	public void store(ODB odb) {
		
		// Synchronize the revision increment against concurrent stores.
		synchronized (this) {
			// The lock covers only the increment; store and commit run outside it.
			_revision++;
		}
		
		odb.store(this);
		
		// Commit flushes all values.
		odb.commit();
	}
	
	/**
	 * This allows ObjectManager to update the appropriate Bean.
	 * 
	 * @param o
	 *            the object to be updated with this revisions properties.
	 */
	public void update(Object o) {
		
		// The revision check runs only in debug builds; otherwise a stale incoming object
		// overwrites newer values.
		if (DebugHelper.IS_DEBUG) {
			ODBObject incomingObject = (ODBObject) o;
			
			// The revisions must match; otherwise another update happened in between.
			if (incomingObject._revision != _revision) {
				throw new ConcurrentModificationException("Lost racing update"); //$NON-NLS-1$
			}
			
		}
		
		// Go through all fields of the incoming object, including superclasses.
		for (Class currentClass = o.getClass(); currentClass != Object.class; currentClass = currentClass.getSuperclass()) {
			
			for (Field f : currentClass.getDeclaredFields()) {
				
				try {
					f.setAccessible(true);
					Object memberObject = f.get(o);
					
					// Copy only fields that are neither static nor final.
					if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0) {
						f.set(this, memberObject);
					}
					
				} catch (IllegalAccessException iae) {
					assert false;
				}
				
			}
			
		}
	}
	
}
