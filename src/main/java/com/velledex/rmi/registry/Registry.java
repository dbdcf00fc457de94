package com.velledex.rmi.registry;

import com.velledex.rmi.AlreadyBoundException;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.Remote;

/**
 * {@code Registry} is an interface to a simple remote object
 * registry that provides methods for storing and retrieving remote
 * object references bound with arbitrary {@code String} names.
 * The {@code bind}, {@code unbind}, and {@code rebind}
 * methods are used to alter the name bindings in a registry, and
 * the {@code lookup} and {@code list} methods are used to query
 * a registry for the current name bindings.
 */
public interface Registry extends Remote {
    /**
     * Default registry port number.
     */
    public static final int REGISTRY_PORT = 1099;

    /**
     * Returns the remote reference bound to the specified {@code name} in
     * this registry.
     *
     * @param name the bound name whose value to be returned
     * @return a remote reference bound to {@code name}
     * @throws NotBoundException if {@code name} is not currently bound
     */
    public Remote lookup(String name) throws NotBoundException;

    /**
     * Rebinds the {@code name} to a new remote object.
     * Any existing binding for the {@code name} is discarded.
     *
     * @param name the new name for the remote object {@code obj}
     * @param obj the remote reference for the remote object
     */
    public void rebind(String name, Remote obj);

    /**
     * Removes a binding.
     *
     * @param name the name of the binding to remove
     */
    public void unbind(String name);

    /**
     * Returns an array of the names bound in this registry.
     *
     * @return an array of the names bound in this registry.
     */
    public String[] list();

    /**
     * Binds a remote reference to the specified {@code name} in
     * this registry.
     *
     * @param name the name to associate with the remote reference
     * @param obj a reference to a remote object
     * @throws AlreadyBoundException if {@code name} is already bound
     */
    public void bind(String name, Remote obj) throws AlreadyBoundException;
}
