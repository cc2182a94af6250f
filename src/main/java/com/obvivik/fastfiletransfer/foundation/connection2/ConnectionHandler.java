package com.obvivik.fastfiletransfer.foundation.connection2;

import android.content.Context;

import com.obvivik.fastfiletransfer.foundation.FFTError;

/**
 * Base for a connection strategy. start begins connecting and reports the outcome through
 * config.listener; stop undoes what start set up.
 */
public abstract class ConnectionHandler {
    public static class ConnectionConfig {
        public String host;
        public String ssid; // network name
        public String password; // optional
        public String address;

        /**
         * WifiConnection writes the added or reused network id here, and stop uses it to remove a
         * secured network that start added.
         */
        public int networkId;

        public Context context;
        public ConnectionListener listener;
    }

    public interface ConnectionListener {
        public void onConnected(ConnectionConfig config);

        public void onFailed(ConnectionConfig config, FFTError error);
    }

    protected ConnectionConfig config;


    public abstract void start();

    public abstract void stop();

    public ConnectionHandler(ConnectionConfig config) {
        this.config = config;
    }
}
