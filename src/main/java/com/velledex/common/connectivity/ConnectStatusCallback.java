package com.velledex.common.connectivity;

import com.velledex.common.database.accounts.Account;

/**
 * Callback for notification from the connect status server on a status change.  The callback will
 * not be called if the same state is detected multiple times.
 */
public class ConnectStatusCallback {
    /** How and when the callback should be called. */
    public static enum CallbackMode {
        /** Called on any state change. */
        ONCHANGE,
        /** Called once when the connectivity changes to up. */
        ONUP,
        /** Called once when the connectivity changes to down. */
        ONDOWN
    };

    private final CallbackMode _mode;

    public ConnectStatusCallback( CallbackMode mode ) {
        _mode = mode;
    }

    /**
     * Does nothing by default; subclasses override it to act on the account and its new up or down
     * state.
     */
    public void callback( Account account, boolean isUp ) {
    }

    public CallbackMode getMode() {
        return _mode;
    }
}
