/*
 * Joins the device to the Wi-Fi network named in the config, then waits until config.host answers
 * a ping, and reports the outcome through the config's listener. start first calls setWifiState,
 * which turns Wi-Fi on and waits for the state broadcast, with a 30 s limit. It then takes a Wi-Fi
 * lock and either reports an existing connection to the SSID or adds or reuses a network entry.
 * After that it waits, again for up to 30 s, for the supplicant to reach COMPLETED on that SSID
 * before waitForSender starts pinging. stop undoes each step: it cancels the timer and ping task,
 * releases the lock, unregisters both receivers, removes a secured network that start added, and
 * turns Wi-Fi off if it was off before start.
 */
package com.obvivik.fastfiletransfer.foundation.connection2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.BackgroundTask;
import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.files.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiConnection extends ConnectionHandler {
    /**
     * Used by both timeouts, the Wi-Fi toggle and the supplicant wait, as timeoutSeconds * 1000 =
     * 30000 ms.
     */
    private final int timeoutSeconds = 30;

    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver connectReceiver;
    /**
     * Recorded at the top of start; stop turns Wi-Fi back off only when this is false.
     */
    private boolean wasEnabled = false;
    /**
     * Set true only when the ping succeeds; stop clears it again.
     */
    private boolean enabledByApp = false;
    /**
     * True when connectToNetwork took the addNetwork path instead of reusing an entry. Together
     * with a non-null password it lets stop remove the network.
     */
    private boolean networkAdded = false;

    private boolean isWifiEnabled() {
        return getWifiManager().isWifiEnabled();
    }

    /**
     * When Wi-Fi is already in the wanted state, the callback runs at once on the calling thread.
     * A null callback only flips the switch, with no receiver, timer or failure report.
     */
    private void setWifiState(boolean enable, Runnable callback) {
        if (isWifiEnabled() == enable) {
            if (callback != null)
                callback.run();
        } else {
            if (callback != null) {
                final int targetState = enable ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
                Logger.logObject(this, "Target wifi state is: " + targetState);

                // Keeps at most one state receiver registered, so an earlier pending toggle cannot
                // also fire its callback.
                if (stateReceiver != null)
                    config.context.unregisterReceiver(stateReceiver);

                stateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        // Intermediate states such as enabling are only logged; the callback waits
                        // for the exact target state.
                        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) && intent.hasExtra(WifiManager.EXTRA_WIFI_STATE)) {
                            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                            Logger.logObject(this, "Wifi changed: " + wifiState);

                            if (wifiState == targetState) {
                                Logger.logObject(this, "Target state reached");
                                // The receiver is unregistered before the callback runs, so a
                                // repeated broadcast of the same state cannot run it twice.
                                config.context.unregisterReceiver(stateReceiver);
                                stateReceiver = null;
                                if (timeoutTimer != null)
                                    try {
                                        timeoutTimer.cancel();
                                    } catch (Exception e) {
                                    }
                                callback.run();
                            }
                        }
                    }
                };
                config.context.registerReceiver(stateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

                // The Timer runs on its own thread, so the timeout work is posted to handler to
                // unregister and notify on the handler's thread. Its exceptions are swallowed, but
                // onFailed with Guest_CouldNotEnable is still sent.
                timeoutTimer = new Timer();
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    timeoutTimer.cancel();
                                    timeoutTimer = null;
                                    config.context.unregisterReceiver(stateReceiver);
                                    stateReceiver = null;
                                    Logger.logObject(this, "Wifi toggling timed out");
                                } catch (Exception e) {
                                }
                                if (config.listener != null)
                                    config.listener.onFailed(
                                            config,
                                            new FFTError(FFTError.ErrorType.Guest_CouldNotEnable));
                            }
                        });
                    }
                }, timeoutSeconds * 1000);
            }

            // The request goes out only after the receiver and timer are set up, so the resulting
            // state broadcast is not missed.
            getWifiManager().setWifiEnabled(enable);
        }
    }

    /**
     * Each try runs ping once and then sleeps 500 ms. A line containing "1 received" counts as
     * success. Up to 10000 tries means at least 10000 × 0.5 s ≈ 83 minutes before it gives up,
     * unless stop cancels the task first.
     */
    private void waitForSender() {
        pingTask = new BackgroundTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Runtime runtime = Runtime.getRuntime();
                boolean canPing = false;
                int i = 0;
                do {
                    i++;
                    try {
                        Process ping = runtime.exec(new String[]{"ping", "-c 1", "-s 1", "-w 1", config.host});
                        final BufferedReader r = new BufferedReader(new InputStreamReader(ping.getInputStream()));
                        String line;
                        while ((line = r.readLine()) != null) {
                            // The loop keeps reading to the end of the output, so a match on any
                            // line sets canPing.
                            if (line.contains("1 received"))
                                canPing = true;
                        }
                        r.close();
                        ping.destroy();
                    } catch (IOException e) {
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                } while (!canPing && i < 10000 && !isTaskCancelled());

                return canPing;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Cleared so that stop does not try to cancel a task that has already finished.
                pingTask = null;

                if (config.listener != null)
                    if (result && !isTaskCancelled()) {
                        enabledByApp = true;
                        config.listener.onConnected(config);
                    } else
                        config.listener.onFailed(config, new FFTError(FFTError.ErrorType.Guest_TimedOut));
            }
        }.executeTask(new Void[0]);
    }

    public WifiConnection(ConnectionConfig config) {
        super(config);
        // new Handler() binds to the Looper of the thread that builds this object. Both timeouts
        // are posted there, so construction needs a thread with a Looper.
        this.handler = new Handler();
    }

    private WifiManager.WifiLock wifiLock;

    private void acquireWifiLock() {
        WifiManager wm = (WifiManager) config.context.getSystemService(Context.WIFI_SERVICE);
        // The lock is tagged with the app name and stays held until stop releases it.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, config.context.getString(R.string.app_name));
        wifiLock.acquire();
    }

    private void releaseWifiLock() {
        try {
            // Checking isHeld and catching exceptions lets stop run even when start never got as
            // far as acquiring the lock.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        } catch (Exception e) {
        }
    }

    private boolean connectToNetwork() {
        Logger.logObject(this, "Trying to connect to sender");

        WifiConfiguration wifiConfig = new WifiConfiguration();

        // WifiConfiguration expects the SSID in quotes: an ssid of MyNet becomes "MyNet" with the
        // quotes included. The configured-network comparison below uses the same quoted form.
        wifiConfig.SSID = "\"".concat(config.ssid).concat("\"");
        wifiConfig.status = WifiConfiguration.Status.DISABLED;
        wifiConfig.priority = 40;

        // With a password the entry is WPA/WPA2-PSK. The quoted preSharedKey marks the value as a
        // passphrase rather than a hex key.
        if (config.password != null) {
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.preSharedKey = "\"".concat(config.password).concat("\"");
        } else {
            // Without a password the entry uses KeyMgmt.NONE, that is, an open network.
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedAuthAlgorithms.clear();
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        }

        WifiManager wifiManager = getWifiManager();

        // Reuse the network if it is already configured
        int networkId;
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        networkId = -1;

        // The first saved entry whose quoted SSID matches is reused as stored, and the wifiConfig
        // built above is dropped. networkAdded then stays false.
        for (final WifiConfiguration network : configuredNetworks)
            if (network.SSID.equals(wifiConfig.SSID)) {
                Logger.logObject(this, "Network already in list");
                networkId = network.networkId;
                break;
            }

        if (networkId == -1) {
            Logger.logObject(this, "Adding network");
            // addNetwork returns -1 on failure; networkId then stays -1 and enabling is skipped.
            networkId = wifiManager.addNetwork(wifiConfig);
            wifiManager.saveConfiguration();
            networkAdded = true;
        }

        // Stored in the shared config so that stop, and anyone holding the config, can find the
        // entry.
        config.networkId = networkId;

        // Runs even when networkId is -1, so a failed add still leaves the device off its previous
        // network.
        wifiManager.disconnect();

        boolean enableResult = false;
        if (networkId != -1) {
            // Passing true to enableNetwork disables the other saved networks, so the device joins
            // this one; reconnect then starts association.
            enableResult = wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
            Logger.logObject(this, "Successfully added WiFi to list");
        } else
            Logger.logObject(this, "Could not add WiFi to list");

        // True only means enableNetwork accepted the request. The actual association is awaited
        // later by connectReceiver in start.
        return enableResult;
    }

    /**
     * Shared by the Wi-Fi toggle and the supplicant wait; each phase replaces it, and stop cancels
     * whichever one is current.
     */
    Timer timeoutTimer;
    private Handler handler;

    @Override
    public void start() {
        // Read before anything is changed, so stop can restore the user's Wi-Fi setting.
        wasEnabled = isWifiEnabled();

        setWifiState(true, new Runnable() {
            @Override
            public void run() {
                Logger.logObject(this, "Wifi enabled");

                acquireWifiLock();

                // Check if already connected to the target network
                WifiInfo connected = getWifiManager().getConnectionInfo();
                // getSSID returns the name in quotes, so the quotes are removed before comparing
                // with config.ssid. When a listener is set, this path reports onConnected and
                // returns without adding a network or pinging.
                if (connected != null && connected.getSSID() != null && connected.getSSID().replaceAll("\"", "").equals(config.ssid)) {
                    Logger.logObject(this, "Already connected");
                    if (config.listener != null) {
                        config.listener.onConnected(config);
                        return;
                    }
                }

                if (connected != null && connected.getSSID() != null)
                    Logger.logObject(this, "Looking for " + config.ssid + ", connected to " + connected.getSSID().replaceAll("\"", ""));

                // proprietary password
                Logger.logObject(this, "Proprietary password");

                // When connecting fails, the error depends on the password: null gives
                // Guest_PasswordProprietary, otherwise Guest_CouldNotConnect.
                if (!connectToNetwork() && config.listener != null)
                    if (config.password == null)
                        config.listener.onFailed(config, new FFTError(FFTError.ErrorType.Guest_PasswordProprietary));
                    else
                        config.listener.onFailed(config, new FFTError(FFTError.ErrorType.Guest_CouldNotConnect));
                else {
                    // The receiver is built only when none is pending; either way it is registered
                    // below.
                    if (connectReceiver == null) {
                        Logger.logObject(this, "Waiting for connection");

                        connectReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                String action = intent.getAction();
                                if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                                    Logger.logObject(this, "Supplicant state changed");

                                    SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                                    // Only COMPLETED on the wanted SSID moves on. COMPLETED on
                                    // another SSID is logged and waiting continues until the
                                    // timeout.
                                    if (state == SupplicantState.COMPLETED) {
                                        WifiInfo wi = getWifiManager().getConnectionInfo();

                                        if (wi.getSSID().replaceAll("\"", "").equals(config.ssid)) {
                                            try {
                                                config.context.unregisterReceiver(connectReceiver);
                                            } catch (Exception e) {
                                            }
                                            // Cancels the 30 s connect timeout so it cannot report
                                            // failure while the ping loop runs.
                                            if (timeoutTimer != null)
                                                try {
                                                    timeoutTimer.cancel();
                                                } catch (Exception e) {
                                                }
                                            connectReceiver = null;
                                            // The result is now decided by the ping loop's
                                            // onPostExecute, not by this receiver.
                                            waitForSender();
                                        } else
                                            Logger.logObject(this, "Connected to " + wi.getSSID().replaceAll("\"", "") + " but waiting for " + config.ssid);
                                    } else
                                        Logger.logObject(this, "State is " + state);
                                }
                            }
                        };
                    }

                    IntentFilter wifiFilter = new IntentFilter();
                    wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                    config.context.registerReceiver(connectReceiver, wifiFilter);

                    // The 30 s connect timeout starts only after the receiver is registered.
                    timeoutTimer = new Timer();
                    timeoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        config.context.unregisterReceiver(connectReceiver);
                                        connectReceiver = null;
                                        timeoutTimer.cancel();
                                        timeoutTimer = null;
                                        Logger.logObject(this, "Wifi connecting timed out");
                                    } catch (Exception e) {
                                    }
                                    if (config.listener != null)
                                        config.listener.onFailed(config, new FFTError(FFTError.ErrorType.Guest_TimedOut));
                                }
                            });
                        }
                    }, timeoutSeconds * 1000);
                }
            }
        });
    }

    @Override
    public void stop() {
        // Cancelling the timer first keeps a pending timeout from sending onFailed during
        // teardown.
        if (timeoutTimer != null)
            try {
                timeoutTimer.cancel();
            } catch (Exception e) {
            }

        // Cancels the running ping loop, which checks isTaskCancelled between tries.
        if (pingTask != null)
            pingTask.cancelTask(true);

        releaseWifiLock();

        if (connectReceiver != null)
            try {
                config.context.unregisterReceiver(connectReceiver);
            } catch (Exception e) {
            }

        connectReceiver = null;

        // Only a secured network that start added is removed; open networks and networks the
        // user had saved stay in the system list.
        if (config != null && config.password != null && networkAdded) // secured network: delete from system
            try {
                getWifiManager().removeNetwork(config.networkId);
            } catch (Exception e) {
                Logger.logObject(this, "Could not delete network: " + e.toString());
            }

        // Non-null only if stop runs while start is still waiting for Wi-Fi to turn on.
        if (stateReceiver != null) {
            config.context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (isEnabledByApp())
            enabledByApp = false;
        // With a null callback this just switches Wi-Fi off, without a receiver or a timeout.
        if (!wasEnabled) setWifiState(false, null);
    }

    /**
     * True only between a successful ping and the next stop.
     */
    public boolean isEnabledByApp() {
        return enabledByApp;
    }

    private BackgroundTask<Void, Void, Boolean> pingTask;

    private WifiManager wifiManager;

    /**
     * Looked up once from config.context and then cached.
     */
    public WifiManager getWifiManager() {
        if (wifiManager == null)
            wifiManager = (WifiManager) config.context.getSystemService(Context.WIFI_SERVICE);

        return wifiManager;
    }
}
