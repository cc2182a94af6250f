package com.obvivik.fastfiletransfer.foundation.qrcode;

import android.util.Base64;

import com.obvivik.fastfiletransfer.engine.FileEntry;
import com.obvivik.fastfiletransfer.foundation.tethering.Host;

/**
 * Builds and parses the WIFI and URL payloads used to connect to a host.
 */
public class PayloadParser {

    /**
     * Accepts a WIFI string with S, P, A and N fields, or an http URL whose fragment is Base64 of
     * "ssid;passphrase;port". Returns null unless ssid, passphrase and ip are all found. The
     * result carries the SSID in name, the passphrase in path (null for "?"), the IP in mime type
     * and the port in count.
     */
    public static FileEntry parse(String payload) {
        String ssid = null, passphrase = null, ip = null;
        // Kept when the N field or the third fragment field is missing or does not parse as an
        // int.
        int port = 8080;

        if (payload.startsWith("WIFI")) {
            String[] wifiConfig = payload.split(";");
            for (String wifiEntry : wifiConfig) {
                if (wifiEntry.contains(":")) {
                    // Only the text between the first and second colon is kept, e.g. "P:a:b"
                    // yields "a" and "P:" yields "".
                    String head = wifiEntry.split(":", -1)[0];
                    String tail = wifiEntry.split(":", -1)[1];
                    if (head.equals("S")) ssid = tail;
                    else if (head.equals("P")) passphrase = tail;
                    else if (head.equals("A")) ip = tail;
                    else if (head.endsWith("N")) {
                        try {
                            port = Integer.parseInt(tail);
                        } catch (Exception e) {
                        }
                    }
                } else if (!wifiEntry.startsWith("WIFI")) return null;
            }
        } else if (payload.startsWith("http") && payload.contains("#") && payload.contains(":")) {
            // Expected form: http://ip.ip.ip.ip:port#base64-blob
            int portColonIndex = payload.indexOf(":", 6);
            if (portColonIndex == -1) return null;
            ip = payload.substring(0, portColonIndex).replace("http://", "").replace("https://", "");
            String base64encoded = payload.substring(payload.indexOf("#") + 1);
            String base64Decoded;
            try {
                base64Decoded = new String(Base64.decode(base64encoded, Base64.DEFAULT));
            } catch (IllegalArgumentException e) {
                return null;
            }

            if (base64Decoded.contains(";")) {
                ssid = base64Decoded.split(";")[0];
                passphrase = base64Decoded.split(";")[1];
                if (base64Decoded.split(";").length > 2) {
                    try {
                        port = Integer.parseInt(base64Decoded.split(";")[2]);
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (ssid != null && passphrase != null && ip != null) {
            FileEntry fileEntry = new FileEntry();
            fileEntry.setName(ssid);
            // "?" is the marker that toWifiString and toUrlString write for a null passphrase.
            fileEntry.setPath(passphrase.equals("?") ? null : passphrase);
            fileEntry.setMimeType(ip);
            fileEntry.setCount(port);
            return fileEntry;
        } else {
            return null;
        }
    }

    public static String toWifiString(Host.HostConfig hostConfig) {
        return "WIFI:T:WPA;"
                + "S:"
                + hostConfig.ssid
                + ";P:"
                + (hostConfig.passphrase == null ? "?" : hostConfig.passphrase)
                + ";A:"
                + hostConfig.ip
                + ";N:"
                + hostConfig.port
                + ";";
    }

    /**
     * The fragment is Base64 (default flags) of "ssid;passphrase;port", in the order the URL branch
     * of parse expects.
     */
    public static String toUrlString(Host.HostConfig hostConfig, String uri) {
        StringBuilder encoded = new StringBuilder();
        encoded.append(hostConfig.ssid);
        encoded.append(";");
        encoded.append((hostConfig.passphrase == null ? "?" : hostConfig.passphrase));
        encoded.append(";");
        encoded.append(hostConfig.port);

        String target = uri.startsWith("http://") || uri.startsWith("https://")
                ? uri
                : "http://" + uri;

        return target + "#" + Base64.encodeToString(encoded.toString().getBytes(), Base64.DEFAULT);
    }

    public static boolean isWifi(String payload) {
        return payload.startsWith("WIFI:");
    }

    /**
     * Also true for "https" URLs.
     */
    public static boolean isUrl(String payload) {
        return payload.startsWith("http");
    }

}
