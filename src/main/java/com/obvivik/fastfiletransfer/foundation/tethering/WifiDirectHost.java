/*
 * Creates a Wi-Fi Direct group with this device as its owner and reports the group's name,
 * passphrase and IPv4 address through the HostListener. start runs a background step that saves
 * the wifi state and either switches wifi on (API 16 and up) or enables P2P through a reflected
 * hidden method (older versions), then registers a receiver on the UI thread. That receiver drives
 * the rest: it creates the group once P2P or the device becomes available, fetches the group info
 * once the device is connected, and reports the client count whenever peers change. The flags
 * wifiEnabledByHost and groupCreated decide which broadcast may create the group, and stop tears
 * everything down and restores the saved wifi state.
 */
package com.obvivik.fastfiletransfer.foundation.tethering;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.os.AsyncTask;
import android.os.Build;

import com.obvivik.fastfiletransfer.foundation.ConnectivityController;
import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.files.Logger;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

/**
 * A host object that uses Wifi Direct to start a network.
 * On older Android versions this uses hidden APIs.
 */
@SuppressLint("NewApi")
public class WifiDirectHost extends Host {

    /**
     * Final and reused, so each registerReceiver call adds the four actions to this same filter.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    /**
     * Kept so stop can cancel a start whose background step is still running; handleResult clears
     * it once that step finishes.
     */
    private AsyncTask<Void, Void, FFTError> task;
    private WifiP2pManager p2pManager;
    /**
     * Shared channel: enableP2p sets it on older versions so registerReceiver reuses it, and
     * createGroup, fetchGroupInfo, disableP2p and stop all use it.
     */
    private Channel channel;
    private BroadcastReceiver receiver = null;
    private ConnectivityController wifiController;
    /**
     * Set by stop and checked by fetchGroupInfo, so it does not call stop again once the host has
     * been stopped.
     */
    private boolean stopped = false;
    /**
     * True when start switched wifi on itself, and set to true on every start below API 16; when
     * true the P2P-enabled broadcast creates the group, when false the device-available broadcast
     * does.
     */
    private boolean wifiEnabledByHost = false;
    /**
     * Set only from createGroup's success callback; both group-creating branches check it, and the
     * connected branch uses it to tell its own group from a connection that existed before.
     */
    private boolean groupCreated = false;

    public WifiDirectHost(HostConfig config) {
        super(config);
    }

    /**
     * Looks up the group's interface by name and returns its first non-loopback IPv4 address. If
     * none is found or the lookup throws, for instance when getByName returns null for an unknown
     * interface, the default below is kept, so the result is never null.
     */
    private String getGroupIp(WifiP2pGroup group) {
        String networkInterface = group.getInterface();
        String ipv4AddressString = "192.168.49.1";
        try {

            Enumeration<InetAddress> addressEnumeration =
                    NetworkInterface.getByName(networkInterface).getInetAddresses();
            for (InetAddress inetAddress : Collections.list(addressEnumeration)) {
                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                    ipv4AddressString = inetAddress.getHostAddress();
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logObject(this, "Error getting interface address: " + e);
        }
        return ipv4AddressString;
    }

    public static boolean isSupported(Context context) {
        // Counts as supported on API 14 and later without checking the hardware.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return true;
        }
        return false;
    }

    /**
     * Enables or disables wifi if it is not already in the desired state.
     *
     * @param enabled Should wifi be enabled?
     * @return true, if wifi has been toggled, otherwise (if wifi is already in that state) false.
     */
    private boolean toggleWifi(boolean enabled) {
        boolean didToggle = false;
        // Nothing is changed when wifi is already in the requested state, and false tells the
        // caller it did not switch wifi.
        if (isWifiEnabled() != enabled) {
            Logger.logObject(this, "Toggling wifi");
            WifiManager wifi
                    = (WifiManager) config.context.getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(enabled);
            // Spins without sleeping and returns only once the system reports the requested state,
            // so it must run off the UI thread, as it does inside start's AsyncTask.
            while (isWifiEnabled() != enabled) {
            }
            didToggle = true;
            Logger.logObject(this, "Finished toggling wifi");
        }
        return didToggle;
    }

