package com.velledex.common.connectivity;

import java.util.List;

/**
 * No-op implementation of the server side.
 */

public class MockConnectStatusServer implements ConnectStatusServerAPI {
    @Override
    public List getStatus( List accounts, boolean reselect ) {
        // Callers get null here, not an empty list, and must handle it.
        return null;
    }

    @Override
    public boolean getStatus( int uid, boolean reselect ) {
        return true;
    }

    /* (non-Javadoc)
     * @see com.velledex.common.connectivity.ConnectStatusServerAPI#listAccounts()
     */
    @Override
    public List listAccounts() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.velledex.common.connectivity.ConnectStatusServerAPI#registerClient(java.lang.String)
     */
    @Override
    public void registerClient( String clientObject ) {
    }
}
