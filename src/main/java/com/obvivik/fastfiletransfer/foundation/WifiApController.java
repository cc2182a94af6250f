/*
 * Controls the device hotspot through WifiManager methods that are looked up by name with
 * reflection. Each call either returns the platform result or, when the method is absent or
 * throws, falls back to false, null or a default state. Devices whose WifiConfiguration declares
 * mWifiApProfile get extra handling. writeHtcProfile copies the standard fields into that profile
 * before tethering starts, and applyHtcProfile copies the profile back when the configuration is
 * read. When enabling, setTetheringEnabled first tries to turn client Wi-Fi off and then starts
 * the hotspot.
 */
package com.obvivik.fastfiletransfer.foundation;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.obvivik.fastfiletransfer.foundation.files.ElapsedTimer;
import com.obvivik.fastfiletransfer.foundation.files.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Wi-fi AP controller using the hidden WifiManager API via reflection.
 */
public class WifiApController {

    /**
     * Obtained once from the context passed to the constructor, and used both for the Wi-Fi state
     * checks and for every reflective WifiManager lookup, which is made on its runtime class.
     */
    private final WifiManager wifiManager;

    public WifiApController(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    // HTC devices keep their AP settings in the extra field mWifiApProfile
    public static boolean isHtcDevice() {
        // The lookup runs again on every call and nothing is cached, so callers such as
        // setWifiApConfig repeat it. The answer depends only on whether the field is declared,
        // never on its value.
        boolean result = false;

        try {
            // retrieve a reference to the field mWifiApProfile
            Field f = WifiConfiguration.class.getDeclaredField("mWifiApProfile");

            // field exists, device is htc
            if (f != null) {
                result = true;
            }

        } catch (NoSuchFieldException ignored) {
            // field does not exist, device is not htc
        }

        return result;
    }

    // toggles wifi and waits up to the timeout for the requested state
    private boolean setWifiEnabledAndWait(boolean enabled) {
        // When Wi-Fi is already in the requested state this returns true at once, with no toggle
        // and no wait.
        if (enabled == wifiManager.isWifiEnabled()) {
            return true;
        }

        if (enabled) {
            Logger.logObject(this, "WiFi was not activated, activating now");
        } else {
            Logger.logObject(this, "WiFi was deactivated initially, deactivating now");
        }

        // The timeout is handed to ElapsedTimer as is. The loop below polls getWifiState every 500
        // ms until the state matches wifiState or the timer expires.
        int timeout = 5;
        int wifiState = enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;

        // A refused toggle is only logged. The wait still runs, so the result depends only on the
        // polled state.
        if (!wifiManager.setWifiEnabled(enabled)) {
            Logger.logObject(this, "Could not toggle wifi");
        }

        ElapsedTimer timer = new ElapsedTimer(timeout);
        // The body always sleeps once before the first check, so even an instant state change
        // costs at least 500 ms. An interrupt only cuts that sleep short, and polling continues.
        do {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }
        } while (wifiManager.getWifiState() != wifiState && !timer.hasExpired());

        // True means the state was reached before expiry. If the state arrives on the same check
        // where the timer has also run out, the result is still false.
        return !timer.hasExpired();
    }

    // copies the HTC AP profile into the standard configuration fields
    private WifiConfiguration applyHtcProfile(WifiConfiguration config) {
        // Any reflection failure, including a missing field or a null secureType, is swallowed.
        // The config is then returned with whatever fields were already copied, so callers cannot
        // tell a partial copy from a full one.
        try {
            Field profile = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            Object apConfig = profile.get(config);

            if (apConfig != null) {
                Field ssidConfig = apConfig.getClass().getDeclaredField("SSID");
                ssidConfig.setAccessible(true);

                String SSID = (String) ssidConfig.get(apConfig);
                ssidConfig.setAccessible(false);

                config.SSID = SSID;

                Field securityType = apConfig.getClass().getDeclaredField("secureType");
                securityType.setAccessible(true);

                String type = (String) securityType.get(apConfig);

                // "open" is tested first, so a type containing both words is treated as open. The
                // wpa2 branch and the fallback branch both set WPA_PSK and copy the profile key,
                // so every non-open type becomes a pre-shared-key network.
                if (type.contains("open")) {
                    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                } else if (type.contains("wpa2")) {
                    Field keyConfig = apConfig.getClass().getDeclaredField("key");

                    keyConfig.setAccessible(true);

                    String key = (String) keyConfig.get(apConfig);
                    keyConfig.setAccessible(false);

                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    config.preSharedKey = key;
                } else {
                    Field keyConfig = apConfig.getClass().getDeclaredField("key");

                    keyConfig.setAccessible(true);

                    String key = (String) keyConfig.get(apConfig);
                    keyConfig.setAccessible(false);

                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    config.preSharedKey = key;
                }

                securityType.setAccessible(false);
            }
        } catch (Exception ignored) {
        }

        return config;
    }


