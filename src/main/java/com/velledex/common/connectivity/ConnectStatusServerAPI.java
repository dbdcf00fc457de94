package com.velledex.common.connectivity;

import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.Remote;

import java.util.List;

/**
 * API for making remote calls to the connectivity server.
 */

public interface ConnectStatusServerAPI extends Remote {
    /**
     * Gets status of requested accounts.
     *
     * @param accounts   Accounts to check status (null for all accounts)
     * @param reselect   If false, attempts to use cached state for faster get.  If true, a fresh
     *                   check is made on the account.
     * @return List of account statuses.
     */
    List getStatus( List accounts, boolean reselect );

    /**
     * Gets status of an account.
     *
     * @param uid      Account ID.
     * @param reselect If false, attempts to use cached state for faster get.  If true, a fresh
     *                 check is made on the account.
     * @return Status of the account.
     */
    boolean getStatus( int uid, boolean reselect );

    /**
     * Returns list of accounts currently monitored.
     *
     * @return List of accounts.
     */
    List listAccounts();

    /**
     * Registers a client to receive the notifications when any connectivity changes are detected.
     *
     * @param clientObject Remote object implementing the callback operations.
     * @see ConnectStatusClientAPI
     */
    void registerClient( String clientObject ) throws NotBoundException;
}
