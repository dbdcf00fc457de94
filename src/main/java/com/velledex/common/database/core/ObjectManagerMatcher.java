package com.velledex.common.database.core;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Simple object database query mechanism to select certain objects that meet
 * certain criteria when doing a gets();
 * 
 * NOTE: for ObjectManagerAPI and its implementations these commands are
 * serialized over the wire when doing "db access."
 */
public class ObjectManagerMatcher implements Serializable {
	
	public static final long serialVersionUID = 3392072678456049244L;
	/**
	 * Keys are field names and values are expected values. Every entry must match; an empty map
	 * matches any object.
	 */
	protected Map _fields;
	
	/**
	 * Default constructor.
	 */
	public ObjectManagerMatcher() {
		_fields = new HashMap();
	}
	
	/**
	 * Constructor that takes a map as the builder.
	 * 
	 * @param defaults
	 *            the defaults
	 */
	public ObjectManagerMatcher(Map defaults) {
		// The map is used as given, not copied, so setField also writes into the caller's map.
		_fields = defaults;
	}
	
	/**
	 * Does this object match this criteria.
	 * 
	 * @param o
	 *            Object to match.
	 * @return True if it meets the criteria false otherwise.
	 * @throws NoSuchFieldException
	 *             the no such field exception
	 */
	public boolean match(Object o) {
		
		for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) _fields.entrySet()) {
			// The search starts at the runtime class and climbs to, but never into, Object. An
			// object whose class is Object matches every entry.
			Class c = o.getClass();
			
			// if the field name matches this then attempt to grab it.
			boolean found = true;
			while (c != Object.class) {
				
				try {
					// Grab the field.
					Field field = c.getDeclaredField(entry.getKey());
					field.setAccessible(true);
					
					// Continue searching if the value doesn't match.
					Object value = field.get(o);
					// A null field value never matches, even when the expected value is also null.
					if ((value == null) || !value.equals(entry.getValue())) {
						found = false;
					}
					else {
						found = true;
					}
					
					break;
					
				} catch (NoSuchFieldException nsfe) {
					
					// Reached at the last class below Object: the field is declared nowhere, so
					// NoSuchFieldException leaves match() unchecked.
					if (c.getSuperclass() == Object.class) {
						throw sneakyThrow(nsfe);
					}
					
					c = c.getSuperclass();
					
				} catch (IllegalAccessException iae) {
					assert false;
					throw sneakyThrow(new NoSuchFieldException("Field is inaccessible: field=" + entry.getKey() + " value=" + entry.getValue())); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
			}
			
			if (!found) {
				return false;
			}
			
		}
		
		// Everything matched, meaning you are now free to go.
		return true;
	}
	
	/**
	 * Simple set operation.
	 * 
	 * @param name
	 *            Name of the field to look for.
	 * @param value
	 *            Value of the field to match on.
	 */
	public void setField(String name, Object value) {
		_fields.put(name, value);
	}
	
	public String toString() {
		return _fields.toString();
	}
	
	// Rethrows a checked exception without declaring it, since match() has no throws clause.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// T is inferred as RuntimeException at the call site, and the cast is erased, so the
		// original checked exception propagates. The RuntimeException return type lets callers
		// write "throw sneakyThrow(...)"; the method never returns.
		throw (T) t;
	}
	
}
