/*
 * Base for background connection tasks. It keeps the constructor's parameters in params for
 * subclasses, start runs the task with no arguments, and each subclass supplies close to release
 * the connection it opened.
 */
package com.obvivik.fastfiletransfer.foundation.connection;

import android.content.Context;

import com.obvivik.fastfiletransfer.foundation.BackgroundTask;
import com.obvivik.fastfiletransfer.foundation.FFTError;

import java.net.Socket;

public abstract class ConnectionTask extends BackgroundTask<Void, Void, FFTError> {
    protected ConnectionParams params;

    public ConnectionTask(ConnectionParams connectionParams) {
        params = connectionParams;
    }

    public void start() {
        execute(new Void[0]);
    }

    public abstract void close();

    /**
     * Filled in by the caller: host and port select the endpoint and listener receives the result.
     */
    public static class ConnectionParams {
        public Context context;
        public ConnectionTask.ConnectionListener listener;
        public String host;
        public int port;
    }

    public interface ConnectionListener {
        void onConnected(ConnectionParams params, Socket socket);

        void onError(FFTError error);
    }
}
