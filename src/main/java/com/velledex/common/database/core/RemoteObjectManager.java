package com.velledex.common.database.core;

import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * This is an class that implements the capabilities serialized over RMI (for cross-JVM access) potentially.
 */
public class RemoteObjectManager implements ObjectManagerAPI {
	
	private static final boolean assertionsOff;
	static {
		// Read once at class load; when assertions are off, the stack-trace check below is
		// skipped.
		assertionsOff = !RemoteObjectManager.class.desiredAssertionStatus();
	}
	
	/**
	 * Text searched for in the stack-trace string to detect a call made from within the database
	 * worker's run method.
	 */
	private static final String DEADLOCK_STRING = "OdbWorker.run"; //$NON-NLS-1$
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(RemoteObjectManager.class.getName());
	
	/**
	 * The object manager every call is handed on to.
	 */
	private final ObjectManagerAPI _manager;
	
	public RemoteObjectManager(ObjectManagerAPI manager) {
		_manager = manager;
	}
	
	/**
	 * Same as the non-serializable To be overridden by sub-classed objects if checking needs to be done prior to saving them in the
	 * database.
	 * 
	 * @param incomingObject
	 *            Object to potentially add to the transaction.
	 */
	public void createObject(Serializable incomingObject) {
		
		if (DebugHelper.IS_DEBUG) {
			// Builds a stack trace only in debug builds. With assertions on, it fails when any
			// frame's text contains the worker marker.
			assert assertionsOff || !Arrays.toString(new Exception("Deadlock checker").getStackTrace()).contains(DEADLOCK_STRING); //$NON-NLS-1$
		}
		
		_manager.createObject(incomingObject);
	}
	
	@Override
	public void createObject(Object o) {
		// A non-Serializable argument raises ClassCastException here.
		createObject((Serializable) o);
	}
	
	/**
	 * Same as createOrUpdateObject.
	 * 
	 * @see ObjectManagerAPI#createOrUpdateObject
	 */
	public Serializable createOrUpdateObject(Serializable incomingObject, ObjectManagerMatcher matcher) {
		return (Serializable) _manager.createOrUpdateObject(incomingObject, matcher);
	}
	
	@Override
	public Object createOrUpdateObject(Object o, ObjectManagerMatcher matcher) {
		// A non-Serializable argument raises ClassCastException here.
		return createOrUpdateObject((Serializable) o, matcher);
	}
	
	/**
	 * This method lets subclasses override update fields to another object for that object's properties in this case.
	 * 
	 * @param o
	 *            Current instance already in the object hashtable.
	 * @param incomingObject
	 *            Object to compare and update old with.
	 * @return Updated object that is to be placed in the object hashtable - just returned base class by default.
	 */
	public Serializable createOrUpdateObjectBeforeUpdate(Serializable o, Serializable incomingObject) {
		// By default, returns the existing object unchanged and ignores the incoming one.
		return o;
	}
	
	/**
	 * To be overridden by sub-classed objects if checking needs to be done prior to saving them in the database.
	 * 
	 * @param incomingObject
	 *            Object to potentially add to the transaction.
	 */
	public void deleteObject(Serializable incomingObject) {
		
		if (DebugHelper.IS_DEBUG) {
			assert assertionsOff || !Arrays.toString(new Exception("Deadlock checker").getStackTrace()).contains(DEADLOCK_STRING); //$NON-NLS-1$
		}
		
		_manager.deleteObject(incomingObject);
	}
	
	@Override
	public void deleteObject(Object o) {
		deleteObject((Serializable) o);
	}
	
	/**
	 * Same as the non-serializable.
	 * 
	 * @see ObjectManagerAPI#getAll
	 */
	public Serializable[] getAll() {
		
		// Logs the runtime class, so subclasses appear under their own names.
		LOGGER.trace("getAll: " + getClass().getName());
		
		if (DebugHelper.IS_DEBUG) {
			assert assertionsOff || !Arrays.toString(new Exception("Deadlock checker").getStackTrace()).contains(DEADLOCK_STRING); //$NON-NLS-1$
		}
		
		final Object[] all = _manager.getAll();
		return Arrays.copyOf(all, all.length, Serializable[].class);
	}
	
	/**
	 * Same as the non-serializable.
	 * 
	 * @see ObjectManagerAPI#getAll
	 */
	public Serializable[] getAll(ObjectManagerMatcher matcher) {
		
		LOGGER.trace("getAll: " + getClass().getName());
		
		if (DebugHelper.IS_DEBUG) {
			assert assertionsOff || !Arrays.toString(new Exception("Deadlock checker").getStackTrace()).contains(DEADLOCK_STRING); //$NON-NLS-1$
		}
		
		final Object[] all = _manager.getAll(matcher);
		return Arrays.copyOf(all, all.length, Serializable[].class);
	}
	
	/**
	 * Same as the non-serializable.
	 * 
	 * @see ObjectManagerAPI#getFirst
	 */
	public Serializable getFirst() throws NotFoundException {
		
		if (DebugHelper.IS_DEBUG) {
			assert assertionsOff || !Arrays.toString(new Exception("Deadlock checker").getStackTrace()).contains(DEADLOCK_STRING); //$NON-NLS-1$
		}
		
		return (Serializable) _manager.getFirst();
	}
	
	/**
	 * Same as the non-serializable.
	 * 
	 * @see ObjectManagerAPI#getFirst
	 */
	public Serializable getFirst(ObjectManagerMatcher matcher) throws NotFoundException {
		
		if (DebugHelper.IS_DEBUG) {
			assert assertionsOff || !Arrays.toString(new Exception("Deadlock checker").getStackTrace()).contains(DEADLOCK_STRING); //$NON-NLS-1$
		}
		
		return (Serializable) _manager.getFirst(matcher);
	}
	
	/**
	 * To be overridden by sub-classed objects if checking needs to be done prior to saving them in the database.
	 * 
	 * @param incomingObject
	 *            Object to potentially add to the transaction.
	 */
	public void updateObject(Serializable incomingObject) {
		
		if (DebugHelper.IS_DEBUG) {
			assert assertionsOff || !Arrays.toString(new Exception("Deadlock checker").getStackTrace()).contains(DEADLOCK_STRING); //$NON-NLS-1$
		}
		
		_manager.updateObject(incomingObject);
	}
	
	@Override
	public void updateObject(Object incomingObject) {
		updateObject((Serializable) incomingObject);
	}
	
}
