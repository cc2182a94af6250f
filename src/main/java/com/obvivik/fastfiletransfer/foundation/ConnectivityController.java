/*
 * Records the device's wifi and airplane-mode state, switches wifi on according to a list of
 * allowed modes, and later switches wifi back to the recorded state. saveState is expected before
 * restoreState, because restoreState uses savedWifiEnabled, which is false until saveState runs.
 * Every wifi change goes through setWifiEnabled, which blocks until the new state is observed.
 */
package com.obvivik.fastfiletransfer.foundation;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.obvivik.fastfiletransfer.foundation.files.Logger;

/**
 * This class saves the connectivity state (wifi and airplane mode) and restores wifi
 */
public class ConnectivityController {
    private final ModeConfig settings;
    private final Context context;
    private boolean savedAirplaneMode;
    private boolean savedWifiEnabled;

    public ConnectivityController(Context context) {
        this.context = context;
        // With no modes given, enableWifiIfAllowed loops over an empty array and never touches
        // wifi.
        this.settings = new ModeConfig();
    }

    public ConnectivityController(Context context, ModeConfig settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Does nothing if wifi is already in the requested state. Otherwise it blocks the caller, with
     * no timeout, until isWifiEnabled reports the new state.
     */
    private void setWifiEnabled(boolean enable) {
        if (isWifiEnabled() != enable) {
            Logger.logObject(this, "Toggling wifi");
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(enable);
            while (!(isWifiEnabled() == enable)) {
                // Busy-wait until the wifi state has changed
            }
        }
    }


    private boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public boolean isAirplaneModeOn() {
        // AIRPLANE_MODE_ON is read with a default of 0, so a missing setting counts as off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }

    public void saveState() {
        Logger.logObject(this, "Saving connectivity state");
        savedAirplaneMode = isAirplaneModeOn();
        savedWifiEnabled = isWifiEnabled();
        Logger.logObject(this, "State check done");
    }

    public void enableWifiIfAllowed() {
        // Enable wifi when needed
        for (ConnectivityMode connectivityMode : this.settings.getModes()) {
            switch (connectivityMode) {
                case wifi:
                    setWifiEnabled(true);
                    break;
                case flightmode:
                    break;
            }
        }

    }

    public void restoreState() {
        // Only wifi is restored; if wifi is already in the saved state, setWifiEnabled returns at
        // once.
        setWifiEnabled(savedWifiEnabled);
    }

    public static class ModeConfig {
        final ConnectivityMode[] modes;

        public ModeConfig(ConnectivityMode... modes) {
            this.modes = modes;
        }

        public ConnectivityMode[] getModes() {
            return modes;
        }
    }

    public enum ConnectivityMode {
        wifi,
        flightmode
    }
}
