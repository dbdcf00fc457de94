package com.velledex.common.connectivity;

/**
 * Name for the connect status client.  The name is generic because there may be multiple clients
 * but they use this name with random strings appended for uniqueness.
 */
public final class ConnectStatusClientBase {
    /**
     * Base name only; each client appends a random number to make its own name.
     */
    public static final String NAME = "ConnectStatusClient";

    private ConnectStatusClientBase() {
    }
}
