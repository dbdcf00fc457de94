/*
 * An in-memory registry mapping names to remote objects in a hash map: bind refuses a name already
 * present, rebind overwrites, unbind removes, and lookup throws for absent names.
 */
package com.velledex.rmi.registry;

import com.velledex.rmi.AlreadyBoundException;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.Remote;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RegistryImpl implements Registry {
	private Map registry;
	public RegistryImpl() {
		registry = new HashMap();
	}
	public void bind(String name, Remote remote) throws AlreadyBoundException {
		if (registry.containsKey(name)) {
			throw new AlreadyBoundException();
		} 
		registry.put(name, remote);
	}

	public String[] list() {
		// Sized from the map, so the loop fills it exactly; the order is the hash map's, not the
		// binding order.
		String[] ret = new String[registry.size()];
		Iterator it = registry.entrySet().iterator();
		int count = 0;
		while(it.hasNext()) {
			ret[count] = (String)((Map.Entry)it.next()).getKey();
			count++;
		}
		return ret;
	}

	public Remote lookup(String name) throws NotBoundException {
		// This checks the key, not the value, so a name bound to null returns null instead of
		// throwing.
		if(!registry.containsKey(name)) {
			throw new NotBoundException();
		}
		return (Remote)registry.get(name);
	}

	public void rebind(String name, Remote remote) {
		registry.put(name, remote);
	}

	public void unbind(String name) {
		registry.remove(name);
	}
}
