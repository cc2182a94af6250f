package com.obvivik.fastfiletransfer.foundation.tethering;

import android.content.Context;

import com.obvivik.fastfiletransfer.foundation.FFTError;

/**
 * The abstract class to be implemented if an host should be supported.
 */
public abstract class Host {
    /**
     * Shared with the listener: subclasses fill in ssid, passphrase and ip here before onStarted
     * is called with it.
     */
    protected HostConfig config;

    public Host(HostConfig config) {
        this.config = config;
    }

    /**
     * Returns at once; success or failure arrives later through config.listener, not as a return
     * value.
     */
    abstract public void start();

    abstract public void stop();

    public static class HostConfig {

        public Context context;

        /**
         * The listener that will be called after the host has started or failed to start.
         */
        public HostListener listener;
        /**
         * The SSID of the network.
         */
        public String ssid;
        /**
         * The passphrase of the network.
         */
        public String passphrase;

        /**
         * The IP address of the host.
         */
        public String ip;

        public int port;
    }

    public interface HostListener {
        /**
         * Notifies the listener that the host has been successfully started.
         */
        void onStarted(HostConfig config);

        /**
         * Notifies the listener that an error occured when starting host.
         */
        void onFailed(HostConfig config, FFTError error);

        /**
         * Reports the number of connected clients.
         */
        void onProgress(int clientCount);
    }
}