    /**
     * Enables P2P through the hidden enableP2p method.
     */
    private FFTError enableP2p() {
        // FFTError.NONE itself is returned on success, which lets startP2p compare the result by
        // reference.
        FFTError resultStatus = FFTError.NONE;
        WifiP2pManager mWifiP2pManager
                = (WifiP2pManager) config.context.getSystemService(Context.WIFI_P2P_SERVICE);
        try {
            Method enableP2p
                    = WifiP2pManager.class.getDeclaredMethod("enableP2p", Channel.class);
            // Stored in the field so that registerReceiver and disableP2p work on this same
            // channel.
            channel = mWifiP2pManager.initialize(config.context, config.context.getMainLooper(),
                    null);
            enableP2p.invoke(mWifiP2pManager, channel);
        } catch (Exception e) {
            Logger.logObject(this, "Error enabling Wifi Direct: " + e.toString());
            resultStatus = new FFTError(FFTError.ErrorType.Host_CouldNotEstablish);
        }
        return resultStatus;
    }

    /**
     * Disables P2P through the hidden disableP2p method.
     */
    private FFTError disableP2p() {
        FFTError resultStatus = FFTError.NONE;
        WifiP2pManager mWifiP2pManager
                = (WifiP2pManager) config.context.getSystemService(Context.WIFI_P2P_SERVICE);
        try {
            Method disableP2p
                    = WifiP2pManager.class.getDeclaredMethod("disableP2p", Channel.class);
            // Uses the channel left by enableP2p; stop calls this before it clears that field.
            disableP2p.invoke(mWifiP2pManager, channel);
        } catch (Exception e) {
            Logger.logObject(this, "Error disabling Wifi Direct: " + e.toString());
            resultStatus = new FFTError(FFTError.ErrorType.Host_CouldNotEstablish);
        }
        return resultStatus;
    }

