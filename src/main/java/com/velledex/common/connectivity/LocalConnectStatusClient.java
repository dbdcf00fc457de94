/*
 * Receives connectivity notifications as a remote client object and turns each one into a log
 * entry followed by a no-argument callback.
 */
package com.velledex.common.connectivity;

import com.velledex.common.database.core.AbstractLocalObjectServer;
import com.velledex.common.database.core.CallbackWrapperAPI;

import java.util.Random;

/**
 * Client implementation for the connectivity state monitor subscription.
 */

public class LocalConnectStatusClient extends AbstractLocalObjectServer
        implements ConnectStatusClientAPI {
    private static final Random _RANDOM = new Random();

    private final transient CallbackWrapperAPI _notifyCallback;

    public LocalConnectStatusClient( CallbackWrapperAPI caller ) {
        // A random integer is appended to the shared client name so that several clients can each
        // be bound under their own name, e.g. "ConnectStatusClient-1234".
        super( ConnectStatusClientBase.NAME + _RANDOM.nextInt() );
        _notifyCallback = caller;
    }

    @Override
    public void notifyStatus( final int uid, final boolean isUp ) {
        LOGGER.info( "Got notification: account=" + uid + " up=" + isUp );
        // The account and state are only logged and not passed on, and a null callback leaves just
        // the log entry.
        if ( _notifyCallback != null ) {
            _notifyCallback.invoke();
        }
    }
}
