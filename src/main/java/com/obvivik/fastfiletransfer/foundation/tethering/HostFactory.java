/*
 * Picks which Host subclasses to offer by crossing the connectivity modes stored in the app
 * preferences with each subclass's static availability check. A class is added only when its mode
 * key is in the stored list and its check passes, so the result keeps the order wifi, tethering,
 * Wi-Fi Direct and may be empty. Classes, not instances, are returned; the caller constructs one
 * with a HostConfig.
 */
package com.obvivik.fastfiletransfer.foundation.tethering;

import android.content.Context;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;

import java.util.ArrayList;

public class HostFactory {

    /**
     * Gets the hosts that are available on the current device.
     *
     * @param context The current context
     * @return A list of Host implementions.
     */
    public static ArrayList<Class<?>> availableHosts(Context context) {
        ArrayList<Class<?>> availableHosts = new ArrayList<>();
        AppPreferences prefs = new AppPreferences(context);
        ArrayList<String> supportedModes = prefs.getStringList(R.string.pref_key_connectivity_mode);
        if (supportedModes.contains("wifi") && WifiHost.isAvailable(context)) {
            availableHosts.add(WifiHost.class);
        }
        if (supportedModes.contains("wifi_tethering") && TetheringHost.isAvailable(context)) {
            availableHosts.add(TetheringHost.class);
        }
        if (supportedModes.contains("wifi_direct") && WifiDirectHost.isSupported(context)) {
            availableHosts.add(WifiDirectHost.class);
        }
        return availableHosts;
    }
}
