/*
 * Declares what a remote reference offers: invoking a method on a remote object, reference-level
 * equality, hashing and string form, and a ref class name, all on an Externalizable type.
 */
package com.velledex.rmi.server;

import com.velledex.rmi.Remote;

import java.io.Externalizable;
import java.io.ObjectOutput;
import java.lang.reflect.Method;

public interface RemoteRef extends Externalizable {
    public static final String packagePrefix = "sun.rmi.server";
    public static final long serialVersionUID = 3632638527362204081L;

    public abstract String getRefClass(ObjectOutput objectoutput);

    public abstract Object invoke(Remote remote, Method method, Object[] params,
            long l) ;

    public abstract boolean remoteEquals(RemoteRef remoteref);

    public abstract int remoteHashCode();

    public abstract String remoteToString();

}