    private boolean isWifiEnabled() {
        WifiManager wifi
                = (WifiManager) config.context.getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    /**
     * Registers the broadcast receiver.
     */
    private void registerReceiver() {
        Logger.logDebug(this, "Starting p2p");
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        p2pManager
                = (WifiP2pManager) config.context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Reuses a channel created by enableP2p; otherwise one is initialized on the main looper.
        if (channel == null) {
            channel = p2pManager.initialize(config.context, config.context.getMainLooper(), null);
        }
        // The receiver keeps its own references to the manager and channel, so clearing the fields
        // in stop does not change them.
        receiver = new WifiP2pReceiver(p2pManager, channel);
        config.context.registerReceiver(receiver, intentFilter);
    }

    private void createGroup() {
        Logger.logObject(this, "Starting group now");
        // The group forms asynchronously, so groupCreated stays false until onSuccess runs and the
        // receiver may call this again meanwhile.
        p2pManager.createGroup(channel, new ActionListener() {
            @Override
            public void onFailure(int reason) {
                // A failure is logged and reported through onFailed only when a listener is set.
                if (config.listener != null) {
                    Logger.logObject(this,
                            "WifiDirectHotspotHost could not be created with error code: " + reason);
                    config.listener.onFailed(config,
                            new FFTError(FFTError.ErrorType.Host_CouldNotEstablish));
                }
            }

            @Override
            public void onSuccess() {
                Logger.logObject(this, "Successfully started group");
                groupCreated = true;
            }
        });
    }

    private void fetchGroupInfo() {
        WifiP2pManager.GroupInfoListener groupInfoListener
                = new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
                // A null group means the info is not available yet; the same listener is passed
                // again, so the request repeats until a group is returned.
                if (wifiP2pGroup == null) {
                    Logger.logObject(this, "Error when requesting group info: is null.");
                    p2pManager.requestGroupInfo(channel, this);
                } else {
                    config.ssid = wifiP2pGroup.getNetworkName();
                    // Quotes are stripped from the name and passphrase, e.g. "\"abc\"" becomes
                    // abc.
                    config.ssid = config.ssid.replace("\"", "");
                    config.passphrase = wifiP2pGroup.getPassphrase();
                    config.passphrase
                            = config.passphrase.replace("\"", "");
                    String ip = getGroupIp(wifiP2pGroup);

                    Logger.logDebug(this, "WifiDirectHotspotHost network name is: "
                            + config.ssid);
                    Logger.logDebug(this, "WifiDirectHotspotHost passphrase is set.");

                    if (ip == null) {
                        Logger.logObject(this, "IP is null");
                        if (!stopped) {
                            stop();
                            return;
                        }
                    }

                    Logger.logObject(this, "IP is: " + ip);
                    // After config holds the name, passphrase and address, onStarted receives it;
                    // this is the only place in this class that reports success.
                    config.ip = ip;

                    if (config.listener != null) {
                        config.listener.onStarted(config);
                    }
                }
            }
        };
        p2pManager.requestGroupInfo(channel, groupInfoListener);
    }

    @Override
    public void start() {
        task = new AsyncTask<Void, Void, FFTError>() {

            @Override
            protected FFTError doInBackground(Void... params) {
                FFTError result = startP2p(params);
                return result;
            }

            @Override
            protected void onPostExecute(FFTError result) {
                handleResult(result);
            }

            // On API 16 and up only wifi is switched on, and wifiEnabledByHost records whether
            // that actually changed it. Below API 16, P2P is enabled by reflection, the flag is
            // set to true regardless, and a reflection failure ends the start with an error.
            protected FFTError startP2p(Void... params) {
                wifiController = new ConnectivityController(config.context);
                wifiController.saveState();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    wifiController.saveState();
                    Logger.logDebug(this, "Enabling wifi");
                    wifiEnabledByHost = toggleWifi(true);
                    Logger.logDebug(this, "Enabled wifi");
                } else {
                    wifiEnabledByHost = true;
                    if (enableP2p() != FFTError.NONE) {
                        return new FFTError(FFTError.ErrorType.Host_CouldNotEstablish);
                    }
                }
                return new FFTError(FFTError.ErrorType.None);
            }

            protected void handleResult(FFTError result) {
                // Cleared first so a later stop does not try to cancel a finished task.
                task = null;
                if (result.getType() == FFTError.ErrorType.None) {
                    // Success only registers the receiver; onStarted comes later from
                    // fetchGroupInfo.
                    registerReceiver();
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
        stopped = true;
        if (receiver != null) {
            try {
                // Exceptions are swallowed, such as the IllegalArgumentException for a receiver
                // that is no longer registered; the field is not cleared, so a second stop takes
                // this path again.
                config.context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
        // Removing the group is asynchronous, and its callbacks only log.
        if (p2pManager != null && channel != null) {
            p2pManager.removeGroup(channel, new ActionListener() {
                @Override
                public void onSuccess() {
                    Logger.logDebug(this, "Stopped Successfully");
                }

                @Override
                public void onFailure(int reason) {
                    Logger.logObject(this,
                            "Could not stop WifiDirectHotspotHost with error code: " + reason);
                }
            });
        }

        if (task != null) {
            // A cancelled AsyncTask does not call onPostExecute, so a start still running neither
            // registers the receiver nor reports a failure.
            task.cancel(true);
        }

        // Only below API 16, where start enabled P2P by reflection, is it disabled again here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            disableP2p();
        }
        // Cleared after disableP2p, which still needs the channel; the next registerReceiver
        // initializes a new one.
        channel = null;
        p2pManager = null;

        if (wifiController != null) {
            // Restores the wifi state saved at the beginning of startP2p.
            wifiController.restoreState();
        }
    }

    private class WifiP2pReceiver extends BroadcastReceiver {

        private WifiP2pManager manager;
        private Channel channel;

        public WifiP2pReceiver(WifiP2pManager manager, Channel channel) {
            super();
            this.manager = manager;
            this.channel = channel;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // Create the group once P2P has been enabled
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    // Only starts on API 16 and up that switched wifi on themselves, and every
                    // start below API 16, create the group from this broadcast.
                    if (wifiEnabledByHost) {
                        if (groupCreated == false) {
                            createGroup();
                        }
                    }
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                if (manager != null) {
                    // Report the number of connected clients.
                    manager.requestGroupInfo(channel, new GroupInfoListener() {

                        @Override
                        public void onGroupInfoAvailable(WifiP2pGroup group) {
                            // Reports the clients of our group, not discovered peers, on every
                            // peer change while a group exists.
                            if (config.listener != null && group != null) {
                                config.listener.onProgress(group.getClientList().size());
                            }
                        }
                    });

                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice wifiP2pDevice
                        = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                // Only when wifi was already on before start, so wifiEnabledByHost is false, does
                // this branch create the group.
                if (wifiP2pDevice.status == WifiP2pDevice.AVAILABLE) {
                    Logger.logDebug(this, "Device is now available");
                    if (groupCreated == false && wifiEnabledByHost == false) {
                        createGroup();
                    }
                } else if (wifiP2pDevice.status == WifiP2pDevice.CONNECTED) {
                    // Connected with the group created means the group is up, so its details are
                    // fetched; connected before any group was created makes the host restart by
                    // calling stop and then start.
                    if (groupCreated) {
                        fetchGroupInfo();
                    } else {
                        Logger.logObject(this, "Is already connected");
                        stop();
                        start();
                    }
                }
            }

        }
    }
}
