/*
 * Starts a Wi-Fi hotspot on this device and reports its address and client count through the
 * configured HostListener. start runs on an AsyncTask: it saves the tethering and wifi states,
 * writes an access point configuration from the config's SSID and passphrase, and enables the
 * hotspot. It then waits, under one shared timer, for the access point state and for a local IPv4
 * address on the tethering subnet, which it stores in config.ip. On the UI thread the result goes
 * to onStarted or onFailed, and success starts a DeviceScanner whose counts go to onProgress; stop
 * restores both saved states and stops that scanner.
 */
package com.obvivik.fastfiletransfer.foundation.tethering;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.ConnectivityController;
import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.WifiApController;
import com.obvivik.fastfiletransfer.foundation.files.DeviceScanner;
import com.obvivik.fastfiletransfer.foundation.files.ElapsedTimer;
import com.obvivik.fastfiletransfer.foundation.files.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * A host object that uses Wifi Tethering to start a network.
 */
public class TetheringHost extends Host {

    /**
     * Passed to a single ElapsedTimer that bounds both the access point state wait and the IP
     * search, so time spent on the first leaves less for the second.
     */
    int timeout = 20;
    /**
     * Set from the config inside the background task and read by handleResult on the UI thread; it
     * is the same object as config.listener because the task is executed with config.
     */
    HostListener listener;
    /**
     * When left null by the one-argument constructor, start fills in a default ModeConfig before
     * building the ConnectivityController.
     */
    ConnectivityController.ModeConfig settings = null;
    TetheringController tetheringController;
    ConnectivityController wifiController;
    DeviceScanner statusPoller;

    public TetheringHost(HostConfig config) {
        super(config);
    }

    public TetheringHost(HostConfig config, ConnectivityController.ModeConfig settings) {
        super(config);
        this.settings = settings;
    }

    public static boolean isAvailable(Context context) {
        return true;
    }

    /**
     * Returns the first non-loopback IPv4 address whose text begins with the tethering prefix, or
     * null when none matches or listing the interfaces throws; the caller retries until its timer
     * expires.
     */
    private String getLocalIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        // Only accept addresses of the 192.168.43.x tethering subnet
                        if (inetAddress.getHostAddress().startsWith("192.168.43")) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logObject(this, "Error trying to find local IP");
        }
        return null;
    }

    private void startStatusPolling() {
        // Forwards each count the DeviceScanner reports to onProgress, skipping it when no
        // listener is set.
        DeviceScanner.DeviceCountListener listener = new DeviceScanner.DeviceCountListener() {
            @Override
            public void onCountChanged(int count) {
                if (config.listener != null) {
                    config.listener.onProgress(count);
                }
            }
        };
        statusPoller = new DeviceScanner(listener);
        statusPoller.start();
    }

    @Override
    public void start() {
        new AsyncTask<HostConfig, String, FFTError>() {
            @Override
            protected FFTError doInBackground(HostConfig... params) {
                String ip = null;

                HostConfig conf = params[0];
                if (settings == null) {
                    settings = new ConnectivityController.ModeConfig();
                }
                wifiController = new ConnectivityController(conf.context, settings);
                tetheringController = new TetheringController(conf.context);

                // On API 10 and below with airplane mode on, a warning is published;
                // onProgressUpdate shows it as a toast on the UI thread, and the start goes on
                // regardless.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && wifiController.isAirplaneModeOn()) {
                    publishProgress(
                            config.
                                    context.
                                    getString(R.string.might_not_work_in_flight_mode));
                }
                listener = conf.listener;

                // Both states are saved before anything is changed, so that stop can put tethering
                // and wifi back as they were; saving after the changes would record the altered
                // state instead.
                tetheringController.saveState();
                wifiController.saveState();
                tetheringController.disableTethering();
                wifiController.enableWifiIfAllowed();

                // The timer starts here, so switching wifi on above is not counted against the
                // timeout.
                ElapsedTimer timer = new ElapsedTimer(timeout);
                WifiApController wApCon = new WifiApController(conf.context);
                WifiConfiguration wc = new WifiConfiguration();
                wc.SSID = conf.ssid;

                // A null or empty passphrase yields an open network; any other value becomes a
                // pre-shared key with open authentication.
                if (conf.passphrase == null
                        || conf.passphrase.length() == 0) {
                    wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    Logger.logDebug(this, "Password is empty.");
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
                        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    } else {
                        // Select WPA2-PSK on API 10+
                        wc.allowedKeyManagement.set(4);
                    }
                    wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wc.preSharedKey = conf.passphrase;
                    Logger.logDebug(this, "Password is set.");
                }

                // The configuration is applied before tethering is enabled, so the hotspot comes
                // up with the requested SSID and key.
                wApCon.setWifiApConfig(wc);
                // A false result is only logged here; the state is still awaited below, then the
                // start fails.
                boolean success = wApCon.setTetheringEnabled(null, true);
                if (success) {
                    Logger.logDebug(this, "Successfully started Wifi Tethering");
                } else {
                    Logger.logObject(this, "Return value of setWifiAp negative");
                }
                int state = -1;
                Logger.logDebug(this, "Waiting until tethering is enabled");
                // Wait until the access point reports state 3 or 13
                while (state != 3
                        && state != 13) {
                    // If the timer has expired, the error is returned even when this last read
                    // reached one of the awaited states.
                    state = wApCon.getWifiApState();
                    if (timer.hasExpired()) {
                        Logger.logObject(this, "Could not enable tethering");
                        return new FFTError(FFTError.ErrorType.Host_CouldNotEstablish);
                    }
                }
                Logger.logDebug(this, "Tethering is enabled, STATE is: " + state + ", getting IP now");

                if (!success) {
                    return new FFTError(FFTError.ErrorType.Host_CouldNotEstablish);
                }

                // On the first pass ip is still null, so the loop only fetches an address; the
                // earliest success is on the second pass. A non-empty address is stored in
                // config.ip and ends the task with FFTError.NONE; otherwise it retries until the
                // shared timer runs out.
                do {
                    if (ip != null && !ip.equals("")) {
                        Logger.logDebug(this, "IP is " + ip);
                        config.ip = ip;
                        return FFTError.NONE;
                    }
                    ip = getLocalIp();
                } while (!timer.hasExpired());

                Logger.logObject(this, "Could not get IP");
                return new FFTError(FFTError.ErrorType.Host_CouldNotEstablish);
            }

            @Override
            protected void onPostExecute(FFTError result) {
                handleResult(result);
            }

            protected void handleResult(FFTError result) {
                // onStarted is sent before the status poller starts, so the listener sees the
                // started config before any client counts.
                if (result.getType() == FFTError.ErrorType.None) {
                    if (listener != null) {
                        listener.onStarted(config);
                    }
                    startStatusPolling();
                } else {
                    if (listener != null) {
                        listener.onFailed(config, result);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                showMessage(values);
            }

            protected void showMessage(String... values) {
                Toast.makeText(config.context, values[0], Toast.LENGTH_LONG).show();
            }
        }.execute(config);
    }

    @Override
    public void stop() {
        // The null checks cover stop being called before start's background task has created the
        // controllers.
        if (tetheringController != null) {
            tetheringController.restoreState();
        }
        if (wifiController != null) {
            wifiController.restoreState();
        }
        // Cleared after stopping, so a repeated stop does not stop the same scanner twice and the
        // next successful start creates a fresh one.
        if (statusPoller != null) {
            statusPoller.stop();
            statusPoller = null;
        }
    }
}
