/*
 * Obtains the connectivity server stub by looking up its registered name, either in a given
 * registry or in the default one from the factory.
 */
package com.velledex.common.connectivity;

import com.velledex.common.database.core.ObjectRegistryFactory;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.registry.Registry;

/**
 * Client implementation for connecting to server stub.
 */

public final class RemoteConnectStatusServer {
    private RemoteConnectStatusServer() {
    }

    public static ConnectStatusServerAPI getInstance() throws NotBoundException {
        return getInstance( ObjectRegistryFactory.getRegistry( true ) );
    }

    public static ConnectStatusServerAPI getInstance( Registry registry ) throws NotBoundException {
        // Throws NotBoundException if nothing is bound under the name, and ClassCastException if
        // the bound object does not implement the server API.
        return (ConnectStatusServerAPI) registry.lookup( ConnectStatusServerBase.NAME );
    }
}
