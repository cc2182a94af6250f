/*
 * Carries the listening port and the listener for server events.
 */
package com.obvivik.fastfiletransfer.foundation.server;

public class ServerParams {
    public ServerTask.Listener listener;
    public int port;
}
