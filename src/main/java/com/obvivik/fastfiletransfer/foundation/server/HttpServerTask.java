/*
 * Runs a TCP accept loop on a background thread and reports through the listener in ServerParams.
 * The listener gets an FFTError if the socket cannot be opened, the ServerParams once it listens,
 * and then each accepted Socket. Results pass through publishProgress to onProgressUpdate, so the
 * listener is called on the progress-delivery thread, not the accept thread. The loop ends only on
 * cancellation, after which the socket is closed.
 */
package com.obvivik.fastfiletransfer.foundation.server;

import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.FFTError.ErrorType;
import com.obvivik.fastfiletransfer.foundation.files.Logger;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

//Accepts incoming connections and passes them on to the listener
public class HttpServerTask extends ServerTask {

    /**
     * Owned by doInBackground, which opens it at the start and closes it after the loop.
     */
    private ServerSocket serverSocket;

    public HttpServerTask(ServerParams params) {
        super(params);
    }


    @Override
    protected Void doInBackground(ServerParams... params) {

        try {
            // A backlog of 0 lets ServerSocket use its default queue length.
            serverSocket = new ServerSocket(this.params.port, 0);
            // The 500 ms timeout makes accept return regularly, so a cancel is noticed within
            // about half a second. These timeouts are expected and are not logged.
            serverSocket.setSoTimeout(500);
        } catch (Exception e) {
            Logger.logObject(this, "Error while starting HTTPServer: " + e.toString());
            publishProgress(new FFTError(ErrorType.Host_CouldNotEstablish));
            return null;
        }

        // Signals that the socket is listening. onProgressUpdate routes ServerParams to onStarted.
        publishProgress(this.params);

        while (!isCancelled()) {
            try {
                Socket socket = serverSocket.accept();

                if(socket != null) {
                    Logger.logObject(this, "New Connection from " + socket.toString());
                    publishProgress(socket);
                }
            } catch (Exception e) {
                if(!(e instanceof SocketTimeoutException))
                    Logger.logObject(this, "Error while getting next client of HTTPServer: " + e.toString());
                continue;
            }
        }

        try {
            serverSocket.close();
        } catch (Exception e) {
            Logger.logObject(this, "Error while closing HTTPServer: " + e.toString());
        }

        Logger.logObject(this, "Finished server");
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... messages) {
        // Dispatches by type: FFTError goes to onError, ServerParams to onStarted, and anything
        // else (an accepted Socket) to onData.
        if (messages[0] instanceof FFTError) {
            if (params.listener != null) params.listener.onError((FFTError) messages[0]);
        } else if (messages[0] instanceof ServerParams) {
            if (params.listener != null) params.listener.onStarted((ServerParams) messages[0]);
        } else {
            if (params.listener != null) params.listener.onData(messages[0]);
        }
    }
}
