/*
 * Opens a TCP client connection in the background and reports the outcome through the listener in
 * ConnectionParams. doInBackground connects to the host and port. onPostExecute then calls
 * onConnected with the socket on success, or onError with the failure. close releases the socket
 * afterwards.
 */
package com.obvivik.fastfiletransfer.foundation.connection;

import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.files.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ClientConnectionTask extends ConnectionTask {
    private Socket socket;

    public ClientConnectionTask(ConnectionParams connectionParams) {
        super(connectionParams);
    }

    @Override
    protected FFTError doInBackground(Void... voids) {
        try {
            socket = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(params.host, params.port);
            // The connect timeout is 10 * 1000 = 10000 ms. A refusal or timeout clears socket and
            // returns Guest_CouldNotConnect.
            socket.connect(sockaddr, 10 * 1000);
        } catch (IOException e) {
            Logger.logObject(this, "Could not connect client: " + e);
            socket = null;
            return new FFTError(FFTError.ErrorType.Guest_CouldNotConnect);
        }

        return FFTError.NONE;
    }

    @Override
    protected void onPostExecute(FFTError result) {
        // Success is judged by socket being non-null rather than by result. With no listener, the
        // outcome is dropped silently.
        if (socket != null) {
            if (params.listener != null) {
                params.listener.onConnected(params, socket);
            }
        } else {
            if (params.listener != null) {
                params.listener.onError(result);
            }
        }
    }

    @Override
    public void close() {
        // Does nothing when no socket exists, for example after a failed connect.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.logObject(this, "Could not disconnect client: " + ex);
            }
        }
    }
}
