package com.velledex.common.connectivity;

import com.velledex.rmi.Remote;

/**
 * Client remote API for the connectivity server.
 */

public interface ConnectStatusClientAPI extends Remote {
    /** Callback to notify the client of any change in state. */
    void notifyStatus( int uid, boolean isUp );
}
