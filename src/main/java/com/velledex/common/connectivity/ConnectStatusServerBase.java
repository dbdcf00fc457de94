package com.velledex.common.connectivity;

/**
 * Name for the connect status server in the registry.
 */
public final class ConnectStatusServerBase {
    /**
     * Registry key that RemoteConnectStatusServer looks up to find the server.
     */
    public static final String NAME = "ConnectStatusServer";

    private ConnectStatusServerBase() {
    }
}
