/*
 * Uses the wifi network the device is already connected to as the shared network. start checks the
 * connection on an AsyncTask, waits for the device's IPv4 address, then fills config with that
 * address, the current SSID without quotes and a null passphrase. The result is delivered on the
 * UI thread as onStarted or onFailed, and stop cancels a start that is still running.
 */
package com.obvivik.fastfiletransfer.foundation.tethering;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.files.DeviceScanner;
import com.obvivik.fastfiletransfer.foundation.files.ElapsedTimer;
import com.obvivik.fastfiletransfer.foundation.files.Logger;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

/**
 * A host object that uses the currently active wifi connection.
 */
public class WifiHost extends Host {

    private AsyncTask<Void, Void, FFTError> task;
    private DeviceScanner poller;

    public WifiHost(HostConfig config) {
        super(config);
    }

    /**
     * Available only while the wifi network type reports a connection.
     */
    public static boolean isAvailable(Context context) {
        return isWifiConnected(context);
    }

    /**
     * Get the current SSID.
     */
    private String getSsid() {
        String ssid = null;
        WifiManager wifiManager
                = (WifiManager) config.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            ssid = connectionInfo.getSSID();
        }
        return ssid;
    }

    private static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetwork.isConnected();
    }

    /**
     * Gets the IP address of this device.
     */
    private String getIpAddress(Context context) {
        String ipString = null;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            int ip = wifiInfo.getIpAddress();
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ip = Integer.reverseBytes(ip);
            }
            // toByteArray gives minimal two's-complement bytes: 0xC0A80105 is negative as an int
            // and yields exactly C0 A8 01 05. An address of 0 yields a single byte, which
            // getByAddress rejects, so null is returned and the caller retries.
            byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
            try {
                ipString = InetAddress.getByAddress(ipByteArray).getHostAddress();
            } catch (UnknownHostException ex) {
            }
        }
        return ipString;
    }

    @Override
    public void start() {
        task = new AsyncTask<Void, Void, FFTError>() {

            @Override
            protected FFTError doInBackground(Void... params) {
                FFTError result = checkConnection(params);
                return result;
            }

            @Override
            protected void onPostExecute(FFTError result) {
                handleResult(result);
            }

            protected FFTError checkConnection(Void... params) {
                // Checked once; if wifi is not connected at this point, the start fails without
                // waiting.
                if (isWifiConnected(config.context)) {
                    ElapsedTimer timer = new ElapsedTimer(10);
                    String ip = null;
                    // The first pass only fetches an address, so success comes on a later pass;
                    // each non-empty address is stored in config.ip before the SSID is read, and
                    // the loop retries until the timer expires.
                    do {
                        if (ip != null && !ip.equals("")) {
                            Logger.logObject(this, "IP is " + ip);
                            config.ip = ip;
                            String ssid = getSsid();
                            if (ssid == null) {
                                Logger.logObject(this, "Could not get current SSID");
                                // A missing SSID fails the start even though config.ip has already
                                // been set.
                                return new FFTError(FFTError.ErrorType.Host_CouldNotEstablish);
                            }
                            // Strips surrounding quotes, e.g. "\"abc\"" becomes abc; names without
                            // quotes are kept as they are.
                            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                                ssid = ssid.substring(1, ssid.length() - 1);
                            }
                            config.ssid = ssid;
                            // No passphrase is reported, because this host uses an existing
                            // network instead of creating one.
                            config.passphrase = null;
                            return FFTError.NONE;
                        }
                        ip = getIpAddress(config.context);
                    } while (!timer.hasExpired());
                    Logger.logObject(this, "Could not get IP");
                    return new FFTError(FFTError.ErrorType.Host_CouldNotEstablish);
                }
                Logger.logObject(this, "Wifi is not connected");
                return new FFTError(FFTError.ErrorType.Host_CouldNotEstablish);
            }

            protected void handleResult(FFTError result) {
                // Cleared first, so a later stop does not try to cancel a task that has already
                // finished.
                task = null;
                if (result.getType() == FFTError.ErrorType.None) {
                    if (config.listener != null) {
                        config.listener.onStarted(config);
                    }
                } else {
                    if (config.listener != null) {
                        config.listener.onFailed(config, result);
                    }
                }
            }
        }.execute(null, null);
    }

    @Override
    public void stop() {
        if (task != null) {
            // A cancelled AsyncTask skips onPostExecute, so neither listener callback fires for
            // that start.
            task.cancel(true);
            task = null;
        }
        if (poller != null) {
            poller.stop();
            poller = null;
        }
    }
}
