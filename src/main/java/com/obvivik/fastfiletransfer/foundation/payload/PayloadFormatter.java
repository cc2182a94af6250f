package com.obvivik.fastfiletransfer.foundation.payload;

import com.obvivik.fastfiletransfer.foundation.tethering.Host;

public class PayloadFormatter {
    public static String buildWifiString(Host.HostConfig hostConfig) {
        return "WIFI:T:WPA;S:"
                + hostConfig.ssid
                + ";P:"
                + hostConfig.passphrase
                + ";;";
    }

    public static String ensureHttpPrefix(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://")
                ? uri
                : "http://" + uri;
    }

}
