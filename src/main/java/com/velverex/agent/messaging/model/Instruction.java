/*
 * Base for instructions keyed by resourceOid: two instructions are equal when their oids match,
 * whatever their subclasses, and hashCode casts the oid to int so equal oids hash alike. Any
 * non-Instruction, including null, falls to Object.equals and is unequal; isSameAs is a separate
 * check left to subclasses.
 */
package com.velverex.agent.messaging.model;

public abstract class Instruction {
	protected long resourceOid;
	
	public abstract boolean isSameAs(Object other);
	
	public boolean equals(Object other) {
		if (!(other instanceof Instruction))
			return super.equals(other);
		else {
			return ((Instruction) other).getResourceOid() == getResourceOid();
		}
	}

	public long getResourceOid() {
		return resourceOid;
	}

	public int hashCode() {
		return (int) resourceOid;
	}
	
	public void setResourceOid(long resourceOid) {
		this.resourceOid = resourceOid;
	}
}
