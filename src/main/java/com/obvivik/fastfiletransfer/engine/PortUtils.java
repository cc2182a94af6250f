/*
 * Finds a usable port by briefly binding a ServerSocket and closing it again before the server
 * binds for real.
 */
package com.obvivik.fastfiletransfer.engine;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Picks the port the server listens on.
 */
public class PortUtils {

    /**
     * The preferred port if it can be bound now, else a free port the system picks. If neither
     * can be bound, the preferred port, and the server's own bind reports the error.
     */
    public static int resolvePort(int preferred) {
        // Port 0 asks the system for any free port, so when the preferred port is taken the result
        // is the port the system assigned, read back through getLocalPort.
        for (int port : new int[]{preferred, 0}) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return socket.getLocalPort();
            } catch (IOException e) {
                // taken: try the next
            }
        }
        return preferred;
    }
}
