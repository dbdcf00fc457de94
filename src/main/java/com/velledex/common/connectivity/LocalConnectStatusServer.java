/*
 * Keeps a list of remote client stubs and pushes account status changes to them. registerClient
 * resolves a client name through the object registry and appends the stub. notifyClients walks
 * that list under the same lock, so a registration waits until any running notification round has
 * finished. Concrete subclasses supply the status queries.
 */
package com.velledex.common.connectivity;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.AbstractLocalObjectServer;
import com.velledex.common.database.core.ObjectRegistry;
import com.velledex.rmi.NotBoundException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation for the connectivity status server.
 */

public abstract class LocalConnectStatusServer extends AbstractLocalObjectServer
        implements ConnectStatusServerAPI {
    /**
     * This is static, so every server instance in the process shares one client list. The list
     * also serves as the lock.
     */
    private static List clientObjectList = new LinkedList();

    protected LocalConnectStatusServer( String name ) {
        super( name );
    }

    /**
     * Notify all registered clients that there is a status change.
     *
     * @param a    Account with status changed.
     * @param isUp Either UP or DOWN.
     */
    public void notifyClients( Account a, boolean isUp ) {
        synchronized ( clientObjectList ) {
            for ( Iterator i = clientObjectList.iterator(); i.hasNext(); ) {
                // An exception from one client is discarded so that the remaining clients are
                // still notified.
                try {
                    ( (ConnectStatusClientAPI) i.next() ).notifyStatus( a.getUid(), isUp );
                }
                catch ( Exception e ) {
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velledex.common.connectivity.ConnectStatusServerAPI#registerClient(java.lang.String)
     */
    @Override
    public final void registerClient( String clientObject ) throws NotBoundException {
        // The lookup runs before the lock is taken, so an unbound name throws NotBoundException
        // and leaves the list unchanged. Registering the same name twice adds it twice, and that
        // client is then notified twice.
        ConnectStatusClientAPI client = (ConnectStatusClientAPI) ObjectRegistry.getInstance( true )
                .lookup( clientObject );
        LOGGER.debug( "Client registered: clientObject=" + clientObject );
        synchronized ( clientObjectList ) {
            clientObjectList.add( client );
        }
    }
}