    // writes the standard configuration into the HTC AP profile
    public void writeHtcProfile(WifiConfiguration config) {
        // Fields are written in order, and the first failure jumps to the catch, which prints only
        // the message. Fields set before that failure stay changed in the profile object.
        try {
            Field apProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");

            apProfileField.setAccessible(true);

            Object apProfileConfig = apProfileField.get(config);
            apProfileField.setAccessible(false);

            // When this configuration has no profile object, nothing is written and no error is
            // reported.
            if (apProfileConfig != null) {

                Field ssidField = apProfileConfig.getClass().getDeclaredField("SSID");
                ssidField.setAccessible(true);
                ssidField.set(apProfileConfig, config.SSID);
                ssidField.setAccessible(false);

                Field ipAddressField = apProfileConfig.getClass().getDeclaredField("ipAddress");
                ipAddressField.setAccessible(true);
                ipAddressField.set(apProfileConfig, "192.168.1.1");
                ipAddressField.setAccessible(false);

                Field maskField = apProfileConfig.getClass().getDeclaredField("dhcpSubnetMask");
                maskField.setAccessible(true);
                maskField.set(apProfileConfig, "255.255.255.0");
                maskField.setAccessible(false);

                Field typeField = apProfileConfig.getClass().getDeclaredField("secureType");
                typeField.setAccessible(true);
                // A null preSharedKey marks the profile open and any non-null key marks it
                // wpa2-aes. The key field below receives the same value, null included.
                if (config.preSharedKey == null)
                    typeField.set(apProfileConfig, "open");
                else typeField.set(apProfileConfig, "wpa2-aes");
                typeField.setAccessible(false);

                Field keyField = apProfileConfig.getClass().getDeclaredField("key");
                keyField.setAccessible(true);
                keyField.set(apProfileConfig, config.preSharedKey);
                keyField.setAccessible(false);

                Field startIPField = apProfileConfig.getClass().getDeclaredField("startingIP");
                startIPField.setAccessible(true);
                startIPField.set(apProfileConfig, "192.168.1.100");
                startIPField.setAccessible(false);

                Field dhcpField = apProfileConfig.getClass().getDeclaredField("dhcpEnable");
                dhcpField.setAccessible(true);
                dhcpField.set(apProfileConfig, 1);
                dhcpField.setAccessible(false);

            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

    }

    // start or stop wifi tethering
    public boolean setTetheringEnabled(WifiConfiguration config, boolean enabled) {
        // When enabling, client Wi-Fi is switched off first. The hotspot call follows whether or
        // not that wait succeeded.
        try {
            if (enabled) {
                setWifiEnabledAndWait(false);
            }

            // HTC-specific AP profile
            if (WifiApController.isHtcDevice()) {
                // The profile is filled in before setWifiApEnabled receives config, so that call
                // gets the already-updated object.
                writeHtcProfile(config);
                Logger.logObject(this, "Made config HTC-compatible");
            } else {
                Logger.logObject(this, "Not a HTC device");
            }

            // Any exception, including a method missing on this platform, is logged and turns into
            // false. Otherwise the platform's Boolean result is returned unchanged.
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(wifiManager, config, enabled);
        } catch (Exception e) {
            Logger.logException(this, "Error toggling wifi tethering", e);
        }

        return false;
    }

    // get Wi-Fi hotspot configuration
    public WifiConfiguration getWifiApConfig() {
        // On HTC devices the profile values override the SSID and security fields of the returned
        // configuration. Any failure yields null.
        WifiConfiguration result = null;

        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            result = (WifiConfiguration) method.invoke(wifiManager);

            if (isHtcDevice()) {
                result = applyHtcProfile(result);
            }
        } catch (Exception ignored) {
            result = null;
        }

        return result;
    }

    // set Wi-Fi hotspot configuration
    public boolean setWifiApConfig(WifiConfiguration config) {
        boolean result = false;
        try {
            Method method;
            // HTC devices use setWifiApConfig, which returns an Integer where any positive value
            // counts as success; other devices use setWifiApConfiguration and its Boolean.
            // isHtcDevice is evaluated twice, once to pick the method and once to read the result.
            if (isHtcDevice())
                method = wifiManager.getClass().getMethod("setWifiApConfig", WifiConfiguration.class);
            else
                method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);

            if (isHtcDevice()) {
                result = (Integer) method.invoke(wifiManager, config) > 0;
            } else {
                result = (Boolean) method.invoke(wifiManager, config);
            }
        } catch (Exception e) {
            Logger.logException(this, "Error while setting Wifi AP config", e);
            result = false;
        }

        return result;
    }

    // get Wi-Fi hotspot status
    public boolean isWifiApEnabled() {
        boolean result = false;
        try {
            // Any lookup or invocation failure is logged and reported as false, so callers cannot
            // tell a disabled hotspot from an unreadable one.
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            result = (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            Logger.logObject(this, "Error while getting Wifi AP enabled state: " + e.toString());
            result = false;
        }

        return result;
    }

    // get Wi-Fi hotspot state, 4 if it cannot be read
    public int getWifiApState() {
        // 4 is both the starting value and the value restored on failure, so every exception
        // yields it.
        int result = 4;
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            result = (Integer) method.invoke(wifiManager);
        } catch (Exception e) {
            Logger.logObject(this, "Error while getting Wifi AP state: " + e.toString());
            result = 4;
        }

        return result;
    }
}
