/*
 * Declares one hook for creating a server socket on a given port.
 */
package com.velledex.rmi.server;

import java.net.ServerSocket;

public interface RMIServerSocketFactory {
    ServerSocket createServerSocket(int port);
}
