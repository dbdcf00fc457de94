package com.velledex.rmi;

/**
 * The {@code Remote} interface is a marker interface identifying remote
 * objects. It has no methods.
 */
public interface Remote {

}
