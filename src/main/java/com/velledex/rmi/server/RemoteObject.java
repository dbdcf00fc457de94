/*
 * A base class for remote objects whose equality and hash code come from an optional transient
 * reference, falling back to object identity when that reference is null.
 */
package com.velledex.rmi.server;

import com.velledex.rmi.Remote;

import java.io.Serializable;

public abstract class RemoteObject implements Remote, Serializable {
    private static final long serialVersionUID = -3215090123894869218L;
    /**
     * Transient, so a deserialized instance has a null ref and uses identity.
     */
    protected transient RemoteRef ref;

    protected RemoteObject() {
        ref = null;
    }

    protected RemoteObject(RemoteRef newref) {
        ref = newref;
    }

    public static Remote toStub(Remote obj) {
        return obj;
    }

    /**
     * With no ref, only this same instance is equal; an argument that is not a RemoteObject
     * decides through its own equals.
     */
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof RemoteObject) {
            if (ref == null) {
                if (obj == this) {
                    equal = true;
                }
            } else {
                equal = ref.remoteEquals(((RemoteObject) obj).ref);
            }
        } else if (obj != null) {
            equal = obj.equals(this);
        }
        return equal;

    }

    public RemoteRef getRef() {
        return ref;
    }

    public int hashCode() {
        if (ref == null) {
            return super.hashCode();
        }
        return ref.remoteHashCode();
    }

}
